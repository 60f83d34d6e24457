/*
 * Binds the views of the fragment_receipt_mib layout, including two ImageView avatars and a
 * FrameLayout header, to twenty typed, non-null public fields. inflate inflates the layout,
 * optionally adds it to a parent, and passes the root to bind. bind looks up each required id in a
 * fixed sequence, leaving a labelled block at the first missing one so the exception can name it,
 * and otherwise builds the binding from all the found views. The binding holds only these final
 * view references, and getRoot returns the root given to bind.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import sh.sar.basedbank.R;

public final class FragmentReceiptMibBinding implements ViewBinding {
  /**
   * Root of the inflated layout, reachable from outside only through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public view fields are final and filled once by the constructor; since bind checks each lookup
   * first, all of them are non-null on any binding it returns.
   */
  @NonNull
  public final LinearLayout btnRow;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final MaterialButton btnShare;

  /**
   * Typed as ImageView, so image setters are available on it without a cast.
   */
  @NonNull
  public final ImageView ivFromAvatar;

  @NonNull
  public final ImageView ivToAvatar;

  @NonNull
  public final LinearLayout receiptCard;

  @NonNull
  public final ScrollView receiptContainer;

  /**
   * Typed as FrameLayout, unlike the LinearLayout rows, so layout params for its children must
   * match FrameLayout's.
   */
  @NonNull
  public final FrameLayout receiptHeader;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvFromLabel;

  @NonNull
  public final TextView tvFromName;

  @NonNull
  public final TextView tvPurpose;

  @NonNull
  public final TextView tvReferenceNo;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvToAccount;

  @NonNull
  public final TextView tvToBank;

  @NonNull
  public final TextView tvToLabel;

  @NonNull
  public final TextView tvTransactionDate;

  @NonNull
  public final TextView tvTransactionType;

  @NonNull
  public final TextView tvValueDate;

  /**
   * Private so that bind, after checking every view, is the only way to create a binding; the
   * constructor only stores references.
   */
  private FragmentReceiptMibBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout btnRow,
      @NonNull MaterialButton btnSave, @NonNull MaterialButton btnShare,
      @NonNull ImageView ivFromAvatar, @NonNull ImageView ivToAvatar,
      @NonNull LinearLayout receiptCard, @NonNull ScrollView receiptContainer,
      @NonNull FrameLayout receiptHeader, @NonNull TextView tvAmount,
      @NonNull TextView tvFromLabel, @NonNull TextView tvFromName, @NonNull TextView tvPurpose,
      @NonNull TextView tvReferenceNo, @NonNull TextView tvStatus, @NonNull TextView tvToAccount,
      @NonNull TextView tvToBank, @NonNull TextView tvToLabel, @NonNull TextView tvTransactionDate,
      @NonNull TextView tvTransactionType, @NonNull TextView tvValueDate) {
    this.rootView = rootView;
    this.btnRow = btnRow;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.ivFromAvatar = ivFromAvatar;
    this.ivToAvatar = ivToAvatar;
    this.receiptCard = receiptCard;
    this.receiptContainer = receiptContainer;
    this.receiptHeader = receiptHeader;
    this.tvAmount = tvAmount;
    this.tvFromLabel = tvFromLabel;
    this.tvFromName = tvFromName;
    this.tvPurpose = tvPurpose;
    this.tvReferenceNo = tvReferenceNo;
    this.tvStatus = tvStatus;
    this.tvToAccount = tvToAccount;
    this.tvToBank = tvToBank;
    this.tvToLabel = tvToLabel;
    this.tvTransactionDate = tvTransactionDate;
    this.tvTransactionType = tvTransactionType;
    this.tvValueDate = tvValueDate;
  }

  /**
   * Returns the same LinearLayout object bind was given, without re-inflating.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReceiptMibBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReceiptMibBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is given to the inflater only so it can build layout params of the parent's type;
    // attachToRoot is false because attaching is done separately.
    View root = inflater.inflate(R.layout.fragment_receipt_mib, parent, false);
    // A true attachToParent requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after the root may already be attached, so a missing view throws with the root
    // left in the parent.
    return bind(root);
  }

  /**
   * rootView must be a LinearLayout, since it is cast to one before the constructor runs; any
   * other type throws ClassCastException after the lookups pass.
   */
  @NonNull
  public static FragmentReceiptMibBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Each null lookup breaks out of this block with id still set to that lookup's id, and success
    // is only possible by reaching the return at its end.
    missingId: {
      // Lookup order fixes which id is reported: if both ivFromAvatar and tvValueDate are missing,
      // id is left at ivFromAvatar and only that name appears in the message.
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

      id = R.id.ivFromAvatar;
      ImageView ivFromAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivFromAvatar == null) {
        break missingId;
      }

      id = R.id.ivToAvatar;
      ImageView ivToAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivToAvatar == null) {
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

      id = R.id.receiptHeader;
      FrameLayout receiptHeader = ViewBindings.findChildViewById(rootView, id);
      if (receiptHeader == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvFromLabel;
      TextView tvFromLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvFromLabel == null) {
        break missingId;
      }

      id = R.id.tvFromName;
      TextView tvFromName = ViewBindings.findChildViewById(rootView, id);
      if (tvFromName == null) {
        break missingId;
      }

      id = R.id.tvPurpose;
      TextView tvPurpose = ViewBindings.findChildViewById(rootView, id);
      if (tvPurpose == null) {
        break missingId;
      }

      id = R.id.tvReferenceNo;
      TextView tvReferenceNo = ViewBindings.findChildViewById(rootView, id);
      if (tvReferenceNo == null) {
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

      id = R.id.tvToBank;
      TextView tvToBank = ViewBindings.findChildViewById(rootView, id);
      if (tvToBank == null) {
        break missingId;
      }

      id = R.id.tvToLabel;
      TextView tvToLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvToLabel == null) {
        break missingId;
      }

      id = R.id.tvTransactionDate;
      TextView tvTransactionDate = ViewBindings.findChildViewById(rootView, id);
      if (tvTransactionDate == null) {
        break missingId;
      }

      id = R.id.tvTransactionType;
      TextView tvTransactionType = ViewBindings.findChildViewById(rootView, id);
      if (tvTransactionType == null) {
        break missingId;
      }

      id = R.id.tvValueDate;
      TextView tvValueDate = ViewBindings.findChildViewById(rootView, id);
      if (tvValueDate == null) {
        break missingId;
      }

      // Reached only when all twenty lookups returned a view.
      return new FragmentReceiptMibBinding((LinearLayout) rootView, btnRow, btnSave, btnShare,
          ivFromAvatar, ivToAvatar, receiptCard, receiptContainer, receiptHeader, tvAmount,
          tvFromLabel, tvFromName, tvPurpose, tvReferenceNo, tvStatus, tvToAccount, tvToBank,
          tvToLabel, tvTransactionDate, tvTransactionType, tvValueDate);
    }
    // getResourceName gives the failing id as a name of the form package:id/tvPurpose, and throws
    // Resources.NotFoundException instead if the id is not known to these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // The message ends with that resource name, so the missing view can be found in the layout by
    // its id.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
