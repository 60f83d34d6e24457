/*
 * Gives typed access to the seven child views of one item_account row under a LinearLayout root.
 * inflate builds a row from R.layout.item_account, optionally adds it to a parent, and passes it
 * to bind. bind looks up btnTransfer, ivBankLogo and the five TextViews by id, throws on the first
 * one absent, and otherwise builds the binding through the private constructor. Each field is
 * final, so one binding stays tied to the same row views for its whole life.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import sh.sar.basedbank.R;

public final class ItemAccountBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnTransfer;

  @NonNull
  public final ShapeableImageView ivBankLogo;

  @NonNull
  public final TextView tvAccountName;

  @NonNull
  public final TextView tvAccountNumber;

  @NonNull
  public final TextView tvAccountType;

  @NonNull
  public final TextView tvBalance;

  @NonNull
  public final TextView tvBlocked;

  /**
   * The five TextView parameters share a type, so an argument order in bind that differs from this
   * list compiles but wires, for instance, the balance view to tvAccountName.
   */
  private ItemAccountBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnTransfer,
      @NonNull ShapeableImageView ivBankLogo, @NonNull TextView tvAccountName,
      @NonNull TextView tvAccountNumber, @NonNull TextView tvAccountType,
      @NonNull TextView tvBalance, @NonNull TextView tvBlocked) {
    this.rootView = rootView;
    this.btnTransfer = btnTransfer;
    this.ivBankLogo = ivBankLogo;
    this.tvAccountName = tvAccountName;
    this.tvAccountNumber = tvAccountNumber;
    this.tvAccountType = tvAccountType;
    this.tvBalance = tvBalance;
    this.tvBlocked = tvBlocked;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccountBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Supplying the parent while passing false gives the row layout parameters built for that
    // parent without attaching it; attaching is left to addView below, which needs a non-null
    // parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccountBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    missingId: {
      // id is reset before each of the seven lookups, so a break leaves it naming the view that
      // failed; btnTransfer is checked first and tvBlocked last.
      id = R.id.btnTransfer;
      ImageButton btnTransfer = ViewBindings.findChildViewById(rootView, id);
      if (btnTransfer == null) {
        break missingId;
      }

      id = R.id.ivBankLogo;
      ShapeableImageView ivBankLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivBankLogo == null) {
        break missingId;
      }

      id = R.id.tvAccountName;
      TextView tvAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountName == null) {
        break missingId;
      }

      id = R.id.tvAccountNumber;
      TextView tvAccountNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountNumber == null) {
        break missingId;
      }

      id = R.id.tvAccountType;
      TextView tvAccountType = ViewBindings.findChildViewById(rootView, id);
      if (tvAccountType == null) {
        break missingId;
      }

      id = R.id.tvBalance;
      TextView tvBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvBalance == null) {
        break missingId;
      }

      id = R.id.tvBlocked;
      TextView tvBlocked = ViewBindings.findChildViewById(rootView, id);
      if (tvBlocked == null) {
        break missingId;
      }

      // Reached only when all seven lookups are non-null, and only then is the root cast to
      // LinearLayout.
      return new ItemAccountBinding((LinearLayout) rootView, btnTransfer, ivBankLogo, tvAccountName,
          tvAccountNumber, tvAccountType, tvBalance, tvBlocked);
    }
    // For example, if tvBlocked alone is absent, the other six are found, id ends as
    // R.id.tvBlocked, and the thrown message names it as package:id/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
