/*
 * Gives the OTP seed dialog typed references to its copy button, QR image and seed text view from
 * the dialog_otp_export_seed layout. inflate creates the view tree and bind checks each view in
 * turn. bind throws with the name of the first id it cannot find, and otherwise builds an
 * immutable holder around the LinearLayout root.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import sh.sar.basedbank.R;

/**
 * Binding for the dialog that shows an OTP seed as text and as a QR code.
 */
public final class DialogOtpExportSeedBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnCopySeed;

  @NonNull
  public final ImageView ivSeedQr;

  @NonNull
  public final TextView tvSeed;

  /**
   * Private, so instances only exist once all three views have been found.
   */
  private DialogOtpExportSeedBinding(@NonNull LinearLayout rootView, @NonNull MaterialButton btnCopySeed, @NonNull ImageView ivSeedQr, @NonNull TextView tvSeed) {
    this.rootView = rootView;
    this.btnCopySeed = btnCopySeed;
    this.ivSeedQr = ivSeedQr;
    this.tvSeed = tvSeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogOtpExportSeedBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogOtpExportSeedBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is deferred to the addView below, which throws if parent is null while attachToParent
    // is true.
    View root = inflater.inflate(R.layout.dialog_otp_export_seed, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogOtpExportSeedBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // A failed lookup breaks here, leaving id set to the view that was not found.
    missingId: {
      id = R.id.btnCopySeed;
      MaterialButton btnCopySeed = ViewBindings.findChildViewById(rootView, id);
      if (btnCopySeed == null) {
        break missingId;
      }

      id = R.id.ivSeedQr;
      ImageView ivSeedQr = ViewBindings.findChildViewById(rootView, id);
      if (ivSeedQr == null) {
        break missingId;
      }

      id = R.id.tvSeed;
      TextView tvSeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSeed == null) {
        break missingId;
      }

      // The root is cast to LinearLayout, which throws ClassCastException for any other root type.
      return new DialogOtpExportSeedBinding((LinearLayout) rootView, btnCopySeed, ivSeedQr, tvSeed);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
