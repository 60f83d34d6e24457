/*
 * Gives the home screen typed references to the views of the activity_home layout. inflate builds
 * the layout and passes it to bind, which looks up each required child by id. If a child is
 * missing, bind throws and names the first one not found. The root must be a DrawerLayout, and it
 * is also exposed as the drawerLayout field. Every field is final and set once in the private
 * constructor, so a binding always describes one inflated tree.
 */
package sh.sar.basedbank.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import sh.sar.basedbank.R;

/**
 * Binding for the home shell: toolbar, refresh bar, connectivity banner, the screen container and the three kinds of navigation (drawer, bottom bar, circular slots).
 */
public final class ActivityHomeBinding implements ViewBinding {
  /**
   * The inflated root, returned by getRoot. It is the same object as drawerLayout.
   */
  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  @NonNull
  public final LinearLayout circularNav;

  @NonNull
  public final TextView connectivityBanner;

  /**
   * Not looked up by id: bind fills it with the root itself.
   */
  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final FrameLayout fragmentContainer;

  @NonNull
  public final NavigationView navView;

  @NonNull
  public final LinearProgressIndicator refreshIndicator;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances only come from bind, after every view has been found.
   */
  private ActivityHomeBinding(@NonNull DrawerLayout rootView, @NonNull BottomNavigationView bottomNavigation, @NonNull LinearLayout circularNav, @NonNull TextView connectivityBanner, @NonNull DrawerLayout drawerLayout, @NonNull FrameLayout fragmentContainer, @NonNull NavigationView navView, @NonNull LinearProgressIndicator refreshIndicator, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.bottomNavigation = bottomNavigation;
    this.circularNav = circularNav;
    this.connectivityBanner = connectivityBanner;
    this.drawerLayout = drawerLayout;
    this.fragmentContainer = fragmentContainer;
    this.navView = navView;
    this.refreshIndicator = refreshIndicator;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root's layout parameters from the XML are not resolved
    // against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach off even when asked, then adds the view by hand, so the parent still
    // supplies the layout parameters. If attachToParent is true, parent must not be null or
    // addView throws.
    View root = inflater.inflate(R.layout.activity_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHomeBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // A lookup that fails breaks out of this block with id still holding the failed id, which the
    // error below turns into a name.
    missingId: {
      id = R.id.bottomNavigation;
      // Searches all descendants of the root, not just its direct children.
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.circularNav;
      LinearLayout circularNav = ViewBindings.findChildViewById(rootView, id);
      if (circularNav == null) {
        break missingId;
      }

      id = R.id.connectivityBanner;
      TextView connectivityBanner = ViewBindings.findChildViewById(rootView, id);
      if (connectivityBanner == null) {
        break missingId;
      }

      id = R.id.fragmentContainer;
      FrameLayout fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.navView;
      NavigationView navView = ViewBindings.findChildViewById(rootView, id);
      if (navView == null) {
        break missingId;
      }

      id = R.id.refreshIndicator;
      LinearProgressIndicator refreshIndicator = ViewBindings.findChildViewById(rootView, id);
      if (refreshIndicator == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a DrawerLayout.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;
      return new ActivityHomeBinding((DrawerLayout) rootView, bottomNavigation, circularNav, connectivityBanner, drawerLayout, fragmentContainer, navView, refreshIndicator, toolbar);
    }
    // The error names the id as its full resource name, with package, type and entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
