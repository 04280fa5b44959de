/*
 * Shows a swipe-to-refresh list of cases with a toolbar, a create-case button, loading, empty and
 * error states, and several snackbars. A presenter given through setPresenter drives it through
 * the CaseListContract.View methods. Clicks, swipes, pull-to-refresh, retry, undo and back are
 * forwarded to that presenter, and each forward does nothing while no presenter is set. init
 * inflates the layout, looks up the child views and wires their listeners, and setupRecyclerView
 * builds the adapter, the swipe helper and the scroll listener. itemRemovedSnackbar and totalDy
 * together let enough scrolling dismiss the undo snackbar.
 */
package com.salesforce.android.cases.ui.internal.features.caselist;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.salesforce.android.cases.R;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListItemViewModel;
import com.salesforce.android.cases.ui.internal.features.caselist.viewmodel.CaseListViewModel;
import com.salesforce.android.cases.ui.internal.utils.VerticalDividerItemDecoration;
import com.salesforce.android.cases.ui.internal.utils.ViewUtils;
import com.salesforce.android.service.common.ui.views.SalesforceProgressSpinner;
import com.salesforce.android.service.common.ui.views.SalesforceTitleTextToolbar;

public class CaseListView extends CoordinatorLayout implements CaseListContract.View, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Total of absolute vertical scroll deltas, in pixels, at which the undo snackbar is
     * dismissed. For example, deltas of 120 and then -90 add up to 210, which reaches the
     * threshold.
     */
    static final int SCROLL_TO_DISMISS_THRESHOLD = 200;

    /**
     * Created only in setupRecyclerView, and only when the recycler view was found in the layout.
     * insertListItem, removeListItem and updateListItem check it for null first.
     */
    CaseListAdapter adapter;
    FloatingActionButton createCaseButton;
    ViewGroup emptyView;
    Snackbar genericErrorSnackbar;
    ViewGroup genericErrorView;
    /**
     * The undo snackbar currently on screen. It is set by showListItemRemovedSnackbar and cleared
     * either by its dismissal callback or by onListViewScrolledVertically once the scroll
     * threshold is reached.
     */
    Snackbar itemRemovedSnackbar;
    Snackbar networkErrorSnackbar;
    ViewGroup networkErrorView;
    /**
     * Every user-event forwarder checks this for null, so events that arrive before setPresenter
     * are dropped.
     */
    private CaseListContract.Presenter presenter;
    SalesforceProgressSpinner progressSpinner;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    SalesforceTitleTextToolbar toolbar;
    /**
     * Running sum of absolute scroll deltas while the undo snackbar exists. It is reset to 0 when
     * that snackbar is shown and again when it is dismissed.
     */
    private int totalDy;

    public CaseListView(Context context) {
        this(context, null);
    }

    public CaseListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The one- and two-argument constructors both chain here, so init runs once for every way the
     * view is built.
     */
    public CaseListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        final TypedArray typedArray = context.getTheme()
            .obtainStyledAttributes(attrs,
                new int[] {R.attr.colorControlNormal},
                defStyleAttr,
                0);

        // Recycle the styled attributes array.
        typedArray.recycle();

        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.case_list_view, this, true);

        // The layout was inflated with attachToRoot set to true, which is why findViewById on this
        // view finds its children. Any of them may be absent, and the null checks below guard the
        // listener wiring.
        toolbar = (SalesforceTitleTextToolbar) findViewById(R.id.toolbar);
        progressSpinner = (SalesforceProgressSpinner) findViewById(R.id.progress_spinner);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.case_list_swipe_refresh);
        recyclerView = (RecyclerView) findViewById(R.id.case_list_recycler);
        emptyView = (ViewGroup) findViewById(R.id.case_list_empty_view);
        genericErrorView = (ViewGroup) findViewById(R.id.case_generic_error_view);
        networkErrorView = (ViewGroup) findViewById(R.id.case_network_error_view);
        createCaseButton = (FloatingActionButton) findViewById(R.id.create_case_button);
        if (createCaseButton != null) {
            createCaseButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onCreateCaseButtonClicked();
                }
            });
        }
        if (toolbar != null) {
            toolbar.setNavigationIcon(VectorDrawableCompat.create(getResources(),
                R.drawable.cases_ic_clear,
                null));
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onToolbarNavigationIconClicked();
                }
            });
            toolbar.setNavigationContentDescription(R.string.cases_close_button_text);
        }
        if (genericErrorView != null) {
            // The message view is looked up inside the generic error view, so its text is set only
            // when that container exists.
            final TextView genericErrorMessageView = (TextView) genericErrorView.findViewById(R.id.case_generic_error_message);
            genericErrorMessageView.setText(R.string.cases_list_view_error_subtitle_text);
        }
        setupSwipeRefreshLayout();
        // Must run after the recycler view lookup above. It does nothing if no recycler view was
        // found.
        setupRecyclerView();
    }

    private void scrollToTop() {
        // Relies on the layout manager set in setupRecyclerView. The observer that calls this is
        // registered only after that manager is in place.
        recyclerView.getLayoutManager().scrollToPosition(0);
    }

    private void setupRecyclerView() {
        if (recyclerView != null) {
            final Resources resources = getResources();
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
            recyclerView.addItemDecoration(new VerticalDividerItemDecoration(ContextCompat.getDrawable(getContext(), R.drawable.cases_list_divider),
                resources.getDimensionPixelSize(R.dimen.cases_case_list_divider_left_padding),
                0));
            // The anonymous subclass sends row clicks back to this view, which passes them on to
            // the presenter.
            adapter = new CaseListAdapter(getContext()) {
                @Override
                void onCaseListItemClicked(CaseListItemViewModel item) {
                    CaseListView.this.onCaseListItemClicked(item);
                }
            };
            // Jumps the list to the top whenever an insertion or change starts at position 0, so a
            // new or updated first item stays visible. An insert at index 0 scrolls to the top,
            // while an insert at index 3 leaves the scroll position alone.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    if (positionStart == 0) {
                        scrollToTop();
                    }
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    if (positionStart == 0) {
                        scrollToTop();
                    }
                }
            });
            recyclerView.setAdapter(adapter);
            // SwipeCallback lets rows be swiped away horizontally and draws the reveal behind
            // them.
            final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new SwipeCallback());
            itemTouchHelper.attachToRecyclerView(recyclerView);
            // Every scroll's dy feeds the counter that dismisses the undo snackbar.
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    CaseListView.this.onListViewScrolledVertically(dy);
                }
            });
        }
    }

    private void setupSwipeRefreshLayout() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this);
        }
    }

    /**
     * Both error snackbars share this background and text colour before they are shown.
     */
    private void styleAndShowErrorSnackbar(Snackbar snackbar) {
        ViewUtils.styleSnackbar(snackbar,
            ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_background_color),
            ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_text_color));
        snackbar.show();
    }

    @Override
    public void hideCreateCaseButton() {
        createCaseButton.hide();
    }

    @Override
    public void hideEmptyView() {
        ViewUtils.fadeOut(emptyView);
    }

    @Override
    public void hideLoadingIndicator() {
        ViewUtils.fadeOut(progressSpinner);
    }

    @Override
    public void hideRefreshingIndicator() {
        // Stops only the pull-to-refresh spinner. The separate progress spinner is handled by
        // hideLoadingIndicator.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void insertListItem(CaseListItemViewModel item, int index) {
        if (adapter != null) {
            adapter.itemInserted(item, index);
        }
    }

    @Override
    public boolean isCaseListEmpty() {
        // True when the adapter holds zero items. This needs the adapter to have been created.
        return adapter.getItemCount() == 0;
    }

    void onCaseListItemClicked(CaseListItemViewModel item) {
        if (presenter != null) {
            presenter.caseListItemClicked(item);
        }
    }

    void onCaseListItemSwiped(CaseListItemViewModel item) {
        if (presenter != null) {
            presenter.caseListItemSwiped(item);
        }
    }

    void onCreateCaseButtonClicked() {
        if (presenter != null) {
            presenter.createCaseButtonClicked();
        }
    }

    void onGenericErrorSnackbarRetryClicked() {
        if (presenter != null) {
            presenter.genericErrorSnackbarRetryClicked();
        }
    }

    /**
     * Counts scrolling only while an undo snackbar exists. The absolute value means scrolling up
     * and down both add to the total.
     */
    void onListViewScrolledVertically(int dy) {
        if (itemRemovedSnackbar != null) {
            // If the scrolling exceeds the threshold, we dismiss the snackbar.
            totalDy += Math.abs(dy);
            if (totalDy >= SCROLL_TO_DISMISS_THRESHOLD) {
                itemRemovedSnackbar.dismiss();
                // Nulling the field here keeps later scrolls from dismissing the same snackbar
                // again. The dismissal callback also resets totalDy.
                itemRemovedSnackbar = null;
            }
        }
    }

    void onNetworkErrorSnackbarRetryClicked() {
        if (presenter != null) {
            presenter.networkErrorSnackbarRetryClicked();
        }
    }

    /**
     * After forwarding the refresh, hides any visible undo snackbar so undo is no longer offered
     * once the list reloads.
     */
    @Override
    public void onRefresh() {
        if (presenter != null) {
            presenter.refresh();
        }
        if (itemRemovedSnackbar != null && itemRemovedSnackbar.isShown()) {
            itemRemovedSnackbar.dismiss();
        }
    }

    void onToolbarNavigationIconClicked() {
        if (presenter != null) {
            presenter.handleBack();
        }
    }

    @Override
    public void removeListItem(CaseListItemViewModel item) {
        // Skips the call when the list is empty, since there is then no row to remove.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.itemRemoved(item);
        }
    }

    @Override
    public void setPresenter(CaseListContract.Presenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitleText(title);
    }

    @Override
    public void showCaseList(CaseListViewModel viewModel) {
        // Fades in the refresh container and the list and requests a layout before adding items.
        // The adapter's change notifications may then trigger the scroll-to-top observer.
        ViewUtils.fadeIn(swipeRefreshLayout);
        ViewUtils.fadeIn(recyclerView);
        recyclerView.requestLayout();
        adapter.addItems(viewModel.getItems());
    }

    @Override
    public void showCreateCaseButton() {
        createCaseButton.show();
    }

    @Override
    public void showEmptyView() {
        // The empty view sits alongside the swipe-refresh container, which is faded in as well so
        // pull-to-refresh still works.
        ViewUtils.fadeIn(swipeRefreshLayout);
        ViewUtils.fadeIn(emptyView);
    }

    @Override
    public void showGenericErrorSnackbar() {
        // An indefinite snackbar stays on screen until it is acted on or dismissed. Tapping retry
        // forwards to the presenter and then clears this field.
        genericErrorSnackbar = Snackbar.make(this,
            R.string.cases_generic_error_title_text,
            Snackbar.LENGTH_INDEFINITE)
            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
            .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onGenericErrorSnackbarRetryClicked();
                    genericErrorSnackbar = null;
                }
            });
        styleAndShowErrorSnackbar(genericErrorSnackbar);
    }

    @Override
    public void showGenericErrorView() {
        ViewUtils.fadeIn(genericErrorView);
    }

    @Override
    public void showListItemRemovedSnackbar(final CaseListItemViewModel removedItem) {
        // Replaces any earlier undo snackbar in the field. The removed item is captured so undo
        // can hand it back to the presenter.
        itemRemovedSnackbar = Snackbar.make(this,
            R.string.cases_case_list_item_removed_snackbar_message_text,
            Snackbar.LENGTH_INDEFINITE)
            .addCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Resetting on both show and dismiss makes the scroll threshold count from the
                    // moment this snackbar appears.
                    totalDy = 0;
                    // The field is cleared only if it still refers to this snackbar, so dismissing
                    // an older one cannot wipe out a newer one.
                    if (itemRemovedSnackbar == snackbar) {
                        itemRemovedSnackbar = null;
                    }
                }

                @Override
                public void onShown(Snackbar snackbar) {
                    totalDy = 0;
                }
            });
        // setActionTextColor and setAction return the same snackbar, so the chained result styled
        // here is itemRemovedSnackbar itself.
        ViewUtils.styleSnackbarTextColor(itemRemovedSnackbar
            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_default_snackbar_text_color))
            .setAction(R.string.cases_snackbar_undo_action_text, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (presenter != null) {
                        presenter.caseListItemRemovedSnackbarUndoClicked(removedItem);
                    }
                }
            }),
            ContextCompat.getColor(getContext(), R.color.cases_default_snackbar_text_color));
        itemRemovedSnackbar.show();
    }

    @Override
    public void showLoadingIndicator() {
        ViewUtils.fadeIn(progressSpinner);
    }

    @Override
    public void showNetworkErrorSnackbar() {
        networkErrorSnackbar = Snackbar.make(this,
            R.string.cases_network_error_title_text,
            Snackbar.LENGTH_INDEFINITE)
            .setActionTextColor(ContextCompat.getColor(getContext(), R.color.cases_error_snackbar_action_text_color))
            .setAction(R.string.cases_snackbar_retry_action_text, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onNetworkErrorSnackbarRetryClicked();
                    networkErrorSnackbar = null;
                }
            });
        styleAndShowErrorSnackbar(networkErrorSnackbar);
    }

    @Override
    public void showNetworkErrorView() {
        ViewUtils.fadeIn(networkErrorView);
    }

    @Override
    public void showRefreshSnackbar() {
        // This snackbar is kept only in a local variable, so no other method can dismiss it. Its
        // refresh action calls the presenter directly.
        final Snackbar snackbar = Snackbar.make(this,
            R.string.cases_case_list_out_of_date_snackbar_text,
            Snackbar.LENGTH_INDEFINITE)
            .setAction(R.string.cases_snackbar_refresh_action_text, new OnClickListener() {
                @Override
                public void onClick(View view) {
                    presenter.refresh();
                }
            });
        ViewUtils.styleSnackbarTextColor(snackbar,
            ContextCompat.getColor(getContext(), R.color.cases_snackbar_refresh_text_color));
        snackbar.show();
    }

    @Override
    public void showRefreshingIndicator() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void updateListItem(CaseListItemViewModel item) {
        // Like removeListItem, this skips the call when the list is empty.
        if (adapter != null && adapter.getItemCount() > 0) {
            adapter.itemUpdated(item);
        }
    }

    /**
     * Swiping is allowed in both horizontal directions, with no drag directions (the 0 argument).
     * While a row is swiped, a coloured background and a check icon that grows and fades in are
     * drawn behind it.
     */
    private class SwipeCallback extends ItemTouchHelper.SimpleCallback {
        private Drawable background;
        private Drawable check;
        private int checkMargin;

        SwipeCallback() {
            // Swipe in both horizontal directions.
            super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            // The drawables and the margin are built once per callback and reused on every draw.
            background = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.salesforce_feedback_secondary));
            check = VectorDrawableCompat.create(getResources(),
                R.drawable.cases_ic_check,
                getContext().getTheme());
            checkMargin = getResources().getDimensionPixelSize(R.dimen.cases_case_list_check_horizontal_margin);
        }

        @Override
        public void onChildDraw(Canvas canvas, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX,
            float dY, int actionState, boolean isCurrentlyActive) {
            // Nothing is drawn for states other than swiping, not even the default child drawing
            // from super.
            if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                // Pull-to-refresh is turned off while a finger is actively swiping so a diagonal
                // drag cannot start a refresh. It is turned back on once isCurrentlyActive is
                // false, during the settle animation.
                swipeRefreshLayout.setEnabled(!isCurrentlyActive);
                final View itemView = viewHolder.itemView;
                // Fraction of the row's width that has been swiped, from 0 to 1. For example, dX
                // of -270 on a 1080-pixel row gives 0.25.
                final float ratio = Math.abs(dX) / (float) itemView.getWidth();

                final int height = itemView.getBottom() - itemView.getTop();
                final int rightLimit = itemView.getRight();
                final int leftLimit = itemView.getLeft();
                final int topLimit = itemView.getTop();
                final int bottomLimit = itemView.getBottom();

                // Calculate how much the icon should grow as the user swipes
                final float scaleModifier = ratio * 0.5f;
                final int iconOriginalWidth = check.getIntrinsicWidth();
                final int iconOriginalHeight = check.getIntrinsicHeight();
                int iconWidth = (int) (iconOriginalWidth + iconOriginalWidth * scaleModifier);
                int iconHeight = (int) (iconOriginalHeight + (scaleModifier * iconOriginalHeight));

                // Centres the icon vertically. A 200-pixel row with a 54-pixel icon puts its top
                // at topLimit + 73.
                final int iconTopLimit = topLimit + ((height - iconHeight) / 2);
                final int iconBottomLimit = iconTopLimit + iconHeight;

                // Ranges from 0 to 255 with the ratio, so 0.25 gives 63. It is applied only to the
                // check icon.
                final int backgroundAlpha = (int) (0xFF * ratio);

                int iconLeftLimit;
                int iconRightLimit;
                int backgroundLeftLimit;
                int backgroundRightLimit;

                if (dX > 0) {
                        /*
                         * If the user is swiping from the left, the icon will be attached to the left viewbounds of the swiped
                         * view. The icon's position will not move as the user keeps swiping.
                         * checkMargin puts a little bit of margin between the icon and the view bounds.
                         */
                    iconLeftLimit = leftLimit + checkMargin;
                    iconRightLimit = iconLeftLimit + iconWidth;

                    backgroundLeftLimit = itemView.getLeft();
                    // The background covers from the row's left edge up to dX, the strip the row
                    // has uncovered.
                    backgroundRightLimit = (int) dX;
                } else {
                        /*
                         * If the user is swiping from the right, the icon will be attached to the right viewbounds of the swiped
                         * view. The icon's position will not move as the user keeps swiping.
                         * checkMargin puts a little bit of margin between the icon and the view bounds.
                         */
                    iconRightLimit = rightLimit - checkMargin;
                    iconLeftLimit = iconRightLimit - iconWidth;

                    // dX is negative here. With a right edge of 1080 and dX of -270, the
                    // background spans 810 to 1080.
                    backgroundLeftLimit = (int) (rightLimit + dX);
                    backgroundRightLimit = rightLimit;
                }
                background.setBounds(backgroundLeftLimit, topLimit, backgroundRightLimit, bottomLimit);
                background.draw(canvas);

                check.setBounds(iconLeftLimit, iconTopLimit, iconRightLimit, iconBottomLimit);
                check.setAlpha(backgroundAlpha);
                check.draw(canvas);

                // super draws the translated row last, so the row appears above the background and
                // icon.
                super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false means rows can never be reordered by dragging.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The adapter position is used to look up the view model. When the adapter returns
            // null, the swipe is not reported and nothing is forwarded.
            final int position = viewHolder.getAdapterPosition();
            final CaseListItemViewModel swipedViewModel = adapter.getItem(position);
            if (swipedViewModel != null) {
                onCaseListItemSwiped(swipedViewModel);
            }
        }
    }
}
