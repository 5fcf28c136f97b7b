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

import java.util.Date;

/**
 * Job 43: a scheduled local notification sets an alarm at its start time; when the alarm fires,
 * the notification is posted and tapping it opens the app on the notification's link.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationSystemImplTest extends AppTest {

    @Test
    public void scheduledNotificationSetsAnAlarmThatPostsIt() {
        Application app = RuntimeEnvironment.getApplication();
        Date start = new Date(System.currentTimeMillis() + 3_600_000L);
        com.raldelio.ondagocommon.model.notification.Notification planned = new com.raldelio.ondagocommon.model.notification.Notification();
        planned.setId("night-ride");
        planned.setType("push");
        planned.setMapBundleName(new MultiValue<>("Pine Valley"));
        planned.setTitle(new MultiValue<>("Night ride"));
        planned.setMessage(new MultiValue<>("Meet at the main trailhead at 7 pm."));
        planned.setLinkTo("ondago://settings");
        planned.setStartTime(start);
        engine().notificationManager().schedulePushNotification(planned);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNotNull("no alarm set", alarm);
        assertEquals(start.getTime(), alarm.getTriggerAtMs());

        // The alarm goes off: its broadcast reaches the publisher, which posts the notification.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(NotificationSystemImpl.LocalNotificationPublisher.class.getName(), fired.getComponent().getClassName());
        new NotificationSystemImpl.LocalNotificationPublisher().onReceive(app, fired);
        idle();

        Notification posted = shadowOf((NotificationManager) app.getSystemService(NotificationManager.class))
                .getNotification("night-ride".hashCode());
        assertNotNull("notification not posted", posted);
        assertEquals("Pine Valley: Night ride", shadowOf(posted).getContentTitle().toString());
        assertEquals("Meet at the main trailhead at 7 pm.", shadowOf(posted).getContentText().toString());
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(StartupActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("ondago://settings", tap.getStringExtra("deepLink"));
    }
}
