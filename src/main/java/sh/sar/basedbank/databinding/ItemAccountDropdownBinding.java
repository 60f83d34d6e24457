/*
 * Gives typed access to the five child views of the item_account_dropdown layout, whose root is a
 * LinearLayout. Both inflate overloads end in bind, and bind also accepts a view inflated
 * elsewhere. bind is the only caller of the private constructor and calls it only after every
 * lookup has found its view, so each public field of an instance refers to a real child. A missing
 * view makes bind throw before any object exists.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.imageview.ShapeableImageView;

import sh.sar.basedbank.R;

public final class ItemAccountDropdownBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ShapeableImageView ivDropdownCardLogo;

  @NonNull
  public final TextView tvDropdownAccountName;

  @NonNull
  public final TextView tvDropdownAccountNumber;

  @NonNull
  public final TextView tvDropdownAccountType;

  @NonNull
  public final TextView tvDropdownBalance;

  private ItemAccountDropdownBinding(@NonNull LinearLayout rootView,
      @NonNull ShapeableImageView ivDropdownCardLogo, @NonNull TextView tvDropdownAccountName,
      @NonNull TextView tvDropdownAccountNumber, @NonNull TextView tvDropdownAccountType,
      @NonNull TextView tvDropdownBalance) {
    this.rootView = rootView;
    this.ivDropdownCardLogo = ivDropdownCardLogo;
    this.tvDropdownAccountName = tvDropdownAccountName;
    this.tvDropdownAccountNumber = tvDropdownAccountNumber;
    this.tvDropdownAccountType = tvDropdownAccountType;
    this.tvDropdownBalance = tvDropdownBalance;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemAccountDropdownBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with false inflates the layout detached, so the root's XML layout attributes
    // have no container to be resolved against.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemAccountDropdownBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so inflate returns the layout's own root rather than parent; attaching
    // happens in the next step instead. When attachToParent is true, parent must be non-null or
    // addView throws NullPointerException.
    View root = inflater.inflate(R.layout.item_account_dropdown, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemAccountDropdownBinding bind(@NonNull View rootView) {
    // Each lookup breaks out with the id of the first missing view.
    int id;
    missingId: {
      id = R.id.ivDropdownCardLogo;
      ShapeableImageView ivDropdownCardLogo = ViewBindings.findChildViewById(rootView, id);
      if (ivDropdownCardLogo == null) {
        break missingId;
      }

      id = R.id.tvDropdownAccountName;
      TextView tvDropdownAccountName = ViewBindings.findChildViewById(rootView, id);
      if (tvDropdownAccountName == null) {
        break missingId;
      }

      id = R.id.tvDropdownAccountNumber;
      TextView tvDropdownAccountNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvDropdownAccountNumber == null) {
        break missingId;
      }

      id = R.id.tvDropdownAccountType;
      TextView tvDropdownAccountType = ViewBindings.findChildViewById(rootView, id);
      if (tvDropdownAccountType == null) {
        break missingId;
      }

      id = R.id.tvDropdownBalance;
      TextView tvDropdownBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvDropdownBalance == null) {
        break missingId;
      }

      // The cast requires the root to be a LinearLayout; a root of another type passed to bind
      // throws ClassCastException here, even after every child was found.
      return new ItemAccountDropdownBinding((LinearLayout) rootView, ivDropdownCardLogo,
          tvDropdownAccountName, tvDropdownAccountNumber, tvDropdownAccountType,
          tvDropdownBalance);
    }
    // id still holds the failed lookup, so a missing tvDropdownBalance yields a message ending in
    // id/tvDropdownBalance, in package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
