/*
 * On every scroll event, stores the first fully visible row as the page's selected index and keeps
 * the requested index of the page's scroll element in step with it.
 */
package app.pages;

import androidx.recyclerview.widget.RecyclerView;

import com.quaridor.ccmd.ui.UiComponent;

class ScrollSaveTask implements Runnable {
    final ScrollListener listener;

    ScrollSaveTask(ScrollListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        int pos = listener.manager.findFirstCompletelyVisibleItemPosition();
        // When no row is fully visible, using the stored index makes the test below false, so
        // nothing changes.
        if (pos == RecyclerView.NO_POSITION) {
            pos = listener.owner.lastSelectedIndex;
        }
        if (listener.owner.lastSelectedIndex != pos) {
            if (listener.owner.getScrollElement() != null) {
                listener.owner.getScrollElement().setRequestedIndex(pos);
            }

            listener.owner.lastSelectedIndex = pos;
            // Caches the index under "cursor" for the root and this instance; createCarouselView
            // reads that key to scroll back to the same row.
            UiComponent.setCachedString(listener.owner.getRoot().getName(), listener.owner.getInstanceId(), "cursor", "" + listener.owner.lastSelectedIndex);

        }

    }
}
