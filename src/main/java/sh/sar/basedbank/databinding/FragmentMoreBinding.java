/*
 * Gives typed access to the views of the fragment_more layout. The inflate methods build the view
 * tree and pass its root to bind. bind finds the moreList child and wraps it with the root
 * ScrollView.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import sh.sar.basedbank.R;

public final class FragmentMoreBinding implements ViewBinding {
    private final ScrollView rootView;
    public final LinearLayout moreList;

    /**
     * Private, so instances come only from bind, and only after moreList has been found, which
     * keeps the field non-null.
     */
    private FragmentMoreBinding(ScrollView rootView, LinearLayout moreList) {
        this.rootView = rootView;
        this.moreList = moreList;
    }

    @Override
    public ScrollView getRoot() {
        return this.rootView;
    }

    public static FragmentMoreBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FragmentMoreBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing the parent with false lets the inflater read the parent's layout parameters
        // without attaching the view; attaching is done separately below, so parent must be
        // non-null whenever attachToParent is true.
        View root = inflater.inflate(R.layout.fragment_more, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }

        return bind(root);
    }

    public static FragmentMoreBinding bind(View rootView) {
        int id = R.id.moreList;
        // findChildViewById returns null when no view with this id sits under the root; that case
        // becomes a NullPointerException naming the id, and otherwise the root itself must be a
        // ScrollView or the cast throws ClassCastException.
        LinearLayout moreList = ViewBindings.findChildViewById(rootView, id);
        if (moreList == null) {
            String resourceName = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        } else {
            return new FragmentMoreBinding((ScrollView)rootView, moreList);
        }
    }
}
