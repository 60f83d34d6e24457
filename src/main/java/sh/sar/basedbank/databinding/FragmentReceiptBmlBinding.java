/*
 * Binds the views of the fragment_receipt_bml layout to typed, non-null fields so a receipt screen
 * can be filled in without repeated lookups. Both inflate overloads inflate the layout and pass
 * its root to bind, which looks up nineteen child ids in a fixed order and either builds the
 * binding or throws, naming the first absent id. The built object holds nothing but final
 * references to those views, and getRoot hands back the root that bind received.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import sh.sar.basedbank.R;

public final class FragmentReceiptBmlBinding implements ViewBinding {
  /**
   * Root of the inflated layout, kept private and exposed only through getRoot to meet the
   * ViewBinding contract.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public view field is final and set once by the constructor, and bind calls that
   * constructor only after each lookup returned non-null, so none of these fields is null on a
   * built binding.
   */
  @NonNull
  public final LinearLayout btnRow;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnShare;

  @NonNull
  public final LinearLayout receiptCard;

  @NonNull
  public final ScrollView receiptContainer;

  /**
   * Typed as plain View, so only View methods such as setVisibility are available on it without a
   * cast.
   */
  @NonNull
  public final View remarksDivider;

  @NonNull
  public final LinearLayout remarksRow;

  @NonNull
  public final TextView tvAmountCurrency;

  @NonNull
  public final TextView tvAmountRow;

  @NonNull
  public final TextView tvAmountValue;

  @NonNull
  public final TextView tvFrom;

  @NonNull
  public final TextView tvMessage;

  @NonNull
  public final TextView tvMessageRow;

  @NonNull
  public final TextView tvReference;

  @NonNull
  public final TextView tvRemarks;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvToAccount;

  @NonNull
  public final TextView tvToName;

  @NonNull
  public final TextView tvTransactionDate;

  /**
   * Private so that instances come only from bind, which has already checked every argument; it
   * stores the references as given and does no lookups itself.
   */
  private FragmentReceiptBmlBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnRow,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnShare,
      @NonNull LinearLayout receiptCard, @NonNull ScrollView receiptContainer,
      @NonNull View remarksDivider, @NonNull LinearLayout remarksRow,
      @NonNull TextView tvAmountCurrency, @NonNull TextView tvAmountRow,
      @NonNull TextView tvAmountValue, @NonNull TextView tvFrom, @NonNull TextView tvMessage,
      @NonNull TextView tvMessageRow, @NonNull TextView tvReference, @NonNull TextView tvRemarks,
      @NonNull TextView tvStatus, @NonNull TextView tvToAccount, @NonNull TextView tvToName,
      @NonNull TextView tvTransactionDate) {
    this.rootView = rootView;
    this.btnRow = btnRow;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.receiptCard = receiptCard;
    this.receiptContainer = receiptContainer;
    this.remarksDivider = remarksDivider;
    this.remarksRow = remarksRow;
    this.tvAmountCurrency = tvAmountCurrency;
    this.tvAmountRow = tvAmountRow;
    this.tvAmountValue = tvAmountValue;
    this.tvFrom = tvFrom;
    this.tvMessage = tvMessage;
    this.tvMessageRow = tvMessageRow;
    this.tvReference = tvReference;
    this.tvRemarks = tvRemarks;
    this.tvStatus = tvStatus;
    this.tvToAccount = tvToAccount;
    this.tvToName = tvToName;
    this.tvTransactionDate = tvTransactionDate;
  }

  /**
   * Returns the same LinearLayout object bind received, not a copy or a new inflation.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the inflater has no container to build layout params for the root, and the
   * caller is left to place the view.
   */
  @NonNull
  public static FragmentReceiptBmlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReceiptBmlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent goes in with attachToRoot false so the inflater can build layout params suited to
    // the parent's type, while attaching is left to the next step.
    View root = inflater.inflate(R.layout.fragment_receipt_bml, parent, false);
    // When attachToParent is true the parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attaching, so if a view is missing the exception is thrown with the root
    // already added to the parent.
    return bind(root);
  }

  /**
   * Precondition: rootView must be a LinearLayout, or the cast at construction throws
   * ClassCastException after every lookup has succeeded.
   */
  @NonNull
  public static FragmentReceiptBmlBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Labelled block: each failed lookup breaks out with id still holding the id that failed, and
    // reaching the return at its end is the only way to succeed.
    missingId: {
      // Lookups run in this order, so if several views are absent only the first is reported; with
      // both btnSave and tvStatus missing, the block is left at btnSave.
      id = R.id.btnRow;
      LinearLayout btnRow = ViewBindings.findChildViewById(rootView, id);
      if (btnRow == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShare;
      MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.receiptCard;
      LinearLayout receiptCard = ViewBindings.findChildViewById(rootView, id);
      if (receiptCard == null) {
        break missingId;
      }

      id = R.id.receiptContainer;
      ScrollView receiptContainer = ViewBindings.findChildViewById(rootView, id);
      if (receiptContainer == null) {
        break missingId;
      }

      id = R.id.remarksDivider;
      View remarksDivider = ViewBindings.findChildViewById(rootView, id);
      if (remarksDivider == null) {
        break missingId;
      }

      id = R.id.remarksRow;
      LinearLayout remarksRow = ViewBindings.findChildViewById(rootView, id);
      if (remarksRow == null) {
        break missingId;
      }

      id = R.id.tvAmountCurrency;
      TextView tvAmountCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvAmountCurrency == null) {
        break missingId;
      }

      id = R.id.tvAmountRow;
      TextView tvAmountRow = ViewBindings.findChildViewById(rootView, id);
      if (tvAmountRow == null) {
        break missingId;
      }

      id = R.id.tvAmountValue;
      TextView tvAmountValue = ViewBindings.findChildViewById(rootView, id);
      if (tvAmountValue == null) {
        break missingId;
      }

      id = R.id.tvFrom;
      TextView tvFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvFrom == null) {
        break missingId;
      }

      id = R.id.tvMessage;
      TextView tvMessage = ViewBindings.findChildViewById(rootView, id);
      if (tvMessage == null) {
        break missingId;
      }

      id = R.id.tvMessageRow;
      TextView tvMessageRow = ViewBindings.findChildViewById(rootView, id);
      if (tvMessageRow == null) {
        break missingId;
      }

      id = R.id.tvReference;
      TextView tvReference = ViewBindings.findChildViewById(rootView, id);
      if (tvReference == null) {
        break missingId;
      }

      id = R.id.tvRemarks;
      TextView tvRemarks = ViewBindings.findChildViewById(rootView, id);
      if (tvRemarks == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tvToAccount;
      TextView tvToAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvToAccount == null) {
        break missingId;
      }

      id = R.id.tvToName;
      TextView tvToName = ViewBindings.findChildViewById(rootView, id);
      if (tvToName == null) {
        break missingId;
      }

      id = R.id.tvTransactionDate;
      TextView tvTransactionDate = ViewBindings.findChildViewById(rootView, id);
      if (tvTransactionDate == null) {
        break missingId;
      }

      // Reached only when all nineteen lookups found a view.
      return new FragmentReceiptBmlBinding((LinearLayout) rootView, btnRow, btnSave, btnShare,
          receiptCard, receiptContainer, remarksDivider, remarksRow, tvAmountCurrency, tvAmountRow,
          tvAmountValue, tvFrom, tvMessage, tvMessageRow, tvReference, tvRemarks, tvStatus,
          tvToAccount, tvToName, tvTransactionDate);
    }
    // getResourceName turns the int id into a readable name of the form package:id/btnSave, and
    // itself throws Resources.NotFoundException if these resources do not know the id.
    String missingId = rootView.getResources().getResourceName(id);
    // Throwing here instead of returning null means callers never receive a partly bound object.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
