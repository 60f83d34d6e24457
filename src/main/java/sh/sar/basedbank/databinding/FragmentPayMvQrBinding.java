/*
 * Maps the fragment_pay_mv_qr layout to typed fields: an account picker and amount and reference
 * inputs with their TextInputLayouts, a QR image with a placeholder text, and save and share
 * buttons. It also binds an include-phone switch and its row and the actions container. inflate
 * builds the tree and passes it to bind. bind checks thirteen child ids in a fixed order and
 * throws, naming the first one missing. The root must be a LinearLayout.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import sh.sar.basedbank.R;

/**
 * All thirteen view fields and the root are non-null on every instance, since the private
 * constructor is reached only after bind has found each of them.
 */
public final class FragmentPayMvQrBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final AutoCompleteTextView actvAccount;
    public final MaterialButton btnSave;
    public final MaterialButton btnShare;
    public final TextInputEditText etAmount;
    public final TextInputEditText etReference;
    public final ImageView ivQrCard;
    public final LinearLayout layoutActions;
    public final LinearLayout layoutIncludePhone;
    public final MaterialSwitch switchIncludePhone;
    public final TextInputLayout tilAccount;
    public final TextInputLayout tilAmount;
    public final TextInputLayout tilReference;
    public final TextView tvQrPlaceholder;

    /**
     * Parameters must stay in the same order as the arguments in bind's constructor call, since
     * several share a type and a swap would not fail to compile.
     */
    private FragmentPayMvQrBinding(LinearLayout rootView, AutoCompleteTextView actvAccount, MaterialButton btnSave, MaterialButton btnShare, TextInputEditText etAmount, TextInputEditText etReference, ImageView ivQrCard, LinearLayout layoutActions, LinearLayout layoutIncludePhone, MaterialSwitch switchIncludePhone, TextInputLayout tilAccount, TextInputLayout tilAmount, TextInputLayout tilReference, TextView tvQrPlaceholder) {
        this.rootView = rootView;
        this.actvAccount = actvAccount;
        this.btnSave = btnSave;
        this.btnShare = btnShare;
        this.etAmount = etAmount;
        this.etReference = etReference;
        this.ivQrCard = ivQrCard;
        this.layoutActions = layoutActions;
        this.layoutIncludePhone = layoutIncludePhone;
        this.switchIncludePhone = switchIncludePhone;
        this.tilAccount = tilAccount;
        this.tilAmount = tilAmount;
        this.tilReference = tilReference;
        this.tvQrPlaceholder = tvQrPlaceholder;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    /**
     * Without a parent, no container layout parameters are applied to the root; the caller sets
     * them when the view is added somewhere.
     */
    public static FragmentPayMvQrBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPayMvQrBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflating against the parent without attaching lets its layout parameters be used, while
        // attaching stays under the caller's control; when attachToParent is true the parent must
        // be non-null for addView.
        View root = inflater.inflate(R.layout.fragment_pay_mv_qr, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static FragmentPayMvQrBinding bind(View rootView) {
        // Each step stores the next id before searching, so the failure path always knows which
        // lookup failed. For instance, with actvAccount, btnSave and btnShare present but etAmount
        // absent, id ends as R.id.etAmount and the later nine lookups are skipped.
        int id = R.id.actvAccount;
        AutoCompleteTextView actvAccount = ViewBindings.findChildViewById(rootView, id);
        if (actvAccount != null) {
            id = R.id.btnSave;
            MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
            if (btnSave != null) {
                id = R.id.btnShare;
                MaterialButton btnShare = ViewBindings.findChildViewById(rootView, id);
                if (btnShare != null) {
                    id = R.id.etAmount;
                    TextInputEditText etAmount = ViewBindings.findChildViewById(rootView, id);
                    if (etAmount != null) {
                        id = R.id.etReference;
                        TextInputEditText etReference = ViewBindings.findChildViewById(rootView, id);
                        if (etReference != null) {
                            // The QR image and the placeholder text are both required; bind fails
                            // when either one is missing.
                            id = R.id.ivQrCard;
                            ImageView ivQrCard = ViewBindings.findChildViewById(rootView, id);
                            if (ivQrCard != null) {
                                id = R.id.layoutActions;
                                LinearLayout layoutActions = ViewBindings.findChildViewById(rootView, id);
                                if (layoutActions != null) {
                                    id = R.id.layoutIncludePhone;
                                    LinearLayout layoutIncludePhone = ViewBindings.findChildViewById(rootView, id);
                                    if (layoutIncludePhone != null) {
                                        id = R.id.switchIncludePhone;
                                        MaterialSwitch switchIncludePhone = ViewBindings.findChildViewById(rootView, id);
                                        if (switchIncludePhone != null) {
                                            // The TextInputLayouts are looked up separately from
                                            // the edit fields, so the layout must give each
                                            // wrapper and each field its own id.
                                            id = R.id.tilAccount;
                                            TextInputLayout tilAccount = ViewBindings.findChildViewById(rootView, id);
                                            if (tilAccount != null) {
                                                id = R.id.tilAmount;
                                                TextInputLayout tilAmount = ViewBindings.findChildViewById(rootView, id);
                                                if (tilAmount != null) {
                                                    id = R.id.tilReference;
                                                    TextInputLayout tilReference = ViewBindings.findChildViewById(rootView, id);
                                                    if (tilReference != null) {
                                                        id = R.id.tvQrPlaceholder;
                                                        TextView tvQrPlaceholder = ViewBindings.findChildViewById(rootView, id);
                                                        if (tvQrPlaceholder != null) {
                                                            // Reached only when all thirteen lookups succeeded;
                                                            // the cast then requires the root to be a
                                                            // LinearLayout or throws ClassCastException.
                                                            return new FragmentPayMvQrBinding((LinearLayout)rootView, actvAccount, btnSave, btnShare, etAmount, etReference, ivQrCard, layoutActions, layoutIncludePhone, switchIncludePhone, tilAccount, tilAmount, tilReference, tvQrPlaceholder);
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

        // getResourceName converts the failing id into a name of the form package:type/entry, so
        // the message identifies which view the layout lacks; no partial binding is ever returned.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
