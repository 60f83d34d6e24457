/*
 * Binds the item_nav_slot layout. inflate builds the tree and passes its root to bind, which looks
 * up one ImageView and one TextView by id. If both exist, bind stores them with the root cast to
 * LinearLayout. Nothing is kept beyond these three final references.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class ItemNavSlotBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView ivNavIcon;

  @NonNull
  public final TextView tvNavLabel;

  private ItemNavSlotBinding(@NonNull LinearLayout rootView, @NonNull ImageView ivNavIcon,
      @NonNull TextView tvNavLabel) {
    this.rootView = rootView;
    this.ivNavIcon = ivNavIcon;
    this.tvNavLabel = tvNavLabel;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemNavSlotBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemNavSlotBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so bind gets the layout's root rather than the parent; a
    // non-null parent only lends LayoutParams.
    View root = inflater.inflate(R.layout.item_nav_slot, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemNavSlotBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // ivNavIcon is checked first, so when both views are absent the message names only ivNavIcon.
    missingId: {
      id = R.id.ivNavIcon;
      ImageView ivNavIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivNavIcon == null) {
        break missingId;
      }

      id = R.id.tvNavLabel;
      TextView tvNavLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvNavLabel == null) {
        break missingId;
      }

      return new ItemNavSlotBinding((LinearLayout) rootView, ivNavIcon, tvNavLabel);
    }
    // getResourceName yields a package:id/entry string for the id that failed, and the error is
    // raised as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
