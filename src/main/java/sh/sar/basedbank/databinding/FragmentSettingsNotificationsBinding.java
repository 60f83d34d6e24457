/*
 * Gives typed access to the notification settings screen. inflate inflates
 * fragment_settings_notifications without attaching it, optionally adds it to the parent, and
 * hands the root to bind. bind returns a binding only once the switch lookup succeeds. Otherwise
 * it throws NullPointerException carrying the switch's resource name.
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

import com.google.android.material.materialswitch.MaterialSwitch;

import sh.sar.basedbank.R;

/**
 * Binds fragment_settings_notifications, whose ScrollView root must contain the switch
 * switchBankNotifications.
 */
public final class FragmentSettingsNotificationsBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialSwitch switchBankNotifications;

  /**
   * Private, so instances come only from bind after the switch has been found.
   */
  private FragmentSettingsNotificationsBinding(@NonNull ScrollView rootView,
      @NonNull MaterialSwitch switchBankNotifications) {
    this.rootView = rootView;
    this.switchBankNotifications = switchBankNotifications;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as the three-argument form with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsNotificationsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. Attaching is done by hand afterwards, so the value
    // returned is the ScrollView root.
    View root = inflater.inflate(R.layout.fragment_settings_notifications, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsNotificationsBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // With a single required view, the only way to reach the error path is a missing switch.
    missingId: {
      id = R.id.switchBankNotifications;
      MaterialSwitch switchBankNotifications = ViewBindings.findChildViewById(rootView, id);
      if (switchBankNotifications == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type throws
      // ClassCastException.
      return new FragmentSettingsNotificationsBinding((ScrollView) rootView, switchBankNotifications);
    }
    // getResourceName gives the "package:type/name" form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
