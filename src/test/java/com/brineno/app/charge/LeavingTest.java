/*
 * Robolectric tests cover the ways the app ends: back on the dashboard, the close-app button of
 * the disabled-service dialog, and a long stay in the background. A further test checks that
 * entering through the splash clears notifications of counted tickets. Ending is observed with
 * TestSupport.exits wrapped around an action. The exit report is read from the status of the stub
 * server's last recorded activity. Tests that expect that report first store an FCM token through
 * userWithFcmToken.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.ReportsActivity;
import com.brineno.app.charge.activity.SplashActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Leaving the app: back on the dashboard, the close-app dialog, the background wait; the way in. */
@RunWith(RobolectricTestRunner.class)
public class LeavingTest {

    @Test
    public void backOnTheDashboardSendsTheExitAndEndsTheApp() {
        userWithFcmToken();
        DashboardActivity dashboard = TestSupport.start(DashboardActivity.class, new Intent());
        // The 5000 ms settle after back gives the app time to post the exit to the stub server and
        // end. exits reports whether ending happened inside the block.
        assertTrue(TestSupport.exits(() -> {
            dashboard.onBackPressed();
            TestSupport.settle(5000);
        }));
        assertEquals("exit", lastActivity());
    }

    @Test
    public void theCloseAppDialogEndsTheApp() throws Exception {
        TestSupport.savedUser("09121234567");
        // The disable flag and its message are committed before any screen starts, so the reports
        // screen opens with the blocking dialog showing that message.
        G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("disable", true).putString("error_message", "سرویس متوقف است").commit();
        ReportsActivity reports = TestSupport.start(ReportsActivity.class, new Intent());
        assertTrue(TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView()).contains("سرویس متوقف است"));
        TestSupport.click(TestSupport.withText(TestSupport.lastDialog().getWindow().getDecorView(),
                reports.getString(R.string.closeApp)));
        // The close button does not end the app by itself. It starts the dashboard with an Exit
        // extra, and starting the dashboard with that intent is what ends the app.
        Intent close = TestSupport.next(reports);
        assertTrue(close.getBooleanExtra("Exit", false));
        assertEquals(DashboardActivity.class.getName(), close.getComponent().getClassName());
        assertTrue(TestSupport.exits(() -> TestSupport.start(DashboardActivity.class, close)));
    }

    @Test
    public void leftInTheBackgroundTheAppSendsTheExitAndEndsAfterTheWait() {
        userWithFcmToken();
        // The dashboard is built by controller so its pause and stop can be stepped by hand.
        // Meanwhile the reports screen, reached through tile layout7, comes to the front.
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        TestSupport.click(dashboard.get().findViewById(R.id.layout7));
        Intent reportsIntent = TestSupport.next(dashboard.get());
        dashboard.pause();
        ActivityController<ReportsActivity> reports = Robolectric.buildActivity(ReportsActivity.class, reportsIntent).setup();
        // The dashboard is paused before reports starts and stopped after it, in the platform's
        // lifecycle order. Reports is then paused and stopped too, leaving no screen in the
        // foreground.
        dashboard.stop();
        reports.pause().stop();
        // The background wait is bracketed. 110 idle seconds must not end the app, while 10 more
        // (120 in all) plus the 5000 ms settle must, placing the limit between 110 and 120
        // seconds.
        assertFalse(TestSupport.exits(() -> Shadows.shadowOf(Looper.getMainLooper()).idleFor(110, TimeUnit.SECONDS)));
        assertTrue(TestSupport.exits(() -> {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
            TestSupport.settle(5000);
        }));
        assertEquals("exit", lastActivity());
    }

    @Test
    public void comingInFromTheSplashCancelsTheNotificationsOfCountedTickets() throws Exception {
        TestSupport.savedUser("09121234567");
        // This first splash start with a ticket push counts ticket 42, so that id is later treated
        // as a counted ticket.
        TestSupport.start(SplashActivity.class, new Intent().putExtra("data", "{\"title\":\"پاسخ\",\"ticketId\":\"42\"}"));
        NotificationManager manager = (NotificationManager) G.appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification.Builder(G.appContext, "tickets").setSmallIcon(R.drawable.ic_home).build();
        // Notification 42 matches the counted ticket and notification 7 matches none, so only the
        // first may be cancelled.
        manager.notify(42, notification);
        manager.notify(7, notification);
        SplashActivity splash = TestSupport.start(SplashActivity.class, new Intent());
        TestSupport.settle(1100);
        Intent dashboard = TestSupport.next(splash);
        // The dashboard intent is marked as coming from the splash. The checks after follow show
        // that starting the dashboard with it cancels only the counted ticket's notification.
        assertEquals("splash", dashboard.getStringExtra("previous_activity"));
        TestSupport.follow(dashboard);
        assertNull(Shadows.shadowOf(manager).getNotification(42));
        assertNotNull(Shadows.shadowOf(manager).getNotification(7));
    }

    /** A saved user whose FCM token is known, as the messaging service would store it. */
    private static void userWithFcmToken() {
        // The FCM token goes into the same preferences file that holds ticket_count.
        TestSupport.savedUser("09121234567");
        G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit()
                .putString("fcm_token", "fcm-leaving").commit();
    }

    private static String lastActivity() {
        // The status of the most recent activity the stub server received. get(size - 1) throws if
        // nothing was received.
        List<Map<String, String>> received = StubServer.receivedActivities();
        return received.get(received.size() - 1).get("status");
    }
}
