/*
 * Robolectric tests that run the app's background work against StubServer. Each test starts from a
 * saved user, a reset stub, no pending enter and a pending sync. TestSupport.waitUntil waits until
 * the work shows up in the stub or in shared preferences. Where a dialog appears after a delay or
 * a callback is posted from a worker thread, the main looper is advanced by hand before the
 * assertions. tearDown clears the static version numbers that the update tests raise, so they do
 * not carry into later tests.
 */
package com.brineno.app.charge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brineno.app.charge.activity.DashboardActivity;
import com.brineno.app.charge.activity.LoginActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.elmiyou.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** What the app does with its backends by itself: start data, session log, FCM token, update, remote disable. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * These are the user_identifier_variable preferences, where the tests seed and read fcm_token,
     * guest_token and the queued activities.
     */
    private SharedPreferences ids;

    @Before
    public void setUp() {
        TestSupport.savedUser("09121234567");
        StubServer.reset();
        ids = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        // Tests that need a different state change these flags themselves before starting a
        // screen.
        G.isEnterPending = false;
        G.isSyncPending = true;
    }

    @After
    public void tearDown() {
        StubServer.reset();
        // These fields are static, and the update tests set them to 2.
        G.latestVersion = 0;
        G.minSupportedVersion = 0;
    }

    @Test
    public void startDataIsStoredAndImagesCached() throws Exception {
        SharedPreferences share = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
        TestSupport.fetchCatalogue(); // fails unless each of the catalogue's pictures is cached whole
        TestSupport.waitUntil(() -> share.contains("data"));
        assertTrue(new JSONObject(share.getString("data", "")).getJSONObject("activation").getBoolean("status"));
        assertEquals("Avast1", share.getString("avast", ""));
        assertEquals("GooglePlay1", share.getString("googleplay", ""));
        SharedPreferences disable = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        // The default of true means this assertion only passes if an explicit false was stored.
        assertFalse(disable.getBoolean("disable", true));
    }

    @Test
    public void carFineLastUpdateIsTheServerTimeInPersianDigits() {
        // The value is cleared first, so the wait below can only end on a value written by this
        // fetch.
        G.carFineLastUpdate = null;
        ((G) RuntimeEnvironment.getApplication()).fetchCarFineLastUpdate();
        TestSupport.waitUntil(() -> G.carFineLastUpdate != null);
        // The expected pattern is four, two and two Persian digits, then a two-digit hour and
        // minute. The message argument prints the actual value when it does not match.
        assertTrue(G.carFineLastUpdate, G.carFineLastUpdate.matches("[۰-۹]{4}/[۰-۹]{2}/[۰-۹]{2} [۰-۹]{2}:[۰-۹]{2}"));
    }

    @Test
    public void guestSessionLogsActivitiesInBatchesOfTen() throws Exception {
        // Ten entries with rising seconds let the test check the sending order. The oldest must
        // arrive first, and the dashboard's new enter comes eleventh.
        JSONArray queued = new JSONArray();
        for (int i = 0; i < 10; i++) {
            queued.put(new JSONObject().put("time", "2024-01-01 10:00:0" + i).put("status", "enter"));
        }
        ids.edit().putString("fcm_token", "fcm-1").putString("activities", queued.toString()).commit();
        G.isEnterPending = true;
        TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.waitUntil(() -> StubServer.receivedActivities().size() == 11);
        String guest = ids.getString("guest_token", "");
        assertEquals("fcm-1", StubServer.fcmToken(guest));
        assertEquals("2024-01-01 10:00:00", StubServer.receivedActivities().get(0).get("time"));
        assertEquals("enter", StubServer.receivedActivities().get(10).get("status"));
        // Once the batch is sent, the queue is left as an empty JSON array, not as a missing key.
        TestSupport.waitUntil(() -> ids.getString("activities", "").equals("[]"));

        // The exit report must end the app. settle(3000) gives the report time to reach StubServer
        // before the checks below.
        assertTrue(TestSupport.exits(() -> {
            G.ensureGuestSession("exit", "");
            TestSupport.settle(3000);
        }));
        List<Map<String, String>> received = StubServer.receivedActivities();
        assertEquals("exit", received.get(received.size() - 1).get("status"));
        // The exit reuses the existing guest session and does not replace the saved token.
        assertEquals(guest, ids.getString("guest_token", ""));
    }

    @Test
    public void refusedActivitiesStayQueuedAndTheExitStillEndsTheApp() throws Exception {
        // While the stub refuses activities, nothing leaves the queue. Both entries stay in order,
        // enter then exit, even though the exit still ends the app.
        StubServer.refuseActivities(true);
        ids.edit().putString("fcm_token", "fcm-1").commit();
        G.ensureGuestSession("enter", "");
        TestSupport.waitUntil(() -> !ids.getString("activities", "").equals(""));
        assertTrue(TestSupport.exits(() -> {
            G.ensureGuestSession("exit", "");
            TestSupport.settle(3000);
        }));
        JSONArray queue = new JSONArray(ids.getString("activities", ""));
        assertEquals(2, queue.length());
        assertEquals("enter", queue.getJSONObject(0).getString("status"));
        assertEquals("exit", queue.getJSONObject(1).getString("status"));
        assertTrue(StubServer.receivedActivities().isEmpty());
    }

    @Test
    public void dashboardUploadsTheFcmTokenOnce() {
        ids.edit().putString("fcm_token", "fcm-1").commit();
        G.ensureGuestSession("enter", "");
        TestSupport.waitUntil(() -> !ids.getString("guest_token", "").equals(""));
        String guest = ids.getString("guest_token", "");
        // The token is changed after the guest session exists, so the dashboard must upload fcm-2,
        // not the token it started with.
        ids.edit().putString("fcm_token", "fcm-2").commit();
        TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.waitUntil(() -> "fcm-2".equals(StubServer.fcmToken(guest)));
        TestSupport.waitUntil(() -> ids.getBoolean("", false));

        // A third token must not be sent once an upload has happened: the stub still holds fcm-2
        // after settle(500).
        ids.edit().putString("fcm_token", "fcm-3").commit();
        TestSupport.start(DashboardActivity.class, new Intent());
        TestSupport.settle(500);
        assertEquals("fcm-2", StubServer.fcmToken(guest));
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndCheckedBeforeInstall() throws Exception {
        StubServer.setUpdate(0, 2, null);
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 19); // an old Android still gets it over https
        try {
            G.fetchApplicationData();
            TestSupport.waitUntil(() -> G.latestVersion == 2);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals("https://services.example/downloads/update.apk", G.updateDownloadUrl);
        AlertDialog offer = offerUpdate();
        // An optional update offers Not now. The required update in the next test hides that
        // button.
        assertEquals(G.appContext.getString(R.string.notNow), offer.getButton(DialogInterface.BUTTON_NEGATIVE).getText());

        // Runs the main looper only up to the download's start, so the app checks the file only later.
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The bound of 20 tasks stops the loop if the percent view never appears; the assertions
        // below then fail instead of hanging.
        for (int i = 0; i < 20 && TestSupport.lastDialog().findViewById(R.id.txtPercent) == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = TestSupport.lastDialog();
        assertTrue(progress.isShowing());
        // The path joins storageDir, the version and .apk with no separator, the same way
        // FileDownloader builds its target.
        File apk = new File(G.storageDir + "2.apk");
        ByteArrayOutputStream served = new ByteArrayOutputStream();
        // The served bytes are fetched separately, so the whole file is compared and not just its
        // length.
        try (InputStream in = new URL(G.updateDownloadUrl).openStream()) {
            for (int b; (b = in.read()) != -1; ) {
                served.write(b);
            }
        }
        // This waits up to 200 × 50 ms, that is 10 s, for the file to reach the served length.
        for (int i = 0; i < 200 && apk.length() < served.size(); i++) {
            Thread.sleep(50);
        }
        assertArrayEquals(served.toByteArray(), Files.readAllBytes(apk.toPath()));

        // The unknown_error toast shows that the download finished and the file was then refused
        // before install.
        TestSupport.waitUntil(() -> G.appContext.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog reached 100 percent, in both the bar and the "% 100" text, before it closed.
        assertEquals(100, ((ProgressBar) progress.findViewById(R.id.downlloaderDialog_Progress)).getProgress());
        assertEquals("% 100", ((TextView) progress.findViewById(R.id.txtPercent)).getText().toString());
        assertFalse(progress.isShowing());
        assertFalse("a file that is not signed like the app is not installed", apk.exists());
    }

    @Test
    public void requiredUpdateCannotBePutOffAndCancellingItClosesTheApp() {
        StubServer.setUpdate(2, 2, null);
        G.fetchApplicationData();
        TestSupport.waitUntil(() -> G.minSupportedVersion == 2);
        ids.edit().putString("fcm_token", "fcm-1").commit();
        AlertDialog offer = offerUpdate();
        // A required update hides Not now, so the offer cannot be put off.
        assertEquals(View.GONE, offer.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        TestSupport.click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        // Cancelling the download of a required update asks the user to confirm that the app will
        // close.
        TestSupport.click(TestSupport.lastDialog().findViewById(R.id.downlloaderDialogCancel));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(G.appContext.getString(R.string.AppWillBeClosed), shadowOf(confirm).getMessage().toString());
        assertTrue(TestSupport.exits(() -> {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            TestSupport.settle(3000);
        }));
        List<Map<String, String>> received = StubServer.receivedActivities();
        // Closing the app this way still sends an exit report to the server.
        assertEquals("exit", received.get(received.size() - 1).get("status"));
    }

    @Test
    public void updateWaitsForTheStoragePermission() {
        StubServer.setUpdate(0, 2, null);
        G.fetchApplicationData();
        TestSupport.waitUntil(() -> G.latestVersion == 2);
        // With the storage permission denied, accepting the offer shows the permission notice
        // instead of starting the download.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AlertDialog offer = offerUpdate();
        TestSupport.click(offer.getButton(DialogInterface.BUTTON_POSITIVE));
        Dialog notice = TestSupport.lastDialog();
        assertTrue(TestSupport.texts(notice.getWindow().getDecorView()).contains(G.appContext.getString(R.string.permission_text)));
        TestSupport.click(TestSupport.withText(notice.getWindow().getDecorView(), G.appContext.getString(R.string.understand)));
        DashboardActivity dashboard = (DashboardActivity) G.currentActivity;
        // The same request code 100 is passed back below to simulate the user's answer.
        assertEquals(100, shadowOf(dashboard).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The callback is called directly with a grant, as the system would after the user allows
        // it. The download dialog should then appear.
        dashboard.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.showedToast(G.appContext.getString(R.string.access_allowed)));
        assertTrue(TestSupport.lastDialog().findViewById(R.id.downlloaderDialog_Progress) != null);
        TestSupport.waitUntil(() -> G.appContext.getString(R.string.unknown_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void remoteDisableClosesTheAppFromAGatedScreen() {
        // The server's message must appear word for word in the app's dialog.
        StubServer.setActivation(false, "سرویس موقتا در دسترس نیست");
        G.fetchApplicationData();
        SharedPreferences disable = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        TestSupport.waitUntil(() -> disable.getBoolean("disable", false));

        TopUpActivity topUp = TestSupport.start(TopUpActivity.class, new Intent());
        View dialog = TestSupport.lastDialog().getWindow().getDecorView();
        List<String> texts = TestSupport.texts(dialog);
        assertTrue(texts.contains(G.appContext.getString(R.string.attention)));
        assertTrue(texts.contains("سرویس موقتا در دسترس نیست"));
        TestSupport.click(TestSupport.withText(dialog, G.appContext.getString(R.string.closeApp)));
        // The close button restarts the dashboard with an Exit extra, and creating the dashboard
        // with that intent must end the app.
        Intent close = TestSupport.next(topUp);
        assertEquals(DashboardActivity.class.getName(), close.getComponent().getClassName());
        assertTrue(close.getBooleanExtra("Exit", false));
        assertTrue(TestSupport.exits(() -> Robolectric.buildActivity(DashboardActivity.class, close).create()));
    }

    @Test
    public void offlineDashboardAtFirstStartEnforcesTheStoredDisable() {
        G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit()
                .putBoolean("disable", true).putString("error_message", "غیرفعال").commit();
        // With no active network and no pending sync, only the disable stored in preferences can
        // produce the dialog.
        shadowOf((ConnectivityManager) G.appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        G.isSyncPending = false;
        TestSupport.start(DashboardActivity.class, new Intent());
        assertTrue(TestSupport.texts(TestSupport.lastDialog().getWindow().getDecorView()).contains("غیرفعال"));
    }

    @Test
    public void hostThatDoesNotAnswerEndsInTheAppsFailureMessage() {
        // Only this host is down. The login's next step depends on it, so it must end in
        // app_error, with the wait dialog closed and no next screen.
        StubServer.setDown("mobile-topup.example");
        LoginActivity login = TestSupport.start(LoginActivity.class, new Intent());
        TestSupport.click(login.findViewById(R.id.btnNextStep));
        Dialog wait = TestSupport.lastDialog();
        TestSupport.waitUntil(() -> G.appContext.getString(R.string.app_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wait.isShowing());
        assertNull(TestSupport.next(login));
    }

    /** Starts the dashboard as at a fresh start and returns the update offer it shows two seconds later. */
    private static AlertDialog offerUpdate() {
        G.isSyncPending = false;
        TestSupport.start(DashboardActivity.class, new Intent());
        // This advances the main looper by two seconds of virtual time, so the delayed update
        // offer is shown.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(G.appContext.getString(R.string.downloadTitle), shadowOf(offer).getTitle().toString());
        return offer;
    }
}
