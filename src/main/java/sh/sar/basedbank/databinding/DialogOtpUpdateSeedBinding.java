/*
 * Gives typed access to the views of the OTP seed replacement dialog. Both inflate overloads
 * inflate dialog_otp_update_seed and pass the root to bind. bind looks up each of the five child
 * views by ID and builds the binding only when all of them are found. The cardOtp child gets its
 * own nested ViewOtpPreviewBinding, so the preview's inner views are reached through that binding.
 * If any view is missing, the lookup stops and a NullPointerException names that view's resource.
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
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import sh.sar.basedbank.R;

/**
 * Binding for the dialog that replaces an OTP seed, with a live code preview.
 */
public final class DialogOtpUpdateSeedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnScanNewSeed;

  @NonNull
  public final ViewOtpPreviewBinding cardOtp;

  @NonNull
  public final TextInputEditText etNewSeed;

  @NonNull
  public final TextInputLayout tilNewSeed;

  @NonNull
  public final TextView tvSeedWarning;

  /**
   * Private, so every instance comes from bind, which has already checked that each view exists.
   */
  private DialogOtpUpdateSeedBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnScanNewSeed, @NonNull ViewOtpPreviewBinding cardOtp, @NonNull TextInputEditText etNewSeed, @NonNull TextInputLayout tilNewSeed, @NonNull TextView tvSeedWarning) {
    this.rootView = rootView;
    this.btnScanNewSeed = btnScanNewSeed;
    this.cardOtp = cardOtp;
    this.etNewSeed = etNewSeed;
    this.tilNewSeed = tilNewSeed;
    this.tvSeedWarning = tvSeedWarning;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtpUpdateSeedBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtpUpdateSeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false and adds the view afterwards when asked. This way inflate
    // returns the new root rather than the parent, and bind always receives the dialog's own root.
    View root = inflater.inflate(R.layout.dialog_otp_update_seed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtpUpdateSeedBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each failed lookup breaks out of this labelled block to the error path below it. At that
    // point id still holds the ID that was not found.
    missingId: {
      id = R.id.btnScanNewSeed;
      MaterialButton btnScanNewSeed = ViewBindings.findChildViewById(rootView, id);
      if (btnScanNewSeed == null) {
        break missingId;
      }

      id = R.id.cardOtp;
      View cardOtp = ViewBindings.findChildViewById(rootView, id);
      if (cardOtp == null) {
        break missingId;
      }
      // cardOtp is wrapped in its own binding instead of being kept as a plain View. This lets
      // callers reach the preview's views through cardOtp.
      ViewOtpPreviewBinding binding_cardOtp = ViewOtpPreviewBinding.bind(cardOtp);

      id = R.id.etNewSeed;
      TextInputEditText etNewSeed = ViewBindings.findChildViewById(rootView, id);
      if (etNewSeed == null) {
        break missingId;
      }

      id = R.id.tilNewSeed;
      TextInputLayout tilNewSeed = ViewBindings.findChildViewById(rootView, id);
      if (tilNewSeed == null) {
        break missingId;
      }

      id = R.id.tvSeedWarning;
      TextView tvSeedWarning = ViewBindings.findChildViewById(rootView, id);
      if (tvSeedWarning == null) {
        break missingId;
      }

      // The cast assumes the layout root is a LinearLayout; a root of any other type throws
      // ClassCastException here.
      return new DialogOtpUpdateSeedBinding((LinearLayout) rootView, btnScanNewSeed, binding_cardOtp, etNewSeed, tilNewSeed, tvSeedWarning);
    }
    // Reached only through a break. getResourceName gives the full "package:type/name" form, which
    // makes the missing view easy to identify.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
