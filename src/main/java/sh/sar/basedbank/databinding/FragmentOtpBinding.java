/*
 * Binds the fragment_otp layout: a RecyclerView and an emptyState container under a FrameLayout
 * root. bind looks up emptyState first and then recyclerView. If either is missing it throws,
 * naming the missing one; otherwise it wraps both with the root.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class FragmentOtpBinding implements ViewBinding {
    private final FrameLayout rootView;
    public final LinearLayout emptyState;
    public final RecyclerView recyclerView;

    private FragmentOtpBinding(FrameLayout rootView, LinearLayout emptyState, RecyclerView recyclerView) {
        this.rootView = rootView;
        this.emptyState = emptyState;
        this.recyclerView = recyclerView;
    }

    @Override
    public FrameLayout getRoot() {
        return this.rootView;
    }

    public static FragmentOtpBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentOtpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_otp, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * If emptyState is missing, recyclerView is never looked up and id still holds
     * R.id.emptyState, so that is the view named in the exception.
     */
    public static FragmentOtpBinding bind(View rootView) {
        int id = R.id.emptyState;
        LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
        if (emptyState != null) {
            id = R.id.recyclerView;
            RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
            if (recyclerView != null) {
                // The root must be a FrameLayout; any other root type fails this cast with
                // ClassCastException.
                return new FragmentOtpBinding((FrameLayout)rootView, emptyState, recyclerView);
            }
        }

        // A returned binding therefore always has both fields set; a missing view throws here
        // instead.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
