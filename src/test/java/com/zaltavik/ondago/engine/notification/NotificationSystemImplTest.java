/*
 * Tests local notifications end to end without real alarms. The first test schedules two
 * notifications built by planned and checks the alarms the scheduler set. It then delivers each
 * alarm's saved broadcast by calling the publisher's onReceive directly, and reads the posted
 * notifications by the hash code of their string ids. The second test skips scheduling: it feeds
 * publisher intents built by fired for one id twice and checks that the later link wins.
 */
package com.zaltavik.ondago.engine.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.raldelio.ondagocommon.model.MultiValue;
import com.zaltavik.ondago.AppTest;
import com.zaltavik.ondago.application.StartupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Date;

/**
 * A scheduled local notification sets an alarm at its start time; when the alarm fires,
 * the notification is posted and tapping it opens the app on the notification's link (two
 * notifications, each on its own link).
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSystemImplTest extends AppTest {

    @Test
    public void scheduledNotificationSetsAnAlarmThatPostsIt() {
        Application app = RuntimeEnvironment.getApplication();
        // One hour ahead: 3,600,000 ms after now.
        Date start = new Date(System.currentTimeMillis() + 3_600_000L);
        engine().notificationManager().schedulePushNotification(planned("night-ride", "Night ride", "Meet at the main trailhead at 7 pm.", "ondago://settings", start));
        // The second notification starts 60,000 ms, one minute, after the first.
        engine().notificationManager().schedulePushNotification(planned("snow-day", "Snow day", "Fresh snow on the north loop.", "ondago://accessCodes", new Date(start.getTime() + 60_000L)));

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // The earliest alarm is night-ride's, due exactly at start.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        assertEquals(start.getTime(), alarm.getTriggerAtMs());

        // The alarms go off: each broadcast reaches the publisher, which posts its notification.
        for (ShadowAlarmManager.ScheduledAlarm each : alarms.getScheduledAlarms()) {
            // The alarm's PendingIntent keeps the broadcast intent it was created with.
            Intent fired = shadowOf(each.operation).getSavedIntent();
            assertEquals(NotificationSystemImpl.LocalNotificationPublisher.class.getName(), fired.getComponent().getClassName());
            // Calling onReceive directly delivers what the fired alarm would send.
            new NotificationSystemImpl.LocalNotificationPublisher().onReceive(app, fired);
        }
        idle();

        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The posted notification's integer id is the string id's hashCode.
        Notification posted = notifications.getNotification("night-ride".hashCode());
        assertNotNull("notification not posted", posted);
        // The title is prefixed with the map bundle name and a colon.
        assertEquals("Pine Valley: Night ride", shadowOf(posted).getContentTitle().toString());
        assertEquals("Meet at the main trailhead at 7 pm.", shadowOf(posted).getContentText().toString());
        // Tapping each notification opens the app on its own link.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        // Tapping opens StartupActivity, which receives the link in the deepLink extra.
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ondago://settings", tap.getStringExtra("deepLink"));
        assertEquals("ondago://accessCodes", shadowOf(notifications.getNotification("snow-day".hashCode()).contentIntent).getSavedIntent().getStringExtra("deepLink"));
    }

    /** The same notification posted again with a new link: tapping it opens the new link. */
    @Test
    public void notificationPostedAgainOpensItsNewLink() {
        Application app = RuntimeEnvironment.getApplication();
        // Both intents share one id, so both posts use the same hashCode.
        new NotificationSystemImpl.LocalNotificationPublisher().onReceive(app, fired("trail-news", "ondago://settings"));
        new NotificationSystemImpl.LocalNotificationPublisher().onReceive(app, fired("trail-news", "ondago://accessCodes"));
        idle();

        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification("trail-news".hashCode());
        // The second post replaced the first, so its link is the one kept.
        assertEquals("ondago://accessCodes", shadowOf(posted.contentIntent).getSavedIntent().getStringExtra("deepLink"));
    }

    /**
     * Builds the extras a fired alarm carries. Only the id and the link vary; the title and
     * message are fixed.
     */
    private static Intent fired(String id, String link) {
        return new Intent().putExtra(NotificationSystemImpl.NOTIFICATION_ID, id)
                .putExtra(NotificationSystemImpl.NOTIFICATION_TITLE, "Trail news")
                .putExtra(NotificationSystemImpl.NOTIFICATION_MESSAGE, "New trail report.")
                .putExtra(NotificationSystemImpl.NOTIFICATION_LINK_TO, link);
    }

    /**
     * Builds a push-type model notification, with each text wrapped in a single MultiValue.
     */
    private static com.raldelio.ondagocommon.model.notification.Notification planned(String id, String title, String message, String link, Date start) {
        com.raldelio.ondagocommon.model.notification.Notification planned = new com.raldelio.ondagocommon.model.notification.Notification();
        planned.setId(id);
        planned.setType("push");
        planned.setMapBundleName(new MultiValue<>("Pine Valley"));
        planned.setTitle(new MultiValue<>(title));
        planned.setMessage(new MultiValue<>(message));
        planned.setLinkTo(link);
        planned.setStartTime(start);
        return planned;
    }
}
