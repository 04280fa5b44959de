/*
 * Passes a RecyclerView's scroll callbacks to its owning page. Each callback is posted to the UI
 * thread as a task, and owner and manager are package-visible so the tasks can read them.
 */
package app.pages;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

class ScrollListener extends RecyclerView.OnScrollListener {
    final ScrollableListElement owner;
    final LinearLayoutManager manager;


    ScrollListener(ScrollableListElement owner, LinearLayoutManager manager) {
        this.owner = owner;
        this.manager = manager;

    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        owner.getActivity().runOnUiThread(new ScrollStateTask(this, newState));
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        owner.getActivity().runOnUiThread(new ScrollSaveTask(this));
    }
}
