/*
 * Posts a Notification that arrives in a broadcast Intent under the NOTIFICATION extra, using the
 * int extra under NOTIFICATION_ID as its id.
 */
package net.selleren.epg;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

/**
 * receive the notification and post it
 */

public class NotificationPublisher extends BroadcastReceiver {

    private static final String NOTIFICATION_ID = "1";
    private static final String NOTIFICATION = "net.selleren.epg.notification";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Without an id extra, the id is the current time in whole seconds modulo
        // Integer.MAX_VALUE; for example, 3,000,000,000 s gives 852,516,353. Posts within the same
        // second therefore share an id and replace each other.
        int NOTIFY_ID = intent.getIntExtra(NOTIFICATION_ID, (int) (((new Date().getTime() / 1000L) % Integer.MAX_VALUE)));
        notificationManager.notify(NOTIFY_ID, notification);
    }
}
