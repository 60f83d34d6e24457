/*
 * Gives typed access to the bank selection layout: a ScrollView root and four MaterialCardView
 * children. Both inflate methods end in bind, and bind can also be called on a root that was
 * inflated elsewhere. bind resolves all four cards by id before the private constructor runs, so
 * an instance never holds a null card.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import sh.sar.basedbank.R;

public final class FragmentBankSelectionBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialCardView cardBml;

  @NonNull
  public final MaterialCardView cardFahipay;

  @NonNull
  public final MaterialCardView cardMib;

  @NonNull
  public final MaterialCardView cardOoredoo;

  private FragmentBankSelectionBinding(@NonNull ScrollView rootView,
      @NonNull MaterialCardView cardBml, @NonNull MaterialCardView cardFahipay,
      @NonNull MaterialCardView cardMib, @NonNull MaterialCardView cardOoredoo) {
    this.rootView = rootView;
    this.cardBml = cardBml;
    this.cardFahipay = cardFahipay;
    this.cardMib = cardMib;
    this.cardOoredoo = cardOoredoo;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBankSelectionBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attaching, so the inflater gives the layout's root no layout
    // params from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBankSelectionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToParent false, because true would make inflate return the parent
    // instead of the layout root that bind needs, and then adds the root itself. parent must be
    // non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_bank_selection, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBankSelectionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is assigned before each lookup, so after a break it holds the first card that was not
      // found, checked in the order shown.
      id = R.id.cardBml;
      MaterialCardView cardBml = ViewBindings.findChildViewById(rootView, id);
      if (cardBml == null) {
        break missingId;
      }

      id = R.id.cardFahipay;
      MaterialCardView cardFahipay = ViewBindings.findChildViewById(rootView, id);
      if (cardFahipay == null) {
        break missingId;
      }

      id = R.id.cardMib;
      MaterialCardView cardMib = ViewBindings.findChildViewById(rootView, id);
      if (cardMib == null) {
        break missingId;
      }

      id = R.id.cardOoredoo;
      MaterialCardView cardOoredoo = ViewBindings.findChildViewById(rootView, id);
      if (cardOoredoo == null) {
        break missingId;
      }

      return new FragmentBankSelectionBinding((ScrollView) rootView, cardBml, cardFahipay, cardMib,
          cardOoredoo);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
