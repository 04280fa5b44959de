/*
 * When a carousel page's list comes to rest, adopts the first fully visible row as the page's
 * selected index and then lets the page update its selection and send a view event.
 */
package app.pages;

import androidx.recyclerview.widget.RecyclerView;

class ScrollStateTask implements Runnable {
    final ScrollListener listener;
    final int state;

    ScrollStateTask(ScrollListener listener, int state) {
        this.state = state;
        this.listener = listener;
    }

    @Override
    public void run() {
        if (state == RecyclerView.SCROLL_STATE_IDLE && listener.owner.isCarousel()) {
            int pos = listener.manager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, which occurs when no row is fully visible, leaves the stored index as
            // it was.
            if (pos != RecyclerView.NO_POSITION && listener.owner.lastSelectedIndex != pos) {
                listener.owner.lastSelectedIndex = pos;
            }
            listener.owner.updateSelection(listener.manager);
        }
    }
}
