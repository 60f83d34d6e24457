/*
 * Gives typed access to the four child views of the fragment_transfer_history layout under a
 * LinearLayout root. Both inflate overloads build the tree and pass its root to bind, which looks
 * up each view by id, stops at the first one absent and otherwise hands all four to the private
 * constructor. A binding therefore exists only when every field holds a view.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;

import sh.sar.basedbank.R;

public final class FragmentTransferHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  /**
   * Called only from bind with views already checked for null; emptyView, etSearch, recyclerView
   * and swipeRefresh all have distinct types, so a misordered call would not compile.
   */
  private FragmentTransferHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull TextView emptyView, @NonNull TextInputEditText etSearch,
      @NonNull RecyclerView recyclerView, @NonNull SwipeRefreshLayout swipeRefresh) {
    this.rootView = rootView;
    this.emptyView = emptyView;
    this.etSearch = etSearch;
    this.recyclerView = recyclerView;
    this.swipeRefresh = swipeRefresh;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentTransferHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentTransferHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters here, and attaching is left to addView below; a
    // true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_transfer_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentTransferHistoryBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // A null lookup leaves the block with id still holding the failed id; the lookups run in the
    // order emptyView, etSearch, recyclerView, swipeRefresh, and the first absent one is the one
    // reported.
    missingId: {
      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      RecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      // The root is cast to LinearLayout only after all four lookups succeed, so a root of another
      // type throws ClassCastException, not the missing-view error.
      return new FragmentTransferHistoryBinding((LinearLayout) rootView, emptyView, etSearch,
          recyclerView, swipeRefresh);
    }
    // For example, when only swipeRefresh is absent, the first three lookups succeed, id ends as
    // R.id.swipeRefresh, and the message carries its package:id/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
