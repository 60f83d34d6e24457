/*
 * Gives callers typed references to the views of the sheet_contact_details layout, so they need
 * not look each one up. Both inflate overloads build the view tree and pass it to bind. bind finds
 * 27 child views by id, in a fixed order, and hands them with the root to the private constructor.
 * A binding is returned only when every lookup succeeds; otherwise the first id that failed is
 * named in a NullPointerException. The layout root must be a NestedScrollView, because bind casts
 * it to that type.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;

import sh.sar.basedbank.R;

public final class SheetContactDetailsBinding implements ViewBinding {
  /**
   * The view passed to bind. It stays private and is reached only through getRoot, while the child
   * views below are public final fields.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * Each public field is assigned once in the constructor to a view that bind found under the
   * root, so none of them is null on a returned binding.
   */
  @NonNull
  public final LinearLayout actionDelete;

  @NonNull
  public final LinearLayout actionEdit;

  @NonNull
  public final LinearLayout actionQr;

  @NonNull
  public final LinearLayout actionRow;

  @NonNull
  public final LinearLayout actionTransfer;

  @NonNull
  public final ImageButton btnCopyAccount;

  @NonNull
  public final MaterialButton btnDelete;

  @NonNull
  public final MaterialButton btnEdit;

  @NonNull
  public final MaterialButton btnQr;

  @NonNull
  public final ImageButton btnShareAccount;

  @NonNull
  public final MaterialButton btnTransfer;

  @NonNull
  public final ImageView ivBankIcon;

  @NonNull
  public final ShapeableImageView ivPhoto;

  @NonNull
  public final ImageView ivSourceIcon;

  @NonNull
  public final LinearLayout rowAccount;

  @NonNull
  public final LinearLayout rowBank;

  @NonNull
  public final LinearLayout rowCurrency;

  @NonNull
  public final LinearLayout rowRealName;

  @NonNull
  public final LinearLayout sourceSection;

  @NonNull
  public final TextView tvAccount;

  @NonNull
  public final TextView tvBank;

  @NonNull
  public final TextView tvCurrency;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvQrLabel;

  @NonNull
  public final TextView tvRealName;

  @NonNull
  public final TextView tvSource;

  @NonNull
  public final TextView tvSourceBank;

  /**
   * Private, so bind is the only way to create an instance; it stores arguments that bind has
   * already checked for null.
   */
  private SheetContactDetailsBinding(@NonNull NestedScrollView rootView,
      @NonNull LinearLayout actionDelete, @NonNull LinearLayout actionEdit,
      @NonNull LinearLayout actionQr, @NonNull LinearLayout actionRow,
      @NonNull LinearLayout actionTransfer, @NonNull ImageButton btnCopyAccount,
      @NonNull MaterialButton btnDelete, @NonNull MaterialButton btnEdit,
      @NonNull MaterialButton btnQr, @NonNull ImageButton btnShareAccount,
      @NonNull MaterialButton btnTransfer, @NonNull ImageView ivBankIcon,
      @NonNull ShapeableImageView ivPhoto, @NonNull ImageView ivSourceIcon,
      @NonNull LinearLayout rowAccount, @NonNull LinearLayout rowBank,
      @NonNull LinearLayout rowCurrency, @NonNull LinearLayout rowRealName,
      @NonNull LinearLayout sourceSection, @NonNull TextView tvAccount, @NonNull TextView tvBank,
      @NonNull TextView tvCurrency, @NonNull TextView tvName, @NonNull TextView tvQrLabel,
      @NonNull TextView tvRealName, @NonNull TextView tvSource, @NonNull TextView tvSourceBank) {
    this.rootView = rootView;
    this.actionDelete = actionDelete;
    this.actionEdit = actionEdit;
    this.actionQr = actionQr;
    this.actionRow = actionRow;
    this.actionTransfer = actionTransfer;
    this.btnCopyAccount = btnCopyAccount;
    this.btnDelete = btnDelete;
    this.btnEdit = btnEdit;
    this.btnQr = btnQr;
    this.btnShareAccount = btnShareAccount;
    this.btnTransfer = btnTransfer;
    this.ivBankIcon = ivBankIcon;
    this.ivPhoto = ivPhoto;
    this.ivSourceIcon = ivSourceIcon;
    this.rowAccount = rowAccount;
    this.rowBank = rowBank;
    this.rowCurrency = rowCurrency;
    this.rowRealName = rowRealName;
    this.sourceSection = sourceSection;
    this.tvAccount = tvAccount;
    this.tvBank = tvBank;
    this.tvCurrency = tvCurrency;
    this.tvName = tvName;
    this.tvQrLabel = tvQrLabel;
    this.tvRealName = tvRealName;
    this.tvSource = tvSource;
    this.tvSourceBank = tvSourceBank;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetContactDetailsBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is left
    // detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetContactDetailsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is passed as false even when attaching. The parent then only supplies layout
    // params, and LayoutInflater returns the layout root instead of the parent, which bind needs.
    View root = inflater.inflate(R.layout.sheet_contact_details, parent, false);
    // When attachToParent is true, parent must be non-null, or addView is called on null and
    // throws NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the root has been added, so a failing lookup throws while the root is
    // already inside parent.
    return bind(root);
  }

  @NonNull
  public static SheetContactDetailsBinding bind(@NonNull View rootView) {
    // On a missing view, id holds the id that failed to resolve.
    int id;
    // Lookups run in field order, and only the first missing view is reported. For example, if
    // actionDelete and actionEdit are found but actionQr is absent, the block breaks with id equal
    // to R.id.actionQr and the later views are never searched.
    missingId: {
      id = R.id.actionDelete;
      // ViewBindings.findChildViewById searches the root's descendants, not the root itself, and
      // returns null when nothing matches. The result is cast to the declared type on assignment,
      // so a view of another class under this id raises ClassCastException here.
      LinearLayout actionDelete = ViewBindings.findChildViewById(rootView, id);
      if (actionDelete == null) {
        break missingId;
      }

      id = R.id.actionEdit;
      LinearLayout actionEdit = ViewBindings.findChildViewById(rootView, id);
      if (actionEdit == null) {
        break missingId;
      }

      id = R.id.actionQr;
      LinearLayout actionQr = ViewBindings.findChildViewById(rootView, id);
      if (actionQr == null) {
        break missingId;
      }

      id = R.id.actionRow;
      LinearLayout actionRow = ViewBindings.findChildViewById(rootView, id);
      if (actionRow == null) {
        break missingId;
      }

      id = R.id.actionTransfer;
      LinearLayout actionTransfer = ViewBindings.findChildViewById(rootView, id);
      if (actionTransfer == null) {
        break missingId;
      }

      id = R.id.btnCopyAccount;
      ImageButton btnCopyAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnCopyAccount == null) {
        break missingId;
      }

      id = R.id.btnDelete;
      // MaterialButton fields need that class or a subclass in the layout; a plain Button under
      // this id would fail the cast.
      MaterialButton btnDelete = ViewBindings.findChildViewById(rootView, id);
      if (btnDelete == null) {
        break missingId;
      }

      id = R.id.btnEdit;
      MaterialButton btnEdit = ViewBindings.findChildViewById(rootView, id);
      if (btnEdit == null) {
        break missingId;
      }

      id = R.id.btnQr;
      MaterialButton btnQr = ViewBindings.findChildViewById(rootView, id);
      if (btnQr == null) {
        break missingId;
      }

      id = R.id.btnShareAccount;
      ImageButton btnShareAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnShareAccount == null) {
        break missingId;
      }

      id = R.id.btnTransfer;
      MaterialButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.ivBankIcon;
      ImageView ivBankIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivBankIcon == null) {
        break missingId;
      }

      id = R.id.ivPhoto;
      // ShapeableImageView is required here, while the other two image fields accept any
      // ImageView.
      ShapeableImageView ivPhoto = ViewBindings.findChildViewById(rootView, id);
      if (ivPhoto == null) {
        break missingId;
      }

      id = R.id.ivSourceIcon;
      ImageView ivSourceIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivSourceIcon == null) {
        break missingId;
      }

      id = R.id.rowAccount;
      LinearLayout rowAccount = ViewBindings.findChildViewById(rootView, id);
      if (rowAccount == null) {
        break missingId;
      }

      id = R.id.rowBank;
      LinearLayout rowBank = ViewBindings.findChildViewById(rootView, id);
      if (rowBank == null) {
        break missingId;
      }

      id = R.id.rowCurrency;
      LinearLayout rowCurrency = ViewBindings.findChildViewById(rootView, id);
      if (rowCurrency == null) {
        break missingId;
      }

      id = R.id.rowRealName;
      LinearLayout rowRealName = ViewBindings.findChildViewById(rootView, id);
      if (rowRealName == null) {
        break missingId;
      }

      id = R.id.sourceSection;
      LinearLayout sourceSection = ViewBindings.findChildViewById(rootView, id);
      if (sourceSection == null) {
        break missingId;
      }

      id = R.id.tvAccount;
      TextView tvAccount = ViewBindings.findChildViewById(rootView, id);
      if (tvAccount == null) {
        break missingId;
      }

      id = R.id.tvBank;
      TextView tvBank = ViewBindings.findChildViewById(rootView, id);
      if (tvBank == null) {
        break missingId;
      }

      id = R.id.tvCurrency;
      TextView tvCurrency = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrency == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvQrLabel;
      TextView tvQrLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvQrLabel == null) {
        break missingId;
      }

      id = R.id.tvRealName;
      TextView tvRealName = ViewBindings.findChildViewById(rootView, id);
      if (tvRealName == null) {
        break missingId;
      }

      id = R.id.tvSource;
      TextView tvSource = ViewBindings.findChildViewById(rootView, id);
      if (tvSource == null) {
        break missingId;
      }

      id = R.id.tvSourceBank;
      TextView tvSourceBank = ViewBindings.findChildViewById(rootView, id);
      if (tvSourceBank == null) {
        break missingId;
      }

      // Reached only when all 27 lookups succeeded. Casting rootView throws ClassCastException if
      // the layout root is not a NestedScrollView.
      return new SheetContactDetailsBinding((NestedScrollView) rootView, actionDelete, actionEdit,
          actionQr, actionRow, actionTransfer, btnCopyAccount, btnDelete, btnEdit, btnQr,
          btnShareAccount, btnTransfer, ivBankIcon, ivPhoto, ivSourceIcon, rowAccount, rowBank,
          rowCurrency, rowRealName, sourceSection, tvAccount, tvBank, tvCurrency, tvName, tvQrLabel,
          tvRealName, tvSource, tvSourceBank);
    }
    // Resources.getResourceName turns the numeric id back into its package:type/entry name for the
    // message. The label and this local can both be called missingId because Java keeps labels and
    // variables in separate namespaces.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so it needs no throws clause and propagates out through both
    // inflate overloads.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
