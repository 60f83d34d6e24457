/*
 * Holds typed references to the views of one card settings list item: a MaterialCardView root with
 * a card image, three buttons and four text views. Both inflate overloads build the tree from
 * R.layout.item_card_settings_entry and pass its root to bind. bind finds each child by id and
 * hands them all to the private constructor, so every public field is set once and is non-null. A
 * layout that lacks any of these ids makes bind throw rather than return a partial binding.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import sh.sar.basedbank.R;

public final class ItemCardSettingsEntryBinding implements ViewBinding {
  /**
   * Kept with its concrete card type so getRoot can return MaterialCardView, sparing callers a
   * cast.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final MaterialButton btnBlock;

  @NonNull
  public final MaterialButton btnChangePin;

  @NonNull
  public final MaterialButton btnFreeze;

  @NonNull
  public final ImageView ivCardImage;

  @NonNull
  public final TextView tvCardNumber;

  @NonNull
  public final TextView tvCardOwner;

  @NonNull
  public final TextView tvCardStatus;

  @NonNull
  public final TextView tvCardType;

  /**
   * Private, so instances come only from bind, after every view has been found.
   */
  private ItemCardSettingsEntryBinding(@NonNull MaterialCardView rootView,
      @NonNull MaterialButton btnBlock, @NonNull MaterialButton btnChangePin,
      @NonNull MaterialButton btnFreeze, @NonNull ImageView ivCardImage,
      @NonNull TextView tvCardNumber, @NonNull TextView tvCardOwner, @NonNull TextView tvCardStatus,
      @NonNull TextView tvCardType) {
    this.rootView = rootView;
    this.btnBlock = btnBlock;
    this.btnChangePin = btnChangePin;
    this.btnFreeze = btnFreeze;
    this.ivCardImage = ivCardImage;
    this.tvCardNumber = tvCardNumber;
    this.tvCardOwner = tvCardOwner;
    this.tvCardStatus = tvCardStatus;
    this.tvCardType = tvCardType;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemCardSettingsEntryBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater builds no layout params for the root.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemCardSettingsEntryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so layout params fit it, but attach is always false here. Attaching
    // when attachToParent is true is done below, so bind receives the item's own root, not the
    // parent that inflate would return when attaching.
    View root = inflater.inflate(R.layout.item_card_settings_entry, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemCardSettingsEntryBinding bind(@NonNull View rootView) {
    // On the first missing view, leaves the block with its id for the error below.
    int id;
    missingId: {
      id = R.id.btnBlock;
      // findChildViewById looks only below rootView, not at rootView itself, and returns null when
      // nothing matches.
      MaterialButton btnBlock = ViewBindings.findChildViewById(rootView, id);
      if (btnBlock == null) {
        break missingId;
      }

      id = R.id.btnChangePin;
      MaterialButton btnChangePin = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePin == null) {
        break missingId;
      }

      id = R.id.btnFreeze;
      MaterialButton btnFreeze = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeze == null) {
        break missingId;
      }

      id = R.id.ivCardImage;
      ImageView ivCardImage = ViewBindings.findChildViewById(rootView, id);
      if (ivCardImage == null) {
        break missingId;
      }

      id = R.id.tvCardNumber;
      TextView tvCardNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvCardNumber == null) {
        break missingId;
      }

      id = R.id.tvCardOwner;
      TextView tvCardOwner = ViewBindings.findChildViewById(rootView, id);
      if (tvCardOwner == null) {
        break missingId;
      }

      id = R.id.tvCardStatus;
      TextView tvCardStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvCardStatus == null) {
        break missingId;
      }

      id = R.id.tvCardType;
      TextView tvCardType = ViewBindings.findChildViewById(rootView, id);
      if (tvCardType == null) {
        break missingId;
      }

      // Throws ClassCastException if the given root is not a MaterialCardView.
      return new ItemCardSettingsEntryBinding((MaterialCardView) rootView, btnBlock, btnChangePin,
          btnFreeze, ivCardImage, tvCardNumber, tvCardOwner, tvCardStatus, tvCardType);
    }
    // Example: if only tvCardOwner were absent, id still holds R.id.tvCardOwner here, and the
    // message ends with its full name in package:id/tvCardOwner form. The lookups run in a fixed
    // order, so only the first missing view is named.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
