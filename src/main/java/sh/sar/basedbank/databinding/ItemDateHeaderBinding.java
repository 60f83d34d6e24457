/*
 * Binds the date header list item, whose layout is a single TextView that is both the root and the
 * only bound view. bind therefore does no id lookup; it only checks for null and casts.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import sh.sar.basedbank.R;

public final class ItemDateHeaderBinding implements ViewBinding {
  @NonNull
  private final TextView rootView;

  @NonNull
  public final TextView tvDateHeader;

  private ItemDateHeaderBinding(@NonNull TextView rootView, @NonNull TextView tvDateHeader) {
    this.rootView = rootView;
    this.tvDateHeader = tvDateHeader;
  }

  @Override
  @NonNull
  public TextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDateHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDateHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_date_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDateHeaderBinding bind(@NonNull View rootView) {
    // With no lookup that could fail, this check is what rejects a null root. The casts below
    // would accept null and leave both fields null.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The same object as the root, so getRoot() and tvDateHeader are interchangeable. A root that
    // is not a TextView throws ClassCastException here.
    TextView tvDateHeader = (TextView) rootView;

    return new ItemDateHeaderBinding((TextView) rootView, tvDateHeader);
  }
}
