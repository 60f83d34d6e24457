/*
 * Holds typed references to the views of one wallet card item: a MaterialCardView root with two
 * pay buttons, a card image and four text views. Both inflate overloads build the tree from
 * R.layout.item_card_wallet and pass its root to bind. bind looks up the seven views by id in a
 * fixed order, then gives them to the private constructor. So a returned binding always has every
 * field set, and a layout lacking any id fails at once with that id's name.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import sh.sar.basedbank.R;

public final class ItemCardWalletBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnPayNfc;

  @NonNull
  public final MaterialButton btnPayQr;

  @NonNull
  public final ImageView ivCardImage;

  @NonNull
  public final TextView tvCardNumber;

  @NonNull
  public final TextView tvCardOwner;

  @NonNull
  public final TextView tvCardStatus;

  @NonNull
  public final TextView tvCardType;

  /**
   * Private, so only bind can create instances, after all seven views have been found.
   */
  private ItemCardWalletBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnPayNfc, @NonNull MaterialButton btnPayQr,
      @NonNull ImageView ivCardImage, @NonNull TextView tvCardNumber,
      @NonNull TextView tvCardOwner, @NonNull TextView tvCardStatus,
      @NonNull TextView tvCardType) {
    this.rootView = rootView;
    this.btnPayNfc = btnPayNfc;
    this.btnPayQr = btnPayQr;
    this.ivCardImage = ivCardImage;
    this.tvCardNumber = tvCardNumber;
    this.tvCardOwner = tvCardOwner;
    this.tvCardStatus = tvCardStatus;
    this.tvCardType = tvCardType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardWalletBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardWalletBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout params. Attach stays false here so the returned root is
    // the card itself, not the parent.
    View root = inflater.inflate(R.layout.item_card_wallet, parent, false);
    // When attachToParent is true, parent must not be null, or addView throws.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardWalletBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.btnPayNfc;
      // Searches only the root's descendants. A null result jumps past the constructor call to the
      // error below.
      MaterialButton btnPayNfc = ViewBindings.findChildViewById(rootView, id);
      if (btnPayNfc == null) {
        break missingId;
      }

      id = R.id.btnPayQr;
      MaterialButton btnPayQr = ViewBindings.findChildViewById(rootView, id);
      if (btnPayQr == null) {
        break missingId;
      }

      id = R.id.ivCardImage;
      ImageView ivCardImage = ViewBindings.findChildViewById(rootView, id);
      if (ivCardImage == null) {
        break missingId;
      }

      id = R.id.tvCardNumber;
      TextView tvCardNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNumber == null) {
        break missingId;
      }

      id = R.id.tvCardOwner;
      TextView tvCardOwner = ViewBindings.findChildViewById(rootView, id);
      if (tvCardOwner == null) {
        break missingId;
      }

      id = R.id.tvCardStatus;
      TextView tvCardStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCardStatus == null) {
        break missingId;
      }

      id = R.id.tvCardType;
      TextView tvCardType = ViewBindings.findChildViewById(rootView, id);
      if (tvCardType == null) {
        break missingId;
      }

      // A root of any other type than MaterialCardView throws ClassCastException.
      return new ItemCardWalletBinding((MaterialCardView) rootView, btnPayNfc, btnPayQr, ivCardImage,
          tvCardNumber, tvCardOwner, tvCardStatus, tvCardType);
    }
    // Example: if both pay buttons were missing, btnPayNfc is checked first, so the message names
    // only R.id.btnPayNfc.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
