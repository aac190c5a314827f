/*
 * Robolectric tests start the splash screen with different launch intents and check where it
 * routes. With no saved user it goes to the user-info screen, with a saved user to the dashboard
 * after a delay, and with push extras to the news or messenger screen. Most checks read the next
 * started intent instead of running the target screen. Only the dashboard test follows that intent
 * to inspect the screen itself. The push tests also check what they leave behind in the news table
 * and in shared preferences.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.MessengerActivity;
import com.brineno.app.charge.activity.NewsActivity;
import com.brineno.app.charge.activity.SplashActivity;
import com.brineno.app.charge.activity.UserInfoActivity;
import com.elmiyou.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.concurrent.TimeUnit;

/** The launcher's routing and the dashboard it leads to. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void firstLaunchAsksForUserInfo() {
        // No savedUser call comes before the start, so routing takes the no-user branch and the
        // next intent names the user-info screen at once.
        SplashActivity splash = TestSupport.start(SplashActivity.class, new Intent());
        assertEquals(UserInfoActivity.class.getName(), TestSupport.next(splash).getComponent().getClassName());
    }

    @Test
    public void savedUserReachesDashboardAfterOneSecondAndOpensDrawerFromLogo() throws Exception {
        TestSupport.savedUser("09121234567");
        SplashActivity splash = TestSupport.start(SplashActivity.class, new Intent());
        // The two settle calls split the wait at 800 and 1200 ms. The null at 800 ms and the
        // intent at 1200 ms pin the dashboard hop between them, near one second.
        TestSupport.settle(800);
        assertNull(TestSupport.next(splash));
        TestSupport.settle(400);
        Intent next = TestSupport.next(splash);
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());

        DashboardActivity dashboard = (DashboardActivity) TestSupport.follow(next);
        // Tiles and titles are parallel arrays: index i pairs a tile view id with a string
        // resource name. The name is resolved below, so each tile must show exactly that string's
        // text.
        int[] tiles = {R.id.txt1, R.id.txt2, R.id.txt3, R.id.txt4, R.id.txt5, R.id.txt6, R.id.txt7, R.id.txt8};
        String[] titles = {"charge_pin", "charge_topup", "internet_packages", "pay_bill", "charity", "other_products",
                "reports", "operator_services"};
        for (int i = 0; i < tiles.length; i++) {
            View tile = dashboard.findViewById(tiles[i]);
            assertTrue(tile.isShown());
            int title = dashboard.getResources().getIdentifier(titles[i], "string", dashboard.getPackageName());
            assertEquals(dashboard.getString(title), ((android.widget.TextView) tile).getText().toString());
        }
        DrawerLayout drawer = dashboard.findViewById(R.id.drawerLayout);
        TestSupport.click(dashboard.findViewById(R.id.actionbarLogo));
        // The drawer slides in as the screen is drawn, frame by frame.
        View root = dashboard.getWindow().getDecorView();
        // A bitmap canvas the size of the decor view lets the loop draw real frames. Thirty frames
        // with 20 ms of main-looper time each give the drawer 600 ms to finish sliding before the
        // open check.
        Canvas screen = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            root.draw(screen);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
        }
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
    }

    @Test
    public void newsPushIsStoredReadAndOpened() {
        TestSupport.savedUser("09121234567");
        // need_saving set to 1 makes the splash store the pushed item. The title becomes the
        // stored row's title, and the content is handed on as the news intent's extra.
        Intent push = new Intent().putExtra("title", "خبر").putExtra("content", "متن خبر").putExtra("need_saving", 1);
        SplashActivity splash = TestSupport.start(SplashActivity.class, push);
        Intent next = TestSupport.next(splash);
        assertEquals(NewsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("متن خبر", next.getStringExtra("content"));
        // The stored row must already carry is_read 1, and getCount confirms that exactly one row
        // was written.
        try (Cursor row = G.database.rawQuery("SELECT title, is_read FROM news", null)) {
            assertTrue(row.moveToFirst());
            assertEquals("خبر", row.getString(0));
            assertEquals("1", row.getString(1));
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void databaseStaysInTheAppsOwnFolderWhenSharedStorageIsMounted() {
        // Mounted shared storage puts the storage directory under the external storage path, yet
        // the database must still live in the app's files directory. onCreate is called again so
        // it runs under the mounted state the test just set.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestSupport.savedUser("09121234567");
        RuntimeEnvironment.getApplication().onCreate();
        assertTrue(G.storageDir.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertTrue(G.database.getPath().startsWith(G.appContext.getFilesDir().getPath()));
    }

    @Test
    public void ticketPushCountsEachTicketOnceAndOpensIt() {
        TestSupport.savedUser("09121234567");
        String data = "{\"title\":\"پاسخ\",\"ticketId\":\"42\"}";
        // The same ticket push is handled twice and must route to the messenger both times.
        // ticket_count rises only once, so a repeated ticket id is not counted again.
        for (int i = 0; i < 2; i++) {
            SplashActivity splash = TestSupport.start(SplashActivity.class, new Intent().putExtra("data", data));
            Intent next = TestSupport.next(splash);
            assertEquals(MessengerActivity.class.getName(), next.getComponent().getClassName());
            assertEquals("42", next.getStringExtra("ticket_id"));
        }
        assertEquals(1, G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE)
                .getInt("ticket_count", 0));
    }
}
