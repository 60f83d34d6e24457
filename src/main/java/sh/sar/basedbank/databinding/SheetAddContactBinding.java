/*
 * Binds the sheet_add_contact layout, rooted at a NestedScrollView, to nineteen child views: two
 * AutoCompleteTextViews, three buttons, a CardView, three TextInputEditTexts and five
 * TextInputLayouts from Material Components, two ImageViews, a LinearLayout and two TextViews.
 * inflate builds the tree and passes it to bind. bind resolves every id in the order the fields
 * are declared and constructs the binding only once all are found. A caller holds direct, typed
 * references to every field of the form, so layout id changes surface as an exception at bind time
 * rather than later as null views.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import sh.sar.basedbank.R;

public final class SheetAddContactBinding implements ViewBinding {
  /**
   * getRoot returns this as NestedScrollView, so callers can use its scrolling API without a cast.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public view field is final and set once in the constructor; bind guarantees it is
   * non-null.
   */
  @NonNull
  public final AutoCompleteTextView actvDestination;

  @NonNull
  public final AutoCompleteTextView actvGroup;

  @NonNull
  public final ImageButton btnClearResult;

  @NonNull
  public final MaterialButton btnPickImage;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final CardView cardResult;

  @NonNull
  public final TextInputEditText etAccount;

  @NonNull
  public final TextInputEditText etAlias;

  @NonNull
  public final TextInputEditText etCurrency;

  @NonNull
  public final ImageView ivContactImage;

  @NonNull
  public final ImageView ivResultAvatar;

  @NonNull
  public final LinearLayout layoutImage;

  @NonNull
  public final TextInputLayout tilAccount;

  @NonNull
  public final TextInputLayout tilAlias;

  @NonNull
  public final TextInputLayout tilCurrency;

  @NonNull
  public final TextInputLayout tilDestination;

  @NonNull
  public final TextInputLayout tilGroup;

  @NonNull
  public final TextView tvResultBank;

  @NonNull
  public final TextView tvResultName;

  /**
   * Private, so bind, which checks all nineteen views first, is the only way a binding is created.
   */
  private SheetAddContactBinding(@NonNull NestedScrollView rootView,
      @NonNull AutoCompleteTextView actvDestination, @NonNull AutoCompleteTextView actvGroup,
      @NonNull ImageButton btnClearResult, @NonNull MaterialButton btnPickImage,
      @NonNull MaterialButton btnSave, @NonNull CardView cardResult,
      @NonNull TextInputEditText etAccount, @NonNull TextInputEditText etAlias,
      @NonNull TextInputEditText etCurrency, @NonNull ImageView ivContactImage,
      @NonNull ImageView ivResultAvatar, @NonNull LinearLayout layoutImage,
      @NonNull TextInputLayout tilAccount, @NonNull TextInputLayout tilAlias,
      @NonNull TextInputLayout tilCurrency, @NonNull TextInputLayout tilDestination,
      @NonNull TextInputLayout tilGroup, @NonNull TextView tvResultBank,
      @NonNull TextView tvResultName) {
    this.rootView = rootView;
    this.actvDestination = actvDestination;
    this.actvGroup = actvGroup;
    this.btnClearResult = btnClearResult;
    this.btnPickImage = btnPickImage;
    this.btnSave = btnSave;
    this.cardResult = cardResult;
    this.etAccount = etAccount;
    this.etAlias = etAlias;
    this.etCurrency = etCurrency;
    this.ivContactImage = ivContactImage;
    this.ivResultAvatar = ivResultAvatar;
    this.layoutImage = layoutImage;
    this.tilAccount = tilAccount;
    this.tilAlias = tilAlias;
    this.tilCurrency = tilCurrency;
    this.tilDestination = tilDestination;
    this.tilGroup = tilGroup;
    this.tvResultBank = tvResultBank;
    this.tvResultName = tvResultName;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetAddContactBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached sheet: no parent, no container layout params, nothing attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetAddContactBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false, so the returned root is the NestedScrollView itself and not the
    // parent; when attachToParent is true, addView attaches it and parent must not be null.
    View root = inflater.inflate(R.layout.sheet_add_contact, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetAddContactBinding bind(@NonNull View rootView) {
    // Holds the id being looked up; after any break it is the id to report.
    int id;
    // Each step assigns id before searching, so leaving the labelled block keeps the id of the
    // first view not found. For example, if the first five views resolve but cardResult does not,
    // id is R.id.cardResult, the message names it, and the remaining thirteen ids are never
    // searched.
    missingId: {
      id = R.id.actvDestination;
      // findChildViewById searches the root's descendants at any depth but not the root itself. A
      // view with a matching id but another class throws ClassCastException on assignment instead
      // of returning null.
      AutoCompleteTextView actvDestination = ViewBindings.findChildViewById(rootView, id);
      if (actvDestination == null) {
        break missingId;
      }

      id = R.id.actvGroup;
      AutoCompleteTextView actvGroup = ViewBindings.findChildViewById(rootView, id);
      if (actvGroup == null) {
        break missingId;
      }

      id = R.id.btnClearResult;
      ImageButton btnClearResult = ViewBindings.findChildViewById(rootView, id);
      if (btnClearResult == null) {
        break missingId;
      }

      id = R.id.btnPickImage;
      MaterialButton btnPickImage = ViewBindings.findChildViewById(rootView, id);
      if (btnPickImage == null) {
        break missingId;
      }

      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.cardResult;
      CardView cardResult = ViewBindings.findChildViewById(rootView, id);
      if (cardResult == null) {
        break missingId;
      }

      id = R.id.etAccount;
      // The edit texts and their TextInputLayouts are looked up separately by id; nothing here
      // links a text field to its layout.
      TextInputEditText etAccount = ViewBindings.findChildViewById(rootView, id);
      if (etAccount == null) {
        break missingId;
      }

      id = R.id.etAlias;
      TextInputEditText etAlias = ViewBindings.findChildViewById(rootView, id);
      if (etAlias == null) {
        break missingId;
      }

      id = R.id.etCurrency;
      TextInputEditText etCurrency = ViewBindings.findChildViewById(rootView, id);
      if (etCurrency == null) {
        break missingId;
      }

      id = R.id.ivContactImage;
      ImageView ivContactImage = ViewBindings.findChildViewById(rootView, id);
      if (ivContactImage == null) {
        break missingId;
      }

      id = R.id.ivResultAvatar;
      ImageView ivResultAvatar = ViewBindings.findChildViewById(rootView, id);
      if (ivResultAvatar == null) {
        break missingId;
      }

      id = R.id.layoutImage;
      LinearLayout layoutImage = ViewBindings.findChildViewById(rootView, id);
      if (layoutImage == null) {
        break missingId;
      }

      id = R.id.tilAccount;
      TextInputLayout tilAccount = ViewBindings.findChildViewById(rootView, id);
      if (tilAccount == null) {
        break missingId;
      }

      id = R.id.tilAlias;
      TextInputLayout tilAlias = ViewBindings.findChildViewById(rootView, id);
      if (tilAlias == null) {
        break missingId;
      }

      id = R.id.tilCurrency;
      TextInputLayout tilCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tilCurrency == null) {
        break missingId;
      }

      id = R.id.tilDestination;
      TextInputLayout tilDestination = ViewBindings.findChildViewById(rootView, id);
      if (tilDestination == null) {
        break missingId;
      }

      id = R.id.tilGroup;
      TextInputLayout tilGroup = ViewBindings.findChildViewById(rootView, id);
      if (tilGroup == null) {
        break missingId;
      }

      id = R.id.tvResultBank;
      TextView tvResultBank = ViewBindings.findChildViewById(rootView, id);
      if (tvResultBank == null) {
        break missingId;
      }

      id = R.id.tvResultName;
      TextView tvResultName = ViewBindings.findChildViewById(rootView, id);
      if (tvResultName == null) {
        break missingId;
      }

      // Reached only after all nineteen checks pass; the root must be a NestedScrollView, or the
      // cast throws ClassCastException.
      return new SheetAddContactBinding((NestedScrollView) rootView, actvDestination, actvGroup,
          btnClearResult, btnPickImage, btnSave, cardResult, etAccount, etAlias, etCurrency,
          ivContactImage, ivResultAvatar, layoutImage, tilAccount, tilAlias, tilCurrency,
          tilDestination, tilGroup, tvResultBank, tvResultName);
    }
    // Converts the saved numeric id into its resource name so the exception names the missing
    // view. The exception is thrown as NullPointerException, matching the case of a null root.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
