/*
 * Binds the sheet_contact_picker layout, whose root is a LinearLayout, to a TextInputEditText, a
 * TabLayout and a ViewPager2. Both inflate overloads go through bind. bind looks the three up in
 * field order and throws NullPointerException naming the first one that is absent.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputEditText;

import sh.sar.basedbank.R;

public final class SheetContactPickerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText etSheetSearch;

  @NonNull
  public final TabLayout sheetCategoryTabs;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private, so bind is the only way to create an instance; it relies on bind having rejected null
   * views.
   */
  private SheetContactPickerBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText etSheetSearch, @NonNull TabLayout sheetCategoryTabs,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.etSheetSearch = etSheetSearch;
    this.sheetCategoryTabs = sheetCategoryTabs;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetContactPickerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetContactPickerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and then adds the root to parent by hand, so the returned View is the
    // layout root rather than parent. parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.sheet_contact_picker, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetContactPickerBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that failed to resolve.
    int id;
    // id is set before each lookup, so a break leaves it naming the first absent view. A missing
    // sheetCategoryTabs is reported even when viewPager is also missing.
    missingId: {
      id = R.id.etSheetSearch;
      TextInputEditText etSheetSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSheetSearch == null) {
        break missingId;
      }

      id = R.id.sheetCategoryTabs;
      TabLayout sheetCategoryTabs = ViewBindings.findChildViewById(rootView, id);
      if (sheetCategoryTabs == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // Casting rootView to LinearLayout throws ClassCastException if the bound view has a
      // different root type.
      return new SheetContactPickerBinding((LinearLayout) rootView, etSheetSearch,
          sheetCategoryTabs, viewPager);
    }
    // The numeric id is turned back into its resource name so the message says which view the
    // layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
