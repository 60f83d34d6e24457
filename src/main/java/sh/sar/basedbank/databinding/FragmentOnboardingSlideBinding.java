/*
 * Binds the fragment_onboarding_slide layout: a title, a description, an icon, a placeholderCards
 * container and an inner ScrollView, all under a LinearLayout root. The inflate methods create the
 * tree and pass it to bind. bind checks the five children in order and throws, naming the first
 * one it cannot find.
 */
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

public final class FragmentOnboardingSlideBinding implements ViewBinding {
    private final LinearLayout rootView;
    public final TextView description;
    public final ImageView icon;
    public final LinearLayout placeholderCards;
    public final ScrollView scrollView;
    public final TextView title;

    /**
     * Private, so every instance comes from bind with all five views already checked to be
     * non-null.
     */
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
        return inflate(inflater, null, false);
    }

    public static FragmentOnboardingSlideBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_onboarding_slide, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * The id variable is updated before each lookup, so if description and icon exist but
     * placeholderCards does not, the exception names placeholderCards and scrollView and title are
     * never searched for.
     */
    public static FragmentOnboardingSlideBinding bind(View rootView) {
        int id = R.id.description;
        TextView description = ViewBindings.findChildViewById(rootView, id);
        if (description != null) {
            id = R.id.icon;
            ImageView icon = ViewBindings.findChildViewById(rootView, id);
            if (icon != null) {
                id = R.id.placeholderCards;
                LinearLayout placeholderCards = ViewBindings.findChildViewById(rootView, id);
                if (placeholderCards != null) {
                    id = R.id.scrollView;
                    // This ScrollView is found as a descendant of the root, not the root itself,
                    // which here must be a LinearLayout for the cast below.
                    ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
                    if (scrollView != null) {
                        id = R.id.title;
                        TextView title = ViewBindings.findChildViewById(rootView, id);
                        if (title != null) {
                            return new FragmentOnboardingSlideBinding((LinearLayout)rootView, description, icon, placeholderCards, scrollView, title);
                        }
                    }
                }
            }
        }

        // Reached only when a lookup returned null; the thrown message carries the resource name
        // of that first missing id.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
