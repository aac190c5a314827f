/*
 * Boots app-wide state when the process starts and keeps it in public static fields that the rest
 * of the app reads directly, next to a set of static helpers for formatting, validation, sharing
 * and contacts. onCreate sets the contexts and resources first, picks a storage folder, and opens
 * the local SQLite store only when write permission is granted. It then starts network requests
 * whose callbacks later fill static fields and SharedPreferences. The stored initialize response,
 * kept as "data" in "share_preferences", is read back by getUssdPrefix and the two package
 * lookups, which fall back to a bundled JSON asset. User activity records are queued in
 * "user_identifier_variable" prefs, split into batches of ten by logUserActivity and sent one
 * after another by sendActivityQueue.
 */
package com.brineno.app.charge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.fabric.sdk.android.Fabric;

import com.brineno.app.charge.activity.SupportOnlineActivity;
import com.brineno.app.charge.customview.NaskhTextView;
import com.brineno.app.charge.dialog.DateFormatter;
import com.brineno.app.charge.model.FaqItem;
import com.elmiyou.app.R;
import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TimeZone;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Crash reports are posted to the form URI named here, but the annotation has no effect until
 * ACRA.init(this) runs at the start of onCreate.
 */
@ReportsCrashes(formUri = "http://reports.example/crashes/report")
public class G extends Application {
    /**
     * Filled from updateData.version of the initialize response; stays 0 until that request
     * succeeds, just like minSupportedVersion, which comes from updateData.minVersion.
     */
    public static int latestVersion;
    public static int fineTrackingCode;
    public static Dialog progressDialog;
    public static Drawable actionBarBackground;
    /**
     * storageDir always ends with a slash and is chosen in onCreate. databaseDir is not a full
     * path but a suffix that ensureDatabaseDirectory and openDatabase append to getFilesDir().
     */
    public static String storageDir, databaseDir;
    /**
     * Holds the products array of the last initialize response that parsed this far; null until
     * then. findPackageIdAndCode and findPackagePrice read their own copy from prefs instead.
     */
    public static JSONArray products;
    /**
     * NumericId string resource padded on the left with zeros to six characters by initConstants.
     */
    public static String paddedNumericId;
    public static String webserviceId;
    public static String appName;
    public static String aboutUs;
    public static String updateDownloadUrl;
    public static String siteUrl;
    public static String lastPaymentId;
    public static String lastBillId;
    /**
     * lastUpdate value from the car fine service with its ASCII digits turned into Persian ones;
     * null until that request succeeds.
     */
    public static String carFineLastUpdate;
    public static int minSupportedVersion;
    /**
     * userInfoPrefs is the "userInfo" file and, within this class, stores only the isUserInfoSaved
     * flag. sharePreferences points at "share_preferences" and is reassigned by every method here
     * that reads it, so it never has to be set beforehand.
     */
    public static SharedPreferences userInfoPrefs;
    public static SharedPreferences sharePreferences;
    /**
     * Null when write permission was missing in onCreate or when opening failed; onTerminate
     * checks for this, and other users of the field must check as well.
     */
    public static SQLiteDatabase database;
    public static Context appContext, baseContext;
    public static Resources resources;
    public static Typeface appTypeface;
    public static LayoutInflater layoutInflater;
    /**
     * currentActivity is the context for the dialogs, toasts and share choosers built here, and
     * logout reads its class name, so it must point at a live activity before those helpers run.
     */
    public static Activity currentActivity, lastActivity;
    /**
     * A Handler made with no arguments binds to the looper of the thread that loads G. showToast
     * and the delayed exit tasks in sendActivityQueue post through it.
     */
    public static Handler mainHandler = new Handler();
    public static Intent launchIntent = null;
    public static boolean isSyncPending = false;
    public static boolean isFirstLaunch = true;
    public static boolean isSessionCleared = false;
    /**
     * Set to true just before System.exit when a flush started with status "exit" ends.
     */
    public static boolean isExiting = false;
    public static boolean isOfflineMode;
    public static boolean isInBackground = false;
    public static boolean isSupportRedirect = false;
    public static boolean isEnterPending = true;
    public static ArrayList<FaqItem> faqList = new ArrayList();
    /**
     * Built in onCreate from the schemaPrefix string resource plus "://purchase/"; stays empty
     * until onCreate has run.
     */
    public static String purchaseUriPrefix = "";
    public static String defaultFcmToken = "";
    /**
     * Same literal as the fallback that getUssdPrefix returns when no prefix can be parsed.
     */
    public static String defaultUssdPrefix = "*733*4*97*";
    /**
     * Batches of queued activities that the server has not yet confirmed. logUserActivity replaces
     * the whole list, and sendActivityQueue removes each batch when it is confirmed and writes the
     * rest back to prefs after every outcome.
     */
    private static ArrayList<JSONArray> activityBatches;

