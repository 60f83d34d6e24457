/*
 * Gathers the twenty-seven views of the appearance settings screen, all under a ScrollView root,
 * into final fields. These cover four toggle groups and their twelve buttons, three RecyclerViews,
 * four section containers, a row and three switches. inflate builds
 * R.layout.fragment_settings_appearance, optionally adds the root to a parent, and hands the tree
 * to bind. bind looks up every view by id in a fixed order and either returns a complete instance
 * or throws a NullPointerException that names the first missing id. bind only locates views; it
 * sets no state, adapters or listeners, so all behaviour must be wired by the caller.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import sh.sar.basedbank.R;

public final class FragmentSettingsAppearanceBinding implements ViewBinding {
  /**
   * Returned by getRoot typed as a ScrollView; bind's cast means the layout's root must really be
   * a ScrollView, otherwise binding fails with ClassCastException.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The four toggle-group fields and the twelve button fields are separate references, each found
   * by its own id lookup. A caller can therefore reach a button directly without going through a
   * group. If two views shared an id, the lookup would return whichever match it met first.
   */
  @NonNull
  public final MaterialButtonToggleGroup accentToggle;

  @NonNull
  public final MaterialButton btnAccentBlue;

  @NonNull
  public final MaterialButton btnAccentCustom;

  @NonNull
  public final MaterialButton btnAccentGreen;

  @NonNull
  public final MaterialButton btnAccentOrange;

  @NonNull
  public final MaterialButton btnLangDhivehi;

  @NonNull
  public final MaterialButton btnLangEnglish;

  @NonNull
  public final MaterialButton btnNavBottom;

  @NonNull
  public final MaterialButton btnNavCircular;

  @NonNull
  public final MaterialButton btnNavDrawer;

  @NonNull
  public final MaterialButton btnThemeDark;

  @NonNull
  public final MaterialButton btnThemeLight;

  @NonNull
  public final MaterialButton btnThemeSystem;

  @NonNull
  public final MaterialButtonToggleGroup languageToggle;

  @NonNull
  public final MaterialButtonToggleGroup navModeToggle;

  /**
   * rowPitchBlack and switchPitchBlack are held as two independent references, so code can act on
   * the row container and on the switch separately.
   */
  @NonNull
  public final LinearLayout rowPitchBlack;

  /**
   * The three RecyclerViews are only located here. bind sets no adapter or layout manager on them,
   * so a caller must do that before they can show any items.
   */
  @NonNull
  public final RecyclerView rvCircularSlots;

  @NonNull
  public final RecyclerView rvNavSlots;

  @NonNull
  public final RecyclerView rvQuickActions;

  /**
   * The four section* LinearLayouts are held as whole containers, which lets a caller act on a
   * section in a single call, for example changing its visibility.
   */
  @NonNull
  public final LinearLayout sectionAccentColor;

  @NonNull
  public final LinearLayout sectionBottomBarShortcuts;

  @NonNull
  public final LinearLayout sectionCircularSlots;

  @NonNull
  public final LinearLayout sectionQuickActions;

  /**
   * bind reads and writes no checked state on the three switches; they come back exactly as the
   * inflated layout left them.
   */
  @NonNull
  public final MaterialSwitch switchFullscreenReceipt;

  @NonNull
  public final MaterialSwitch switchPitchBlack;

  @NonNull
  public final MaterialSwitch switchShowLabels;

  @NonNull
  public final MaterialButtonToggleGroup themeToggle;

  private FragmentSettingsAppearanceBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButtonToggleGroup accentToggle, @NonNull MaterialButton btnAccentBlue,
      @NonNull MaterialButton btnAccentCustom, @NonNull MaterialButton btnAccentGreen,
      @NonNull MaterialButton btnAccentOrange, @NonNull MaterialButton btnLangDhivehi,
      @NonNull MaterialButton btnLangEnglish, @NonNull MaterialButton btnNavBottom,
      @NonNull MaterialButton btnNavCircular, @NonNull MaterialButton btnNavDrawer,
      @NonNull MaterialButton btnThemeDark, @NonNull MaterialButton btnThemeLight,
      @NonNull MaterialButton btnThemeSystem, @NonNull MaterialButtonToggleGroup languageToggle,
      @NonNull MaterialButtonToggleGroup navModeToggle, @NonNull LinearLayout rowPitchBlack,
      @NonNull RecyclerView rvCircularSlots, @NonNull RecyclerView rvNavSlots,
      @NonNull RecyclerView rvQuickActions, @NonNull LinearLayout sectionAccentColor,
      @NonNull LinearLayout sectionBottomBarShortcuts,
      @NonNull LinearLayout sectionCircularSlots, @NonNull LinearLayout sectionQuickActions,
      @NonNull MaterialSwitch switchFullscreenReceipt, @NonNull MaterialSwitch switchPitchBlack,
      @NonNull MaterialSwitch switchShowLabels, @NonNull MaterialButtonToggleGroup themeToggle) {
    this.rootView = rootView;
    this.accentToggle = accentToggle;
    this.btnAccentBlue = btnAccentBlue;
    this.btnAccentCustom = btnAccentCustom;
    this.btnAccentGreen = btnAccentGreen;
    this.btnAccentOrange = btnAccentOrange;
    this.btnLangDhivehi = btnLangDhivehi;
    this.btnLangEnglish = btnLangEnglish;
    this.btnNavBottom = btnNavBottom;
    this.btnNavCircular = btnNavCircular;
    this.btnNavDrawer = btnNavDrawer;
    this.btnThemeDark = btnThemeDark;
    this.btnThemeLight = btnThemeLight;
    this.btnThemeSystem = btnThemeSystem;
    this.languageToggle = languageToggle;
    this.navModeToggle = navModeToggle;
    this.rowPitchBlack = rowPitchBlack;
    this.rvCircularSlots = rvCircularSlots;
    this.rvNavSlots = rvNavSlots;
    this.rvQuickActions = rvQuickActions;
    this.sectionAccentColor = sectionAccentColor;
    this.sectionBottomBarShortcuts = sectionBottomBarShortcuts;
    this.sectionCircularSlots = sectionCircularSlots;
    this.sectionQuickActions = sectionQuickActions;
    this.switchFullscreenReceipt = switchFullscreenReceipt;
    this.switchPitchBlack = switchPitchBlack;
    this.switchShowLabels = switchShowLabels;
    this.themeToggle = themeToggle;
  }

  /**
   * Covariant override: callers get a ScrollView without casting, while code that holds only a
   * ViewBinding still sees a View.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching; the returned root has no container layout params
   * until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentSettingsAppearanceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSettingsAppearanceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only so the inflater can make layout params that fit it, and attachToRoot
    // is kept false so the addView below does the attaching. With attachToParent true, parent must
    // be non-null.
    View root = inflater.inflate(R.layout.fragment_settings_appearance, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs in both cases, so the returned instance looks up its views the same way whether or
    // not the root was added to parent.
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsAppearanceBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // The 27 lookups run in the order written, and a break exits with id set to the failed one.
    // For example, a layout missing both sectionQuickActions and themeToggle stops at
    // sectionQuickActions, the twenty-third lookup. The message then names only that view, and
    // themeToggle is never checked.
    missingId: {
      id = R.id.accentToggle;
      MaterialButtonToggleGroup accentToggle = ViewBindings.findChildViewById(rootView, id);
      if (accentToggle == null) {
        break missingId;
      }

      id = R.id.btnAccentBlue;
      MaterialButton btnAccentBlue = ViewBindings.findChildViewById(rootView, id);
      if (btnAccentBlue == null) {
        break missingId;
      }

      id = R.id.btnAccentCustom;
      MaterialButton btnAccentCustom = ViewBindings.findChildViewById(rootView, id);
      if (btnAccentCustom == null) {
        break missingId;
      }

      id = R.id.btnAccentGreen;
      MaterialButton btnAccentGreen = ViewBindings.findChildViewById(rootView, id);
      if (btnAccentGreen == null) {
        break missingId;
      }

      id = R.id.btnAccentOrange;
      MaterialButton btnAccentOrange = ViewBindings.findChildViewById(rootView, id);
      if (btnAccentOrange == null) {
        break missingId;
      }

      id = R.id.btnLangDhivehi;
      MaterialButton btnLangDhivehi = ViewBindings.findChildViewById(rootView, id);
      if (btnLangDhivehi == null) {
        break missingId;
      }

      id = R.id.btnLangEnglish;
      MaterialButton btnLangEnglish = ViewBindings.findChildViewById(rootView, id);
      if (btnLangEnglish == null) {
        break missingId;
      }

      id = R.id.btnNavBottom;
      MaterialButton btnNavBottom = ViewBindings.findChildViewById(rootView, id);
      if (btnNavBottom == null) {
        break missingId;
      }

      id = R.id.btnNavCircular;
      MaterialButton btnNavCircular = ViewBindings.findChildViewById(rootView, id);
      if (btnNavCircular == null) {
        break missingId;
      }

      id = R.id.btnNavDrawer;
      MaterialButton btnNavDrawer = ViewBindings.findChildViewById(rootView, id);
      if (btnNavDrawer == null) {
        break missingId;
      }

      id = R.id.btnThemeDark;
      MaterialButton btnThemeDark = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeDark == null) {
        break missingId;
      }

      id = R.id.btnThemeLight;
      MaterialButton btnThemeLight = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeLight == null) {
        break missingId;
      }

      id = R.id.btnThemeSystem;
      MaterialButton btnThemeSystem = ViewBindings.findChildViewById(rootView, id);
      if (btnThemeSystem == null) {
        break missingId;
      }

      id = R.id.languageToggle;
      MaterialButtonToggleGroup languageToggle = ViewBindings.findChildViewById(rootView, id);
      if (languageToggle == null) {
        break missingId;
      }

      id = R.id.navModeToggle;
      MaterialButtonToggleGroup navModeToggle = ViewBindings.findChildViewById(rootView, id);
      if (navModeToggle == null) {
        break missingId;
      }

      id = R.id.rowPitchBlack;
      LinearLayout rowPitchBlack = ViewBindings.findChildViewById(rootView, id);
      if (rowPitchBlack == null) {
        break missingId;
      }

      id = R.id.rvCircularSlots;
      RecyclerView rvCircularSlots = ViewBindings.findChildViewById(rootView, id);
      if (rvCircularSlots == null) {
        break missingId;
      }

      id = R.id.rvNavSlots;
      RecyclerView rvNavSlots = ViewBindings.findChildViewById(rootView, id);
      if (rvNavSlots == null) {
        break missingId;
      }

      id = R.id.rvQuickActions;
      RecyclerView rvQuickActions = ViewBindings.findChildViewById(rootView, id);
      if (rvQuickActions == null) {
        break missingId;
      }

      id = R.id.sectionAccentColor;
      LinearLayout sectionAccentColor = ViewBindings.findChildViewById(rootView, id);
      if (sectionAccentColor == null) {
        break missingId;
      }

      id = R.id.sectionBottomBarShortcuts;
      LinearLayout sectionBottomBarShortcuts = ViewBindings.findChildViewById(rootView, id);
      if (sectionBottomBarShortcuts == null) {
        break missingId;
      }

      id = R.id.sectionCircularSlots;
      LinearLayout sectionCircularSlots = ViewBindings.findChildViewById(rootView, id);
      if (sectionCircularSlots == null) {
        break missingId;
      }

      id = R.id.sectionQuickActions;
      LinearLayout sectionQuickActions = ViewBindings.findChildViewById(rootView, id);
      if (sectionQuickActions == null) {
        break missingId;
      }

      id = R.id.switchFullscreenReceipt;
      MaterialSwitch switchFullscreenReceipt = ViewBindings.findChildViewById(rootView, id);
      if (switchFullscreenReceipt == null) {
        break missingId;
      }

      id = R.id.switchPitchBlack;
      MaterialSwitch switchPitchBlack = ViewBindings.findChildViewById(rootView, id);
      if (switchPitchBlack == null) {
        break missingId;
      }

      id = R.id.switchShowLabels;
      MaterialSwitch switchShowLabels = ViewBindings.findChildViewById(rootView, id);
      if (switchShowLabels == null) {
        break missingId;
      }

      id = R.id.themeToggle;
      MaterialButtonToggleGroup themeToggle = ViewBindings.findChildViewById(rootView, id);
      if (themeToggle == null) {
        break missingId;
      }

      // Argument order must match the constructor exactly. Twelve MaterialButton parameters are
      // adjacent there, so swapping two of them still compiles but would put the wrong view in a
      // field.
      return new FragmentSettingsAppearanceBinding((ScrollView) rootView, accentToggle,
          btnAccentBlue, btnAccentCustom, btnAccentGreen, btnAccentOrange, btnLangDhivehi,
          btnLangEnglish, btnNavBottom, btnNavCircular, btnNavDrawer, btnThemeDark, btnThemeLight,
          btnThemeSystem, languageToggle, navModeToggle, rowPitchBlack, rvCircularSlots, rvNavSlots,
          rvQuickActions, sectionAccentColor, sectionBottomBarShortcuts, sectionCircularSlots,
          sectionQuickActions, switchFullscreenReceipt, switchPitchBlack, switchShowLabels,
          themeToggle);
    }
    // getResourceName converts the failed id into its full package:id/name string, so the thrown
    // message identifies the view that must be added to the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
