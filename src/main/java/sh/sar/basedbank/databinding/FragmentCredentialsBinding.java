/*
 * Binds the fragment_credentials layout, whose root is a ScrollView, to sixteen child views: text
 * inputs with their layouts, two buttons, an image, a progress indicator, a row and two TextViews.
 * inflate builds the tree and passes its root to bind, which finds each child by id in a fixed
 * order. The child with id cardOtp is not stored as a plain view. It is wrapped in its own
 * ViewOtpPreviewBinding, and callers reach its children through that nested object. The first id
 * that cannot be found ends the search with a NullPointerException naming that resource, so a
 * returned binding has every field filled.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import sh.sar.basedbank.R;

public final class FragmentCredentialsBinding implements ViewBinding {
  /**
   * bind casts the given view to ScrollView, so if the root is some other class, bind throws
   * ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnLogin;

  @NonNull
  public final MaterialButton btnScanOtpSeed;

  /**
   * Nested binding over the view with id cardOtp, built during bind. Its members are defined by
   * ViewOtpPreviewBinding, not by this class.
   */
  @NonNull
  public final ViewOtpPreviewBinding cardOtp;

  @NonNull
  public final TextInputEditText etOtpSeed;

  @NonNull
  public final TextInputEditText etPassword;

  @NonNull
  public final TextInputEditText etTotpCode;

  @NonNull
  public final TextInputEditText etUsername;

  @NonNull
  public final ImageView ivBankLogo;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final LinearLayout rowOtpSeed;

  @NonNull
  public final TextInputLayout tilOtpSeed;

  @NonNull
  public final TextInputLayout tilPassword;

  @NonNull
  public final TextInputLayout tilTotpCode;

  @NonNull
  public final TextInputLayout tilUsername;

  @NonNull
  public final TextView tvError;

  @NonNull
  public final TextView tvSignInDesc;

  private FragmentCredentialsBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnLogin,
      @NonNull MaterialButton btnScanOtpSeed, @NonNull ViewOtpPreviewBinding cardOtp,
      @NonNull TextInputEditText etOtpSeed, @NonNull TextInputEditText etPassword,
      @NonNull TextInputEditText etTotpCode, @NonNull TextInputEditText etUsername,
      @NonNull ImageView ivBankLogo, @NonNull LinearProgressIndicator progressBar,
      @NonNull LinearLayout rowOtpSeed, @NonNull TextInputLayout tilOtpSeed,
      @NonNull TextInputLayout tilPassword, @NonNull TextInputLayout tilTotpCode,
      @NonNull TextInputLayout tilUsername, @NonNull TextView tvError,
      @NonNull TextView tvSignInDesc) {
    this.rootView = rootView;
    this.btnLogin = btnLogin;
    this.btnScanOtpSeed = btnScanOtpSeed;
    this.cardOtp = cardOtp;
    this.etOtpSeed = etOtpSeed;
    this.etPassword = etPassword;
    this.etTotpCode = etTotpCode;
    this.etUsername = etUsername;
    this.ivBankLogo = ivBankLogo;
    this.progressBar = progressBar;
    this.rowOtpSeed = rowOtpSeed;
    this.tilOtpSeed = tilOtpSeed;
    this.tilPassword = tilPassword;
    this.tilTotpCode = tilTotpCode;
    this.tilUsername = tilUsername;
    this.tvError = tvError;
    this.tvSignInDesc = tvSignInDesc;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCredentialsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCredentialsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root gets matching layout params. Attaching is done by hand
    // below, so both overloads finish in bind.
    View root = inflater.inflate(R.layout.fragment_credentials, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCredentialsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each step sets id, searches, and breaks out on null. After the block, id holds the first
    // missing view in this order, and later ids are never searched.
    missingId: {
      id = R.id.btnLogin;
      MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLogin == null) {
        break missingId;
      }

      id = R.id.btnScanOtpSeed;
      MaterialButton btnScanOtpSeed = ViewBindings.findChildViewById(rootView, id);
      if (btnScanOtpSeed == null) {
        break missingId;
      }

      // cardOtp is fetched as a plain View because this step only needs to know it exists. Its
      // concrete type matters only to the nested bind on the next step.
      id = R.id.cardOtp;
      View cardOtp = ViewBindings.findChildViewById(rootView, id);
      if (cardOtp == null) {
        break missingId;
      }
      // The nested binding is built as soon as its root is found, before the remaining lookups. So
      // if ViewOtpPreviewBinding.bind throws, that comes ahead of any report about a missing
      // etOtpSeed or a later id.
      ViewOtpPreviewBinding binding_cardOtp = ViewOtpPreviewBinding.bind(cardOtp);

      id = R.id.etOtpSeed;
      TextInputEditText etOtpSeed = ViewBindings.findChildViewById(rootView, id);
      if (etOtpSeed == null) {
        break missingId;
      }

      id = R.id.etPassword;
      TextInputEditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.etTotpCode;
      TextInputEditText etTotpCode = ViewBindings.findChildViewById(rootView, id);
      if (etTotpCode == null) {
        break missingId;
      }

      id = R.id.etUsername;
      TextInputEditText etUsername = ViewBindings.findChildViewById(rootView, id);
      if (etUsername == null) {
        break missingId;
      }

      id = R.id.ivBankLogo;
      ImageView ivBankLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivBankLogo == null) {
        break missingId;
      }

      id = R.id.progressBar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rowOtpSeed;
      LinearLayout rowOtpSeed = ViewBindings.findChildViewById(rootView, id);
      if (rowOtpSeed == null) {
        break missingId;
      }

      id = R.id.tilOtpSeed;
      TextInputLayout tilOtpSeed = ViewBindings.findChildViewById(rootView, id);
      if (tilOtpSeed == null) {
        break missingId;
      }

      id = R.id.tilPassword;
      TextInputLayout tilPassword = ViewBindings.findChildViewById(rootView, id);
      if (tilPassword == null) {
        break missingId;
      }

      id = R.id.tilTotpCode;
      TextInputLayout tilTotpCode = ViewBindings.findChildViewById(rootView, id);
      if (tilTotpCode == null) {
        break missingId;
      }

      id = R.id.tilUsername;
      TextInputLayout tilUsername = ViewBindings.findChildViewById(rootView, id);
      if (tilUsername == null) {
        break missingId;
      }

      id = R.id.tvError;
      TextView tvError = ViewBindings.findChildViewById(rootView, id);
      if (tvError == null) {
        break missingId;
      }

      id = R.id.tvSignInDesc;
      TextView tvSignInDesc = ViewBindings.findChildViewById(rootView, id);
      if (tvSignInDesc == null) {
        break missingId;
      }

      // The ScrollView cast runs only after every lookup has succeeded. If the root is the wrong
      // class and a child is also missing, the missing id is reported first.
      return new FragmentCredentialsBinding((ScrollView) rootView, btnLogin, btnScanOtpSeed,
          binding_cardOtp, etOtpSeed, etPassword, etTotpCode, etUsername, ivBankLogo, progressBar,
          rowOtpSeed, tilOtpSeed, tilPassword, tilTotpCode, tilUsername, tvError, tvSignInDesc);
    }
    // getResourceName turns the int id into its resource name, so the message names the view
    // instead of showing a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
