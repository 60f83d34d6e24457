/*
 * Holds typed references to the views of the security-setup layout so a caller can use them by
 * name instead of looking each one up by id. A caller gets an instance in one of two ways. The
 * first is inflate, which builds R.layout.fragment_security_setup and passes the new tree to bind.
 * The second is calling bind directly on a tree the caller already has. bind finds each of the
 * fifteen required views by id under the root and passes them all to the private constructor, so
 * an instance exists only when every view was found. Nothing here sets listeners, text or
 * visibility; the instance only keeps the views for the caller.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import sh.sar.basedbank.R;
import sh.sar.basedbank.ui.onboarding.PatternView;

public final class FragmentSecuritySetupBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot, which narrows ViewBinding's View return type to
   * FrameLayout; because bind casts the root it receives, the layout's root must be a FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every public field is final and assigned once by the constructor; since only bind calls it,
   * none of these fields is null on any instance that exists.
   */
  @NonNull
  public final MaterialButton btnChangeLock;

  @NonNull
  public final MaterialButton btnPatternBack;

  @NonNull
  public final MaterialButton btnPinBack;

  @NonNull
  public final MaterialCardView cardPattern;

  @NonNull
  public final MaterialCardView cardPin;

  @NonNull
  public final LinearLayout numpadContainer;

  @NonNull
  public final PatternView patternView;

  @NonNull
  public final TextView tvPatternStatus;

  @NonNull
  public final TextView tvPatternTitle;

  @NonNull
  public final TextView tvPinDots;

  @NonNull
  public final TextView tvPinTitle;

  @NonNull
  public final ScrollView viewChooseMethod;

  @NonNull
  public final LinearLayout viewConfigured;

  @NonNull
  public final LinearLayout viewPatternSetup;

  @NonNull
  public final LinearLayout viewPinSetup;

  /**
   * Private so that instances come only from bind, which has already checked each argument for
   * null before this runs.
   */
  private FragmentSecuritySetupBinding(@NonNull FrameLayout rootView,
      @NonNull MaterialButton btnChangeLock, @NonNull MaterialButton btnPatternBack,
      @NonNull MaterialButton btnPinBack, @NonNull MaterialCardView cardPattern,
      @NonNull MaterialCardView cardPin, @NonNull LinearLayout numpadContainer,
      @NonNull PatternView patternView, @NonNull TextView tvPatternStatus,
      @NonNull TextView tvPatternTitle, @NonNull TextView tvPinDots, @NonNull TextView tvPinTitle,
      @NonNull ScrollView viewChooseMethod, @NonNull LinearLayout viewConfigured,
      @NonNull LinearLayout viewPatternSetup, @NonNull LinearLayout viewPinSetup) {
    this.rootView = rootView;
    this.btnChangeLock = btnChangeLock;
    this.btnPatternBack = btnPatternBack;
    this.btnPinBack = btnPinBack;
    this.cardPattern = cardPattern;
    this.cardPin = cardPin;
    this.numpadContainer = numpadContainer;
    this.patternView = patternView;
    this.tvPatternStatus = tvPatternStatus;
    this.tvPatternTitle = tvPatternTitle;
    this.tvPinDots = tvPinDots;
    this.tvPinTitle = tvPinTitle;
    this.viewChooseMethod = viewChooseMethod;
    this.viewConfigured = viewConfigured;
    this.viewPatternSetup = viewPatternSetup;
    this.viewPinSetup = viewPinSetup;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Delegates with no parent and no attaching, so the root gets no layout params from a container
   * and is left detached for the caller to place.
   */
  @NonNull
  public static FragmentSecuritySetupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentSecuritySetupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attachToRoot to false lets the inflater build layout params
    // that suit parent, and leaves the attaching to the explicit addView below; when
    // attachToParent is true, parent must not be null.
    View root = inflater.inflate(R.layout.fragment_security_setup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSecuritySetupBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one is reported.
    int id;
    // A break leaves this block with id still holding the id whose lookup just failed, and skips
    // the return. For example, if only tvPinDots is absent, the first nine lookups succeed and the
    // tenth breaks out. The error then names that entry in the package:id/name form that
    // getResourceName produces.
    missingId: {
      id = R.id.btnChangeLock;
      MaterialButton btnChangeLock = ViewBindings.findChildViewById(rootView, id);
      if (btnChangeLock == null) {
        break missingId;
      }

      id = R.id.btnPatternBack;
      MaterialButton btnPatternBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPatternBack == null) {
        break missingId;
      }

      id = R.id.btnPinBack;
      MaterialButton btnPinBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPinBack == null) {
        break missingId;
      }

      id = R.id.cardPattern;
      MaterialCardView cardPattern = ViewBindings.findChildViewById(rootView, id);
      if (cardPattern == null) {
        break missingId;
      }

      id = R.id.cardPin;
      MaterialCardView cardPin = ViewBindings.findChildViewById(rootView, id);
      if (cardPin == null) {
        break missingId;
      }

      id = R.id.numpadContainer;
      LinearLayout numpadContainer = ViewBindings.findChildViewById(rootView, id);
      if (numpadContainer == null) {
        break missingId;
      }

      id = R.id.patternView;
      PatternView patternView = ViewBindings.findChildViewById(rootView, id);
      if (patternView == null) {
        break missingId;
      }

      id = R.id.tvPatternStatus;
      TextView tvPatternStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvPatternStatus == null) {
        break missingId;
      }

      id = R.id.tvPatternTitle;
      TextView tvPatternTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPatternTitle == null) {
        break missingId;
      }

      id = R.id.tvPinDots;
      TextView tvPinDots = ViewBindings.findChildViewById(rootView, id);
      if (tvPinDots == null) {
        break missingId;
      }

      id = R.id.tvPinTitle;
      TextView tvPinTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPinTitle == null) {
        break missingId;
      }

      id = R.id.viewChooseMethod;
      ScrollView viewChooseMethod = ViewBindings.findChildViewById(rootView, id);
      if (viewChooseMethod == null) {
        break missingId;
      }

      id = R.id.viewConfigured;
      LinearLayout viewConfigured = ViewBindings.findChildViewById(rootView, id);
      if (viewConfigured == null) {
        break missingId;
      }

      id = R.id.viewPatternSetup;
      LinearLayout viewPatternSetup = ViewBindings.findChildViewById(rootView, id);
      if (viewPatternSetup == null) {
        break missingId;
      }

      id = R.id.viewPinSetup;
      LinearLayout viewPinSetup = ViewBindings.findChildViewById(rootView, id);
      if (viewPinSetup == null) {
        break missingId;
      }

      // The cast throws ClassCastException, not the missing-view error, if the root passed to bind
      // is not a FrameLayout. The cast runs only after all fifteen lookups have succeeded.
      return new FragmentSecuritySetupBinding((FrameLayout) rootView, btnChangeLock, btnPatternBack,
          btnPinBack, cardPattern, cardPin, numpadContainer, patternView, tvPatternStatus,
          tvPatternTitle, tvPinDots, tvPinTitle, viewChooseMethod, viewConfigured, viewPatternSetup,
          viewPinSetup);
    }
    // Reached only through a break, so views later in the order are never checked. The
    // NullPointerException names just the first absent view, even when several are missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
