/*
 * Wraps the item_loading_footer layout, whose root is a LinearLayout, without exposing any child
 * views. inflate builds the tree and hands the root to bind, which only checks it for null and
 * casts it.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import sh.sar.basedbank.R;

public final class ItemLoadingFooterBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ItemLoadingFooterBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemLoadingFooterBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemLoadingFooterBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached, so the layout's own root rather than the parent is passed to bind;
    // addView does any attaching.
    View root = inflater.inflate(R.layout.item_loading_footer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemLoadingFooterBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // A root that is not a LinearLayout throws ClassCastException here.
    return new ItemLoadingFooterBinding((LinearLayout) rootView);
  }
}
