/*
 * Binds the views of the fragment_receipt_mfaisa layout to sixteen typed, non-null public fields.
 * Either inflate overload inflates the layout and passes the root to bind. bind searches for each
 * required id in turn and builds the binding only when every one is found, otherwise throwing with
 * the resource name of the first one absent. Apart from the root, returned by getRoot, the object
 * only keeps final references to the views it found.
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

public final class FragmentReceiptMfaisaBinding implements ViewBinding {
  /**
   * Private root of the layout; getRoot is its only accessor.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Public fields are assigned once in the constructor and never reassigned, so a caller may cache
   * them for the life of the binding.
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
   * Declared as View rather than a widget subclass, so callers get only the View API from it.
   */
  @NonNull
  public final View remarksDivider;

  @NonNull
  public final LinearLayout remarksRow;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvDateTime;

  @NonNull
  public final TextView tvFromMsisdn;

  @NonNull
  public final TextView tvFromName;

  @NonNull
  public final TextView tvRemarks;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvToMsisdn;

  @NonNull
  public final TextView tvToName;

  @NonNull
  public final TextView tvTransactionType;

  /**
   * Reachable only through bind, so each argument has already passed its null check; the
   * constructor just stores them.
   */
  private FragmentReceiptMfaisaBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout btnRow, @NonNull MaterialButton btnSave,
      @NonNull MaterialButton btnShare, @NonNull LinearLayout receiptCard,
      @NonNull ScrollView receiptContainer, @NonNull View remarksDivider,
      @NonNull LinearLayout remarksRow, @NonNull TextView tvAmount, @NonNull TextView tvDateTime,
      @NonNull TextView tvFromMsisdn, @NonNull TextView tvFromName, @NonNull TextView tvRemarks,
      @NonNull TextView tvStatus, @NonNull TextView tvToMsisdn, @NonNull TextView tvToName,
      @NonNull TextView tvTransactionType) {
    this.rootView = rootView;
    this.btnRow = btnRow;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.receiptCard = receiptCard;
    this.receiptContainer = receiptContainer;
    this.remarksDivider = remarksDivider;
    this.remarksRow = remarksRow;
    this.tvAmount = tvAmount;
    this.tvDateTime = tvDateTime;
    this.tvFromMsisdn = tvFromMsisdn;
    this.tvFromName = tvFromName;
    this.tvRemarks = tvRemarks;
    this.tvStatus = tvStatus;
    this.tvToMsisdn = tvToMsisdn;
    this.tvToName = tvToName;
    this.tvTransactionType = tvTransactionType;
  }

  /**
   * Gives back the exact root object passed to bind, typed as LinearLayout.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReceiptMfaisaBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReceiptMfaisaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent with attachToRoot false lets the inflater give the root layout params
    // matching the parent, while the actual attaching is done below.
    View root = inflater.inflate(R.layout.fragment_receipt_mfaisa, parent, false);
    // A true attachToParent needs a non-null parent, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    // Any attaching has already happened by this point, so a failure inside bind leaves the root
    // inside the parent.
    return bind(root);
  }

  /**
   * rootView has to be a LinearLayout; otherwise the cast before construction throws
   * ClassCastException once all lookups pass.
   */
  @NonNull
  public static FragmentReceiptMfaisaBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be reported by name.
    int id;
    // Leaving this block early is the failure path; id then holds the lookup that returned null.
    missingId: {
      // The first null in this order decides the message; if tvAmount and tvToName are both
      // missing, only tvAmount is named.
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

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvDateTime;
      TextView tvDateTime = ViewBindings.findChildViewById(rootView, id);
      if (tvDateTime == null) {
        break missingId;
      }

      id = R.id.tvFromMsisdn;
      TextView tvFromMsisdn = ViewBindings.findChildViewById(rootView, id);
      if (tvFromMsisdn == null) {
        break missingId;
      }

      id = R.id.tvFromName;
      TextView tvFromName = ViewBindings.findChildViewById(rootView, id);
      if (tvFromName == null) {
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

      id = R.id.tvToMsisdn;
      TextView tvToMsisdn = ViewBindings.findChildViewById(rootView, id);
      if (tvToMsisdn == null) {
        break missingId;
      }

      id = R.id.tvToName;
      TextView tvToName = ViewBindings.findChildViewById(rootView, id);
      if (tvToName == null) {
        break missingId;
      }

      id = R.id.tvTransactionType;
      TextView tvTransactionType = ViewBindings.findChildViewById(rootView, id);
      if (tvTransactionType == null) {
        break missingId;
      }

      // Runs only after all sixteen lookups succeeded.
      return new FragmentReceiptMfaisaBinding((LinearLayout) rootView, btnRow, btnSave, btnShare,
          receiptCard, receiptContainer, remarksDivider, remarksRow, tvAmount, tvDateTime,
          tvFromMsisdn, tvFromName, tvRemarks, tvStatus, tvToMsisdn, tvToName, tvTransactionType);
    }
    // Converts the failing id to a name such as package:id/tvAmount, and throws
    // Resources.NotFoundException if the id is not in these resources.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing required view ends binding with an exception, so no binding with null fields is
    // ever returned.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
