package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;

import sh.sar.basedbank.R;

/**
 * View binding for fragment_onboarding_configure; every field is non-null once bind returns, and
 * the root must be a ScrollView.
 */
public final class FragmentOnboardingConfigureBinding implements ViewBinding {
    private final ScrollView rootView;
    public final MaterialButton btnNavBottom;
    public final MaterialButton btnNavCircular;
    public final MaterialButton btnNavDrawer;
    public final MaterialButton btnThemeDark;
    public final MaterialButton btnThemeLight;
    public final MaterialButton btnThemeSystem;
    public final MaterialButtonToggleGroup navModeToggle;
    public final LinearLayout rowBiometrics;
    public final LinearLayout rowBlockScreenshots;
    public final MaterialSwitch switchBiometrics;
    public final MaterialSwitch switchBiometricsTransfer;
    public final MaterialSwitch switchBlockScreenshots;
    public final MaterialButtonToggleGroup themeToggle;
    public final TextView tvBiometricsHint;

    /**
     * Parameter order must match the call in bind exactly, since most arguments share a type and a
     * swap would compile silently.
     */
    private FragmentOnboardingConfigureBinding(ScrollView rootView, MaterialButton btnNavBottom, MaterialButton btnNavCircular, MaterialButton btnNavDrawer, MaterialButton btnThemeDark, MaterialButton btnThemeLight, MaterialButton btnThemeSystem, MaterialButtonToggleGroup navModeToggle, LinearLayout rowBiometrics, LinearLayout rowBlockScreenshots, MaterialSwitch switchBiometrics, MaterialSwitch switchBiometricsTransfer, MaterialSwitch switchBlockScreenshots, MaterialButtonToggleGroup themeToggle, TextView tvBiometricsHint) {
        this.rootView = rootView;
        this.btnNavBottom = btnNavBottom;
        this.btnNavCircular = btnNavCircular;
        this.btnNavDrawer = btnNavDrawer;
        this.btnThemeDark = btnThemeDark;
        this.btnThemeLight = btnThemeLight;
        this.btnThemeSystem = btnThemeSystem;
        this.navModeToggle = navModeToggle;
        this.rowBiometrics = rowBiometrics;
        this.rowBlockScreenshots = rowBlockScreenshots;
        this.switchBiometrics = switchBiometrics;
        this.switchBiometricsTransfer = switchBiometricsTransfer;
        this.switchBlockScreenshots = switchBlockScreenshots;
        this.themeToggle = themeToggle;
        this.tvBiometricsHint = tvBiometricsHint;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static FragmentOnboardingConfigureBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentOnboardingConfigureBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflation never attaches here; passing the parent only lets the root pick up layout
        // params suited to it.
        View root = inflater.inflate(R.layout.fragment_onboarding_configure, parent, false);
        if (attachToParent) {
            // Attaching is the caller's choice; parent must be non-null when attachToParent is
            // true.
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * Looks up each required child in a fixed order and stops at the first one missing, so only
     * that ID is reported.
     */
    public static FragmentOnboardingConfigureBinding bind(View rootView) {
        // id always holds the ID being looked up, so after a failed lookup it names the missing
        // view for the error below.
        int id = R.id.btnNavBottom;
        MaterialButton btnNavBottomView = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
        if (btnNavBottomView != null) {
            MaterialButton btnNavBottom = btnNavBottomView;
            id = R.id.btnNavCircular;
            MaterialButton btnNavCircularView = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
            if (btnNavCircularView != null) {
                MaterialButton btnNavCircular = btnNavCircularView;
                id = R.id.btnNavDrawer;
                MaterialButton btnNavDrawerView = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                if (btnNavDrawerView != null) {
                    MaterialButton btnNavDrawer = btnNavDrawerView;
                    id = R.id.btnThemeDark;
                    MaterialButton btnThemeDarkView = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                    if (btnThemeDarkView != null) {
                        MaterialButton btnThemeDark = btnThemeDarkView;
                        id = R.id.btnThemeLight;
                        MaterialButton btnThemeLightView = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                        if (btnThemeLightView != null) {
                            MaterialButton btnThemeLight = btnThemeLightView;
                            id = R.id.btnThemeSystem;
                            MaterialButton btnThemeSystemView = (MaterialButton)ViewBindings.findChildViewById(rootView, id);
                            if (btnThemeSystemView != null) {
                                MaterialButton btnThemeSystem = btnThemeSystemView;
                                // The toggle groups are bound as separate fields from the buttons
                                // they contain; both must exist in the layout.
                                id = R.id.navModeToggle;
                                MaterialButtonToggleGroup navModeToggleView = (MaterialButtonToggleGroup)ViewBindings.findChildViewById(rootView, id);
                                if (navModeToggleView != null) {
                                    MaterialButtonToggleGroup navModeToggle = navModeToggleView;
                                    id = R.id.rowBiometrics;
                                    LinearLayout rowBiometricsView = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
                                    if (rowBiometricsView != null) {
                                        LinearLayout rowBiometrics = rowBiometricsView;
                                        id = R.id.rowBlockScreenshots;
                                        LinearLayout rowBlockScreenshotsView = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
                                        if (rowBlockScreenshotsView != null) {
                                            LinearLayout rowBlockScreenshots = rowBlockScreenshotsView;
                                            id = R.id.switchBiometrics;
                                            MaterialSwitch switchBiometricsView = (MaterialSwitch)ViewBindings.findChildViewById(rootView, id);
                                            if (switchBiometricsView != null) {
                                                MaterialSwitch switchBiometrics = switchBiometricsView;
                                                id = R.id.switchBiometricsTransfer;
                                                MaterialSwitch switchBiometricsTransferView = (MaterialSwitch)ViewBindings.findChildViewById(rootView, id);
                                                if (switchBiometricsTransferView != null) {
                                                    MaterialSwitch switchBiometricsTransfer = switchBiometricsTransferView;
                                                    id = R.id.switchBlockScreenshots;
                                                    MaterialSwitch switchBlockScreenshotsView = (MaterialSwitch)ViewBindings.findChildViewById(rootView, id);
                                                    if (switchBlockScreenshotsView != null) {
                                                        MaterialSwitch switchBlockScreenshots = switchBlockScreenshotsView;
                                                        id = R.id.themeToggle;
                                                        MaterialButtonToggleGroup themeToggleView = (MaterialButtonToggleGroup)ViewBindings.findChildViewById(rootView, id);
                                                        if (themeToggleView != null) {
                                                            MaterialButtonToggleGroup themeToggle = themeToggleView;
                                                            id = R.id.tvBiometricsHint;
                                                            TextView tvBiometricsHintView = (TextView)ViewBindings.findChildViewById(rootView, id);
                                                            if (tvBiometricsHintView != null) {
                                                                TextView tvBiometricsHint = tvBiometricsHintView;
                                                                // Reached only when all fourteen lookups succeeded;
                                                                // the cast throws ClassCastException if the layout
                                                                // root is not a ScrollView.
                                                                return new FragmentOnboardingConfigureBinding((ScrollView)rootView, btnNavBottom, btnNavCircular, btnNavDrawer, btnThemeDark, btnThemeLight, btnThemeSystem, navModeToggle, rowBiometrics, rowBlockScreenshots, switchBiometrics, switchBiometricsTransfer, switchBlockScreenshots, themeToggle, tvBiometricsHint);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when some lookup returned null; id still holds that view's ID because it is
        // not reassigned after a failure.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
