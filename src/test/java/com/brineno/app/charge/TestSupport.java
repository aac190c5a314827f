package com.brineno.app.charge;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.brineno.app.charge.activity.UriActivity;

import ir.pec.mpl.pecpayment.view.PaymentInitiator;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** What the tests share: the stand-in server, a saved user, and running the app's looper and threads. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The stand-in server, and a user whose first run saved phone and email, with storage allowed. */
    public static void savedUser(String phone) {
        StubServer.start();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        G.userInfoPrefs.edit().putString("phone", phone).putString("email", "user@example.com").commit();
        G.setUserInfoSaved(true);
        G.ensureDatabaseDirectory(G.appContext);
        G.openDatabase();
    }

    /** Lets the main looper and the app's worker threads run for the given time. */
    public static void settle(long millis) {
        for (long waited = 0; waited < millis; waited += 50) {
            sleep();
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 200; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep();
        }
        throw new AssertionError("timed out waiting");
    }

    /** Fetches the catalogue and waits until its pictures are saved whole: a part-written one does not decode. */
    public static void fetchCatalogue() {
        G.products = null;
        G.fetchApplicationData();
        waitUntil(() -> G.products != null);
        File dir = G.appContext.getDir("imageDir", Context.MODE_PRIVATE);
        for (String name : new String[]{"GiftCard1", "Antivirus1", "GooglePlay1", "Avast1", "Eset1", "خیریه کودکان1", "بنیاد سالمندان2"}) {
            waitUntil(() -> {
                try {
                    return BitmapFactory.decodeFile(new File(dir, name + ".jpg").getPath()) != null;
                } catch (RuntimeException partWritten) {
                    return false;
                }
            });
        }
    }

    public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Starts the screen that the given intent names, as Android would. */
    public static Activity follow(Intent intent) throws ClassNotFoundException {
        return start(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
    }

    public static Intent next(Activity activity) {
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    public static Dialog lastDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The markup a WebView shows: what loadData gets is a data: URL, which ends at its first '#'. */
    public static String page(WebView web) {
        ShadowWebView shadow = Shadows.shadowOf(web);
        if (shadow.getLastLoadData() != null)
            return Uri.parse("data:," + shadow.getLastLoadData().data).getSchemeSpecificPart();
        return shadow.getLastLoadDataWithBaseURL().data;
    }

    /** Every text a view tree shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public static void click(View view) {
        view.performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the action and tells whether it ended the app with System.exit, which is stopped. */
    @SuppressWarnings("removal")
    public static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException e) {
            return e.getMessage().startsWith("exit");
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The view in the tree that shows exactly this text (a dialog's button, say), or null. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The SMS_RECEIVED broadcast of a text from a sender, in UCS-2 parts of 67 characters as the radio delivers it. */
    public static Intent sms(String sender, String text) {
        Object[] pdus = new Object[(text.length() + 66) / 67];
        String digits = sender + "F";
        for (int part = 0; part < pdus.length; part++) {
            byte[] body = text.substring(part * 67, Math.min(text.length(), part * 67 + 67))
                    .getBytes(StandardCharsets.UTF_16BE);
            // no service centre, SMS-DELIVER, national sender in swapped semi-octets, UCS-2, zero time stamp
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            pdu.write(new byte[]{0, 4, (byte) sender.length(), (byte) 0x81}, 0, 4);
            for (int i = 0; i + 1 < digits.length(); i += 2) {
                pdu.write(Character.digit(digits.charAt(i), 16) | Character.digit(digits.charAt(i + 1), 16) << 4);
            }
            pdu.write(new byte[]{0, 8, 0, 0, 0, 0, 0, 0, 0, (byte) body.length}, 0, 10);
            pdu.write(body, 0, body.length);
            pdus[part] = pdu.toByteArray();
        }
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", pdus).putExtra("format", "3gpp");
    }

    /** The newest row of a table (empty when it has none). */
    public static ContentValues lastRow(String table) {
        ContentValues values = new ContentValues();
        try (Cursor row = G.database.rawQuery("SELECT * FROM " + table + " ORDER BY id DESC LIMIT 1", null)) {
            if (row.moveToFirst()) {
                DatabaseUtils.cursorRowToContentValues(row, values);
            }
        }
        return values;
    }

    /** The payment SDK's screen answers ResultsActivity, paid (the order marked paid) or not. */
    public static Activity payInApp(Activity results, boolean paid) {
        Intent payment = next(results);
        if (paid) {
            StubServer.markPaid(StubServer.lastOrder().get("orderHash"));
        }
        PaymentInitiator.setAnswerPaid(paid);
        try {
            ShadowActivity answer = Shadows.shadowOf(Robolectric.buildActivity(PaymentInitiator.class, payment).create().get());
            Shadows.shadowOf(results).receiveResult(payment, answer.getResultCode(), answer.getResultIntent());
        } finally {
            PaymentInitiator.setAnswerPaid(false);
        }
        return results;
    }

    /** The browser on the payment page: follows its redirect into the app, which opens the dialog screen. */
    public static Activity returnFrom(Intent page) throws Exception {
        HttpURLConnection browser = (HttpURLConnection) new URL(page.getDataString()).openConnection();
        browser.setInstanceFollowRedirects(false);
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse(browser.getHeaderField("Location")));
        return follow(next(start(UriActivity.class, back)));
    }
}
