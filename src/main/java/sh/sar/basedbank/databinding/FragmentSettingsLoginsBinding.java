/*
 * Binds the logins settings layout: a ScrollView root holding an add-account button, a logins
 * container and a title text. Either inflate overload inflates R.layout.fragment_settings_logins
 * and hands the root to bind, and bind can also wrap a view inflated elsewhere. bind checks the
 * three views in a fixed order and builds the instance only when all are found, so the public
 * fields are never null.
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

public final class FragmentSettingsLoginsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnAddAccount;

  @NonNull
  public final LinearLayout loginsContainer;

  @NonNull
  public final TextView tvLoginsTitle;

  private FragmentSettingsLoginsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnAddAccount, @NonNull LinearLayout loginsContainer,
      @NonNull TextView tvLoginsTitle) {
    this.rootView = rootView;
    this.btnAddAccount = btnAddAccount;
    this.loginsContainer = loginsContainer;
    this.tvLoginsTitle = tvLoginsTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsLoginsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument overload with no parent and no attaching, so the root gets no
    // container layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsLoginsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attachToParent is applied separately below, and true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_settings_logins, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsLoginsBinding bind(@NonNull View rootView) {
    // The id of the last looked-up view is kept so a missing view can be reported by name.
    int id;
    // Lookups run in field order and stop at the first miss: if loginsContainer is absent, id is
    // left at R.id.loginsContainer, the block is exited, and tvLoginsTitle is never looked up.
    missingId: {
      id = R.id.btnAddAccount;
      MaterialButton btnAddAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnAddAccount == null) {
        break missingId;
      }

      id = R.id.loginsContainer;
      LinearLayout loginsContainer = ViewBindings.findChildViewById(rootView, id);
      if (loginsContainer == null) {
        break missingId;
      }

      id = R.id.tvLoginsTitle;
      TextView tvLoginsTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvLoginsTitle == null) {
        break missingId;
      }

      // Every lookup succeeded here; the root cast throws ClassCastException if the layout root is
      // not a ScrollView.
      return new FragmentSettingsLoginsBinding((ScrollView) rootView, btnAddAccount,
          loginsContainer, tvLoginsTitle);
    }
    // Resolves the failing id to its resource name for the message, so the error names the view
    // rather than a raw integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
