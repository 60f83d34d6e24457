/*
 * Holds typed references to the views of one contact list item: a ConstraintLayout root holding a
 * photo, a transfer button, three text views and two LinearLayout groups. Both inflate overloads
 * build the tree from R.layout.item_contact and pass its root to bind. bind finds each of the
 * seven views by id and only then calls the private constructor, so every public field is
 * non-null. The two groups are bound like any other view, so code can show, hide or lay them out
 * as whole units.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import sh.sar.basedbank.R;

public final class ItemContactBinding implements ViewBinding {
  /**
   * Typed as ConstraintLayout, so getRoot hands callers that type directly.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final ImageButton btnTransferContact;

  @NonNull
  public final ShapeableImageView ivContactPhoto;

  @NonNull
  public final LinearLayout textGroup;

  @NonNull
  public final TextView tvContactAccount;

  @NonNull
  public final TextView tvContactName;

  @NonNull
  public final TextView tvRealName;

  private ItemContactBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionButtons, @NonNull ImageButton btnTransferContact,
      @NonNull ShapeableImageView ivContactPhoto, @NonNull LinearLayout textGroup,
      @NonNull TextView tvContactAccount, @NonNull TextView tvContactName,
      @NonNull TextView tvRealName) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.btnTransferContact = btnTransferContact;
    this.ivContactPhoto = ivContactPhoto;
    this.textGroup = textGroup;
    this.tvContactAccount = tvContactAccount;
    this.tvContactName = tvContactName;
    this.tvRealName = tvRealName;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here so that bind gets the item root. The optional attach is done
    // below.
    View root = inflater.inflate(R.layout.item_contact, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemContactBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.actionButtons;
      // The containers are searched for like leaf views. Each id may sit at any depth below the
      // root, not only among its direct children.
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.btnTransferContact;
      ImageButton btnTransferContact = ViewBindings.findChildViewById(rootView, id);
      if (btnTransferContact == null) {
        break missingId;
      }

      id = R.id.ivContactPhoto;
      ShapeableImageView ivContactPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivContactPhoto == null) {
        break missingId;
      }

      id = R.id.textGroup;
      LinearLayout textGroup = ViewBindings.findChildViewById(rootView, id);
      if (textGroup == null) {
        break missingId;
      }

      id = R.id.tvContactAccount;
      TextView tvContactAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvContactAccount == null) {
        break missingId;
      }

      id = R.id.tvContactName;
      TextView tvContactName = ViewBindings.findChildViewById(rootView, id);
      if (tvContactName == null) {
        break missingId;
      }

      id = R.id.tvRealName;
      TextView tvRealName = ViewBindings.findChildViewById(rootView, id);
      if (tvRealName == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a ConstraintLayout.
      return new ItemContactBinding((ConstraintLayout) rootView, actionButtons, btnTransferContact,
          ivContactPhoto, textGroup, tvContactAccount, tvContactName, tvRealName);
    }
    // Example: a layout missing textGroup leaves id at R.id.textGroup, and the thrown message ends
    // with that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
