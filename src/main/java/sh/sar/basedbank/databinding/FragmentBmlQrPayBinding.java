/*
 * Gives typed access to the fragment_bml_qr_pay layout: a NestedScrollView root and sixteen named
 * children. These include two text fields with their TextInputLayout wrappers, two cards, two
 * ShapeableImageViews, an ImageButton, a pay button and six TextViews. A caller either inflates
 * through one of the inflate methods or hands an existing root to bind. Both paths end in bind,
 * which looks up each child by id in a fixed order and only then calls the private constructor. A
 * missing child stops the lookups at that point and raises a NullPointerException naming its
 * resource, so a partly filled binding is never returned.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import sh.sar.basedbank.R;

public final class FragmentBmlQrPayBinding implements ViewBinding {
  /**
   * The root of the inflated layout, returned by getRoot. bind casts the view it receives to
   * NestedScrollView, so any other root type fails with ClassCastException.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final AutoCompleteTextView actvFrom;

  @NonNull
  public final ImageButton btnClearFromInfo;

  @NonNull
  public final MaterialButton btnPay;

  @NonNull
  public final MaterialCardView cardFromInfo;

  @NonNull
  public final MaterialCardView cardMerchant;

  @NonNull
  public final TextInputEditText etAmount;

  @NonNull
  public final ShapeableImageView ivFromPhoto;

  @NonNull
  public final ShapeableImageView ivMerchantIcon;

  @NonNull
  public final TextInputLayout tilAmount;

  @NonNull
  public final TextInputLayout tilFrom;

  @NonNull
  public final TextView tvFromAccountName;

  @NonNull
  public final TextView tvFromAccountNumber;

  @NonNull
  public final TextView tvFromBalance;

  @NonNull
  public final TextView tvLookingUp;

  @NonNull
  public final TextView tvMerchantAddress;

  @NonNull
  public final TextView tvMerchantName;

  private FragmentBmlQrPayBinding(@NonNull NestedScrollView rootView,
      @NonNull AutoCompleteTextView actvFrom, @NonNull ImageButton btnClearFromInfo,
      @NonNull MaterialButton btnPay, @NonNull MaterialCardView cardFromInfo,
      @NonNull MaterialCardView cardMerchant, @NonNull TextInputEditText etAmount,
      @NonNull ShapeableImageView ivFromPhoto, @NonNull ShapeableImageView ivMerchantIcon,
      @NonNull TextInputLayout tilAmount, @NonNull TextInputLayout tilFrom,
      @NonNull TextView tvFromAccountName, @NonNull TextView tvFromAccountNumber,
      @NonNull TextView tvFromBalance, @NonNull TextView tvLookingUp,
      @NonNull TextView tvMerchantAddress, @NonNull TextView tvMerchantName) {
    this.rootView = rootView;
    this.actvFrom = actvFrom;
    this.btnClearFromInfo = btnClearFromInfo;
    this.btnPay = btnPay;
    this.cardFromInfo = cardFromInfo;
    this.cardMerchant = cardMerchant;
    this.etAmount = etAmount;
    this.ivFromPhoto = ivFromPhoto;
    this.ivMerchantIcon = ivMerchantIcon;
    this.tilAmount = tilAmount;
    this.tilFrom = tilFrom;
    this.tvFromAccountName = tvFromAccountName;
    this.tvFromAccountNumber = tvFromAccountNumber;
    this.tvFromBalance = tvFromBalance;
    this.tvLookingUp = tvLookingUp;
    this.tvMerchantAddress = tvMerchantAddress;
    this.tvMerchantName = tvMerchantName;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBmlQrPayBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout root gets no layout params from the inflater, and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBmlQrPayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed on to inflate, because true would return parent rather than
    // the inflated root that bind must receive, so the root is added by hand instead. Passing
    // parent still lets the inflater build layout params for it. parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_bml_qr_pay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBmlQrPayBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Each id is stored before its lookup so the shared failure path after the labeled block can
      // report which one was missing. findChildViewById searches below rootView and does not match
      // rootView itself.
      id = R.id.actvFrom;
      AutoCompleteTextView actvFrom = ViewBindings.findChildViewById(rootView, id);
      if (actvFrom == null) {
        break missingId;
      }

      id = R.id.btnClearFromInfo;
      ImageButton btnClearFromInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnClearFromInfo == null) {
        break missingId;
      }

      id = R.id.btnPay;
      MaterialButton btnPay = ViewBindings.findChildViewById(rootView, id);
      if (btnPay == null) {
        break missingId;
      }

      id = R.id.cardFromInfo;
      MaterialCardView cardFromInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardFromInfo == null) {
        break missingId;
      }

      id = R.id.cardMerchant;
      MaterialCardView cardMerchant = ViewBindings.findChildViewById(rootView, id);
      if (cardMerchant == null) {
        break missingId;
      }

      id = R.id.etAmount;
      TextInputEditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
        break missingId;
      }

      id = R.id.ivFromPhoto;
      ShapeableImageView ivFromPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivFromPhoto == null) {
        break missingId;
      }

      id = R.id.ivMerchantIcon;
      ShapeableImageView ivMerchantIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivMerchantIcon == null) {
        break missingId;
      }

      id = R.id.tilAmount;
      TextInputLayout tilAmount = ViewBindings.findChildViewById(rootView, id);
      if (tilAmount == null) {
        break missingId;
      }

      id = R.id.tilFrom;
      TextInputLayout tilFrom = ViewBindings.findChildViewById(rootView, id);
      if (tilFrom == null) {
        break missingId;
      }

      id = R.id.tvFromAccountName;
      TextView tvFromAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvFromAccountName == null) {
        break missingId;
      }

      id = R.id.tvFromAccountNumber;
      TextView tvFromAccountNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvFromAccountNumber == null) {
        break missingId;
      }

      id = R.id.tvFromBalance;
      TextView tvFromBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvFromBalance == null) {
        break missingId;
      }

      id = R.id.tvLookingUp;
      TextView tvLookingUp = ViewBindings.findChildViewById(rootView, id);
      if (tvLookingUp == null) {
        break missingId;
      }

      id = R.id.tvMerchantAddress;
      TextView tvMerchantAddress = ViewBindings.findChildViewById(rootView, id);
      if (tvMerchantAddress == null) {
        break missingId;
      }

      id = R.id.tvMerchantName;
      TextView tvMerchantName = ViewBindings.findChildViewById(rootView, id);
      if (tvMerchantName == null) {
        break missingId;
      }

      // Reached only when every lookup succeeded. The argument order must match the constructor's
      // parameter list, which follows the field order.
      return new FragmentBmlQrPayBinding((NestedScrollView) rootView, actvFrom, btnClearFromInfo,
          btnPay, cardFromInfo, cardMerchant, etAmount, ivFromPhoto, ivMerchantIcon, tilAmount,
          tilFrom, tvFromAccountName, tvFromAccountNumber, tvFromBalance, tvLookingUp,
          tvMerchantAddress, tvMerchantName);
    }
    // id still holds the value from the failed step. For example, if only tvLookingUp is absent,
    // lookups one through thirteen succeed, the fourteenth breaks out, and the message ends with
    // the resource name for R.id.tvLookingUp.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
