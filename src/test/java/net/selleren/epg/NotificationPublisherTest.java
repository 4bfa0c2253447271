/*
 * Checks that NotificationPublisher, given a broadcast with a Notification under the extra
 * "net.selleren.epg.notification", posts it under the int id from extra "1". Without that extra,
 * the id must be the current time in seconds. The second check brackets the broadcast between two
 * readings of nowSeconds and looks for a notification at any id between them.
 */
package net.selleren.epg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationPublisherTest {

    private static int nowSeconds() {
        // Seconds since the epoch, taken modulo Integer.MAX_VALUE so the value fits an int; the
        // test expects the receiver's fallback id to lie in the range these readings give.
        return (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);
    }

    @Test
    public void broadcastPostsTheNotificationUnderItsIdOrTheTime() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        Notification reminder = new Notification.Builder(app, "reminders").setContentTitle("Mord an der Nordsee").build();

        Intent intent = new Intent().setClassName(app, NotificationPublisher.class.getName())
                .putExtra("net.selleren.epg.notification", reminder).putExtra("1", 42);
        app.sendBroadcast(intent);
        // The broadcast is delivered through the main looper, so the test runs the looper until
        // the notification appears.
        Api.waitUntil(() -> notifications.size() == 1);
        assertEquals("Mord an der Nordsee", notifications.getNotification(42).extras.getString(Notification.EXTRA_TITLE));

        int before = nowSeconds();
        intent.removeExtra("1");
        app.sendBroadcast(intent);
        Api.waitUntil(() -> notifications.size() == 2);
        int after = nowSeconds();
        boolean found = false;
        // Each second between the two readings is tried, since the receiver may read the clock at
        // any moment within that interval.
        for (int id = before; id <= after; id++) {
            found |= notifications.getNotification(id) != null;
        }
        assertTrue("no notification under the time-based id", found);
    }
}
