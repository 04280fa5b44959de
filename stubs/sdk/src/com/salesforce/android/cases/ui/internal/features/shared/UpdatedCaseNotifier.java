// Stand-in for the support-case SDK that no registry serves, written from its callers.
package com.salesforce.android.cases.ui.internal.features.shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Tells the open case screens, inside the app, that a case changed.
 */
public final class UpdatedCaseNotifier {

    static final String ACTION_CASE_UPDATED = "com.salesforce.android.cases.CASE_UPDATED";
    static final String EXTRA_CASE_ID = "EXTRA_CASE_ID";

    public interface Listener {
        void onCaseUpdated(String caseId);
    }

    private UpdatedCaseNotifier() {
    }

    public static void notify(Context context, String caseId) {
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(ACTION_CASE_UPDATED).putExtra(EXTRA_CASE_ID, caseId));
    }

    /** The returned receiver is handed to unregister when the listener is done. */
    public static BroadcastReceiver register(Context context, final Listener listener) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                listener.onCaseUpdated(intent.getStringExtra(EXTRA_CASE_ID));
            }
        };
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .registerReceiver(receiver, new IntentFilter(ACTION_CASE_UPDATED));
        return receiver;
    }

    public static void unregister(Context context, BroadcastReceiver receiver) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(receiver);
    }
}
