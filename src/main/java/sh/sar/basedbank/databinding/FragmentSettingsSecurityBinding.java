/*
 * Binds the security settings layout, whose ScrollView root holds an autolock toggle group with
 * four buttons, a change-lock button, three row layouts, four switches and a hint text. Both
 * inflate overloads inflate R.layout.fragment_settings_security and pass the root to bind, which
 * looks up all fourteen views in the order of the constructor's parameters. The constructor is
 * private and only bind calls it, after every lookup has returned a view, so each public field is
 * non-null. A single absent view makes bind throw instead of returning a partial binding.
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
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import sh.sar.basedbank.R;

public final class FragmentSettingsSecurityBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The toggle group and its four buttons are separate fields; bind only checks that each id
   * exists under the root, not that the buttons sit inside this group.
   */
  @NonNull
  public final MaterialButtonToggleGroup autolockToggle;

  @NonNull
  public final MaterialButton btnAutolock1m;

  @NonNull
  public final MaterialButton btnAutolock30s;

  @NonNull
  public final MaterialButton btnAutolock3m;

  @NonNull
  public final MaterialButton btnAutolock5m;

  @NonNull
  public final MaterialButton btnChangeLock;

  /**
   * The row layouts and the switches are held as independent references; nothing in this class
   * links a row to a switch.
   */
  @NonNull
  public final LinearLayout rowAutoUnlockPin;

  @NonNull
  public final LinearLayout rowBiometrics;

  @NonNull
  public final LinearLayout rowBlockScreenshots;

  @NonNull
  public final MaterialSwitch switchAutoUnlockPin;

  @NonNull
  public final MaterialSwitch switchBiometrics;

  @NonNull
  public final MaterialSwitch switchBiometricsTransfer;

  @NonNull
  public final MaterialSwitch switchBlockScreenshots;

  @NonNull
  public final TextView tvBiometricsHint;

  /**
   * Takes fourteen views plus the root, in the same order bind passes them. Reordering parameters
   * of the same type, such as the four autolock MaterialButtons, would still compile but silently
   * swap the fields.
   */
  private FragmentSettingsSecurityBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButtonToggleGroup autolockToggle,
      @NonNull MaterialButton btnAutolock1m, @NonNull MaterialButton btnAutolock30s,
      @NonNull MaterialButton btnAutolock3m, @NonNull MaterialButton btnAutolock5m,
      @NonNull MaterialButton btnChangeLock, @NonNull LinearLayout rowAutoUnlockPin,
      @NonNull LinearLayout rowBiometrics, @NonNull LinearLayout rowBlockScreenshots,
      @NonNull MaterialSwitch switchAutoUnlockPin, @NonNull MaterialSwitch switchBiometrics,
      @NonNull MaterialSwitch switchBiometricsTransfer,
      @NonNull MaterialSwitch switchBlockScreenshots, @NonNull TextView tvBiometricsHint) {
    this.rootView = rootView;
    this.autolockToggle = autolockToggle;
    this.btnAutolock1m = btnAutolock1m;
    this.btnAutolock30s = btnAutolock30s;
    this.btnAutolock3m = btnAutolock3m;
    this.btnAutolock5m = btnAutolock5m;
    this.btnChangeLock = btnChangeLock;
    this.rowAutoUnlockPin = rowAutoUnlockPin;
    this.rowBiometrics = rowBiometrics;
    this.rowBlockScreenshots = rowBlockScreenshots;
    this.switchAutoUnlockPin = switchAutoUnlockPin;
    this.switchBiometrics = switchBiometrics;
    this.switchBiometricsTransfer = switchBiometricsTransfer;
    this.switchBlockScreenshots = switchBlockScreenshots;
    this.tvBiometricsHint = tvBiometricsHint;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentSettingsSecurityBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsSecurityBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches; attachToParent is applied below, and true with a null parent
    // fails at addView.
    View root = inflater.inflate(R.layout.fragment_settings_security, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsSecurityBinding bind(@NonNull View rootView) {
    // The id of the last looked-up view is kept so a missing view can be reported by name.
    int id;
    // The fourteen lookups share id, and each null check leaves id at the failing view. For
    // example, if btnAutolock3m is missing, the three views before it have been found, id equals
    // R.id.btnAutolock3m, and the ten later lookups are skipped.
    missingId: {
      // findChildViewById searches the views below rootView, not rootView itself.
      id = R.id.autolockToggle;
      MaterialButtonToggleGroup autolockToggle = ViewBindings.findChildViewById(rootView, id);
      if (autolockToggle == null) {
        break missingId;
      }

      id = R.id.btnAutolock1m;
      MaterialButton btnAutolock1m = ViewBindings.findChildViewById(rootView, id);
      if (btnAutolock1m == null) {
        break missingId;
      }

      id = R.id.btnAutolock30s;
      MaterialButton btnAutolock30s = ViewBindings.findChildViewById(rootView, id);
      if (btnAutolock30s == null) {
        break missingId;
      }

      id = R.id.btnAutolock3m;
      MaterialButton btnAutolock3m = ViewBindings.findChildViewById(rootView, id);
      if (btnAutolock3m == null) {
        break missingId;
      }

      id = R.id.btnAutolock5m;
      MaterialButton btnAutolock5m = ViewBindings.findChildViewById(rootView, id);
      if (btnAutolock5m == null) {
        break missingId;
      }

      id = R.id.btnChangeLock;
      MaterialButton btnChangeLock = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeLock == null) {
        break missingId;
      }

      id = R.id.rowAutoUnlockPin;
      LinearLayout rowAutoUnlockPin = ViewBindings.findChildViewById(rootView, id);
      if (rowAutoUnlockPin == null) {
        break missingId;
      }

      id = R.id.rowBiometrics;
      LinearLayout rowBiometrics = ViewBindings.findChildViewById(rootView, id);
      if (rowBiometrics == null) {
        break missingId;
      }

      id = R.id.rowBlockScreenshots;
      LinearLayout rowBlockScreenshots = ViewBindings.findChildViewById(rootView, id);
      if (rowBlockScreenshots == null) {
        break missingId;
      }

      id = R.id.switchAutoUnlockPin;
      MaterialSwitch switchAutoUnlockPin = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoUnlockPin == null) {
        break missingId;
      }

      id = R.id.switchBiometrics;
      MaterialSwitch switchBiometrics = ViewBindings.findChildViewById(rootView, id);
      if (switchBiometrics == null) {
        break missingId;
      }

      // switchBiometricsTransfer has its own id, separate from switchBiometrics; both must be
      // present in the layout for bind to succeed.
      id = R.id.switchBiometricsTransfer;
      MaterialSwitch switchBiometricsTransfer = ViewBindings.findChildViewById(rootView, id);
      if (switchBiometricsTransfer == null) {
        break missingId;
      }

      id = R.id.switchBlockScreenshots;
      MaterialSwitch switchBlockScreenshots = ViewBindings.findChildViewById(rootView, id);
      if (switchBlockScreenshots == null) {
        break missingId;
      }

      id = R.id.tvBiometricsHint;
      TextView tvBiometricsHint = ViewBindings.findChildViewById(rootView, id);
      if (tvBiometricsHint == null) {
        break missingId;
      }

      // Reached only when all fourteen lookups returned views; the unchecked cast requires the
      // layout root to be a ScrollView.
      return new FragmentSettingsSecurityBinding((ScrollView) rootView, autolockToggle,
          btnAutolock1m, btnAutolock30s, btnAutolock3m, btnAutolock5m, btnChangeLock,
          rowAutoUnlockPin, rowBiometrics, rowBlockScreenshots, switchAutoUnlockPin,
          switchBiometrics, switchBiometricsTransfer, switchBlockScreenshots, tvBiometricsHint);
    }
    // Turns the int id into its resource name, so the NullPointerException message identifies
    // which of the fourteen views is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
