/*
 * Binds the item_transaction layout to a FrameLayout, fvAvatar, and five TextViews: tvAmount,
 * tvCounterparty, tvDate, tvDescription and tvInitial. Either inflate overload builds the tree and
 * hands it to bind, which resolves every child once, in a fixed order, before any binding exists.
 * A caller therefore gets either a binding whose fields are all non-null or an exception naming
 * the first view that could not be found.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class ItemTransactionBinding implements ViewBinding {
  /**
   * Returned by getRoot as the same instance that inflate or bind received.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FrameLayout fvAvatar;

  @NonNull
  public final TextView tvAmount;

  @NonNull
  public final TextView tvCounterparty;

  @NonNull
  public final TextView tvDate;

  @NonNull
  public final TextView tvDescription;

  @NonNull
  public final TextView tvInitial;

  private ItemTransactionBinding(@NonNull ConstraintLayout rootView,
      @NonNull FrameLayout fvAvatar, @NonNull TextView tvAmount,
      @NonNull TextView tvCounterparty, @NonNull TextView tvDate, @NonNull TextView tvDescription,
      @NonNull TextView tvInitial) {
    this.rootView = rootView;
    this.fvAvatar = fvAvatar;
    this.tvAmount = tvAmount;
    this.tvCounterparty = tvCounterparty;
    this.tvDate = tvDate;
    this.tvDescription = tvDescription;
    this.tvInitial = tvInitial;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemTransactionBinding inflate(@NonNull LayoutInflater inflater) {
    // Same as passing a null parent and false: the row is built detached, with no layout params
    // from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemTransactionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attachToRoot false even when attaching, so bind runs on the row's own root
    // rather than on the parent; addView then attaches it, and it needs a non-null parent.
    View root = inflater.inflate(R.layout.item_transaction, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemTransactionBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.fvAvatar;
      // The lookup searches below rootView, not rootView itself. Its result is assigned to the
      // declared type, so a view with this id but a different class fails with ClassCastException
      // rather than null.
      FrameLayout fvAvatar = ViewBindings.findChildViewById(rootView, id);
      if (fvAvatar == null) {
        break missingId;
      }

      id = R.id.tvAmount;
      TextView tvAmount = ViewBindings.findChildViewById(rootView, id);
      if (tvAmount == null) {
        break missingId;
      }

      id = R.id.tvCounterparty;
      TextView tvCounterparty = ViewBindings.findChildViewById(rootView, id);
      if (tvCounterparty == null) {
        break missingId;
      }

      id = R.id.tvDate;
      TextView tvDate = ViewBindings.findChildViewById(rootView, id);
      if (tvDate == null) {
        break missingId;
      }

      id = R.id.tvDescription;
      TextView tvDescription = ViewBindings.findChildViewById(rootView, id);
      if (tvDescription == null) {
        break missingId;
      }

      id = R.id.tvInitial;
      TextView tvInitial = ViewBindings.findChildViewById(rootView, id);
      if (tvInitial == null) {
        break missingId;
      }

      // Reached only when all six lookups return non-null; the root must be a ConstraintLayout.
      return new ItemTransactionBinding((ConstraintLayout) rootView, fvAvatar, tvAmount,
          tvCounterparty, tvDate, tvDescription, tvInitial);
    }
    // Turns the numeric id left by the last step into its resource name, so the exception names
    // the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
