/*
 * Wraps the view_cancel_button layout, whose root is a single MaterialButton. The binding holds no
 * child fields, and getRoot returns that button.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.button.MaterialButton;

import sh.sar.basedbank.R;

public final class ViewCancelButtonBinding implements ViewBinding {
  @NonNull
  private final MaterialButton rootView;

  private ViewCancelButtonBinding(@NonNull MaterialButton rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public MaterialButton getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewCancelButtonBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewCancelButtonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the returned View is the button itself, which bind needs
    // for its MaterialButton cast, even when attaching.
    View root = inflater.inflate(R.layout.view_cancel_button, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewCancelButtonBinding bind(@NonNull View rootView) {
    // An explicit null check is needed because the cast below would let a null through and the
    // binding would hold a null root.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the given view is not a MaterialButton.
    return new ViewCancelButtonBinding((MaterialButton) rootView);
  }
}
