/*
 * Binds the sheet_notifications layout, rooted in a LinearLayout, to five child views: two
 * TextViews, a nested LinearLayout, a TabLayout and a ViewPager2. Both inflate overloads feed into
 * bind. bind finds the views in field order and returns a binding only if all five exist;
 * otherwise it throws NullPointerException with the resource name of the first one missing.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import sh.sar.basedbank.R;

public final class SheetNotificationsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as TextView, so the layout may use any TextView subclass under this id.
   */
  @NonNull
  public final TextView btnMarkAllRead;

  @NonNull
  public final LinearLayout notifHeader;

  @NonNull
  public final ViewPager2 notifPager;

  @NonNull
  public final TabLayout notifTabs;

  @NonNull
  public final TextView tvNotifTitle;

  /**
   * Private, so bind is the only way to create an instance; each argument has already been checked
   * for null there.
   */
  private SheetNotificationsBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnMarkAllRead, @NonNull LinearLayout notifHeader,
      @NonNull ViewPager2 notifPager, @NonNull TabLayout notifTabs,
      @NonNull TextView tvNotifTitle) {
    this.rootView = rootView;
    this.btnMarkAllRead = btnMarkAllRead;
    this.notifHeader = notifHeader;
    this.notifPager = notifPager;
    this.notifTabs = notifTabs;
    this.tvNotifTitle = tvNotifTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent, when given, only supplies layout params here; attaching happens below, and
    // attachToParent true with a null parent throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.sheet_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNotificationsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that failed to resolve.
    int id;
    // The lookups stop at the first null. For example, if btnMarkAllRead and notifHeader exist but
    // notifPager does not, id ends as R.id.notifPager and notifTabs is never searched.
    missingId: {
      id = R.id.btnMarkAllRead;
      // findChildViewById skips rootView itself and searches only beneath it, returning null when
      // the id is not found.
      TextView btnMarkAllRead = ViewBindings.findChildViewById(rootView, id);
      if (btnMarkAllRead == null) {
        break missingId;
      }

      id = R.id.notifHeader;
      LinearLayout notifHeader = ViewBindings.findChildViewById(rootView, id);
      if (notifHeader == null) {
        break missingId;
      }

      id = R.id.notifPager;
      ViewPager2 notifPager = ViewBindings.findChildViewById(rootView, id);
      if (notifPager == null) {
        break missingId;
      }

      id = R.id.notifTabs;
      TabLayout notifTabs = ViewBindings.findChildViewById(rootView, id);
      if (notifTabs == null) {
        break missingId;
      }

      id = R.id.tvNotifTitle;
      TextView tvNotifTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvNotifTitle == null) {
        break missingId;
      }

      // Reached only after all five lookups succeed. The cast fails with ClassCastException if the
      // root is not a LinearLayout.
      return new SheetNotificationsBinding((LinearLayout) rootView, btnMarkAllRead, notifHeader,
          notifPager, notifTabs, tvNotifTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the message names
    // the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
