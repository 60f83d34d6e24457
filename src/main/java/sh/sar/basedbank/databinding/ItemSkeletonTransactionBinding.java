/*
 * Wraps the item_skeleton_transaction layout in a ViewBinding whose fields hold the root and five
 * child views: skAmount, skAvatar, skDesc, skName and skTime. inflate builds the view tree and
 * passes it to bind, which finds each child once and throws if any is absent. After construction
 * the binding only hands out these final references and does no further lookups.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class ItemSkeletonTransactionBinding implements ViewBinding {
  /**
   * Private and exposed through getRoot, which narrows ViewBinding's View return type to
   * ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View skAmount;

  @NonNull
  public final View skAvatar;

  @NonNull
  public final View skDesc;

  @NonNull
  public final View skName;

  @NonNull
  public final View skTime;

  private ItemSkeletonTransactionBinding(@NonNull ConstraintLayout rootView, @NonNull View skAmount,
      @NonNull View skAvatar, @NonNull View skDesc, @NonNull View skName, @NonNull View skTime) {
    this.rootView = rootView;
    this.skAmount = skAmount;
    this.skAvatar = skAvatar;
    this.skDesc = skDesc;
    this.skName = skName;
    this.skTime = skTime;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSkeletonTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives no parent, so the root takes no layout params from a container and is never attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSkeletonTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, so a given parent only supplies layout params; attaching
    // happens through addView below, which requires parent to be non-null whenever attachToParent
    // is true.
    View root = inflater.inflate(R.layout.item_skeleton_transaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSkeletonTransactionBinding bind(@NonNull View rootView) {
    int id;
    // id is set before each lookup, so a break leaves it naming the first absent view; if skDesc
    // is missing, the message names skDesc and later ids go unchecked.
    missingId: {
      id = R.id.skAmount;
      View skAmount = ViewBindings.findChildViewById(rootView, id);
      if (skAmount == null) {
        break missingId;
      }

      id = R.id.skAvatar;
      View skAvatar = ViewBindings.findChildViewById(rootView, id);
      if (skAvatar == null) {
        break missingId;
      }

      id = R.id.skDesc;
      View skDesc = ViewBindings.findChildViewById(rootView, id);
      if (skDesc == null) {
        break missingId;
      }

      id = R.id.skName;
      View skName = ViewBindings.findChildViewById(rootView, id);
      if (skName == null) {
        break missingId;
      }

      id = R.id.skTime;
      View skTime = ViewBindings.findChildViewById(rootView, id);
      if (skTime == null) {
        break missingId;
      }

      // Needs the root to be a ConstraintLayout, or the cast throws ClassCastException.
      return new ItemSkeletonTransactionBinding((ConstraintLayout) rootView, skAmount, skAvatar,
          skDesc, skName, skTime);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
