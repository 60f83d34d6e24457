/*
 * Gives typed access to the views of the item_foreign_limit layout. inflate builds the view tree
 * and hands its root to bind. bind looks up sixteen descendant views by id and passes them, with
 * the root cast to MaterialCardView, to the private constructor. The object only holds these final
 * references and never changes the views itself, so a binding always points at the views found
 * when it was built.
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

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import sh.sar.basedbank.R;

public final class ItemForeignLimitBinding implements ViewBinding {
  /**
   * Typed as MaterialCardView to match the cast in bind, so getRoot hands back the card with no
   * cast at the call site.
   */
  @NonNull
  private final MaterialCardView rootView;

  /**
   * Like every public field below, this is set once from the view that bind found under the R.id
   * of the same name, and it is never looked up again.
   */
  @NonNull
  public final LinearLayout detailsGroup;

  @NonNull
  public final View dividerLimitDetails;

  @NonNull
  public final LinearProgressIndicator progressAtm;

  @NonNull
  public final LinearProgressIndicator progressEcom;

  @NonNull
  public final LinearProgressIndicator progressGeneral;

  @NonNull
  public final LinearProgressIndicator progressMedical;

  @NonNull
  public final LinearProgressIndicator progressPos;

  @NonNull
  public final TextView tvAtmLabel;

  @NonNull
  public final TextView tvLimitAtm;

  @NonNull
  public final TextView tvLimitEcom;

  @NonNull
  public final TextView tvLimitGeneral;

  @NonNull
  public final TextView tvLimitMedical;

  @NonNull
  public final TextView tvLimitPos;

  @NonNull
  public final TextView tvLimitType;

  @NonNull
  public final TextView tvLimitUserName;

  @NonNull
  public final TextView tvPosLabel;

  /**
   * Private, so instances come only from bind, which has already made sure every argument is
   * non-null; the constructor does no checks of its own.
   */
  private ItemForeignLimitBinding(@NonNull MaterialCardView rootView,
      @NonNull LinearLayout detailsGroup, @NonNull View dividerLimitDetails,
      @NonNull LinearProgressIndicator progressAtm, @NonNull LinearProgressIndicator progressEcom,
      @NonNull LinearProgressIndicator progressGeneral,
      @NonNull LinearProgressIndicator progressMedical,
      @NonNull LinearProgressIndicator progressPos, @NonNull TextView tvAtmLabel,
      @NonNull TextView tvLimitAtm, @NonNull TextView tvLimitEcom,
      @NonNull TextView tvLimitGeneral, @NonNull TextView tvLimitMedical,
      @NonNull TextView tvLimitPos, @NonNull TextView tvLimitType,
      @NonNull TextView tvLimitUserName, @NonNull TextView tvPosLabel) {
    this.rootView = rootView;
    this.detailsGroup = detailsGroup;
    this.dividerLimitDetails = dividerLimitDetails;
    this.progressAtm = progressAtm;
    this.progressEcom = progressEcom;
    this.progressGeneral = progressGeneral;
    this.progressMedical = progressMedical;
    this.progressPos = progressPos;
    this.tvAtmLabel = tvAtmLabel;
    this.tvLimitAtm = tvLimitAtm;
    this.tvLimitEcom = tvLimitEcom;
    this.tvLimitGeneral = tvLimitGeneral;
    this.tvLimitMedical = tvLimitMedical;
    this.tvLimitPos = tvLimitPos;
    this.tvLimitType = tvLimitType;
    this.tvLimitUserName = tvLimitUserName;
    this.tvPosLabel = tvPosLabel;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent, so the root gets no LayoutParams from a container and is not attached
   * anywhere.
   */
  @NonNull
  public static ItemForeignLimitBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemForeignLimitBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, because it would then return the parent instead of
    // the card. Attaching is done by hand below, so bind always receives the layout's own root; a
    // non-null parent only supplies LayoutParams.
    View root = inflater.inflate(R.layout.item_foreign_limit, parent, false);
    // With attachToParent true and a null parent, this throws NullPointerException before bind
    // runs.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Accepts any view whose tree holds the expected ids, not only one made by inflate, but the root
   * must be a MaterialCardView.
   */
  @NonNull
  public static ItemForeignLimitBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first view that could not be found.
    int id;
    // Lookups run in a fixed order. For example, if every view but progressEcom is present, the
    // block is left after the fourth lookup and the message names package:id/progressEcom. Views
    // after the first missing one are not checked, so each call reports at most one missing id.
    missingId: {
      id = R.id.detailsGroup;
      // ViewBindings.findChildViewById searches the views below rootView and returns null when
      // none has the id; that null drives each break.
      LinearLayout detailsGroup = ViewBindings.findChildViewById(rootView, id);
      if (detailsGroup == null) {
        break missingId;
      }

      id = R.id.dividerLimitDetails;
      View dividerLimitDetails = ViewBindings.findChildViewById(rootView, id);
      if (dividerLimitDetails == null) {
        break missingId;
      }

      id = R.id.progressAtm;
      LinearProgressIndicator progressAtm = ViewBindings.findChildViewById(rootView, id);
      if (progressAtm == null) {
        break missingId;
      }

      id = R.id.progressEcom;
      LinearProgressIndicator progressEcom = ViewBindings.findChildViewById(rootView, id);
      if (progressEcom == null) {
        break missingId;
      }

      id = R.id.progressGeneral;
      LinearProgressIndicator progressGeneral = ViewBindings.findChildViewById(rootView, id);
      if (progressGeneral == null) {
        break missingId;
      }

      id = R.id.progressMedical;
      LinearProgressIndicator progressMedical = ViewBindings.findChildViewById(rootView, id);
      if (progressMedical == null) {
        break missingId;
      }

      id = R.id.progressPos;
      LinearProgressIndicator progressPos = ViewBindings.findChildViewById(rootView, id);
      if (progressPos == null) {
        break missingId;
      }

      id = R.id.tvAtmLabel;
      TextView tvAtmLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvAtmLabel == null) {
        break missingId;
      }

      id = R.id.tvLimitAtm;
      TextView tvLimitAtm = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitAtm == null) {
        break missingId;
      }

      id = R.id.tvLimitEcom;
      TextView tvLimitEcom = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitEcom == null) {
        break missingId;
      }

      id = R.id.tvLimitGeneral;
      TextView tvLimitGeneral = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitGeneral == null) {
        break missingId;
      }

      id = R.id.tvLimitMedical;
      TextView tvLimitMedical = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitMedical == null) {
        break missingId;
      }

      id = R.id.tvLimitPos;
      TextView tvLimitPos = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitPos == null) {
        break missingId;
      }

      id = R.id.tvLimitType;
      TextView tvLimitType = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitType == null) {
        break missingId;
      }

      id = R.id.tvLimitUserName;
      TextView tvLimitUserName = ViewBindings.findChildViewById(rootView, id);
      if (tvLimitUserName == null) {
        break missingId;
      }

      id = R.id.tvPosLabel;
      TextView tvPosLabel = ViewBindings.findChildViewById(rootView, id);
      if (tvPosLabel == null) {
        break missingId;
      }

      // Reached only when all sixteen lookups succeeded. The cast comes last, so a root of the
      // wrong type that has all the ids fails with ClassCastException rather than the missing-id
      // message.
      return new ItemForeignLimitBinding((MaterialCardView) rootView, detailsGroup,
          dividerLimitDetails, progressAtm, progressEcom, progressGeneral, progressMedical,
          progressPos, tvAtmLabel, tvLimitAtm, tvLimitEcom, tvLimitGeneral, tvLimitMedical,
          tvLimitPos, tvLimitType, tvLimitUserName, tvPosLabel);
    }
    // Reached only through a break. getResourceName turns the numeric id into a readable
    // package:type/entry name, and the failure surfaces as a NullPointerException.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
