/*
 * Binds the sheet_nav_more layout, whose root is itself a NavigationView, so bind looks up no
 * children. It checks the root for null and stores the same object both as the root and as the
 * navMoreView field.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.navigation.NavigationView;

import sh.sar.basedbank.R;

public final class SheetNavMoreBinding implements ViewBinding {
  @NonNull
  private final NavigationView rootView;

  @NonNull
  public final NavigationView navMoreView;

  private SheetNavMoreBinding(@NonNull NavigationView rootView,
      @NonNull NavigationView navMoreView) {
    this.rootView = rootView;
    this.navMoreView = navMoreView;
  }

  @Override
  @NonNull
  public NavigationView getRoot() {
    return rootView;
  }

  @NonNull
  public static SheetNavMoreBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SheetNavMoreBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned View is the NavigationView itself and not
    // parent, which the casts in bind need.
    View root = inflater.inflate(R.layout.sheet_nav_more, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SheetNavMoreBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass both casts below silently, because casting null
    // never throws.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // navMoreView and rootView end up as the same object; a root of any other class throws
    // ClassCastException here.
    NavigationView navMoreView = (NavigationView) rootView;

    return new SheetNavMoreBinding((NavigationView) rootView, navMoreView);
  }
}
