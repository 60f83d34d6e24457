/*
 * Binds the item_profile_header layout. inflate builds the view tree and passes its root to bind,
 * which finds two TextViews by id and stores them with the root cast to LinearLayout. The result
 * holds nothing but these three final references.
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

import sh.sar.basedbank.R;

public final class ItemProfileHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tvProfileName;

  @NonNull
  public final TextView tvProfileType;

  private ItemProfileHeaderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView tvProfileName, @NonNull TextView tvProfileType) {
    this.rootView = rootView;
    this.tvProfileName = tvProfileName;
    this.tvProfileType = tvProfileType;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemProfileHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attached by the inflater, so the layout root reaches bind; a given parent only
    // provides LayoutParams, and addView does the attaching when asked.
    View root = inflater.inflate(R.layout.item_profile_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemProfileHeaderBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // tvProfileName is looked up before tvProfileType. If only tvProfileType is missing, the
    // message is Missing required view with ID: followed by package:id/tvProfileType.
    missingId: {
      id = R.id.tvProfileName;
      TextView tvProfileName = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileName == null) {
        break missingId;
      }

      id = R.id.tvProfileType;
      TextView tvProfileType = ViewBindings.findChildViewById(rootView, id);
      if (tvProfileType == null) {
        break missingId;
      }

      // Cast after both lookups, so a root that is not a LinearLayout but has both ids throws
      // ClassCastException.
      return new ItemProfileHeaderBinding((LinearLayout) rootView, tvProfileName, tvProfileType);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
