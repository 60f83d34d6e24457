/*
 * Binds the storage settings layout, a ScrollView root with one clear-cache button. inflate builds
 * the view tree from R.layout.fragment_settings_storage and bind wraps it; bind can also be used
 * on a view inflated elsewhere. The binding is created only once the button has been found, so
 * btnClearCache is never null.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import sh.sar.basedbank.R;

public final class FragmentSettingsStorageBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnClearCache;

  private FragmentSettingsStorageBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnClearCache) {
    this.rootView = rootView;
    this.btnClearCache = btnClearCache;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsStorageBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root is neither given container layout params nor attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsStorageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching happens after inflation; attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.fragment_settings_storage, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsStorageBinding bind(@NonNull View rootView) {
    // The id of the last looked-up view is kept so a missing view can be reported by name.
    int id;
    missingId: {
      id = R.id.btnClearCache;
      // There is only one lookup, so a failure here always reports btnClearCache in the message
      // below.
      MaterialButton btnClearCache = ViewBindings.findChildViewById(rootView, id);
      if (btnClearCache == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; otherwise it throws ClassCastException.
      return new FragmentSettingsStorageBinding((ScrollView) rootView, btnClearCache);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
