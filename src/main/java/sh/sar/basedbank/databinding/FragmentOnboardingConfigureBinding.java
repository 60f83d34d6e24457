/*
 * Maps the fragment_onboarding_configure layout to typed fields: the theme and navigation-mode
 * toggle groups with their buttons, the biometrics and screenshot rows and switches, and a hint
 * text. Either inflate method builds the view tree and then calls bind. bind looks up each child
 * by id in a fixed order and builds the binding only when all fourteen are found. Otherwise it
 * throws, naming the first id that was missing. The root must be a ScrollView.
 */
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
 * Every public field of an instance is non-null, because the only constructor is private and is
 * called only after each lookup in bind has succeeded.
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
     * Stores the views exactly as bind passes them, without checks; the argument order must match
     * the order in which bind lists them in its call.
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

    /**
     * With a null parent the inflater has no container to read layout parameters from, so the
     * root's layout attributes are not turned into layout parameters; the caller supplies them
     * when adding the root to a container.
     */
    public static FragmentOnboardingConfigureBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentOnboardingConfigureBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The false flag keeps the inflater from attaching the view, so attaching happens only
        // through addView below; a true attachToParent with a null parent fails at addView.
        View root = inflater.inflate(R.layout.fragment_onboarding_configure, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static FragmentOnboardingConfigureBinding bind(View rootView) {
        // Each lookup first writes its id into id, so id always holds the id of the lookup
        // currently being checked. For example, if btnNavBottom and btnNavCircular are found but
        // btnNavDrawer is not, the nesting falls through with id equal to R.id.btnNavDrawer, the
        // message names that view, and the remaining eleven views are never looked up.
        int id = R.id.btnNavBottom;
        MaterialButton btnNavBottom = ViewBindings.findChildViewById(rootView, id);
        if (btnNavBottom != null) {
            id = R.id.btnNavCircular;
            MaterialButton btnNavCircular = ViewBindings.findChildViewById(rootView, id);
            if (btnNavCircular != null) {
                id = R.id.btnNavDrawer;
                MaterialButton btnNavDrawer = ViewBindings.findChildViewById(rootView, id);
                if (btnNavDrawer != null) {
                    id = R.id.btnThemeDark;
                    MaterialButton btnThemeDark = ViewBindings.findChildViewById(rootView, id);
                    if (btnThemeDark != null) {
                        id = R.id.btnThemeLight;
                        MaterialButton btnThemeLight = ViewBindings.findChildViewById(rootView, id);
                        if (btnThemeLight != null) {
                            id = R.id.btnThemeSystem;
                            MaterialButton btnThemeSystem = ViewBindings.findChildViewById(rootView, id);
                            if (btnThemeSystem != null) {
                                id = R.id.navModeToggle;
                                MaterialButtonToggleGroup navModeToggle = ViewBindings.findChildViewById(rootView, id);
                                if (navModeToggle != null) {
                                    id = R.id.rowBiometrics;
                                    LinearLayout rowBiometrics = ViewBindings.findChildViewById(rootView, id);
                                    if (rowBiometrics != null) {
                                        id = R.id.rowBlockScreenshots;
                                        LinearLayout rowBlockScreenshots = ViewBindings.findChildViewById(rootView, id);
                                        if (rowBlockScreenshots != null) {
                                            id = R.id.switchBiometrics;
                                            MaterialSwitch switchBiometrics = ViewBindings.findChildViewById(rootView, id);
                                            if (switchBiometrics != null) {
                                                id = R.id.switchBiometricsTransfer;
                                                MaterialSwitch switchBiometricsTransfer = ViewBindings.findChildViewById(rootView, id);
                                                if (switchBiometricsTransfer != null) {
                                                    id = R.id.switchBlockScreenshots;
                                                    MaterialSwitch switchBlockScreenshots = ViewBindings.findChildViewById(rootView, id);
                                                    if (switchBlockScreenshots != null) {
                                                        id = R.id.themeToggle;
                                                        MaterialButtonToggleGroup themeToggle = ViewBindings.findChildViewById(rootView, id);
                                                        if (themeToggle != null) {
                                                            id = R.id.tvBiometricsHint;
                                                            TextView tvBiometricsHint = ViewBindings.findChildViewById(rootView, id);
                                                            if (tvBiometricsHint != null) {
                                                                // Reached only when all fourteen lookups returned
                                                                // non-null views; the cast then requires the root
                                                                // itself to be a ScrollView, or a ClassCastException
                                                                // is thrown instead.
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

        // Reached only when a lookup returned null. getResourceName turns the numeric id into a
        // name of the form package:type/entry for the message, so the error identifies the missing
        // view. A failed lookup never yields a partly filled binding.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
