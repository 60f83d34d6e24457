/*
 * Gives typed access to the fragment_cards layout: a FrameLayout root and twenty-two named
 * children. Among them are six MaterialButtons, two MaterialSwitches, a RecyclerView, seven
 * LinearLayouts, two plain Views and one included layout exposed as its own ItemCardStackBinding.
 * The inflate methods inflate the layout and pass its root to bind, and bind can also be called
 * directly on an inflated root. bind looks up each child by id in a fixed order, binds the
 * included layout as soon as its view is found, and calls the private constructor only after every
 * step has succeeded.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;

import sh.sar.basedbank.R;

public final class FragmentCardsBinding implements ViewBinding {
  /**
   * The layout root, returned by getRoot. bind casts its argument to FrameLayout, so a root of
   * another type throws ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final MaterialButton btnBlock;

  @NonNull
  public final MaterialButton btnChangePin;

  @NonNull
  public final MaterialButton btnFreeze;

  @NonNull
  public final MaterialButton btnManageCard;

  @NonNull
  public final MaterialButton btnScanToPay;

  @NonNull
  public final MaterialButton btnTapToPay;

  @NonNull
  public final LinearLayout contentLayout;

  /**
   * Typed only as View, so callers get View methods such as visibility and layout params without a
   * cast.
   */
  @NonNull
  public final View divider;

  @NonNull
  public final TextView emptyView;

  @NonNull
  public final FrameLayout flTapMode;

  @NonNull
  public final LinearLayout llDefaultCardRow;

  @NonNull
  public final LinearLayout llHideDashboardRow;

  @NonNull
  public final LinearLayout llManageButtons;

  @NonNull
  public final LinearLayout llPayButtons;

  @NonNull
  public final LinearLayout loadingView;

  /**
   * Holds a binding for the included layout, built from the view with id manageCardView, so the
   * included layout's children are reached through that binding.
   */
  @NonNull
  public final ItemCardStackBinding manageCardView;

  @NonNull
  public final LinearLayout pageIndicator;

  @NonNull
  public final RecyclerView rvCards;

  @NonNull
  public final MaterialSwitch switchDefaultCard;

  @NonNull
  public final MaterialSwitch switchHideFromDashboard;

  @NonNull
  public final View topSpacer;

  @NonNull
  public final TextView tvSelectedCardType;

  private FragmentCardsBinding(@NonNull FrameLayout rootView, @NonNull MaterialButton btnBlock,
      @NonNull MaterialButton btnChangePin, @NonNull MaterialButton btnFreeze,
      @NonNull MaterialButton btnManageCard, @NonNull MaterialButton btnScanToPay,
      @NonNull MaterialButton btnTapToPay, @NonNull LinearLayout contentLayout,
      @NonNull View divider, @NonNull TextView emptyView, @NonNull FrameLayout flTapMode,
      @NonNull LinearLayout llDefaultCardRow, @NonNull LinearLayout llHideDashboardRow,
      @NonNull LinearLayout llManageButtons, @NonNull LinearLayout llPayButtons,
      @NonNull LinearLayout loadingView, @NonNull ItemCardStackBinding manageCardView,
      @NonNull LinearLayout pageIndicator, @NonNull RecyclerView rvCards,
      @NonNull MaterialSwitch switchDefaultCard, @NonNull MaterialSwitch switchHideFromDashboard,
      @NonNull View topSpacer, @NonNull TextView tvSelectedCardType) {
    this.rootView = rootView;
    this.btnBlock = btnBlock;
    this.btnChangePin = btnChangePin;
    this.btnFreeze = btnFreeze;
    this.btnManageCard = btnManageCard;
    this.btnScanToPay = btnScanToPay;
    this.btnTapToPay = btnTapToPay;
    this.contentLayout = contentLayout;
    this.divider = divider;
    this.emptyView = emptyView;
    this.flTapMode = flTapMode;
    this.llDefaultCardRow = llDefaultCardRow;
    this.llHideDashboardRow = llHideDashboardRow;
    this.llManageButtons = llManageButtons;
    this.llPayButtons = llPayButtons;
    this.loadingView = loadingView;
    this.manageCardView = manageCardView;
    this.pageIndicator = pageIndicator;
    this.rvCards = rvCards;
    this.switchDefaultCard = switchDefaultCard;
    this.switchHideFromDashboard = switchHideFromDashboard;
    this.topSpacer = topSpacer;
    this.tvSelectedCardType = tvSelectedCardType;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCardsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attaching, so the returned binding's root is detached and has no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCardsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToParent false keeps the return value equal to the layout root that
    // bind expects, since true would return parent. The root is then added by hand, so parent must
    // be non-null whenever attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_cards, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCardsBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // id is reassigned before every lookup, so when a lookup comes back null and the block is
      // left, id names that view. Lookups run in the order of the constructor's parameters and
      // search only rootView's descendants.
      id = R.id.btnBlock;
      MaterialButton btnBlock = ViewBindings.findChildViewById(rootView, id);
      if (btnBlock == null) {
        break missingId;
      }

      id = R.id.btnChangePin;
      MaterialButton btnChangePin = ViewBindings.findChildViewById(rootView, id);
      if (btnChangePin == null) {
        break missingId;
      }

      id = R.id.btnFreeze;
      MaterialButton btnFreeze = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeze == null) {
        break missingId;
      }

      id = R.id.btnManageCard;
      MaterialButton btnManageCard = ViewBindings.findChildViewById(rootView, id);
      if (btnManageCard == null) {
        break missingId;
      }

      id = R.id.btnScanToPay;
      MaterialButton btnScanToPay = ViewBindings.findChildViewById(rootView, id);
      if (btnScanToPay == null) {
        break missingId;
      }

      id = R.id.btnTapToPay;
      MaterialButton btnTapToPay = ViewBindings.findChildViewById(rootView, id);
      if (btnTapToPay == null) {
        break missingId;
      }

      id = R.id.contentLayout;
      LinearLayout contentLayout = ViewBindings.findChildViewById(rootView, id);
      if (contentLayout == null) {
        break missingId;
      }

      id = R.id.divider;
      // divider and topSpacer are taken as plain View, so any widget class in the layout matches
      // them without a ClassCastException.
      View divider = ViewBindings.findChildViewById(rootView, id);
      if (divider == null) {
        break missingId;
      }

      id = R.id.emptyView;
      TextView emptyView = ViewBindings.findChildViewById(rootView, id);
      if (emptyView == null) {
        break missingId;
      }

      id = R.id.flTapMode;
      FrameLayout flTapMode = ViewBindings.findChildViewById(rootView, id);
      if (flTapMode == null) {
        break missingId;
      }

      id = R.id.llDefaultCardRow;
      LinearLayout llDefaultCardRow = ViewBindings.findChildViewById(rootView, id);
      if (llDefaultCardRow == null) {
        break missingId;
      }

      id = R.id.llHideDashboardRow;
      LinearLayout llHideDashboardRow = ViewBindings.findChildViewById(rootView, id);
      if (llHideDashboardRow == null) {
        break missingId;
      }

      id = R.id.llManageButtons;
      LinearLayout llManageButtons = ViewBindings.findChildViewById(rootView, id);
      if (llManageButtons == null) {
        break missingId;
      }

      id = R.id.llPayButtons;
      LinearLayout llPayButtons = ViewBindings.findChildViewById(rootView, id);
      if (llPayButtons == null) {
        break missingId;
      }

      id = R.id.loadingView;
      LinearLayout loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.manageCardView;
      // Fetched as a plain View because its children are bound separately by
      // ItemCardStackBinding.bind.
      View manageCardView = ViewBindings.findChildViewById(rootView, id);
      if (manageCardView == null) {
        break missingId;
      }
      // Runs before the remaining lookups, so anything it throws propagates from this bind
      // unchanged and no later id is checked.
      ItemCardStackBinding binding_manageCardView = ItemCardStackBinding.bind(manageCardView);

      id = R.id.pageIndicator;
      LinearLayout pageIndicator = ViewBindings.findChildViewById(rootView, id);
      if (pageIndicator == null) {
        break missingId;
      }

      id = R.id.rvCards;
      RecyclerView rvCards = ViewBindings.findChildViewById(rootView, id);
      if (rvCards == null) {
        break missingId;
      }

      id = R.id.switchDefaultCard;
      MaterialSwitch switchDefaultCard = ViewBindings.findChildViewById(rootView, id);
      if (switchDefaultCard == null) {
        break missingId;
      }

      id = R.id.switchHideFromDashboard;
      MaterialSwitch switchHideFromDashboard = ViewBindings.findChildViewById(rootView, id);
      if (switchHideFromDashboard == null) {
        break missingId;
      }

      id = R.id.topSpacer;
      View topSpacer = ViewBindings.findChildViewById(rootView, id);
      if (topSpacer == null) {
        break missingId;
      }

      id = R.id.tvSelectedCardType;
      TextView tvSelectedCardType = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCardType == null) {
        break missingId;
      }

      // All twenty-two views are in hand here. binding_manageCardView goes in the slot typed
      // ItemCardStackBinding, not the raw view.
      return new FragmentCardsBinding((FrameLayout) rootView, btnBlock, btnChangePin, btnFreeze,
          btnManageCard, btnScanToPay, btnTapToPay, contentLayout, divider, emptyView, flTapMode,
          llDefaultCardRow, llHideDashboardRow, llManageButtons, llPayButtons, loadingView,
          binding_manageCardView, pageIndicator, rvCards, switchDefaultCard, switchHideFromDashboard,
          topSpacer, tvSelectedCardType);
    }
    // For example, if pageIndicator is the only missing view, the sixteen lookups before it and
    // the nested bind succeed, id still equals R.id.pageIndicator, and getResourceName turns it
    // into a package:type/entry string for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
