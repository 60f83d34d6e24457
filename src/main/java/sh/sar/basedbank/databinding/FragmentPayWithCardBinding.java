/*
 * Binds the fragment_pay_with_card layout, whose root is a SwipeRefreshLayout holding a
 * RecyclerView, an empty-state text and a loading container. bind finds the three children in
 * order and throws, naming the first missing one. The root is stored twice, as the private root
 * and as the public swipeRefresh field, so both refer to the same view.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class FragmentPayWithCardBinding implements ViewBinding {
    private final SwipeRefreshLayout rootView;
    public final TextView emptyView;
    public final LinearLayout loadingView;
    public final RecyclerView recyclerView;
    public final SwipeRefreshLayout swipeRefresh;

    /**
     * rootView and swipeRefresh receive the same object from bind, so code that changes
     * swipeRefresh also changes what getRoot returns.
     */
    private FragmentPayWithCardBinding(SwipeRefreshLayout rootView, TextView emptyView, LinearLayout loadingView, RecyclerView recyclerView, SwipeRefreshLayout swipeRefresh) {
        this.rootView = rootView;
        this.emptyView = emptyView;
        this.loadingView = loadingView;
        this.recyclerView = recyclerView;
        this.swipeRefresh = swipeRefresh;
    }

    @Override
    public SwipeRefreshLayout getRoot() {
        return this.rootView;
    }

    public static FragmentPayWithCardBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentPayWithCardBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.fragment_pay_with_card, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    /**
     * Lookups run in the order emptyView, loadingView, recyclerView, and id is overwritten before
     * each one. If emptyView exists but loadingView does not, the exception names loadingView and
     * recyclerView is never searched for.
     */
    public static FragmentPayWithCardBinding bind(View rootView) {
        int id = R.id.emptyView;
        TextView emptyView = ViewBindings.findChildViewById(rootView, id);
        if (emptyView != null) {
            id = R.id.loadingView;
            LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
            if (loadingView != null) {
                id = R.id.recyclerView;
                RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
                if (recyclerView != null) {
                    // The root view is also the swipe-refresh container
                    SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)rootView;
                    // swipeRefresh needs no lookup and cannot be missing, but the cast above
                    // throws ClassCastException if the root is not a SwipeRefreshLayout.
                    return new FragmentPayWithCardBinding(swipeRefresh, emptyView, loadingView, recyclerView, swipeRefresh);
                }
            }
        }

        // Reached only when one of the three lookups returned null; the message holds that id's
        // resource name.
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
