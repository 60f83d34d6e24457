/*
 * Gives typed access to the views of the fragment_transfer layout so that callers need no id
 * lookups of their own. Both inflate overloads build the view tree from
 * R.layout.fragment_transfer, optionally add it to a parent, and pass its root to bind. bind finds
 * the 37 child views by id, stops at the first one that is absent, and hands them all to the
 * private constructor. Each field is final and set once, and getRoot returns the NestedScrollView
 * at the top of the tree.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import sh.sar.basedbank.R;

public final class FragmentTransferBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, so callers cannot replace it, though they can
   * still change the view itself.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public view field is set only by the private constructor, and only bind calls that
   * constructor after checking every lookup for null, so callers can read any field without a null
   * test.
   */
  @NonNull
  public final AutoCompleteTextView actvFrom;

  @NonNull
  public final ImageButton btnClearFromInfo;

  @NonNull
  public final ImageButton btnClearToInfo;

  @NonNull
  public final MaterialButton btnPickContact;

  @NonNull
  public final MaterialButton btnScanQr;

  @NonNull
  public final MaterialButton btnTransfer;

  @NonNull
  public final MaterialCardView cardFromInfo;

  @NonNull
  public final MaterialCardView cardToInfo;

  @NonNull
  public final Chip chipDhiraaguBill;

  @NonNull
  public final Chip chipDhiraaguReload;

  @NonNull
  public final ChipGroup chipGroupService;

  @NonNull
  public final Chip chipOoredooBill;

  @NonNull
  public final Chip chipRaastas;

  @NonNull
  public final LinearLayout containerBmlChannels;

  @NonNull
  public final TextInputEditText etAmount;

  @NonNull
  public final TextInputEditText etBmlOtp;

  @NonNull
  public final TextInputEditText etRemarks;

  /**
   * Declared as the Material subclass, unlike actvFrom; bind casts the view it finds to this type,
   * so the layout must supply a view of that type under this id.
   */
  @NonNull
  public final MaterialAutoCompleteTextView etTo;

  @NonNull
  public final ShapeableImageView ivFromPhoto;

  @NonNull
  public final ShapeableImageView ivToPhoto;

  @NonNull
  public final LinearLayout layoutBmlChannelSelection;

  @NonNull
  public final LinearLayout layoutServiceSelector;

  /**
   * Typed as plain View, so any kind of view with this id passes the lookup in bind; only its
   * absence makes bind fail.
   */
  @NonNull
  public final View spacerTo;

  @NonNull
  public final TextInputLayout tilAmount;

  @NonNull
  public final TextInputLayout tilBmlOtp;

  @NonNull
  public final TextInputLayout tilFrom;

  @NonNull
  public final TextInputLayout tilRemarks;

  @NonNull
  public final TextInputLayout tilTo;

  @NonNull
  public final TextView tvBmlOtpSentVia;

  @NonNull
  public final TextView tvFromAccountDetails;

  @NonNull
  public final TextView tvFromAccountName;

  @NonNull
  public final TextView tvFromAccountNumber;

  @NonNull
  public final TextView tvFromBalance;

  @NonNull
  public final TextView tvToAccountDetails;

  @NonNull
  public final TextView tvToAccountName;

  @NonNull
  public final TextView tvToBalance;

  @NonNull
  public final TextView tvToBankBic;

  /**
   * Only stores views that bind has already resolved and does no lookup or checking of its own.
   * Many parameters share a type (seven ImageButton, MaterialButton and Chip slots, five
   * TextInputLayouts, eight TextViews), so swapping two arguments in the call inside bind would
   * still compile and silently wire the wrong view to a field.
   */
  private FragmentTransferBinding(@NonNull NestedScrollView rootView,
      @NonNull AutoCompleteTextView actvFrom, @NonNull ImageButton btnClearFromInfo,
      @NonNull ImageButton btnClearToInfo, @NonNull MaterialButton btnPickContact,
      @NonNull MaterialButton btnScanQr, @NonNull MaterialButton btnTransfer,
      @NonNull MaterialCardView cardFromInfo, @NonNull MaterialCardView cardToInfo,
      @NonNull Chip chipDhiraaguBill, @NonNull Chip chipDhiraaguReload,
      @NonNull ChipGroup chipGroupService, @NonNull Chip chipOoredooBill, @NonNull Chip chipRaastas,
      @NonNull LinearLayout containerBmlChannels, @NonNull TextInputEditText etAmount,
      @NonNull TextInputEditText etBmlOtp, @NonNull TextInputEditText etRemarks,
      @NonNull MaterialAutoCompleteTextView etTo, @NonNull ShapeableImageView ivFromPhoto,
      @NonNull ShapeableImageView ivToPhoto, @NonNull LinearLayout layoutBmlChannelSelection,
      @NonNull LinearLayout layoutServiceSelector, @NonNull View spacerTo,
      @NonNull TextInputLayout tilAmount, @NonNull TextInputLayout tilBmlOtp,
      @NonNull TextInputLayout tilFrom, @NonNull TextInputLayout tilRemarks,
      @NonNull TextInputLayout tilTo, @NonNull TextView tvBmlOtpSentVia,
      @NonNull TextView tvFromAccountDetails, @NonNull TextView tvFromAccountName,
      @NonNull TextView tvFromAccountNumber, @NonNull TextView tvFromBalance,
      @NonNull TextView tvToAccountDetails, @NonNull TextView tvToAccountName,
      @NonNull TextView tvToBalance, @NonNull TextView tvToBankBic) {
    this.rootView = rootView;
    this.actvFrom = actvFrom;
    this.btnClearFromInfo = btnClearFromInfo;
    this.btnClearToInfo = btnClearToInfo;
    this.btnPickContact = btnPickContact;
    this.btnScanQr = btnScanQr;
    this.btnTransfer = btnTransfer;
    this.cardFromInfo = cardFromInfo;
    this.cardToInfo = cardToInfo;
    this.chipDhiraaguBill = chipDhiraaguBill;
    this.chipDhiraaguReload = chipDhiraaguReload;
    this.chipGroupService = chipGroupService;
    this.chipOoredooBill = chipOoredooBill;
    this.chipRaastas = chipRaastas;
    this.containerBmlChannels = containerBmlChannels;
    this.etAmount = etAmount;
    this.etBmlOtp = etBmlOtp;
    this.etRemarks = etRemarks;
    this.etTo = etTo;
    this.ivFromPhoto = ivFromPhoto;
    this.ivToPhoto = ivToPhoto;
    this.layoutBmlChannelSelection = layoutBmlChannelSelection;
    this.layoutServiceSelector = layoutServiceSelector;
    this.spacerTo = spacerTo;
    this.tilAmount = tilAmount;
    this.tilBmlOtp = tilBmlOtp;
    this.tilFrom = tilFrom;
    this.tilRemarks = tilRemarks;
    this.tilTo = tilTo;
    this.tvBmlOtpSentVia = tvBmlOtpSentVia;
    this.tvFromAccountDetails = tvFromAccountDetails;
    this.tvFromAccountName = tvFromAccountName;
    this.tvFromAccountNumber = tvFromAccountNumber;
    this.tvFromBalance = tvFromBalance;
    this.tvToAccountDetails = tvToAccountDetails;
    this.tvToAccountName = tvToAccountName;
    this.tvToBalance = tvToBalance;
    this.tvToBankBic = tvToBankBic;
  }

  /**
   * Narrows the View return type of ViewBinding.getRoot to NestedScrollView, the type bind casts
   * the root to.
   */
  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the inflater has no parent to resolve the layout's root layout
   * parameters against, and nothing is attached.
   */
  @NonNull
  public static FragmentTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always passes false to the inflater, even when attachToParent is true. The parent is still
    // supplied so that the root gets layout parameters suited to it, and attaching is done
    // separately by addView.
    View root = inflater.inflate(R.layout.fragment_transfer, parent, false);
    // A true attachToParent requires a non-null parent, because addView is then called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any addView, so if a view is missing the exception is thrown while the
    // inflated root is already attached to parent.
    return bind(root);
  }

  /**
   * Expects the root of a fragment_transfer tree, whether inflated here or elsewhere. It returns a
   * binding only when all 37 ids are found, and throws otherwise.
   */
  @NonNull
  public static FragmentTransferBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A labeled block stands in for a series of early exits: any null lookup breaks out of it,
    // skipping the return, and control falls through to the throw after it.
    missingId: {
      // id is set before every lookup, so at a break it still holds the id that failed, and the
      // message after the block names that view.
      id = R.id.actvFrom;
      // findChildViewById is generic, so its result is cast to the declared local type. If a view
      // exists under this id but has another type, a ClassCastException is thrown here instead of
      // the missing-view exception.
      AutoCompleteTextView actvFrom = ViewBindings.findChildViewById(rootView, id);
      if (actvFrom == null) {
        break missingId;
      }

      id = R.id.btnClearFromInfo;
      ImageButton btnClearFromInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnClearFromInfo == null) {
        break missingId;
      }

      id = R.id.btnClearToInfo;
      ImageButton btnClearToInfo = ViewBindings.findChildViewById(rootView, id);
      if (btnClearToInfo == null) {
        break missingId;
      }

      id = R.id.btnPickContact;
      MaterialButton btnPickContact = ViewBindings.findChildViewById(rootView, id);
      if (btnPickContact == null) {
        break missingId;
      }

      id = R.id.btnScanQr;
      MaterialButton btnScanQr = ViewBindings.findChildViewById(rootView, id);
      if (btnScanQr == null) {
        break missingId;
      }

      id = R.id.btnTransfer;
      MaterialButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.cardFromInfo;
      MaterialCardView cardFromInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardFromInfo == null) {
        break missingId;
      }

      id = R.id.cardToInfo;
      MaterialCardView cardToInfo = ViewBindings.findChildViewById(rootView, id);
      if (cardToInfo == null) {
        break missingId;
      }

      id = R.id.chipDhiraaguBill;
      Chip chipDhiraaguBill = ViewBindings.findChildViewById(rootView, id);
      if (chipDhiraaguBill == null) {
        break missingId;
      }

      id = R.id.chipDhiraaguReload;
      Chip chipDhiraaguReload = ViewBindings.findChildViewById(rootView, id);
      if (chipDhiraaguReload == null) {
        break missingId;
      }

      // The group is looked up by its own id like any other view, not reached through the chips,
      // so the group and each chip must carry their own ids in the layout.
      id = R.id.chipGroupService;
      ChipGroup chipGroupService = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupService == null) {
        break missingId;
      }

      id = R.id.chipOoredooBill;
      Chip chipOoredooBill = ViewBindings.findChildViewById(rootView, id);
      if (chipOoredooBill == null) {
        break missingId;
      }

      id = R.id.chipRaastas;
      Chip chipRaastas = ViewBindings.findChildViewById(rootView, id);
      if (chipRaastas == null) {
        break missingId;
      }

      id = R.id.containerBmlChannels;
      LinearLayout containerBmlChannels = ViewBindings.findChildViewById(rootView, id);
      if (containerBmlChannels == null) {
        break missingId;
      }

      id = R.id.etAmount;
      TextInputEditText etAmount = ViewBindings.findChildViewById(rootView, id);
      if (etAmount == null) {
        break missingId;
      }

      id = R.id.etBmlOtp;
      TextInputEditText etBmlOtp = ViewBindings.findChildViewById(rootView, id);
      if (etBmlOtp == null) {
        break missingId;
      }

      id = R.id.etRemarks;
      TextInputEditText etRemarks = ViewBindings.findChildViewById(rootView, id);
      if (etRemarks == null) {
        break missingId;
      }

      id = R.id.etTo;
      MaterialAutoCompleteTextView etTo = ViewBindings.findChildViewById(rootView, id);
      if (etTo == null) {
        break missingId;
      }

      id = R.id.ivFromPhoto;
      ShapeableImageView ivFromPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivFromPhoto == null) {
        break missingId;
      }

      id = R.id.ivToPhoto;
      ShapeableImageView ivToPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivToPhoto == null) {
        break missingId;
      }

      id = R.id.layoutBmlChannelSelection;
      LinearLayout layoutBmlChannelSelection = ViewBindings.findChildViewById(rootView, id);
      if (layoutBmlChannelSelection == null) {
        break missingId;
      }

      id = R.id.layoutServiceSelector;
      LinearLayout layoutServiceSelector = ViewBindings.findChildViewById(rootView, id);
      if (layoutServiceSelector == null) {
        break missingId;
      }

      id = R.id.spacerTo;
      View spacerTo = ViewBindings.findChildViewById(rootView, id);
      if (spacerTo == null) {
        break missingId;
      }

      id = R.id.tilAmount;
      TextInputLayout tilAmount = ViewBindings.findChildViewById(rootView, id);
      if (tilAmount == null) {
        break missingId;
      }

      id = R.id.tilBmlOtp;
      TextInputLayout tilBmlOtp = ViewBindings.findChildViewById(rootView, id);
      if (tilBmlOtp == null) {
        break missingId;
      }

      id = R.id.tilFrom;
      TextInputLayout tilFrom = ViewBindings.findChildViewById(rootView, id);
      if (tilFrom == null) {
        break missingId;
      }

      id = R.id.tilRemarks;
      TextInputLayout tilRemarks = ViewBindings.findChildViewById(rootView, id);
      if (tilRemarks == null) {
        break missingId;
      }

      id = R.id.tilTo;
      TextInputLayout tilTo = ViewBindings.findChildViewById(rootView, id);
      if (tilTo == null) {
        break missingId;
      }

      id = R.id.tvBmlOtpSentVia;
      TextView tvBmlOtpSentVia = ViewBindings.findChildViewById(rootView, id);
      if (tvBmlOtpSentVia == null) {
        break missingId;
      }

      id = R.id.tvFromAccountDetails;
      TextView tvFromAccountDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvFromAccountDetails == null) {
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

      id = R.id.tvToAccountDetails;
      TextView tvToAccountDetails = ViewBindings.findChildViewById(rootView, id);
      if (tvToAccountDetails == null) {
        break missingId;
      }

      id = R.id.tvToAccountName;
      TextView tvToAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvToAccountName == null) {
        break missingId;
      }

      id = R.id.tvToBalance;
      TextView tvToBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvToBalance == null) {
        break missingId;
      }

      // Last lookup; getting past it means all 37 views were found.
      id = R.id.tvToBankBic;
      TextView tvToBankBic = ViewBindings.findChildViewById(rootView, id);
      if (tvToBankBic == null) {
        break missingId;
      }

      // The cast of the root to NestedScrollView happens only here, after every lookup has
      // succeeded, so a root of another type gives a ClassCastException rather than the missing-id
      // message.
      return new FragmentTransferBinding((NestedScrollView) rootView, actvFrom, btnClearFromInfo,
          btnClearToInfo, btnPickContact, btnScanQr, btnTransfer, cardFromInfo, cardToInfo,
          chipDhiraaguBill, chipDhiraaguReload, chipGroupService, chipOoredooBill, chipRaastas,
          containerBmlChannels, etAmount, etBmlOtp, etRemarks, etTo, ivFromPhoto, ivToPhoto,
          layoutBmlChannelSelection, layoutServiceSelector, spacerTo, tilAmount, tilBmlOtp, tilFrom,
          tilRemarks, tilTo, tvBmlOtpSentVia, tvFromAccountDetails, tvFromAccountName,
          tvFromAccountNumber, tvFromBalance, tvToAccountDetails, tvToAccountName, tvToBalance,
          tvToBankBic);
    }
    // Converts the numeric id into its full resource name of the form package:id/entry, using the
    // resources reachable from rootView.
    String missingId = rootView.getResources().getResourceName(id);
    // For example, if etAmount and tilTo are both absent, etAmount is checked first, so id holds
    // R.id.etAmount at the break and the message ends with its resource name; tilTo is never
    // reached.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
