/*
 * Holds typed references to twelve child views of the item_account_history_header layout, whose
 * root is a MaterialCardView. Data flows one way: inflate builds the view tree, bind resolves each
 * child by id, and bind calls the private constructor only after all twelve are found. A layout
 * that lacks any of these ids cannot yield an instance; bind throws instead, naming the first id
 * it failed to find. Callers then read or change the children through the public final fields and
 * get the card back from getRoot.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import sh.sar.basedbank.R;

public final class ItemAccountHistoryHeaderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnHeaderTransfer;

  @NonNull
  public final View dividerDefaultAccount;

  @NonNull
  public final LinearLayout llDefaultAccountRow;

  @NonNull
  public final LinearLayout llHeaderBlocked;

  @NonNull
  public final MaterialSwitch switchDefaultAccount;

  @NonNull
  public final TextView tvHeaderAccountName;

  @NonNull
  public final TextView tvHeaderAccountNumber;

  @NonNull
  public final TextView tvHeaderAvailable;

  @NonNull
  public final TextView tvHeaderBalance;

  @NonNull
  public final TextView tvHeaderBlocked;

  @NonNull
  public final TextView tvHeaderPillBank;

  @NonNull
  public final TextView tvHeaderPillType;

  /**
   * Stores the references unchanged and does no checks of its own, relying on bind having rejected
   * any null.
   */
  private ItemAccountHistoryHeaderBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnHeaderTransfer, @NonNull View dividerDefaultAccount,
      @NonNull LinearLayout llDefaultAccountRow, @NonNull LinearLayout llHeaderBlocked,
      @NonNull MaterialSwitch switchDefaultAccount, @NonNull TextView tvHeaderAccountName,
      @NonNull TextView tvHeaderAccountNumber, @NonNull TextView tvHeaderAvailable,
      @NonNull TextView tvHeaderBalance, @NonNull TextView tvHeaderBlocked,
      @NonNull TextView tvHeaderPillBank, @NonNull TextView tvHeaderPillType) {
    this.rootView = rootView;
    this.btnHeaderTransfer = btnHeaderTransfer;
    this.dividerDefaultAccount = dividerDefaultAccount;
    this.llDefaultAccountRow = llDefaultAccountRow;
    this.llHeaderBlocked = llHeaderBlocked;
    this.switchDefaultAccount = switchDefaultAccount;
    this.tvHeaderAccountName = tvHeaderAccountName;
    this.tvHeaderAccountNumber = tvHeaderAccountNumber;
    this.tvHeaderAvailable = tvHeaderAvailable;
    this.tvHeaderBalance = tvHeaderBalance;
    this.tvHeaderBlocked = tvHeaderBlocked;
    this.tvHeaderPillBank = tvHeaderPillBank;
    this.tvHeaderPillType = tvHeaderPillType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccountHistoryHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller must add getRoot to a container
    // itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccountHistoryHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attachToRoot false lets the inflater build the root's layout parameters
    // from the parent while returning the card itself, not the parent.
    View root = inflater.inflate(R.layout.item_account_history_header, parent, false);
    // Attaching here instead of in inflate keeps root pointing at the card; attachToParent true
    // with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccountHistoryHeaderBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      // Lookups run in field order, so if both switchDefaultAccount and tvHeaderPillType are
      // absent, only switchDefaultAccount is reported.
      id = R.id.btnHeaderTransfer;
      MaterialButton btnHeaderTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnHeaderTransfer == null) {
        break missingId;
      }

      id = R.id.dividerDefaultAccount;
      View dividerDefaultAccount = ViewBindings.findChildViewById(rootView, id);
      if (dividerDefaultAccount == null) {
        break missingId;
      }

      id = R.id.llDefaultAccountRow;
      LinearLayout llDefaultAccountRow = ViewBindings.findChildViewById(rootView, id);
      if (llDefaultAccountRow == null) {
        break missingId;
      }

      id = R.id.llHeaderBlocked;
      LinearLayout llHeaderBlocked = ViewBindings.findChildViewById(rootView, id);
      if (llHeaderBlocked == null) {
        break missingId;
      }

      id = R.id.switchDefaultAccount;
      MaterialSwitch switchDefaultAccount = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultAccount == null) {
        break missingId;
      }

      id = R.id.tvHeaderAccountName;
      TextView tvHeaderAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderAccountName == null) {
        break missingId;
      }

      id = R.id.tvHeaderAccountNumber;
      TextView tvHeaderAccountNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderAccountNumber == null) {
        break missingId;
      }

      id = R.id.tvHeaderAvailable;
      TextView tvHeaderAvailable = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderAvailable == null) {
        break missingId;
      }

      id = R.id.tvHeaderBalance;
      TextView tvHeaderBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderBalance == null) {
        break missingId;
      }

      id = R.id.tvHeaderBlocked;
      TextView tvHeaderBlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderBlocked == null) {
        break missingId;
      }

      id = R.id.tvHeaderPillBank;
      TextView tvHeaderPillBank = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderPillBank == null) {
        break missingId;
      }

      id = R.id.tvHeaderPillType;
      TextView tvHeaderPillType = ViewBindings.findChildViewById(rootView, id);
      if (tvHeaderPillType == null) {
        break missingId;
      }

      // Every argument was null-checked above, which is what lets the constructor's parameters and
      // fields carry @NonNull; the cast fails with ClassCastException if the root is not a
      // MaterialCardView.
      return new ItemAccountHistoryHeaderBinding((MaterialCardView) rootView, btnHeaderTransfer,
          dividerDefaultAccount, llDefaultAccountRow, llHeaderBlocked, switchDefaultAccount,
          tvHeaderAccountName, tvHeaderAccountNumber, tvHeaderAvailable, tvHeaderBalance,
          tvHeaderBlocked, tvHeaderPillBank, tvHeaderPillType);
    }
    // Resolves the failing id to its package:id/name form for the message; for example, a missing
    // btnHeaderTransfer ends the message with id/btnHeaderTransfer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
