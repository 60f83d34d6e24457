/*
 * Collects the eight child views of the item_card layout, rooted at a LinearLayout, into typed
 * public fields. inflate creates the tree and hands it to bind, which resolves each child by id
 * and calls the private constructor only when none is missing. Otherwise it throws with the first
 * missing id.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class ItemCardBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnTransfer;

  @NonNull
  public final ImageView ivCardBrand;

  @NonNull
  public final LinearLayout layoutCardBalance;

  @NonNull
  public final TextView tvCardBalance;

  @NonNull
  public final TextView tvCardName;

  @NonNull
  public final TextView tvCardNumber;

  @NonNull
  public final TextView tvCardProduct;

  @NonNull
  public final TextView tvCardStatus;

  /**
   * Takes the views in the same order bind finds them; bind is its only caller, so no argument
   * reaching it is null.
   */
  private ItemCardBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnTransfer,
      @NonNull ImageView ivCardBrand, @NonNull LinearLayout layoutCardBalance,
      @NonNull TextView tvCardBalance, @NonNull TextView tvCardName,
      @NonNull TextView tvCardNumber, @NonNull TextView tvCardProduct,
      @NonNull TextView tvCardStatus) {
    this.rootView = rootView;
    this.btnTransfer = btnTransfer;
    this.ivCardBrand = ivCardBrand;
    this.layoutCardBalance = layoutCardBalance;
    this.tvCardBalance = tvCardBalance;
    this.tvCardName = tvCardName;
    this.tvCardNumber = tvCardNumber;
    this.tvCardProduct = tvCardProduct;
    this.tvCardStatus = tvCardStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the card comes back unattached and without layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, the inflater returns the card's own root and uses parent only for
    // layout parameters.
    View root = inflater.inflate(R.layout.item_card, parent, false);
    if (attachToParent) {
      // Requires a non-null parent when attachToParent is true; the view is added only after
      // inflation so root stays the card.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Looked up first, so if btnTransfer and tvCardStatus are both missing, the exception names
      // btnTransfer.
      id = R.id.btnTransfer;
      ImageButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.ivCardBrand;
      ImageView ivCardBrand = ViewBindings.findChildViewById(rootView, id);
      if (ivCardBrand == null) {
        break missingId;
      }

      id = R.id.layoutCardBalance;
      LinearLayout layoutCardBalance = ViewBindings.findChildViewById(rootView, id);
      if (layoutCardBalance == null) {
        break missingId;
      }

      id = R.id.tvCardBalance;
      TextView tvCardBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvCardBalance == null) {
        break missingId;
      }

      id = R.id.tvCardName;
      TextView tvCardName = ViewBindings.findChildViewById(rootView, id);
      if (tvCardName == null) {
        break missingId;
      }

      id = R.id.tvCardNumber;
      TextView tvCardNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNumber == null) {
        break missingId;
      }

      id = R.id.tvCardProduct;
      TextView tvCardProduct = ViewBindings.findChildViewById(rootView, id);
      if (tvCardProduct == null) {
        break missingId;
      }

      id = R.id.tvCardStatus;
      TextView tvCardStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCardStatus == null) {
        break missingId;
      }

      // Throws ClassCastException if the view given to bind has a root other than LinearLayout,
      // even though all eight children were found.
      return new ItemCardBinding((LinearLayout) rootView, btnTransfer, ivCardBrand,
          layoutCardBalance, tvCardBalance, tvCardName, tvCardNumber, tvCardProduct, tvCardStatus);
    }
    // For a missing tvCardName, the message ends with the resource name in package:id/tvCardName
    // form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
