/*
 * Holds typed references to the views of one finance deal card: a MaterialCardView root with a
 * progress indicator, a divider, two LinearLayout groups and thirteen text views. Both inflate
 * overloads build the tree from R.layout.item_finance_deal and pass its root to bind. bind
 * resolves all seventeen views by id in a fixed order and gives them to the private constructor
 * only if every one exists. A successful binding therefore never has a null field, and a layout
 * missing any id fails at once. The groups and the divider are bound so callers can act on whole
 * sections, not only on single text fields.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import sh.sar.basedbank.R;

public final class ItemFinanceDealBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout detailsGroup;

  /**
   * Declared as a plain View, so only base View methods such as visibility changes are available
   * without a cast.
   */
  @NonNull
  public final View dividerDetails;

  /**
   * Typed as the Material linear indicator, so its progress can be set straight through this
   * field.
   */
  @NonNull
  public final LinearProgressIndicator progressBar;

  /**
   * A container bound on its own, so the whole overdue row can be handled as one view.
   */
  @NonNull
  public final LinearLayout rowOverdue;

  @NonNull
  public final TextView tvCompletion;

  @NonNull
  public final TextView tvDealDate;

  @NonNull
  public final TextView tvDealNo;

  @NonNull
  public final TextView tvInstallment;

  @NonNull
  public final TextView tvLastPaidDate;

  @NonNull
  public final TextView tvLastPayAmount;

  @NonNull
  public final TextView tvNumInstallments;

  @NonNull
  public final TextView tvOverdue;

  @NonNull
  public final TextView tvPaid;

  @NonNull
  public final TextView tvProductName;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTotal;

  @NonNull
  public final TextView tvUnpaid;

  /**
   * Private, so instances come only from bind. The argument order must match the call in bind,
   * since many arguments share the TextView type and a swap would still compile.
   */
  private ItemFinanceDealBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout detailsGroup, @NonNull View dividerDetails,
      @NonNull LinearProgressIndicator progressBar, @NonNull LinearLayout rowOverdue,
      @NonNull TextView tvCompletion, @NonNull TextView tvDealDate, @NonNull TextView tvDealNo,
      @NonNull TextView tvInstallment, @NonNull TextView tvLastPaidDate,
      @NonNull TextView tvLastPayAmount, @NonNull TextView tvNumInstallments,
      @NonNull TextView tvOverdue, @NonNull TextView tvPaid, @NonNull TextView tvProductName,
      @NonNull TextView tvStatus, @NonNull TextView tvTotal, @NonNull TextView tvUnpaid) {
    this.rootView = rootView;
    this.detailsGroup = detailsGroup;
    this.dividerDetails = dividerDetails;
    this.progressBar = progressBar;
    this.rowOverdue = rowOverdue;
    this.tvCompletion = tvCompletion;
    this.tvDealDate = tvDealDate;
    this.tvDealNo = tvDealNo;
    this.tvInstallment = tvInstallment;
    this.tvLastPaidDate = tvLastPaidDate;
    this.tvLastPayAmount = tvLastPayAmount;
    this.tvNumInstallments = tvNumInstallments;
    this.tvOverdue = tvOverdue;
    this.tvPaid = tvPaid;
    this.tvProductName = tvProductName;
    this.tvStatus = tvStatus;
    this.tvTotal = tvTotal;
    this.tvUnpaid = tvUnpaid;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFinanceDealBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFinanceDealBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params, but attach stays false so the root handed to bind is the
    // card, not the parent.
    View root = inflater.inflate(R.layout.item_finance_deal, parent, false);
    if (attachToParent) {
      // A null parent with attachToParent true throws here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFinanceDealBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.detailsGroup;
      // findChildViewById checks only the views below the root. A null result sends control to the
      // error after the block.
      LinearLayout detailsGroup = ViewBindings.findChildViewById(rootView, id);
      if (detailsGroup == null) {
        break missingId;
      }

      id = R.id.dividerDetails;
      // Because the lookup asks only for View, any view type carrying this id is accepted.
      View dividerDetails = ViewBindings.findChildViewById(rootView, id);
      if (dividerDetails == null) {
        break missingId;
      }

      id = R.id.progressBar;
      // The lookup assigns to this declared type unchecked, so a view of another class under this
      // id would fail with ClassCastException.
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rowOverdue;
      LinearLayout rowOverdue = ViewBindings.findChildViewById(rootView, id);
      if (rowOverdue == null) {
        break missingId;
      }

      id = R.id.tvCompletion;
      TextView tvCompletion = ViewBindings.findChildViewById(rootView, id);
      if (tvCompletion == null) {
        break missingId;
      }

      id = R.id.tvDealDate;
      TextView tvDealDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDealDate == null) {
        break missingId;
      }

      id = R.id.tvDealNo;
      TextView tvDealNo = ViewBindings.findChildViewById(rootView, id);
      if (tvDealNo == null) {
        break missingId;
      }

      id = R.id.tvInstallment;
      TextView tvInstallment = ViewBindings.findChildViewById(rootView, id);
      if (tvInstallment == null) {
        break missingId;
      }

      id = R.id.tvLastPaidDate;
      TextView tvLastPaidDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLastPaidDate == null) {
        break missingId;
      }

      id = R.id.tvLastPayAmount;
      TextView tvLastPayAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvLastPayAmount == null) {
        break missingId;
      }

      id = R.id.tvNumInstallments;
      TextView tvNumInstallments = ViewBindings.findChildViewById(rootView, id);
      if (tvNumInstallments == null) {
        break missingId;
      }

      id = R.id.tvOverdue;
      TextView tvOverdue = ViewBindings.findChildViewById(rootView, id);
      if (tvOverdue == null) {
        break missingId;
      }

      id = R.id.tvPaid;
      TextView tvPaid = ViewBindings.findChildViewById(rootView, id);
      if (tvPaid == null) {
        break missingId;
      }

      id = R.id.tvProductName;
      TextView tvProductName = ViewBindings.findChildViewById(rootView, id);
      if (tvProductName == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvTotal;
      TextView tvTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvTotal == null) {
        break missingId;
      }

      id = R.id.tvUnpaid;
      TextView tvUnpaid = ViewBindings.findChildViewById(rootView, id);
      if (tvUnpaid == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a MaterialCardView.
      return new ItemFinanceDealBinding((MaterialCardView) rootView, detailsGroup, dividerDetails,
          progressBar, rowOverdue, tvCompletion, tvDealDate, tvDealNo, tvInstallment, tvLastPaidDate,
          tvLastPayAmount, tvNumInstallments, tvOverdue, tvPaid, tvProductName, tvStatus, tvTotal,
          tvUnpaid);
    }
    // Example: if both tvOverdue and tvTotal were missing, tvOverdue is checked first, so id holds
    // R.id.tvOverdue and only that name appears in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
