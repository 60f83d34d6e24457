package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

/**
 * View binding for fragment_onboarding_slide; the root is a LinearLayout and scrollView is a
 * separate child, not the root.
 */
public final class FragmentOnboardingSlideBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView description;
    public final ImageView icon;
    public final LinearLayout placeholderCards;
    public final ScrollView scrollView;
    public final TextView title;

    private FragmentOnboardingSlideBinding(LinearLayout rootView, TextView description, ImageView icon, LinearLayout placeholderCards, ScrollView scrollView, TextView title) {
        this.rootView = rootView;
        this.description = description;
        this.icon = icon;
        this.placeholderCards = placeholderCards;
        this.scrollView = scrollView;
        this.title = title;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static FragmentOnboardingSlideBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, (ViewGroup)null, false);
    }

    public static FragmentOnboardingSlideBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated without attaching so the parent only supplies layout params; attaching happens
        // in the next step.
        View root = inflater.inflate(R.layout.fragment_onboarding_slide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * Checks the five children in a fixed order and reports the first missing one by resource
     * name.
     */
    public static FragmentOnboardingSlideBinding bind(View rootView) {
        int id = R.id.description;
        TextView descriptionView = (TextView)ViewBindings.findChildViewById(rootView, id);
        if (descriptionView != null) {
            TextView description = descriptionView;
            id = R.id.icon;
            ImageView iconView = (ImageView)ViewBindings.findChildViewById(rootView, id);
            if (iconView != null) {
                ImageView icon = iconView;
                id = R.id.placeholderCards;
                LinearLayout placeholderCardsView = (LinearLayout)ViewBindings.findChildViewById(rootView, id);
                if (placeholderCardsView != null) {
                    LinearLayout placeholderCards = placeholderCardsView;
                    id = R.id.scrollView;
                    ScrollView scrollViewView = (ScrollView)ViewBindings.findChildViewById(rootView, id);
                    if (scrollViewView != null) {
                        ScrollView scrollView = scrollViewView;
                        id = R.id.title;
                        TextView titleView = (TextView)ViewBindings.findChildViewById(rootView, id);
                        if (titleView != null) {
                            TextView title = titleView;
                            // The root cast fails with ClassCastException if the layout's top
                            // element is not a LinearLayout.
                            return new FragmentOnboardingSlideBinding((LinearLayout)rootView, description, icon, placeholderCards, scrollView, title);
                        }
                    }
                }
            }
        }

        // id was last set to the lookup that failed, so the message names exactly the missing
        // view.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
