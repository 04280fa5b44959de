package status;

import app.actions.InboxHandler;
import app.core.JsonData;

import com.quaridor.ccmd.ui.ActionRunner;

import java.util.Locale;

/**
 * Settles commands that no other route took and that are still "running". The inbox commands are
 * handled by InboxHandler, which sets the status and returns the runner's request data. Any other
 * command keeps its status and gets its request data back unchanged.
 */
public class StatusResolver {

    public static JsonData resolve(ActionRunner runner) {
        switch (runner.getCommand().toUpperCase(Locale.ROOT)) {
            case "GETMESSAGES":
                return InboxHandler.Companion.refreshInbox(runner);
            case "SELECTMESSAGE":
                return InboxHandler.Companion.markSelectedRead(runner);
            case "DELETEMESSAGE":
                return InboxHandler.Companion.deleteSelectedMessage(runner);
            default:
                return runner.getRequestData();
        }
    }
}
