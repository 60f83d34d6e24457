/*
 * Gives typed access to six child views of the item_card_dashboard layout, whose root is a
 * MaterialCardView. inflate builds the tree and hands it to bind; bind finds each child by id and
 * builds an instance only when all six exist, and otherwise throws naming the first missing id.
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

public final class ItemCardDashboardBinding implements ViewBinding {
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

  /**
   * Only bind calls this, after checking every argument for null.
   */
  private ItemCardDashboardBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnPayNfc, @NonNull MaterialButton btnPayQr,
      @NonNull ImageView ivCardImage, @NonNull TextView tvCardNumber,
      @NonNull TextView tvCardOwner, @NonNull TextView tvCardStatus) {
    this.rootView = rootView;
    this.btnPayNfc = btnPayNfc;
    this.btnPayQr = btnPayQr;
    this.ivCardImage = ivCardImage;
    this.tvCardNumber = tvCardNumber;
    this.tvCardOwner = tvCardOwner;
    this.tvCardStatus = tvCardStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached card; the caller adds getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, parent, when given, only shapes layout parameters, and the card
    // itself is returned.
    View root = inflater.inflate(R.layout.item_card_dashboard, parent, false);
    // A true flag with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardDashboardBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // btnPayNfc is checked first, so when it and tvCardStatus are both absent, only btnPayNfc is
      // reported.
      id = R.id.btnPayNfc;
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

      // The cast needs the root to be a MaterialCardView; any other type throws ClassCastException
      // here.
      return new ItemCardDashboardBinding((MaterialCardView) rootView, btnPayNfc, btnPayQr,
          ivCardImage, tvCardNumber, tvCardOwner, tvCardStatus);
    }
    // Turns the failing id into its package:id/name string, for example one ending in
    // id/tvCardOwner when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
