/*
 * Collects the nine views of the settings About screen, which sit under a ScrollView root, into
 * final fields so callers can use them by name. inflate builds R.layout.fragment_settings_about,
 * optionally adds it to a parent, and then calls bind. bind looks up each view by id and
 * constructs the instance only when all of them are present; otherwise it throws and names the
 * first absent view.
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

import sh.sar.basedbank.R;

public final class FragmentSettingsAboutBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as a ScrollView; bind casts the root it receives, so a layout whose
   * root is some other type fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnDonateMvr;

  @NonNull
  public final MaterialButton btnDonateUsd;

  @NonNull
  public final ImageView ivLogo;

  @NonNull
  public final LinearLayout rowBmlTerms;

  @NonNull
  public final LinearLayout rowFahipayTerms;

  @NonNull
  public final LinearLayout rowMibTerms;

  @NonNull
  public final LinearLayout sectionDonate;

  @NonNull
  public final TextView tvAppName;

  @NonNull
  public final TextView tvVersion;

  private FragmentSettingsAboutBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton btnDonateMvr, @NonNull MaterialButton btnDonateUsd,
      @NonNull ImageView ivLogo, @NonNull LinearLayout rowBmlTerms,
      @NonNull LinearLayout rowFahipayTerms, @NonNull LinearLayout rowMibTerms,
      @NonNull LinearLayout sectionDonate, @NonNull TextView tvAppName, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnDonateMvr = btnDonateMvr;
    this.btnDonateUsd = btnDonateUsd;
    this.ivLogo = ivLogo;
    this.rowBmlTerms = rowBmlTerms;
    this.rowFahipayTerms = rowFahipayTerms;
    this.rowMibTerms = rowMibTerms;
    this.sectionDonate = sectionDonate;
    this.tvAppName = tvAppName;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Same as the three-argument form with no parent and no attaching; the root is then left
   * detached for the caller to place.
   */
  @NonNull
  public static FragmentSettingsAboutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is given only so the inflater can create matching layout params; the attaching is
    // done by addView below, which needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_settings_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAboutBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // Lookups run in the order written. For example, if both rowMibTerms and tvVersion were
    // absent, the break at rowMibTerms happens first and the error names only that view.
    missingId: {
      id = R.id.btnDonateMvr;
      MaterialButton btnDonateMvr = ViewBindings.findChildViewById(rootView, id);
      if (btnDonateMvr == null) {
        break missingId;
      }

      id = R.id.btnDonateUsd;
      MaterialButton btnDonateUsd = ViewBindings.findChildViewById(rootView, id);
      if (btnDonateUsd == null) {
        break missingId;
      }

      id = R.id.ivLogo;
      ImageView ivLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivLogo == null) {
        break missingId;
      }

      id = R.id.rowBmlTerms;
      LinearLayout rowBmlTerms = ViewBindings.findChildViewById(rootView, id);
      if (rowBmlTerms == null) {
        break missingId;
      }

      id = R.id.rowFahipayTerms;
      LinearLayout rowFahipayTerms = ViewBindings.findChildViewById(rootView, id);
      if (rowFahipayTerms == null) {
        break missingId;
      }

      id = R.id.rowMibTerms;
      LinearLayout rowMibTerms = ViewBindings.findChildViewById(rootView, id);
      if (rowMibTerms == null) {
        break missingId;
      }

      id = R.id.sectionDonate;
      LinearLayout sectionDonate = ViewBindings.findChildViewById(rootView, id);
      if (sectionDonate == null) {
        break missingId;
      }

      id = R.id.tvAppName;
      TextView tvAppName = ViewBindings.findChildViewById(rootView, id);
      if (tvAppName == null) {
        break missingId;
      }

      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      return new FragmentSettingsAboutBinding((ScrollView) rootView, btnDonateMvr, btnDonateUsd,
          ivLogo, rowBmlTerms, rowFahipayTerms, rowMibTerms, sectionDonate, tvAppName, tvVersion);
    }
    // id still holds the value whose lookup failed, so getResourceName turns it into the full
    // package:id/name string used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
