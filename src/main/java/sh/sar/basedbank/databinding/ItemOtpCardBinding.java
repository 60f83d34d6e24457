/*
 * Binds the item_otp_card layout, whose root is a MaterialCardView. inflate builds the tree and
 * passes the root to bind. bind looks up nine descendants by id: two Buttons, a
 * ShapeableImageView, a CircularProgressIndicator and five TextViews. It hands them to the private
 * constructor. The holder sets no listeners, text or progress, so all behaviour of the card is
 * left to callers working through the public fields.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import sh.sar.basedbank.R;

public final class ItemOtpCardBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView to match the cast in bind, so getRoot returns the card without a
   * cast at the call site.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final Button btnCopyNextOtp;

  @NonNull
  public final Button btnCopyOtp;

  @NonNull
  public final ShapeableImageView ivBankLogo;

  @NonNull
  public final CircularProgressIndicator otpProgress;

  @NonNull
  public final TextView tvNextOtpCode;

  @NonNull
  public final TextView tvOtpBank;

  @NonNull
  public final TextView tvOtpCode;

  @NonNull
  public final TextView tvOtpCountdown;

  @NonNull
  public final TextView tvOtpLabel;

  /**
   * Private: instances come only from bind, which passes views it has already found non-null.
   */
  private ItemOtpCardBinding(@NonNull MaterialCardView rootView, @NonNull Button btnCopyNextOtp,
      @NonNull Button btnCopyOtp, @NonNull ShapeableImageView ivBankLogo,
      @NonNull CircularProgressIndicator otpProgress, @NonNull TextView tvNextOtpCode,
      @NonNull TextView tvOtpBank, @NonNull TextView tvOtpCode, @NonNull TextView tvOtpCountdown,
      @NonNull TextView tvOtpLabel) {
    this.rootView = rootView;
    this.btnCopyNextOtp = btnCopyNextOtp;
    this.btnCopyOtp = btnCopyOtp;
    this.ivBankLogo = ivBankLogo;
    this.otpProgress = otpProgress;
    this.tvNextOtpCode = tvNextOtpCode;
    this.tvOtpBank = tvOtpBank;
    this.tvOtpCode = tvOtpCode;
    this.tvOtpCountdown = tvOtpCountdown;
    this.tvOtpLabel = tvOtpLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOtpCardBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no container-specific LayoutParams and nothing is
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOtpCardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here, because with attaching it would return the parent instead
    // of the card. addView below does the attaching, so bind still receives the card.
    View root = inflater.inflate(R.layout.item_otp_card, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOtpCardBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Lookups follow the constructor's argument order. If, say, otpProgress and tvOtpCode are both
    // absent, the block is left at the fourth lookup and only otpProgress is named.
    missingId: {
      id = R.id.btnCopyNextOtp;
      Button btnCopyNextOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyNextOtp == null) {
        break missingId;
      }

      id = R.id.btnCopyOtp;
      Button btnCopyOtp = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyOtp == null) {
        break missingId;
      }

      id = R.id.ivBankLogo;
      ShapeableImageView ivBankLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivBankLogo == null) {
        break missingId;
      }

      id = R.id.otpProgress;
      CircularProgressIndicator otpProgress = ViewBindings.findChildViewById(rootView, id);
      if (otpProgress == null) {
        break missingId;
      }

      id = R.id.tvNextOtpCode;
      TextView tvNextOtpCode = ViewBindings.findChildViewById(rootView, id);
      if (tvNextOtpCode == null) {
        break missingId;
      }

      id = R.id.tvOtpBank;
      TextView tvOtpBank = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpBank == null) {
        break missingId;
      }

      id = R.id.tvOtpCode;
      TextView tvOtpCode = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpCode == null) {
        break missingId;
      }

      id = R.id.tvOtpCountdown;
      TextView tvOtpCountdown = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpCountdown == null) {
        break missingId;
      }

      id = R.id.tvOtpLabel;
      TextView tvOtpLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpLabel == null) {
        break missingId;
      }

      // Reached only when all nine views were found; a root that is not a MaterialCardView fails
      // here with ClassCastException.
      return new ItemOtpCardBinding((MaterialCardView) rootView, btnCopyNextOtp, btnCopyOtp,
          ivBankLogo, otpProgress, tvNextOtpCode, tvOtpBank, tvOtpCode, tvOtpCountdown, tvOtpLabel);
    }
    // Turns the failed id into its package:id/entry name, so the NullPointerException message says
    // which view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
