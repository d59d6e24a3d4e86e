/*
 * Hosts a list of delivery areas inside a scroll view linked to the fake action bar. Both views
 * are kept across view recreations, so an adapter given through setAdapter survives them.
 * setStartActivity and the getters only store and return references for callers.
 */
package de.alrivel.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.alrivel.android.activities.StartActivity;
import de.alrivel.android.adapter.DeliveryAreaListAdapter;
import de.alrivel.android.utils.FakeActionBarManager;
import de.alrivel.android.utils.Utils;
import de.alrivel.android.views.ExtendedScrollView;
import de.alrivel.android.views.FixedListView;

public class DeliveryAreaSubFragment extends ArgumentFragment {
    private ExtendedScrollView scrollView;

    private FixedListView listView;
    private StartActivity startActivity;
    private DeliveryAreaListAdapter adapter;

    public FixedListView getListView() {
        return listView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept scroll view may still be attached to its old container; since a view can have
        // only one parent, it is detached before being returned again.
        if (scrollView == null) {
            scrollView = new ExtendedScrollView(inflater.getContext());
            scrollView.linkToFakeActionBarManager();
        } else if (scrollView.getParent() != null) {
            ((ViewGroup) scrollView.getParent()).removeView(scrollView);
        }
        if (listView == null) {
            listView = new FixedListView(inflater.getContext());

            int padding;
            if (Utils.getScreenWidthInDp() >= 360) // screens at least 360 dp wide get a 10dp side padding
                padding = Utils.dp(10);
            else
                padding = Utils.dp(5);

            listView.setPadding(padding, 0, padding, 0);
            final FakeActionBarManager fabm = FakeActionBarManager.getInstance();

            // The top space is the action bar's extra height range plus the pager indicator
            // height, and the minimum height exceeds the screen height by that same sum.
            listView.setTopSpace(fabm.getExtraHeightRange() + fabm.getPagerIndicatorHeight());
            listView.setMinHeight(Utils.getScreenHeightInPx() + fabm.getExtraHeightRange() + fabm.getPagerIndicatorHeight());
            scrollView.addView(listView);
        }
        // Applies an adapter that was set before the list existed.
        if (adapter != null) {
            listView.setAdapter(adapter);
        }

        super.onCreateView(inflater, container, savedInstanceState);
        return scrollView;
    }

    @Override
    public void onNewArguments(Bundle args) {

    }

    public StartActivity getStartActivity() {
        return startActivity;
    }

    public void setStartActivity(StartActivity startActivity) {
        this.startActivity = startActivity;
    }

    public DeliveryAreaListAdapter getAdapter() {
        return adapter;
    }


    /**
     * May be called before or after onCreateView; the adapter is applied here if the list exists,
     * otherwise by onCreateView.
     */
    public void setAdapter(DeliveryAreaListAdapter adapter) {
        this.adapter = adapter;
        if (listView != null) {
            listView.setAdapter(adapter);
        }
    }

    public ExtendedScrollView getScrollView() {
        return scrollView;
    }
}
