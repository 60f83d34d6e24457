/*
 * Binds the sixteen child views of the item_bml_loan layout, rooted at a MaterialCardView, into
 * public final fields. The two inflate methods create the view tree and pass it to bind, and bind
 * may also be called on a tree built elsewhere. bind looks the children up one by one, in the
 * order the fields are declared, and only after all sixteen are found builds an instance through
 * the private constructor. If any is missing, it stops at that one and throws a
 * NullPointerException naming its id, so no instance holds a null child.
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

public final class ItemBmlLoanBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final LinearLayout loanDetailsGroup;

  @NonNull
  public final View loanDividerDetails;

  @NonNull
  public final LinearProgressIndicator loanProgressBar;

  @NonNull
  public final LinearLayout loanRowOverdue;

  @NonNull
  public final TextView tvLoanAccount;

  @NonNull
  public final TextView tvLoanCompletion;

  @NonNull
  public final TextView tvLoanEndDate;

  @NonNull
  public final TextView tvLoanIntRate;

  @NonNull
  public final TextView tvLoanOutstanding;

  @NonNull
  public final TextView tvLoanOverdue;

  @NonNull
  public final TextView tvLoanPaid;

  @NonNull
  public final TextView tvLoanProduct;

  @NonNull
  public final TextView tvLoanRepayment;

  @NonNull
  public final TextView tvLoanStartDate;

  @NonNull
  public final TextView tvLoanStatus;

  @NonNull
  public final TextView tvLoanTotal;

  /**
   * No validation happens here; the private constructor is reached only from bind, after each
   * argument was checked for null.
   */
  private ItemBmlLoanBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout loanDetailsGroup, @NonNull View loanDividerDetails,
      @NonNull LinearProgressIndicator loanProgressBar, @NonNull LinearLayout loanRowOverdue,
      @NonNull TextView tvLoanAccount, @NonNull TextView tvLoanCompletion,
      @NonNull TextView tvLoanEndDate, @NonNull TextView tvLoanIntRate,
      @NonNull TextView tvLoanOutstanding, @NonNull TextView tvLoanOverdue,
      @NonNull TextView tvLoanPaid, @NonNull TextView tvLoanProduct,
      @NonNull TextView tvLoanRepayment, @NonNull TextView tvLoanStartDate,
      @NonNull TextView tvLoanStatus, @NonNull TextView tvLoanTotal) {
    this.rootView = rootView;
    this.loanDetailsGroup = loanDetailsGroup;
    this.loanDividerDetails = loanDividerDetails;
    this.loanProgressBar = loanProgressBar;
    this.loanRowOverdue = loanRowOverdue;
    this.tvLoanAccount = tvLoanAccount;
    this.tvLoanCompletion = tvLoanCompletion;
    this.tvLoanEndDate = tvLoanEndDate;
    this.tvLoanIntRate = tvLoanIntRate;
    this.tvLoanOutstanding = tvLoanOutstanding;
    this.tvLoanOverdue = tvLoanOverdue;
    this.tvLoanPaid = tvLoanPaid;
    this.tvLoanProduct = tvLoanProduct;
    this.tvLoanRepayment = tvLoanRepayment;
    this.tvLoanStartDate = tvLoanStartDate;
    this.tvLoanStatus = tvLoanStatus;
    this.tvLoanTotal = tvLoanTotal;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBmlLoanBinding inflate(@NonNull LayoutInflater inflater) {
    // Detached inflation: with no parent, the root's layout attributes from XML are not turned
    // into layout parameters, and the caller attaches the card later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBmlLoanBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes inflate return the card itself, while a non-null parent still
    // shapes its layout parameters.
    View root = inflater.inflate(R.layout.item_bml_loan, parent, false);
    // Attaching is a separate step so the returned binding wraps the card, not the parent; a true
    // flag needs a non-null parent, since addView on null throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBmlLoanBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // The order here decides which id is reported: if loanRowOverdue and tvLoanTotal are both
      // absent, the lookup stops at loanRowOverdue and tvLoanTotal is never searched.
      id = R.id.loanDetailsGroup;
      LinearLayout loanDetailsGroup = ViewBindings.findChildViewById(rootView, id);
      if (loanDetailsGroup == null) {
        break missingId;
      }

      id = R.id.loanDividerDetails;
      View loanDividerDetails = ViewBindings.findChildViewById(rootView, id);
      if (loanDividerDetails == null) {
        break missingId;
      }

      id = R.id.loanProgressBar;
      LinearProgressIndicator loanProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (loanProgressBar == null) {
        break missingId;
      }

      id = R.id.loanRowOverdue;
      LinearLayout loanRowOverdue = ViewBindings.findChildViewById(rootView, id);
      if (loanRowOverdue == null) {
        break missingId;
      }

      id = R.id.tvLoanAccount;
      TextView tvLoanAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanAccount == null) {
        break missingId;
      }

      id = R.id.tvLoanCompletion;
      TextView tvLoanCompletion = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanCompletion == null) {
        break missingId;
      }

      id = R.id.tvLoanEndDate;
      TextView tvLoanEndDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanEndDate == null) {
        break missingId;
      }

      id = R.id.tvLoanIntRate;
      TextView tvLoanIntRate = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanIntRate == null) {
        break missingId;
      }

      id = R.id.tvLoanOutstanding;
      TextView tvLoanOutstanding = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanOutstanding == null) {
        break missingId;
      }

      id = R.id.tvLoanOverdue;
      TextView tvLoanOverdue = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanOverdue == null) {
        break missingId;
      }

      id = R.id.tvLoanPaid;
      TextView tvLoanPaid = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanPaid == null) {
        break missingId;
      }

      id = R.id.tvLoanProduct;
      TextView tvLoanProduct = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanProduct == null) {
        break missingId;
      }

      id = R.id.tvLoanRepayment;
      TextView tvLoanRepayment = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanRepayment == null) {
        break missingId;
      }

      id = R.id.tvLoanStartDate;
      TextView tvLoanStartDate = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanStartDate == null) {
        break missingId;
      }

      id = R.id.tvLoanStatus;
      TextView tvLoanStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanStatus == null) {
        break missingId;
      }

      // This is the last lookup; passing it means every child exists, and the block returns
      // instead of reaching the throw below.
      id = R.id.tvLoanTotal;
      TextView tvLoanTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvLoanTotal == null) {
        break missingId;
      }

      // The cast is checked only at run time: a root that is not a MaterialCardView throws
      // ClassCastException even though all sixteen children were found.
      return new ItemBmlLoanBinding((MaterialCardView) rootView, loanDetailsGroup, loanDividerDetails,
          loanProgressBar, loanRowOverdue, tvLoanAccount, tvLoanCompletion, tvLoanEndDate,
          tvLoanIntRate, tvLoanOutstanding, tvLoanOverdue, tvLoanPaid, tvLoanProduct, tvLoanRepayment,
          tvLoanStartDate, tvLoanStatus, tvLoanTotal);
    }
    // This is reached only by a break, so id names the failed lookup; a missing tvLoanStatus
    // produces "Missing required view with ID: " followed by the package:id/tvLoanStatus name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
