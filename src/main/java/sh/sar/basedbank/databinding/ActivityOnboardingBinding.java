/*
 * Gives the onboarding screen typed references to the views in the activity_onboarding layout.
 * inflate creates the view tree and passes it to bind, which finds each of the nine child views by
 * id in a fixed order. bind throws as soon as one is missing and names that id in the error. The
 * root LinearLayout is only reachable through getRoot. The fields are final and set only by the
 * private constructor, so every binding holds one complete, consistent set of views.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.viewpager2.widget.ViewPager2;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.tabs.TabLayout;

import sh.sar.basedbank.R;

/**
 * Binding for the onboarding pager with its page dots, language choice and bottom buttons.
 */
public final class ActivityOnboardingBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot. It is kept private, unlike the child views.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout bottomBar;

  @NonNull
  public final MaterialButton btnGetStarted;

  /**
   * The two language buttons are held separately, as well as through their shared toggle group.
   */
  @NonNull
  public final MaterialButton btnLangDhivehi;

  @NonNull
  public final MaterialButton btnLangEnglish;

  @NonNull
  public final MaterialButton btnNext;

  @NonNull
  public final TabLayout dotsIndicator;

  @NonNull
  public final LinearLayout languageSection;

  @NonNull
  public final MaterialButtonToggleGroup languageToggle;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private, so a binding can only be made by bind after all nine lookups succeed.
   */
  private ActivityOnboardingBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout bottomBar, @NonNull MaterialButton btnGetStarted, @NonNull MaterialButton btnLangDhivehi, @NonNull MaterialButton btnLangEnglish, @NonNull MaterialButton btnNext, @NonNull TabLayout dotsIndicator, @NonNull LinearLayout languageSection, @NonNull MaterialButtonToggleGroup languageToggle, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.bottomBar = bottomBar;
    this.btnGetStarted = btnGetStarted;
    this.btnLangDhivehi = btnLangDhivehi;
    this.btnLangEnglish = btnLangEnglish;
    this.btnNext = btnNext;
    this.dotsIndicator = dotsIndicator;
    this.languageSection = languageSection;
    this.languageToggle = languageToggle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is passed, so the root is created detached and its XML layout parameters are not
    // applied against a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityOnboardingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached, then adds the view to the parent only when asked. attachToParent true
    // with a null parent throws on addView.
    View root = inflater.inflate(R.layout.activity_onboarding, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityOnboardingBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each failed lookup breaks out of this block, and id still holds the id that was not found.
    missingId: {
      id = R.id.bottomBar;
      // findChildViewById searches every descendant of the root, so nesting inside the layout does
      // not matter.
      LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomBar == null) {
        break missingId;
      }

      id = R.id.btnGetStarted;
      MaterialButton btnGetStarted = ViewBindings.findChildViewById(rootView, id);
      if (btnGetStarted == null) {
        break missingId;
      }

      id = R.id.btnLangDhivehi;
      MaterialButton btnLangDhivehi = ViewBindings.findChildViewById(rootView, id);
      if (btnLangDhivehi == null) {
        break missingId;
      }

      id = R.id.btnLangEnglish;
      MaterialButton btnLangEnglish = ViewBindings.findChildViewById(rootView, id);
      if (btnLangEnglish == null) {
        break missingId;
      }

      id = R.id.btnNext;
      MaterialButton btnNext = ViewBindings.findChildViewById(rootView, id);
      if (btnNext == null) {
        break missingId;
      }

      id = R.id.dotsIndicator;
      TabLayout dotsIndicator = ViewBindings.findChildViewById(rootView, id);
      if (dotsIndicator == null) {
        break missingId;
      }

      id = R.id.languageSection;
      LinearLayout languageSection = ViewBindings.findChildViewById(rootView, id);
      if (languageSection == null) {
        break missingId;
      }

      id = R.id.languageToggle;
      MaterialButtonToggleGroup languageToggle = ViewBindings.findChildViewById(rootView, id);
      if (languageToggle == null) {
        break missingId;
      }

      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root cast throws ClassCastException if the layout's top view is not a LinearLayout.
      return new ActivityOnboardingBinding((LinearLayout) rootView, bottomBar, btnGetStarted, btnLangDhivehi, btnLangEnglish, btnNext, dotsIndicator, languageSection, languageToggle, viewPager);
    }
    // The error reports the id's full resource name, so the missing view can be found in the
    // layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