    /**
     * Every request URL here is built with this value, and every downloaded image URL has each
     * "https" in it rewritten to it, so changing the scheme in this one place affects all of them.
     */
    public static String getHttpScheme() {
        return "https";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // ACRA starts before anything else, so a crash in the rest of onCreate is still reported.
        ACRA.init(this);
        // The static contexts and resources are set before any other step because each helper
        // called later in onCreate reads them.
        appContext = getApplicationContext();
        baseContext = getBaseContext();
        resources = getResources();
        Fabric.with(this, new com.crashlytics.android.Crashlytics());
        // When external storage is mounted, the app-specific folder under it is used; otherwise
        // internal storage is used. mkdirs creates the folder when it is missing and does nothing
        // when it already exists.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            storageDir = Environment.getExternalStorageDirectory() + "/Android/data/" + appContext.getPackageName() + "/";
        } else {
            storageDir = appContext.getFilesDir().toString() + "/";
        }
        new File(storageDir).mkdirs();
        databaseDir = "/databases";
        Log.i("LOG", "G: storage path: " + storageDir);
        // The font is loaded from assets once and shared through appTypeface.
        appTypeface = Typeface.createFromAsset(appContext.getAssets(), "fonts/mitra.ttf");
        userInfoPrefs = appContext.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        purchaseUriPrefix = getString(R.string.schemaPrefix) + "://purchase/";
        // The database folder and file are prepared only when WRITE_EXTERNAL_STORAGE is granted,
        // although both live under getFilesDir(). Without that permission, database stays null for
        // the whole run.
        if (appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            ensureDatabaseDirectory(appContext);
            openDatabase();
        }
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Installs a policy built before the file URI check is added, so file:// URIs can be shared.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
        // activeSection is reset to an empty string on every process start.
        SharedPreferences.Editor editor = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit();
        editor.putString("activeSection", "");
        editor.apply();
        // initConstants only reads string resources. fetchApplicationData and
        // fetchCarFineLastUpdate only start requests, so products, the version fields and
        // carFineLastUpdate are still unset when onCreate returns.
        initConstants();
        fetchApplicationData();
        getAppVersionName();
        fetchCarFineLastUpdate();
    }

    /**
     * Replaces appContext with the given context, then creates filesDir plus "/databases" when it
     * is absent. It must run before openDatabase, which opens database.db inside that folder and
     * fails if the folder is missing.
     */
    public static void ensureDatabaseDirectory(Context context) {
        appContext = context;
        try {
            String tmp = appContext.getFilesDir() + databaseDir;
            File tmpDir = new File(tmp);
            if (!tmpDir.exists()) {
                tmpDir.mkdirs();
                Log.i("LOG", "file not exist");
            }
        } catch (SQLiteException e) {
            System.out.println("Database doesn't exist");
            Log.i("LOG", "Database doesn't exist");
        }
    }

    /**
     * Opens or creates database.db and creates each of the five tables only if it is absent, so
     * repeat calls leave existing rows untouched. On any exception the error is logged: database
     * stays null if opening failed, or stays open with only the tables created before the failure.
     */
    public static void openDatabase() {
        try {
            database = SQLiteDatabase.openOrCreateDatabase(appContext.getFilesDir() + databaseDir + "/database.db", null);
            // Amounts, phone numbers, ids and dates are all stored as TEXT, so comparing or
            // summing them needs a conversion such as toLongAmount first.
            database.execSQL("CREATE  TABLE  IF NOT EXISTS topup (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,operator TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
            database.execSQL("CREATE  TABLE  IF NOT EXISTS internet_package (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,package_id TEXT,package_name TEXT, amount TEXT, cell_phone TEXT, date TEXT,isOffline BOOLEAN)");
            database.execSQL("CREATE  TABLE  IF NOT EXISTS pin (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT, tran_id TEXT,pin_product_kind TEXT, pin_product_name TEXT, unit_amount TEXT, count TEXT, pin TEXT, serial TEXT, date TEXT,isOffline BOOLEAN)");
            database.execSQL("CREATE  TABLE  IF NOT EXISTS bill (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , status TEXT,ref_id TEXT, tran_id TEXT,bill_type TEXT, bill_amount TEXT, bill_id TEXT, payment_id TEXT, date TEXT,isOffline BOOLEAN)");
            database.execSQL("CREATE  TABLE  IF NOT EXISTS news (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , title TEXT, content TEXT, is_read TEXT, date TEXT)");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "Access To Database Was Denied By User In G");
        }
    }

    /**
     * Example: NumericId "1234" gives zeroCount 2 and "001234". An id longer than six characters
     * gives a negative count, so padLeftWithZeros returns it unchanged.
     */
    private void initConstants() {
        String numericId = getString(R.string.NumericId);
        int zeroCount = 6 - numericId.length();
        paddedNumericId = padLeftWithZeros(numericId, zeroCount);
        webserviceId = getString(R.string.WebserviceID);
        appName = getString(R.string.Name);
        aboutUs = getString(R.string.AboutUs);
        siteUrl = getString(R.string.Url);
        // ActionbarColor must be a string that Color.parseColor accepts, such as "#RRGGBB";
        // otherwise parseColor throws IllegalArgumentException out of onCreate.
        actionBarBackground = new ColorDrawable(Color.parseColor(getString(R.string.ActionbarColor)));
    }

    /**
     * Sends nothing when no network is available. The body is parsed from responseBody rather than
     * the response object. Only status "Success" with a lastUpdate key updates carFineLastUpdate;
     * any other status logs errorMessage, and a missing key is caught and logged, leaving the
     * previous value in place.
     */
    public void fetchCarFineLastUpdate() {
        if (isNetworkAvailable()) {
            String url = getHttpScheme() + "://services.example/services/v3/EasyCharge/drivingBillLastUpdate";
            HashMap<String, String> params = new HashMap();
            params.put("webserviceId", resources.getString(R.string.WebserviceID));
            new HttpRequestBuilder(appContext).setUrl(url).setMethod(1).setMode(1).setParams(params).setTimeout(20).send(new JsonResponseCallback() {
                @Override
                public void onSuccess(JSONObject response, String responseBody) {
                    Log.i("LOG", "car fine last update in G success: " + responseBody);
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                        if (status.equals("Success")) {
                            String timestamp = jsonObject.getString("lastUpdate");
                            G.carFineLastUpdate = G.toPersianDigits(timestamp);
                            return;
                        }
                        Log.i("LOG", "car fine G last update error: " + jsonObject.getString("errorMessage"));
                    } catch (Exception e) {
                        Log.i("LOG", "car fine G exception, last update: ", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, String responseBody) {
                    Log.i("LOG", "car fine last update G on failure: " + responseBody);
                }
            });
        }
    }

    /**
     * Scans each character. When a character is an ASCII digit, String.replace swaps every
     * occurrence of that digit in the whole string at once. Each replacement is one character for
     * one, so the length and index i stay aligned. Example: "305" becomes "۳۰۵". Non-digits pass
     * through unchanged, and a null message throws NullPointerException.
     */
    public static String toPersianDigits(String message) {
        String[] englishDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        String[] persianDigits = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        for (int i = 0; i < message.length(); i++) {
            int enIndex = Arrays.asList(englishDigits).indexOf(message.substring(i, i + 1));
            if (enIndex >= 0) {
                message = message.replace(englishDigits[enIndex], persianDigits[enIndex]);
            }
        }
        return message;
    }

    /**
     * Reverse of toPersianDigits with the same one-for-one replacement. sendActivityQueue runs the
     * activity JSON through it before sending, so Persian digits in the queued records reach the
     * server as ASCII.
     */
    public static String toEnglishDigits(String message) {
        String[] englishDigits = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        String[] persianDigits = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        for (int i = 0; i < message.length(); i++) {
            int faIndex = Arrays.asList(persianDigits).indexOf(message.substring(i, i + 1));
            if (faIndex >= 0) {
                message = message.replace(persianDigits[faIndex], englishDigits[faIndex]);
            }
        }
        return message;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // the database is open only when storage was allowed
        if (database != null)
            database.close();
    }

    /**
     * Strips every character that is not 0 to 9, then parses the rest. "12,500 Rials" gives 12500.
     * \\d matches only ASCII digits here, so Persian digits are removed as well; use
     * toEnglishDigits first to keep them. Empty input, or more than 19 digits, makes parseLong
     * throw, and the result is 0.
     */
    public static Long toLongAmount(String text) {
        try {
            return Long.parseLong(text.replaceAll("[^\\d]", ""));
        } catch (Exception e) {
            e.printStackTrace();
            return Long.valueOf(0);
        }
    }

    /**
     * Groups thousands with the default locale's separator, so "1250000" gives "1,250,000". Input
     * that cannot be parsed yields "0" rather than "", because toLongAmount already turned it into
     * 0.
     */
    public static String formatAmount(String text) {
        try {
            return String.format("%,d", new Object[]{toLongAmount(text)});
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Posting to mainHandler lets network callbacks and background threads call this. It uses
     * appContext, so it works even when no activity is showing.
     */
    public static void showToast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(G.appContext, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Returns false when the flag was never written, and also when userInfoPrefs is still null,
     * since the NullPointerException is caught.
     */
    public static boolean isUserInfoSaved() {
        try {
            return userInfoPrefs.getBoolean("isUserInfoSaved", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when called before onCreate has set userInfoPrefs, so the flag is not stored in
     * that case.
     */
    public static void setUserInfoSaved(boolean value) {
        if (userInfoPrefs != null) {
            userInfoPrefs.edit().putBoolean("isUserInfoSaved", value).apply();
        }
    }

    /**
     * Prepends padCount zeros one at a time; a padCount of zero or less returns target unchanged.
     */
    public static String padLeftWithZeros(String target, int padCount) {
        for (int i = 0; i < padCount; i++) {
            target = "0" + target;
        }
        return target;
    }

    /**
     * Only NameNotFoundException is taken as "not installed"; GET_META_DATA simply asks for the
     * package's info.
     */
    public static boolean isPackageInstalled(String packageName) {
        PackageManager pm = appContext.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void ensureGuestSession(final String activityStatus, final String activityTime) {
        SharedPreferences appPrefs = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        final SharedPreferences.Editor appEdit = appPrefs.edit();
        String token = appPrefs.getString("token", "");
        String guestToken = appPrefs.getString("guest_token", "");
        String fcmToken = appPrefs.getString("fcm_token", "");
        // Guest verification is skipped in two cases: there is no user token but a guest token
        // already exists, or no FCM token has been stored yet. Example: token "", guest "abc" and
        // fcm "x" skip the request. In both cases the activity is still logged.
        if ((token.equals("") && !guestToken.equals("")) || fcmToken.equals("")) {
            logUserActivity(activityStatus, activityTime);
            return;
        }
        HashMap<String, String> fields = new HashMap();
        fields.put("fcmToken", appPrefs.getString("fcm_token", defaultFcmToken));
        fields.put("webserviceId", resources.getString(R.string.WebserviceID));
        // The device id is the Settings.Secure ANDROID_ID; with the model, OS and app version
        // fields it forms the form body of the request.
        fields.put("deviceId", Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        fields.put("osType", "Android");
        fields.put("deviceManufacturer", Build.MANUFACTURER);
        fields.put("deviceModel", Build.MODEL);
        fields.put("osVersion", Build.VERSION.RELEASE);
        fields.put("appVersion", getAppVersionName());
        new HttpRequestBuilder(appContext).setUrl(getHttpScheme() + "://app-api.example/api/verifyAsGuest").setMethod(1).setMode(1).setTimeout(40).setParams(fields).send(new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, String responseBody) {
                // An empty body changes no prefs. A non-Success status or malformed JSON clears
                // guest_token, so on the next call the skip condition fails and verification is
                // tried again.
                if (!responseBody.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                        if (status.equals("Success")) {
                            String token = jsonObject.getString("token");
                            appEdit.putString("guest_token", token);
                        } else {
                            String message = jsonObject.getString("errorMessage");
                            appEdit.putString("guest_token", "");
                            Log.i("LOG", "onSuccessResponse: guest entry error: " + message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        appEdit.putString("guest_token", "");
                        Log.i("LOG", "onSuccessResponse: guest entry exception: ", e);
                    }
                    appEdit.apply();
                }
                // Every outcome, including a failure, ends in logUserActivity. On the success
                // paths it runs after apply, so it already sees the new guest_token when no user
                // token exists.
                G.logUserActivity(activityStatus, activityTime);
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                // A failed request clears guest_token, so verification is retried on the next
                // call.
                appEdit.putString("guest_token", "");
                appEdit.apply();
                G.logUserActivity(activityStatus, activityTime);
                Log.i("LOG", "onSuccessResponse: data error: " + responseBody);
            }
        });
    }

    /**
     * Requests the initialize data and, in the callback, fills products and the version fields,
     * stores the activation flag, saves the whole response, maps product value keys to image
     * names, and downloads missing product, value and charity images in the background. The
     * request itself returns right away.
     */
    public static void fetchApplicationData() {
        sharePreferences = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
        HashMap<String, String> params = new HashMap();
        params.put("webserviceId", resources.getString(R.string.WebserviceID));
        params.put("appVersion", String.valueOf(getAppVersionCode()));
        new HttpRequestBuilder(appContext).setUrl(getHttpScheme() + "://services.example/services/v3/EasyCharge/applicationInitializeDataNew").setMethod(1).setTimeout(30).setMode((byte) 1).setParams((Map) params).send(new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, String responseBody) {
                JSONArray charities;
                int i;
                boolean isActive;
                try {
                    Log.i("LOG", "content response: " + responseBody);
                    // The "disable" flag in disable_preferences is the opposite of
                    // activation.status, and the server's message is saved next to it even when
                    // activation is true.
                    SharedPreferences.Editor disableEdit = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE).edit();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    products = jsonObject.getJSONArray("products");
                    // Each section is read from a new parse of responseBody. A missing key throws
                    // JSONException and skips every later step, including shareEdit.apply, so
                    // "data" is stored only when the whole response parses. Fields set before the
                    // failure, such as products or the versions, keep their new values.
                    JSONObject jsonObject2 = new JSONObject(responseBody);
                    JSONObject updateData = jsonObject2.getJSONObject("updateData");
                    minSupportedVersion = updateData.getInt("minVersion");
                    latestVersion = updateData.getInt("version");
                    updateDownloadUrl = updateData.getString("downloadURL");
                    // Every "https" in the download URL is rewritten to the scheme from
                    // getHttpScheme.
                    updateDownloadUrl = updateDownloadUrl.replace("https", G.getHttpScheme());

                    JSONObject activation = new JSONObject(responseBody).getJSONObject("activation");
                    isActive = activation.getBoolean("status");
                    String errorMessage = activation.getString("message");
                    if (isActive) {
                        disableEdit.putBoolean("disable", false);
                    } else {
                        disableEdit.putBoolean("disable", true);
                    }
                    disableEdit.putString("error_message", errorMessage);
                    disableEdit.apply();
                    charities = new JSONObject(responseBody).getJSONArray("charities");
                    SharedPreferences.Editor shareEdit = G.sharePreferences.edit();
                    // The whole response is saved as "data", which getUssdPrefix,
                    // findPackageIdAndCode and findPackagePrice later prefer over the bundled
                    // asset.
                    shareEdit.putString("data", jsonObject.toString());
                    for (i = 0; i < products.length(); i++) {
                        JSONObject productObject = products.getJSONObject(i);
                        final String productKey = productObject.getString("key");
                        // The internetPackages product holds its values as an object with
                        // categorizedFormat, as the package lookups read it, so
                        // getJSONArray("values") would throw for it; it is skipped here.
                        if (!productKey.equals("internetPackages")) {
                            final String imageUrl = productObject.getString("imageUrl");
                            final String imageId = productObject.getString("imageId");
                            File directory = new ContextWrapper(G.appContext).getDir("imageDir", Context.MODE_PRIVATE);
                            // The file name joins key, imageId and ".jpg". A changed imageId gives
                            // a new name and so a fresh download, while an existing file with the
                            // same name is not fetched again.
                            final File imageFile = new File(directory, productKey + imageId + ".jpg");
                            // The canonical path check keeps every written file inside imageDir. A
                            // key such as "../x" would resolve outside it, so that image is
                            // skipped.
                            if (isInsideDirectory(directory, imageFile) && !imageFile.exists()) {
                                // Each missing image downloads on its own thread while parsing
                                // continues. A body that cannot be decoded gives a null bitmap,
                                // and compress then throws, which the inner catch logs.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            HttpURLConnection connection = (HttpURLConnection) new URL(
                                                    imageUrl.replace("https", G.getHttpScheme())
                                            ).openConnection();
                                            connection.setDoInput(true);
                                            connection.connect();
                                            Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                                            connection.disconnect();
                                            FileOutputStream fos = null;
                                            try {
                                                fos = new FileOutputStream(imageFile);
                                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                if (fos != null) {
                                                    try {
                                                        fos.close();
                                                    } catch (IOException e2) {
                                                        e2.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (MalformedURLException mErr) {
                                            mErr.printStackTrace();
                                            Log.i("LOG", "run: malformed: ", mErr);
                                        } catch (IOException ioErr) {
                                            ioErr.printStackTrace();
                                            Log.i("LOG", "run: io: ", ioErr);
                                        }
                                    }
                                }).start();
                            }
                            JSONArray jsonArray = productObject.getJSONArray("values");
                            for (int z = 0; z < jsonArray.length(); z++) {
                                JSONObject valueObject = jsonArray.getJSONObject(z);
                                String key = valueObject.getString("key");
                                final String valueImageId = valueObject.getString("imageId");
                                String valueImageUrl = valueObject.getString("imageUrl");
                                File valueImageFile = new File(directory, key + valueImageId + ".jpg");
                                // Maps the lowercased value key to key plus imageId, the base name
                                // of its image file. Example: key "MCI" with imageId "7" stores
                                // "mci" -> "MCI7", so the file name can be rebuilt from the key
                                // alone.
                                shareEdit.putString(key.toLowerCase(), key + valueImageId);
                                if (isInsideDirectory(directory, valueImageFile) && !valueImageFile.exists()) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                HttpURLConnection connection = (HttpURLConnection) new URL(valueImageUrl.replace("https", G.getHttpScheme())).openConnection();
                                                connection.setDoInput(true);
                                                connection.connect();
                                                Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                                                connection.disconnect();
                                                FileOutputStream fos = null;
                                                try {
                                                    fos = new FileOutputStream(valueImageFile);
                                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                    Log.i("LOG", "saveImageToInternalStorage: ", e);
                                                } finally {
                                                    if (fos != null) {
                                                        try {
                                                            fos.close();
                                                        } catch (IOException e2) {
                                                            e2.printStackTrace();
                                                        }
                                                    }
                                                }
                                            } catch (MalformedURLException mErr) {
                                                mErr.printStackTrace();
                                                Log.i("LOG", "run: malformed: ", mErr);
                                            } catch (IOException ioErr) {
                                                ioErr.printStackTrace();
                                                Log.i("LOG", "run: io: ", ioErr);
                                            }
                                        }
                                    }).start();
                                }
                            }
                        }
                    }
                    // Charity logos follow the same rule, but the file name joins the charity name
                    // with its logoId. Each item is re-parsed from its string form before reading.
                    for (i = 0; i < charities.length(); i++) {
                        JSONObject charity = new JSONObject(charities.get(i).toString());
                        String logoId = charity.getString("logoId");
                        String title = charity.getString("name");
                        String logoUrl = charity.getString("logoUrl");
                        File charityDirectory = new ContextWrapper(G.appContext).getDir("imageDir", Context.MODE_PRIVATE);
                        File imageFile = new File(charityDirectory, title + logoId + ".jpg");
                        if (isInsideDirectory(charityDirectory, imageFile) && !imageFile.exists()) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        HttpURLConnection connection = (HttpURLConnection) new URL(logoUrl.replace("https", G.getHttpScheme())).openConnection();
                                        connection.setDoInput(true);
                                        connection.connect();
                                        Bitmap bitmap = BitmapFactory.decodeStream(connection.getInputStream());
                                        connection.disconnect();
                                        FileOutputStream fos = null;
                                        try {
                                            fos = new FileOutputStream(imageFile);
                                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            Log.i("LOG", "saveImageToInternalStorage: ", e);
                                        } finally {
                                            if (fos != null) {
                                                try {
                                                    fos.close();
                                                } catch (IOException e2) {
                                                    e2.printStackTrace();
                                                }
                                            }
                                        }
                                    } catch (MalformedURLException mErr) {
                                        mErr.printStackTrace();
                                        Log.i("LOG", "run: malformed: ", mErr);
                                    } catch (IOException ioErr) {
                                        ioErr.printStackTrace();
                                        Log.i("LOG", "run: io: ", ioErr);
                                    }
                                }
                            }).start();
                        }
                    }
                    // A single apply writes "data" and all the value-key mappings together, and
                    // only after every loop has finished.
                    shareEdit.apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("LOG", "initialize product exception: ", e);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                // A failed request is only logged. Any "data" stored by an earlier run stays and
                // keeps serving the lookups below.
                Log.i("LOG", "initialize product  failure: " + responseBody);
            }
        });
    }

    /**
     * A separator is appended to the base path so that a sibling such as "imageDir2/x" does not
     * pass as inside "imageDir". Canonical paths resolve ".." and links. An IOException returns
     * false, so the file is skipped.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            String base = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Prefers the stored "data" response and falls back to the bundled asset when nothing is
     * stored. The asset is read even when "data" exists. A missing paymentGateways or ussdPrefix
     * key returns the hard-coded prefix.
     */
    public static String getUssdPrefix() {
        try {
            sharePreferences = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
            String data = sharePreferences.getString("data", "");
            String assetData = readAssetFile("assumptions/applicationInitializeDataNew.json");
            JSONObject jsonObject = data.equals("") ? new JSONObject(assetData) : new JSONObject(data);
            return jsonObject.getJSONObject("paymentGateways").getString("ussdPrefix");
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "ussdPref: G exception: ", e);
            return "*733*4*97*";
        }
    }

    /**
     * Reads the asset in one read into a buffer sized by available() and decodes it as UTF-8. An
     * IOException returns null.
     */
    public static String readAssetFile(String fileName) {
        try {
            InputStream is = resources.getAssets().open(fileName);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            return new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * A network that is still connecting counts as available, and no active network means false.
     */
    public static boolean isNetworkAvailable() {
        NetworkInfo networkInfo = ((ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return false;
        }
        return true;
    }

    /**
     * The offset is chosen by the month value from DateFormatter: above 6 uses GMT+3:30, otherwise
     * GMT+4:30. Neither hour nor minute is zero-padded, so 9:05 comes out as "9:5".
     */
    public static String getCurrentTime() {
        Calendar gmtTime;
        if (Integer.parseInt(DateFormatter.getMonth()) > 6) {
            gmtTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+3:30"));
        } else {
            gmtTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+4:30"));
        }
        String hr = String.valueOf(gmtTime.get(Calendar.HOUR_OF_DAY));
        String min = String.valueOf(gmtTime.get(Calendar.MINUTE));
        return hr + ":" + min;
    }

    /**
     * Uses the device's default calendar and time zone, with no zero-padding: day 7 of month 3
     * gives "year/3/7". Calendar.MONTH counts from 0, hence the +1.
     */
    public static String getCurrentDate() {
        Calendar probe = Calendar.getInstance();
        int dayOfMonth = probe.get(Calendar.DATE);
        int month = probe.get(Calendar.MONTH) + 1;
        int year = probe.get(Calendar.YEAR);
        String stringOfDate = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(dayOfMonth);
        return stringOfDate;
    }

    public static boolean validateCellphone(String cellphone, String productKind, boolean showToast) {
        boolean isValid = true;
        String message = "";
        // Later checks overwrite message, so when several fail the last failing check sets the
        // text that is shown. Example: a 10-digit number with kind "MTN" shows the MTN message.
        if (cellphone == null || TextUtils.isEmpty(cellphone) || cellphone.length() < 11) {
            message = resources.getString(R.string.incorrect_cellphone);
            isValid = false;
        }
        // MCI accepts 091 followed by eight digits, or 0990 followed by seven digits; both forms
        // are eleven digits long.
        if (productKind.equals("MCI") && !cellphone.matches("(([0]{1}[9]{1}[1]{1})([0-9]{8}))|(([0]{1}[9]{2}[0]{1})([0-9]{7}))")) {
            message = resources.getString(R.string.incorrect_mci_cellphone);
            isValid = false;
        }
        // MTN accepts 093, 090 or 094 followed by eight digits.
        if (productKind.equals("MTN") && !cellphone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
            message = resources.getString(R.string.incorrect_mtn_cellphone);
            isValid = false;
        }
        // RTL and WiMax check only the prefix (092 and 094), so their length rests on the earlier
        // check of at least 11 characters.
        if (productKind.equals("RTL") && !cellphone.startsWith("092")) {
            message = resources.getString(R.string.incorrect_rtl_cellphone);
            isValid = false;
        }
        if (productKind.equals("WiMax") && !cellphone.startsWith("094")) {
            message = resources.getString(R.string.incorrect_wimax_cellphone);
            isValid = false;
        }
        // An empty kind accepts 09 followed by one of 0, 1, 2, 3, 4 or 9 and then eight digits.
        // Any other kind string, apart from the length check, passes.
        if (productKind.equals("") && !cellphone.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
            message = resources.getString(R.string.incorrect_cellphone);
            isValid = false;
        }
        // The toast uses the long duration and appContext, and it must run on the main thread,
        // unlike showToast.
        if (showToast && !isValid) {
            Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
        }
        return isValid;
    }

    /**
     * Returns "id;ussdCode" for the package whose name equals smsBody exactly, or "" when there is
     * no match or a JSON error. The text before the first "-", trimmed, picks the category under
     * the operator's categorizedFormat object.
     */
    public static String findPackageIdAndCode(String smsBody, String operatorKey) {
        String[] splitPackageDetails = smsBody.split("-");
        String separator = "";
        String packageId = "";
        String packageCode = "";
        try {
            sharePreferences = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
            String data = sharePreferences.getString("data", "");
            String assetData = readAssetFile("assumptions/applicationInitializeDataNew.json");
            JSONObject jsonObject = data.equals("") ? new JSONObject(assetData) : new JSONObject(data);
            JSONArray products = jsonObject.getJSONArray("products");
            JSONArray packages = null;
            for (int i = 0; i < products.length(); i++) {
                JSONObject productObject = products.getJSONObject(i);
                if (productObject.getString("key").equals("internetPackages")) {
                    JSONObject operatorPackages = productObject.getJSONObject("values").getJSONObject("categorizedFormat").getJSONObject(operatorKey);
                    // Example: smsBody "Monthly - 5GB" picks category "Monthly", and only a
                    // package named exactly "Monthly - 5GB" matches. A missing operator key throws
                    // JSONException, which is caught, and the result is "".
                    if (operatorPackages.has(splitPackageDetails[0].trim())) {
                        packages = operatorPackages.getJSONArray(splitPackageDetails[0].trim());
                    }
                }
            }
            if (packages != null) {
                for (int i2 = 0; i2 < packages.length(); i2++) {
                    JSONObject packageObject = packages.getJSONObject(i2);
                    String accuratePackageName = packageObject.getString("name");
                    // When several packages share that name, the last one wins, because the loop
                    // does not stop at a match.
                    if (accuratePackageName.equals(smsBody)) {
                        packageCode = packageObject.getString("ussdCode");
                        packageId = packageObject.getString("id");
                        separator = ";";
                    } else if (accuratePackageName.equals("")) {
                        Toast.makeText(currentActivity, resources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "read package id from sms exception in G: ", e);
        }
        return packageId + separator + packageCode;
    }

    /**
     * Same lookup as findPackageIdAndCode, returning the matching package's price string, or ""
     * when none matches or the JSON cannot be read.
     */
    public static String findPackagePrice(String smsBody, String operatorKey) {
        String[] splitPackageDetails = smsBody.split("-");
        String packagePrice = "";
        try {
            sharePreferences = appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);
            String data = sharePreferences.getString("data", "");
            String assetData = readAssetFile("assumptions/applicationInitializeDataNew.json");
            JSONObject jsonObject = data.equals("") ? new JSONObject(assetData) : new JSONObject(data);
            JSONArray products = jsonObject.getJSONArray("products");
            JSONArray packages = null;
            for (int i = 0; i < products.length(); i++) {
                JSONObject productObject = products.getJSONObject(i);
                if (productObject.getString("key").equals("internetPackages")) {
                    JSONObject operatorPackages = productObject.getJSONObject("values").getJSONObject("categorizedFormat").getJSONObject(operatorKey);
                    if (operatorPackages.has(splitPackageDetails[0].trim())) {
                        packages = operatorPackages.getJSONArray(splitPackageDetails[0].trim());
                    }
                }
            }
            if (packages != null) {
                for (int i2 = 0; i2 < packages.length(); i2++) {
                    JSONObject packageObject = packages.getJSONObject(i2);
                    String accuratePackageName = packageObject.getString("name");
                    if (accuratePackageName.equals(smsBody)) {
                        packagePrice = packageObject.getString("price");
                    } else if (accuratePackageName.equals("")) {
                        Toast.makeText(currentActivity, resources.getString(R.string.unavailable_now), Toast.LENGTH_LONG).show();
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "read package amount from sms exception in G: ", e);
        }
        return packagePrice;
    }

    /**
     * Appends one record, holding the current local time and the given status, to the queue stored
     * under "activities". It then splits the whole queue into batches of ten, replaces
     * activityBatches and starts sending from batch 0. At least one batch always exists, because a
     * record is always added first.
     */
    public static void logUserActivity(final String activityStatus, final String activityTime) {
        try {
            SharedPreferences appPrefs = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            final SharedPreferences.Editor appEdit = appPrefs.edit();
            String token = appPrefs.getString("token", "");
            String activities = appPrefs.getString("activities", "");
            JSONArray activityArray = null;
            // user_activity_mode and wait_time (120000) are written with the queue on every call.
            appEdit.putBoolean("user_activity_mode", true);
            appEdit.putInt("wait_time", 120000);
            if (activities.equals("")) {
                activityArray = new JSONArray();
            } else {
                activityArray = new JSONArray(activities);
            }
            // Without a user token the guest token is used, and the bearer header may be empty
            // when neither exists.
            if (token.equals("")) {
                token = appPrefs.getString("guest_token", "");
            }
            Date newDate = Calendar.getInstance().getTime();
            // The time is formatted in the device's default time zone and locale. Its digits may
            // be non-ASCII, which is why sendActivityQueue converts them.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String newDateString = dateFormat.format(newDate);
            JSONObject activitiesJsonObject = new JSONObject();
            activitiesJsonObject.put("time", newDateString);
            activitiesJsonObject.put("status", activityStatus);
            activityArray.put(activitiesJsonObject);
            appEdit.putString("activities", String.valueOf(activityArray));
            appEdit.apply();
            // Split the queued activities into batches of ten; the remainder forms the last batch.
            int arrayLength = activityArray.length();
            int arrayCount = 1;
            ArrayList<JSONArray> arrayOfArrays = new ArrayList();
            int j = 0;
            int b = 0;
            // Trace with 23 records: at i=9 batch 0..9 is cut (b=10, j=1, arrayCount=2); at i=19
            // batch 10..19 (b=20, j=2, arrayCount=3); since 23 < 30 and i=22 is last, 20..22 forms
            // the final batch. With exactly 20 records, arrayEnding is 20, so no empty batch is
            // added.
            for (int i = 0; i < arrayLength; i++) {
                int a = i + 1;
                if (a == b + 10) {
                    JSONArray activitiesSplit = new JSONArray();
                    int c = j * 10;
                    for (int k = c; k < b + 10; k++) {
                        activitiesSplit.put(activityArray.get(k));
                    }
                    arrayOfArrays.add(activitiesSplit);
                    b += 10;
                    j = arrayCount;
                    arrayCount++;
                }
                if (arrayLength < arrayCount * 10) {
                    int arrayEnding = j * 10;
                    if (arrayLength > arrayEnding && i == arrayLength - 1) {
                        JSONArray activitiesSplit2 = new JSONArray();
                        for (int l = arrayEnding; l < arrayLength; l++) {
                            activitiesSplit2.put(activityArray.get(l));
                        }
                        arrayOfArrays.add(activitiesSplit2);
                        arrayCount++;
                    }
                }
            }
            // The copied list shares the same JSONArray objects as arrayOfArrays, which
            // sendActivityQueue relies on when it removes confirmed batches.
            activityBatches = new ArrayList(arrayOfArrays);
            sendActivityQueue(activityStatus, activityTime, 0, token, arrayOfArrays);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "updateUserActivity: update oreo exception: ", e);
            // When the queue cannot be read or built during an exit, the app still exits at once,
            // and nothing is sent.
            if (activityStatus.equals("exit")) {
                System.exit(0);
            }
        }
    }

    // Sends one batch; after a success the next batch follows and the unsent ones are stored again.
    private static void sendActivityQueue(final String status, final String time, final int index, final String token, final ArrayList<JSONArray> batches) {
        final SharedPreferences appPrefs = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        HashMap<String, String> fields = new HashMap();
        // Only the batch at index is sent, as one form field of JSON text with Persian digits
        // converted to ASCII.
        fields.put("activities", G.toEnglishDigits(String.valueOf(batches.get(index))));
        HashMap<String, String> headers = new HashMap();
        headers.put("Authorization", "Bearer " + token);
        headers.put("Accept", "application/json");
        final SharedPreferences.Editor appEdit = appPrefs.edit();
        // The stored queue is emptied before the request. Every callback path below writes
        // activityBatches back, so records are lost only if the process dies in between.
        appEdit.putString("activities", "");
        appEdit.apply();
        new HttpRequestBuilder(appContext).setUrl(getHttpScheme() + "://app-api.example/api/updateUserActivity").setMethod(1).setMode(1).setHeaders(headers).setParams(fields).send(new JsonResponseCallback() {
            @Override
            public void onSuccess(JSONObject response, String responseBody) {
                if (!responseBody.equals("")) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        String status2 = jsonObject.has("status") ? jsonObject.getString("status") : "";
                        if (status2.equals("Success")) {
                            Log.i("LOG", "activities queue content: " + responseBody);
                            // JSONArray does not override equals, so remove finds the batch by
                            // identity; this works because activityBatches holds the same objects
                            // as batches.
                            G.activityBatches.remove(batches.get(index));
                            // The next batch is started before the remainder is written back. That
                            // request empties the stored queue first, and the write below then
                            // restores every unconfirmed batch, including the one now in flight.
                            if (index < batches.size() - 1) {
                                int nextIndex = index + 1;
                                G.sendActivityQueue(status, time, nextIndex, token, batches);
                            }
                            try {
                                Log.i("LOG", "activitiesQueue: try: " + appPrefs.getString("activities", ""));
                                JSONArray reservedActivityArray = new JSONArray();
                                for (int i = 0; i < G.activityBatches.size(); i++) {
                                    JSONArray tempArray = new JSONArray(String.valueOf(G.activityBatches.get(i)));
                                    for (int j = 0; j < tempArray.length(); j++) {
                                        reservedActivityArray.put(tempArray.get(j));
                                    }
                                }
                                appEdit.putString("activities", String.valueOf(reservedActivityArray));
                                appEdit.apply();
                                G.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // On success the exit happens only after the last batch,
                                        // one second later, which leaves time for the apply above.
                                        if (status.equals("exit") && index == batches.size() - 1) {
                                            Log.i("LOG", "activitiesQueue: success exit");
                                            G.isExiting = true;
                                            System.exit(0);
                                        }
                                    }
                                }, 1000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("LOG", "activitiesQueue success array exception: ", e);
                            }
                        } else {
                            // A non-Success status keeps the batch in activityBatches, so it is
                            // stored again and sent on the next logUserActivity call. An "exit"
                            // flush still exits after one second.
                            Log.i("LOG", "activitiesQueue error: " + jsonObject.getString("errorMessage"));
                            try {
                                JSONArray reservedActivityArray = new JSONArray();
                                for (int i = 0; i < G.activityBatches.size(); i++) {
                                    JSONArray tempArray = new JSONArray(String.valueOf(G.activityBatches.get(i)));
                                    for (int j = 0; j < tempArray.length(); j++) {
                                        reservedActivityArray.put(tempArray.get(j));
                                    }
                                }
                                appEdit.putString("activities", String.valueOf(reservedActivityArray));
                                appEdit.apply();
                                G.mainHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (status.equals("exit")) {
                                            G.isExiting = true;
                                            System.exit(0);
                                        }
                                    }
                                }, 1000);
                            } catch (JSONException e3) {
                                e3.printStackTrace();
                                Log.i("LOG", "activitiesQueue: else exception: ", e3);
                            }
                        }
                    } catch (Exception e5) {
                        e5.printStackTrace();
                        Log.i("LOG", "activitiesQueue exception: ", e5);
                        // This catch also covers exceptions thrown from the success branch, and it
                        // stores the remainder again in the same way.
                        try {
                            JSONArray reservedActivityArray2 = new JSONArray();
                            for (int i2 = 0; i2 < G.activityBatches.size(); i2++) {
                                JSONArray tempArray = new JSONArray(String.valueOf(G.activityBatches.get(i2)));
                                for (int j2 = 0; j2 < tempArray.length(); j2++) {
                                    reservedActivityArray2.put(tempArray.get(j2));
                                }
                            }
                            appEdit.putString("activities", String.valueOf(reservedActivityArray2));
                            appEdit.apply();
                            G.mainHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (status.equals("exit")) {
                                        G.isExiting = true;
                                        System.exit(0);
                                    }
                                }
                            }, 1000);
                        } catch (JSONException e7) {
                            e5.printStackTrace();
                            Log.i("LOG", "activitiesQueue exception 1: ", e7);
                        }
                    }
                } else {
                    // An empty answer stores the batches again as a failure does.
                    onFailure(200, responseBody);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseBody) {
                try {
                    Log.i("LOG", "activitiesQueue onFailureResponse: " + responseBody);
                    JSONArray activityArray2 = new JSONArray();
                    for (int i = 0; i < G.activityBatches.size(); i++) {
                        JSONArray tempArray = new JSONArray(String.valueOf(G.activityBatches.get(i)));
                        for (int j = 0; j < tempArray.length(); j++) {
                            activityArray2.put(tempArray.get(j));
                        }
                    }
                    appEdit.putString("activities", String.valueOf(activityArray2));
                    appEdit.apply();
                    G.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (status.equals("exit")) {
                                G.isExiting = true;
                                System.exit(0);
                            }
                        }
                    }, 1000);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("LOG", "activitiesQueue onFailureResponse exception: ", e);
                }
            }
        });
    }

    /**
     * Dialogs fill the screen width unless the device is in landscape on a screen larger than
     * normal; then the width is fixed at 400 raw pixels, not dp.
     */
    public static void resizeDialogWidth(Dialog dialog) {
        int screenSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int screenOrientation = resources.getConfiguration().orientation;
        int desiredWidth = WindowManager.LayoutParams.MATCH_PARENT;
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        if (screenOrientation != Configuration.ORIENTATION_LANDSCAPE || screenSize <= Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            lp.width = desiredWidth;
        } else {
            desiredWidth = 400;
            lp.width = desiredWidth;
        }
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * An unknown kind falls back to DIP. The result is truncated, so 15 dp at density 2.0 gives
     * 30, and at density 1.5 with 15.5 dp gives 23.
     */
    public static int toPixels(String kind, float value) {
        int valueType = TypedValue.COMPLEX_UNIT_DIP;
        switch (kind) {
            case "DIP":
                valueType = TypedValue.COMPLEX_UNIT_DIP;
                break;
            case "PX":
                valueType = TypedValue.COMPLEX_UNIT_PX;
                break;
            case "SP":
                valueType = TypedValue.COMPLEX_UNIT_SP;
                break;
        }
        return (int) TypedValue.applyDimension(valueType, value, resources.getDisplayMetrics());
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Without a focused view, a new unattached View is used, so there is always a view to ask
        // for a window token.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the manifest versionName. fetchApplicationData sends the version code instead, and
     * ensureGuestSession sends this name.
     */
    public static String getAppVersionName() {
        try {
            return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "app version name not found exception";
        }
    }

    public static int getAppVersionCode() {
        try {
            PackageInfo pInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            // From API 28 the long version code is read and cast to int. A missing package returns
            // 1000.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) pInfo.getLongVersionCode();
            }
            return pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 1000;
        }
    }

    public static void pickContactPhone(Activity activity, Intent data, final EditText phone) {
        final ArrayList<JSONObject> contactsList = new ArrayList();
        // The cursor covers the contact URI returned by the picker, and an empty cursor does
        // nothing. contactsList is shared across every row, so with several contacts the numbers
        // collected accumulate.
        final Cursor c = activity.managedQuery(data.getData(), null, null, null, null);
        ContentResolver contentResolver = activity.getContentResolver();
        if (c.getCount() > 0) {
            int duplicateItem = 0;
            while (c.moveToNext()) {
                String contactId = c.getString(c.getColumnIndex("_id"));
                final String name = c.getString(
                        c.getColumnIndex("display_name")
                );
                // has_phone_number is read as text and parsed; 0 skips straight to the toast with
                // no dialog.
                int hasNumber = Integer.parseInt(
                        c.getString(
                                c.getColumnIndex("has_phone_number")
                        )
                );
                if (hasNumber > 0) {
                    final Cursor phones = contentResolver.query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            "contact_id = ?", new String[]{contactId}, null
                    );
                    // The dialog is built and shown before the numbers are read. It is dismissed
                    // later when none or exactly one valid number is found.
                    final Dialog dialog = new Dialog(currentActivity, R.style.BrineNoTranslucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setCancelable(true);
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.dialog_phone_number);
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                    lp.copyFrom(dialog.getWindow().getAttributes());
                    lp.width = toPixels("DIP", 350.0f);
                    dialog.getWindow().setAttributes(lp);
                    TextView txtContactName = (TextView) dialog.findViewById(R.id.txtContactName);
                    LinearLayout layoutContent = (LinearLayout) dialog.findViewById(R.id.layoutContent);
                    txtContactName.setText(name);
                    dialog.show();
                    while (phones.moveToNext()) {
                        int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                        String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "");
                        // Numbers with a +98 or 98 prefix are rewritten to a leading 0. Example:
                        // "+98 912 000 0000" loses its spaces, then "+98", giving "9120000000",
                        // and becomes "09120000000".
                        if (phoneNumber.startsWith("+98") || phoneNumber.startsWith("98")) {
                            phoneNumber = phoneNumber.replaceFirst("^\\+?98", "").trim();
                            if (!phoneNumber.startsWith("0")) {
                                phoneNumber = "0" + phoneNumber;
                            }
                        }
                        // duplicateItem becomes 1 and the loop stops at the first saved number
                        // that matches; otherwise it is reset to 0 after each entry. It stays at
                        // its last value when the list is empty.
                        for (JSONObject savedContact : contactsList) {
                            try {
                                if (savedContact.getString("cellphone").trim().equals(phoneNumber)) {
                                    duplicateItem = 1;
                                    break;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("LOG", "getContactList: get contact list for check if valid exception: ", e);
                            }
                            duplicateItem = 0;
                        }
                        // Only new numbers of the form 09, then one of 0, 1, 2, 3, 4 or 9, then
                        // eight digits are kept, so landlines and other formats never appear.
                        if (duplicateItem == 0 && phoneNumber.matches("([0]{1}[9]{1}[012349]{1})([0-9]{8})")) {
                            JSONObject currentContact = new JSONObject();
                            try {
                                currentContact.put("cellphone", phoneNumber);
                                currentContact.put("type", phoneType);
                                contactsList.add(currentContact);
                            } catch (JSONException e2) {
                                e2.printStackTrace();
                                Log.i("LOG", "getContactList: add params to json contact list: ", e2);
                            }
                        }
                    }
                    phones.close();
                    // With no valid numbers, the dialog closes and a toast explains why.
                    if (contactsList.size() == 0) {
                        dialog.dismiss();
                        Toast.makeText(currentActivity, resources.getString(R.string.no_contact_phone_number), Toast.LENGTH_LONG).show();
                    }
                    for (int i = 0; i < contactsList.size(); i++) {
                        JSONObject currentContact = contactsList.get(i);
                        try {
                            int phoneType = currentContact.getInt("type");
                            final String phoneNumber = currentContact.getString("cellphone");
                            int itemIcon = R.drawable.ic_other;
                            // The icon follows the phone type; work mobile shares the work icon,
                            // and any other type keeps ic_other.
                            switch (phoneType) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    itemIcon = R.drawable.ic_home;
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    itemIcon = R.drawable.ic_mobile_contact;
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    itemIcon = R.drawable.ic_work_number;
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
                                    itemIcon = R.drawable.ic_fax;
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                                    itemIcon = R.drawable.ic_work_number;
                                    break;
                            }
                            // Two or more numbers get clickable rows with type and operator icons.
                            // With exactly one, the EditText is filled directly and the dialog
                            // closes.
                            if (contactsList.size() > 1) {
                                LinearLayout mainLinearLayout = new LinearLayout(currentActivity);
                                mainLinearLayout.setPadding(10, 10, 10, 10);
                                mainLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                                mainLinearLayout.setGravity(Gravity.CENTER);
                                mainLinearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                                ImageView itemImage = new ImageView(currentActivity);
                                itemImage.setImageResource(itemIcon);
                                LinearLayout.LayoutParams itemImageParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                itemImageParams.setMargins(0, 0, toPixels("DIP", 15.0f), 0);
                                itemImage.setLayoutParams(itemImageParams);
                                final NaskhTextView txtPhone = new NaskhTextView(currentActivity);
                                txtPhone.setText(phoneNumber);
                                txtPhone.setTextSize(18.0f);
                                txtPhone.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                                txtPhone.setTextColor(resources.getColor(R.color.black));
                                txtPhone.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.6f));
                                ImageView imgOperator = new ImageView(currentActivity);
                                setOperatorIcon(phoneNumber, imgOperator);
                                int operatorWidth = toPixels("DIP", 30.0f);
                                int operatorHeight = toPixels("DIP", 30.0f);
                                imgOperator.setLayoutParams(new LinearLayout.LayoutParams(operatorWidth, operatorHeight));
                                mainLinearLayout.addView(itemImage);
                                mainLinearLayout.addView(txtPhone);
                                mainLinearLayout.addView(imgOperator);
                                LinearLayout divider = new LinearLayout(currentActivity);
                                divider.setBackgroundColor(resources.getColor(R.color.divider));
                                divider.setLayoutParams(
                                        new LinearLayout.LayoutParams(
                                                LinearLayout.LayoutParams.MATCH_PARENT, 2)
                                );
                                layoutContent.addView(mainLinearLayout);
                                layoutContent.addView(divider);
                                mainLinearLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A click fills the EditText only for numbers of at most
                                        // 11 characters; longer ones show a toast and the dialog
                                        // stays open.
                                        if (phoneNumber.length() <= 11) {
                                            setCellphoneText(txtPhone.getText().toString(), phone);
                                            dialog.dismiss();
                                            return;
                                        }
                                        Toast.makeText(
                                                currentActivity,
                                                resources.getString(R.string.more_than_11_character),
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                });
                            } else {
                                setCellphoneText(phoneNumber, phone);
                                dialog.dismiss();
                            }
                        } catch (JSONException e3) {
                            e3.printStackTrace();
                            Log.i("LOG", "getContactList: create and set contact list exception: ", e3);
                        }
                    }
                } else {
                    Toast.makeText(currentActivity, resources.getString(R.string.no_contact_phone_number), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private static void setCellphoneText(String cellphone, EditText phone) {
        // All whitespace is removed, and a leading "+98" becomes "0". The cursor is then put after
        // the last character.
        cellphone = cellphone.replaceAll("\\s", "");
        if (cellphone.startsWith("+98")) {
            cellphone = cellphone.replace("+98", "0");
        }
        phone.setText(cellphone);
        phone.setSelection(cellphone.length());
    }

    private static void setOperatorIcon(String phoneNumber, ImageView imgOperator) {
        // 091 and 099 get the MCI icon, 093 and 090 the MTN one, and 092 the RTL contact icon. Any
        // other prefix hides the view but keeps its space in the row.
        if (!phoneNumber.startsWith("091") && !phoneNumber.startsWith("099")) {
            if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090")) {
                imgOperator.setImageResource(R.drawable.operator_mtn);
                return;
            } else if (phoneNumber.startsWith("092")) {
                imgOperator.setImageResource(R.drawable.rtl_contact);
                return;
            } else {
                imgOperator.setImageResource(R.drawable.operator_rtl);
                imgOperator.setVisibility(View.INVISIBLE);
                return;
            }
        }
        imgOperator.setImageResource(R.drawable.mci_contact);
    }

    public static void takeScreenshot(Dialog receiptDialog, int borderMode, int shareMode) {
        String filePath = Environment.getExternalStorageDirectory().toString() + "/receipt.jpg";
        try {
            Bitmap screenBitmap;
            File screenshotFile;
            View v = receiptDialog.getWindow().getDecorView().getRootView();
            v.setDrawingCacheEnabled(true);
            // The dialog's whole window, decor included, is copied from the drawing cache before
            // the cache is turned off.
            Bitmap originalBitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.setDrawingCacheEnabled(false);
            // The lower part of the receipt is cut off before sharing.
            if (shareMode == 0) {
                // shareMode 0 cuts the bottom 32 percent: a 1000-pixel-high capture loses 320 rows
                // and keeps 680. Any other mode cuts a fifth, keeping 800 of 1000.
                int cutOffHeight = (int) (((double) originalBitmap.getHeight()) * 0.32d);
                screenBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight() - cutOffHeight);
            } else {
                int storyCutOffHeight = originalBitmap.getHeight() / 5;
                screenBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight() - storyCutOffHeight);
            }

            screenshotFile = new File(filePath);
            if (screenshotFile.exists()) {
                screenshotFile.delete();
                screenshotFile.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(screenshotFile);
            // A borderMode other than 0 writes the uncropped capture, so the crop above only
            // matters for borderMode 0. Both write JPEG at full quality to receipt.jpg at the root
            // of external storage, replacing any earlier file.
            if (borderMode == 0) {
                screenBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            } else {
                originalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
            shareFile(screenshotFile);
        } catch (Throwable screenshotException) {
            screenshotException.printStackTrace();
            Log.i("LOG", "takeScreenshot: exception: ", screenshotException);
        }
    }

    public static void shareFile(File file) {
        try {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("image/*");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            currentActivity.startActivity(Intent.createChooser(share, resources.getString(R.string.shareApp) + " " + appName));
        } catch (Exception exception) {
            exception.printStackTrace();
            // Any failure, such as a null currentActivity or no app to receive the share, ends in
            // a toast through showToast.
            showToast(resources.getString(R.string.unknown_error));
        }
    }

    public static void shareText(String subject, String body) {
        Intent txtIntent = new Intent(Intent.ACTION_SEND);
        txtIntent.setType("text/plain");
        txtIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        txtIntent.putExtra(Intent.EXTRA_TEXT, body);
        // Unlike shareFile, no exception is caught here, so currentActivity must be set.
        currentActivity.startActivity(Intent.createChooser(txtIntent, resources.getString(R.string.shareApp)));
    }

    public static void logout(Activity activity) {
        SharedPreferences.Editor appEdit = appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE).edit();
        // Clears the token, uid, login flag, cellphone, the "values" set and ticket_count.
        // guest_token and the activity queue are left in place.
        appEdit.putString("token", "");
        appEdit.putString("uid", "");
        appEdit.putBoolean("is_login", false);
        appEdit.putString("cellphone", "");
        appEdit.putStringSet("values", new HashSet());
        appEdit.putInt("ticket_count", 0);
        appEdit.apply();
        // The support screen is opened with should_finish unless the current activity is already
        // SupportOnlineActivity. This reads G.currentActivity, so it must be non-null.
        if (!G.currentActivity.getClass().getSimpleName().equals("SupportOnlineActivity")) {
            Intent supportRedirect = new Intent(activity, SupportOnlineActivity.class);
            supportRedirect.putExtra("should_finish", true);
            isSupportRedirect = true;
            activity.startActivity(supportRedirect);
        }
        Toast.makeText(activity, resources.getString(R.string.can_not_access), Toast.LENGTH_LONG).show();
        // isSessionCleared is reset to false, and the given activity is always finished after the
        // toast.
        isSessionCleared = false;
        activity.finish();
    }

    @SuppressLint({"NewApi"})
    public static int getNavigationBarHeight(Activity activity) {
        // Below API 17 this returns 0, since getRealMetrics is not available there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }
        int navigationBarSize = 0;
        int navigationBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        // The system navigation bar height is subtracted only when the activity is
        // CreateTicketActivity.
        if (navigationBarId > 0 && activity.getClass().getSimpleName().equals("CreateTicketActivity")) {
            navigationBarSize = resources.getDimensionPixelSize(navigationBarId);
        }
        DisplayMetrics usableMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(usableMetrics);
        int usableHeight = usableMetrics.heightPixels;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(usableMetrics);
        int realHeight = usableMetrics.heightPixels;
        // Example: a real height of 1920 and a usable height of 1794 give 126. For
        // CreateTicketActivity with a 126-pixel bar the result is 0. Equal heights return 0.
        if (realHeight > usableHeight) {
            return realHeight - usableHeight - navigationBarSize;
        }
        return 0;
    }
}
