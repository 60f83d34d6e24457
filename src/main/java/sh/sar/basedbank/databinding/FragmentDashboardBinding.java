/*
 * Binds the fragment_dashboard layout, whose root is a LinearLayout, to twenty-four typed child
 * views. These are two MaterialButtons, six MaterialCardViews with TextViews whose names share
 * their suffixes, several LinearLayout rows and containers, a RecyclerView and a
 * SwipeRefreshLayout. inflate builds the tree and passes the root to bind. bind looks each id up
 * in the same order as the fields, stops at the first one that is absent, and throws a
 * NullPointerException carrying that id's resource name. Only a fully resolved tree yields a
 * binding, so code holding one can use any field without a null check.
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

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import sh.sar.basedbank.R;

public final class FragmentDashboardBinding implements ViewBinding {
  /**
   * bind casts the given view to LinearLayout, so if the root is some other class, bind throws
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnQuickAction1;

  @NonNull
  public final MaterialButton btnQuickAction2;

  @NonNull
  public final LinearLayout buttonBar;

  /**
   * Card fields share suffixes with TextView fields, for example cardBlockedMvr with tvBlockedMvr
   * and cardOverdue with tvOverdueTotal. bind still looks up each one by its own id, so both ids
   * must be present in the layout.
   */
  @NonNull
  public final MaterialCardView cardBlockedMvr;

  @NonNull
  public final MaterialCardView cardBlockedUsd;

  @NonNull
  public final MaterialCardView cardMvrCredit;

  @NonNull
  public final MaterialCardView cardOverdue;

  @NonNull
  public final MaterialCardView cardPendingFinances;

  @NonNull
  public final MaterialCardView cardUsdCredit;

  /**
   * Typed as LinearLayout, which lets callers add or remove child views at runtime. bind only
   * checks that a view with this id exists.
   */
  @NonNull
  public final LinearLayout containerForeignLimits;

  @NonNull
  public final LinearLayout rowAttention;

  @NonNull
  public final LinearLayout rowBlocked;

  @NonNull
  public final LinearLayout rowCreditCards;

  /**
   * This class gives the RecyclerView no adapter and no layout manager. Code using the binding has
   * to set both before it shows any items.
   */
  @NonNull
  public final RecyclerView rvCards;

  @NonNull
  public final LinearLayout sectionCards;

  /**
   * Found by searching below the root, so unlike in the financing binding, it is a different
   * object from the one returned by getRoot().
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView tvBlockedMvr;

  @NonNull
  public final TextView tvBlockedUsd;

  @NonNull
  public final TextView tvMvrBalance;

  @NonNull
  public final TextView tvMvrCredit;

  @NonNull
  public final TextView tvOverdueTotal;

  @NonNull
  public final TextView tvPendingFinances;

  @NonNull
  public final TextView tvUsdBalance;

  @NonNull
  public final TextView tvUsdCredit;

  /**
   * Private, so instances come only from bind, which passes a found view for every argument.
   */
  private FragmentDashboardBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnQuickAction1, @NonNull MaterialButton btnQuickAction2,
      @NonNull LinearLayout buttonBar, @NonNull MaterialCardView cardBlockedMvr,
      @NonNull MaterialCardView cardBlockedUsd, @NonNull MaterialCardView cardMvrCredit,
      @NonNull MaterialCardView cardOverdue, @NonNull MaterialCardView cardPendingFinances,
      @NonNull MaterialCardView cardUsdCredit, @NonNull LinearLayout containerForeignLimits,
      @NonNull LinearLayout rowAttention, @NonNull LinearLayout rowBlocked,
      @NonNull LinearLayout rowCreditCards, @NonNull RecyclerView rvCards,
      @NonNull LinearLayout sectionCards, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView tvBlockedMvr, @NonNull TextView tvBlockedUsd,
      @NonNull TextView tvMvrBalance, @NonNull TextView tvMvrCredit,
      @NonNull TextView tvOverdueTotal, @NonNull TextView tvPendingFinances,
      @NonNull TextView tvUsdBalance, @NonNull TextView tvUsdCredit) {
    this.rootView = rootView;
    this.btnQuickAction1 = btnQuickAction1;
    this.btnQuickAction2 = btnQuickAction2;
    this.buttonBar = buttonBar;
    this.cardBlockedMvr = cardBlockedMvr;
    this.cardBlockedUsd = cardBlockedUsd;
    this.cardMvrCredit = cardMvrCredit;
    this.cardOverdue = cardOverdue;
    this.cardPendingFinances = cardPendingFinances;
    this.cardUsdCredit = cardUsdCredit;
    this.containerForeignLimits = containerForeignLimits;
    this.rowAttention = rowAttention;
    this.rowBlocked = rowBlocked;
    this.rowCreditCards = rowCreditCards;
    this.rvCards = rvCards;
    this.sectionCards = sectionCards;
    this.swipeRefresh = swipeRefresh;
    this.tvBlockedMvr = tvBlockedMvr;
    this.tvBlockedUsd = tvBlockedUsd;
    this.tvMvrBalance = tvMvrBalance;
    this.tvMvrCredit = tvMvrCredit;
    this.tvOverdueTotal = tvOverdueTotal;
    this.tvPendingFinances = tvPendingFinances;
    this.tvUsdBalance = tvUsdBalance;
    this.tvUsdCredit = tvUsdCredit;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no container layout params and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDashboardBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only to shape layout params. Attaching is done by hand below, so both
    // overloads end in the same bind.
    View root = inflater.inflate(R.layout.fragment_dashboard, parent, false);
    // If attachToParent is true, parent must be non-null, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDashboardBinding bind(@NonNull View rootView) {
    // id holds the view being looked up, so a missing one can be named in the error.
    int id;
    // Each step sets id before the search and breaks out on null. After the block, id names the
    // first missing view in this order. For example, if rowBlocked is absent, rowCreditCards and
    // everything after it are never searched.
    missingId: {
      id = R.id.btnQuickAction1;
      MaterialButton btnQuickAction1 = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickAction1 == null) {
        break missingId;
      }

      id = R.id.btnQuickAction2;
      MaterialButton btnQuickAction2 = ViewBindings.findChildViewById(rootView, id);
      if (btnQuickAction2 == null) {
        break missingId;
      }

      id = R.id.buttonBar;
      LinearLayout buttonBar = ViewBindings.findChildViewById(rootView, id);
      if (buttonBar == null) {
        break missingId;
      }

      id = R.id.cardBlockedMvr;
      MaterialCardView cardBlockedMvr = ViewBindings.findChildViewById(rootView, id);
      if (cardBlockedMvr == null) {
        break missingId;
      }

      id = R.id.cardBlockedUsd;
      MaterialCardView cardBlockedUsd = ViewBindings.findChildViewById(rootView, id);
      if (cardBlockedUsd == null) {
        break missingId;
      }

      id = R.id.cardMvrCredit;
      MaterialCardView cardMvrCredit = ViewBindings.findChildViewById(rootView, id);
      if (cardMvrCredit == null) {
        break missingId;
      }

      id = R.id.cardOverdue;
      MaterialCardView cardOverdue = ViewBindings.findChildViewById(rootView, id);
      if (cardOverdue == null) {
        break missingId;
      }

      id = R.id.cardPendingFinances;
      MaterialCardView cardPendingFinances = ViewBindings.findChildViewById(rootView, id);
      if (cardPendingFinances == null) {
        break missingId;
      }

      id = R.id.cardUsdCredit;
      MaterialCardView cardUsdCredit = ViewBindings.findChildViewById(rootView, id);
      if (cardUsdCredit == null) {
        break missingId;
      }

      id = R.id.containerForeignLimits;
      LinearLayout containerForeignLimits = ViewBindings.findChildViewById(rootView, id);
      if (containerForeignLimits == null) {
        break missingId;
      }

      id = R.id.rowAttention;
      LinearLayout rowAttention = ViewBindings.findChildViewById(rootView, id);
      if (rowAttention == null) {
        break missingId;
      }

      id = R.id.rowBlocked;
      LinearLayout rowBlocked = ViewBindings.findChildViewById(rootView, id);
      if (rowBlocked == null) {
        break missingId;
      }

      id = R.id.rowCreditCards;
      LinearLayout rowCreditCards = ViewBindings.findChildViewById(rootView, id);
      if (rowCreditCards == null) {
        break missingId;
      }

      id = R.id.rvCards;
      RecyclerView rvCards = ViewBindings.findChildViewById(rootView, id);
      if (rvCards == null) {
        break missingId;
      }

      id = R.id.sectionCards;
      LinearLayout sectionCards = ViewBindings.findChildViewById(rootView, id);
      if (sectionCards == null) {
        break missingId;
      }

      id = R.id.swipeRefresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.tvBlockedMvr;
      TextView tvBlockedMvr = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockedMvr == null) {
        break missingId;
      }

      id = R.id.tvBlockedUsd;
      TextView tvBlockedUsd = ViewBindings.findChildViewById(rootView, id);
      if (tvBlockedUsd == null) {
        break missingId;
      }

      id = R.id.tvMvrBalance;
      TextView tvMvrBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvMvrBalance == null) {
        break missingId;
      }

      id = R.id.tvMvrCredit;
      TextView tvMvrCredit = ViewBindings.findChildViewById(rootView, id);
      if (tvMvrCredit == null) {
        break missingId;
      }

      id = R.id.tvOverdueTotal;
      TextView tvOverdueTotal = ViewBindings.findChildViewById(rootView, id);
      if (tvOverdueTotal == null) {
        break missingId;
      }

      id = R.id.tvPendingFinances;
      TextView tvPendingFinances = ViewBindings.findChildViewById(rootView, id);
      if (tvPendingFinances == null) {
        break missingId;
      }

      id = R.id.tvUsdBalance;
      TextView tvUsdBalance = ViewBindings.findChildViewById(rootView, id);
      if (tvUsdBalance == null) {
        break missingId;
      }

      id = R.id.tvUsdCredit;
      TextView tvUsdCredit = ViewBindings.findChildViewById(rootView, id);
      if (tvUsdCredit == null) {
        break missingId;
      }

      // The LinearLayout cast runs only after all twenty-four lookups have succeeded. If the root
      // is the wrong type and a child is also missing, the missing id is reported first.
      return new FragmentDashboardBinding((LinearLayout) rootView, btnQuickAction1, btnQuickAction2,
          buttonBar, cardBlockedMvr, cardBlockedUsd, cardMvrCredit, cardOverdue,
          cardPendingFinances, cardUsdCredit, containerForeignLimits, rowAttention, rowBlocked,
          rowCreditCards, rvCards, sectionCards, swipeRefresh, tvBlockedMvr, tvBlockedUsd,
          tvMvrBalance, tvMvrCredit, tvOverdueTotal, tvPendingFinances, tvUsdBalance, tvUsdCredit);
    }
    // getResourceName turns the int id into its resource name, so the error names the view instead
    // of giving a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
