/*
 * Binds the view_otp_preview layout, rooted in a MaterialCardView, to a CircularProgressIndicator
 * and two TextViews. Both inflate overloads hand the inflated root to bind. bind looks up each
 * view by id in field order and builds the binding only when all three are present; otherwise it
 * reports the first missing id by name.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import sh.sar.basedbank.R;

public final class ViewOtpPreviewBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final CircularProgressIndicator otpTimer;

  @NonNull
  public final TextView tvNextOtpCode;

  @NonNull
  public final TextView tvOtpCode;

  /**
   * Private, so bind is the only way to create an instance, and every stored view has passed its
   * null check there.
   */
  private ViewOtpPreviewBinding(@NonNull MaterialCardView rootView,
      @NonNull CircularProgressIndicator otpTimer, @NonNull TextView tvNextOtpCode,
      @NonNull TextView tvOtpCode) {
    this.rootView = rootView;
    this.otpTimer = otpTimer;
    this.tvNextOtpCode = tvNextOtpCode;
    this.tvOtpCode = tvOtpCode;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewOtpPreviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewOtpPreviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so the card itself is returned. If attachToParent is true, parent must be
    // non-null for the addView call below.
    View root = inflater.inflate(R.layout.view_otp_preview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewOtpPreviewBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that failed to resolve.
    int id;
    // If otpTimer is found but tvNextOtpCode is not, the break leaves id at R.id.tvNextOtpCode and
    // tvOtpCode is never looked up.
    missingId: {
      id = R.id.otpTimer;
      CircularProgressIndicator otpTimer = ViewBindings.findChildViewById(rootView, id);
      if (otpTimer == null) {
        break missingId;
      }

      id = R.id.tvNextOtpCode;
      TextView tvNextOtpCode = ViewBindings.findChildViewById(rootView, id);
      if (tvNextOtpCode == null) {
        break missingId;
      }

      id = R.id.tvOtpCode;
      TextView tvOtpCode = ViewBindings.findChildViewById(rootView, id);
      if (tvOtpCode == null) {
        break missingId;
      }

      // Casting rootView throws ClassCastException if the layout root is not a MaterialCardView.
      return new ViewOtpPreviewBinding((MaterialCardView) rootView, otpTimer, tvNextOtpCode,
          tvOtpCode);
    }
    // The failing numeric id is converted to its resource name so the NullPointerException message
    // identifies the view the layout lacks.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
