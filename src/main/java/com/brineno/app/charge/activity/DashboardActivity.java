/*
 * Builds the app's main dashboard screen. It reads the list of enabled services from stored JSON,
 * or from a bundled asset when nothing is stored, and fills up to eight slot views with them in a
 * fixed default order. It also wires the drawer, support, news, FAQ, share and charge-code
 * buttons. During creation it restores dialogs after recreation, runs either an update check or a
 * disabled-state check once per process (guarded by G.isSyncPending), opens a ticket passed in the
 * intent, and cancels stored notifications. It then shows any pending purchase held in
 * G.launchIntent and reports the push token to the server. The update path runs
 * scheduleUpdateCheck, then showUpdateDialog, then the storage permission prompt, then
 * downloadUpdate on a worker thread, then a signature check, then installApk. State is shared
 * through static fields on G and the "user_identifier_variable", "share_preferences" and
 * "disable_preferences" stores.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.dialog.DialogHelper;
import com.brineno.app.charge.dialog.FileDownloader;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.customview.NaskhTextView;
import com.elmiyou.app.R;
import com.network.http.client.JsonResponseCallback;
import com.network.http.client.HttpRequestBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls such as setupActionBar, showPurchaseDialog, showCloseAppDialog and dpToPx, and the fields
 * logoLayout and drawerIcon, are not declared here, so they are inherited through
 * PurchaseActivity. Clicks on the buttons registered with this instance all go to onClick below.
 */
public class DashboardActivity extends PurchaseActivity implements View.OnClickListener {


    /**
     * The drawer opens from the right edge, and the toggle moves the action bar icon while it
     * slides.
     */
    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;

    LinearLayout buttonUserInfo;
    LinearLayout buttonSupport;
    LinearLayout buttonShareApp;
    LinearLayout shareDivider;

    LinearLayout buttonChargePhone;
    LinearLayout buttonFaq;
    LinearLayout buttonNews;


    /**
     * Badge views on the dashboard, refreshed in onResume through updateTicketCount and
     * updateNewsCount.
     */
    LinearLayout layoutTicketCount;
    TextView txtTicketCount;
    TextView txtNewsCount;
    /**
     * Number of unread news rows found by the last updateNewsCount call.
     */
    int newsCount;
    /**
     * The dialog is kept in a field so that onSaveInstanceState can see whether it is showing, and
     * so that the permission path can dismiss it.
     */
    AlertDialog updateDialog;
    AlertDialog.Builder updateDialogBuilder;
    /**
     * Opened through the application context and read in onCreate and checkDisableState to decide
     * whether to show the close-app dialog.
     */
    SharedPreferences disablePreferences;
    Dialog dialog;
    SharedPreferences.Editor disablePreferencesEditor;
    /**
     * Assigned by showOperatorDialog. Its click handler dismisses it, and onSaveInstanceState
     * checks it so it can be reopened after recreation.
     */
    private Dialog operatorDialog = null;
    /**
     * Next free service slot, starting at layout1. setupMainServices increments it after each
     * placement, and setupServiceLayout decrements it for an unknown service, so that slot is
     * reused.
     */
    private int serviceLayoutIndex = 1;
    /**
     * Cleared on back press, so an update check still waiting on the handler does not open a
     * dialog over a finishing activity.
     */
    private boolean canShowUpdate = true;
    /**
     * Set by showUpdateDialog when the installed version is below G.minSupportedVersion. When
     * true, the dialog has no "not now" button, cancelling the download offers to close the app,
     * and onResume ends the session.
     */
    boolean updateRequired = false;
    /**
     * Set by the download cancel button so that onFailed can tell a user cancel apart from an
     * error.
     */
    boolean downloadCanceled = false;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dashboard);
        // Runs right after the content view is set, before any of the view lookups and listeners
        // below.
        setupActionBar();
        disablePreferences = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        disablePreferencesEditor = disablePreferences.edit();
        // close the application when started with the Exit flag
        if (getIntent().getBooleanExtra("Exit", false)) {
            finish();
            System.exit(0);
        }
        // The flags are written by onSaveInstanceState, so they are only present when the activity
        // is being recreated.
        if(savedInstanceState != null){
            // The operator dialog was open before recreation, so it is rebuilt and shown again.
            if(savedInstanceState.getBoolean("save_dialog_state"))
                showOperatorDialog();
            // With this flag, the update check is rescheduled when online, and the disabled
            // message is shown again if the stored "disable" flag is set.
            if(savedInstanceState.getBoolean("save_disable_state")){
                if(G.isNetworkAvailable())
                    scheduleUpdateCheck();
                if(disablePreferences.getBoolean("disable", false))
                    showCloseAppDialog(disablePreferences.getString("error_message", ""));
            }
            // The update dialog was open. Rescheduling brings it back after two seconds, and
            // setting G.isSyncPending stops the block below from scheduling a second check.
            if(savedInstanceState.getBoolean("save_builder_state")){
                if(G.isNetworkAvailable())
                    scheduleUpdateCheck();
                G.isSyncPending = true;
            }
        }
        // Runs once per process: G.isSyncPending stays true afterwards, so later creations skip
        // it. Online, the update check is scheduled; offline, only the stored disable flag is
        // checked.
        if(!G.isSyncPending){
            if(G.isNetworkAvailable())
                scheduleUpdateCheck();
            else
                checkDisableState();
            G.isSyncPending = true;
        }

        setupMainServices();
        openTicketIfNeeded();
        cancelNotifications();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // The icon shift is drawer width × offset ÷ (icon width × 3). For example, a 720 px drawer
        // half open (0.5) with a 48 px icon gives 360 ÷ 144 = 2.5 px.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer_right, R.string.drawer_open, R.string.drawer_close) {
            @SuppressLint("NewApi")
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                float moveFactor = (drawerLayout.getWidth() * slideOffset) / (drawerIcon.getWidth() * 3);
                drawerIcon.setTranslationX(moveFactor);
            }
        };

        // Drawer events are routed to the toggle so that onDrawerSlide is called while the drawer
        // moves.
        drawerLayout.setDrawerListener(drawerToggle);

        layoutTicketCount = (LinearLayout) findViewById(R.id.layoutTicketCount);
        txtTicketCount = (TextView) findViewById(R.id.txtTicketCount);

        buttonUserInfo = (LinearLayout) findViewById(R.id.ButtonUserInfo);
        buttonSupport = (LinearLayout) findViewById(R.id.ButtonSupport);
        buttonChargePhone = (LinearLayout) findViewById(R.id.ButtonChargePhone);
        buttonFaq = (LinearLayout) findViewById(R.id.ButtonFrequentlyQuestions);
        buttonNews = (LinearLayout) findViewById(R.id.ButtonNews);
        buttonShareApp = (LinearLayout) findViewById(R.id.ButtonShareApp);
        shareDivider = (LinearLayout) findViewById(R.id.layoutShareDivider);
        txtNewsCount = (TextView) findViewById(R.id.txtNewsCount);


        // The logo listener is this activity; onClick toggles the drawer for views whose id is
        // R.id.actionbarLogo.
        logoLayout.setOnClickListener(this);
        // A view holds a single click listener, so this registration on buttonUserInfo is replaced
        // by the anonymous listener set on R.id.ButtonUserInfo further down.
        buttonUserInfo.setOnClickListener(this);
        buttonSupport.setOnClickListener(this);
        buttonChargePhone.setOnClickListener(this);
        buttonFaq.setOnClickListener(this);
        buttonNews.setOnClickListener(this);
        buttonShareApp.setOnClickListener(this);

        // Applies the sharing flag before the first draw; onResume applies it again each time the
        // screen returns.
        updateSharingVisibility();

        // The unread news badge is filled after a 500 ms delay on the main handler, not inline in
        // onCreate.
        Runnable updateNews = new Runnable() {
            @Override
            public void run() {
                updateNewsCount();
            }
        };
        G.mainHandler.postDelayed(updateNews, 500);

        // One vibrator is captured by both anonymous listeners below, and each click gives a 30 ms
        // pulse.
        final Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);

        findViewById(R.id.ButtonUserInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, UserInfoActivity.class)
                        .putExtra("move", false));
                // Every navigation from this screen sets G.isSessionCleared to false.
                G.isSessionCleared = false;
            }
        });
        findViewById(R.id.btnAboutUs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                vibrator.vibrate(30);
                startActivity(new Intent(DashboardActivity.this, AboutUsActivity.class));
                G.isSessionCleared = false;
            }
        });
        // Shows a purchase result handed over through G.launchIntent, then reports the push token
        // if it has not been reported yet.
        handleIncomingPurchase();
        sendFcmToken();
    }

    /**
     * Returns the enabled services in the fixed default order, with null entries left at the end
     * for names that match no default. For example, data ["Bill","Pin","Foo"] gives
     * ["Pin","Bill",null]. The array length always equals the data array length. Each data entry
     * matches at most one default name, so the write index cannot pass the end.
     */
    private String[] getMainServices() {

        SharedPreferences preferences = getSharedPreferences("share_preferences", MODE_PRIVATE);
        String servicesDataString = preferences.getString("data", "");

        // Both the display order and the set of recognised names come from this array; a name not
        // listed here is never shown.
        String mainServicesListDefault[] = new String[]{"Pin", "TopUp", "InternetPackage", "Bill", "Charity", "OtherProducts", "Reports", "OperatorsServices"};
        String mainServicesList[];

        // An empty stored string falls back to the JSON bundled in the app's assets.
        if (servicesDataString.equals("")) {
            servicesDataString = G.readAssetFile("assumptions/applicationInitializeDataNew.json");
        }
        try {
            JSONObject mainServicesJSon = new JSONObject(servicesDataString);
            JSONArray mainServices = mainServicesJSon.getJSONArray("mainServices");

            // An empty "mainServices" array shows all eight default services.
            if (mainServices != null && mainServices.length() > 0) {

                // keep the default order, taking only the services listed in the data
                mainServicesList = new String[mainServices.length()];
                int servicesCount = 0;
                for (String mainService : mainServicesListDefault) {
                    for (int i = 0; i < mainServices.length(); ++i) {
                        if (mainService.equals(mainServices.getString(i))) {
                            mainServicesList[servicesCount] = mainService;
                            ++servicesCount;
                        }
                    }
                }
            } else {
                mainServicesList = mainServicesListDefault;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "contentDictionary: dashboard exception: ", e);
            mainServicesList = mainServicesListDefault;
        }
        return mainServicesList;
    }

    /**
     * Runs only from onCreate. serviceLayoutIndex is not reset here, so each call continues from
     * where the slots were left.
     */
    private void setupMainServices() {
        for (String service : getMainServices()) {
            // entries stay empty for services that are not known
            if (service == null)
                continue;
            setupServiceLayout("layout" + serviceLayoutIndex, service);
            ++serviceLayoutIndex;
        }
    }

    /**
     * Binds one service to one slot, reached as "layout1" through "layout8". Odd slots also reveal
     * their row container (layoutProduct1 to layoutProduct4), so a row becomes visible as soon as
     * its first slot is reached. For example, five services reveal rows 1 to 3, with slot 6 left
     * as declared in the layout. A slot name outside layout1 to layout8 leaves all three views
     * null, and nothing is wired.
     */
    private void setupServiceLayout(String layout, String service) {
        ImageView serviceImage = null;
        NaskhTextView serviceText = null;
        LinearLayout serviceLayout = null;


        switch (layout) {
            case "layout1":
                serviceImage = (ImageView) findViewById(R.id.img1);
                serviceText = (NaskhTextView) findViewById(R.id.txt1);
                serviceLayout = (LinearLayout) findViewById(R.id.layout1);
                findViewById(R.id.layoutProduct1).setVisibility(View.VISIBLE);
                break;
            case "layout2":
                serviceImage = (ImageView) findViewById(R.id.img2);
                serviceText = (NaskhTextView) findViewById(R.id.txt2);
                serviceLayout = (LinearLayout) findViewById(R.id.layout2);
                break;
            case "layout3":
                serviceImage = (ImageView) findViewById(R.id.img3);
                serviceText = (NaskhTextView) findViewById(R.id.txt3);
                serviceLayout = (LinearLayout) findViewById(R.id.layout3);
                findViewById(R.id.layoutProduct2).setVisibility(View.VISIBLE);
                break;
            case "layout4":
                serviceImage = (ImageView) findViewById(R.id.img4);
                serviceText = (NaskhTextView) findViewById(R.id.txt4);
                serviceLayout = (LinearLayout) findViewById(R.id.layout4);
                break;
            case "layout5":
                serviceImage = (ImageView) findViewById(R.id.img5);
                serviceText = (NaskhTextView) findViewById(R.id.txt5);
                serviceLayout = (LinearLayout) findViewById(R.id.layout5);
                findViewById(R.id.layoutProduct3).setVisibility(View.VISIBLE);
                break;
            case "layout6":
                serviceImage = (ImageView) findViewById(R.id.img6);
                serviceText = (NaskhTextView) findViewById(R.id.txt6);
                serviceLayout = (LinearLayout) findViewById(R.id.layout6);
                break;
            case "layout7":
                serviceImage = (ImageView) findViewById(R.id.img7);
                serviceText = (NaskhTextView) findViewById(R.id.txt7);
                serviceLayout = (LinearLayout) findViewById(R.id.layout7);
                findViewById(R.id.layoutProduct4).setVisibility(View.VISIBLE);
                break;
            case "layout8":
                serviceImage = (ImageView) findViewById(R.id.img8);
                serviceText = (NaskhTextView) findViewById(R.id.txt8);
                serviceLayout = (LinearLayout) findViewById(R.id.layout8);
                break;
        }

        Drawable drawable = null;
        Drawable serviceButton = null;
        String title = "";
        // Each service name selects its title, icon and button background. Every name
        // getMainServices returns has a case here; the default branch only affects names from
        // other sources.
        switch (service) {
            case "Pin":
                title = getResources().getString(R.string.charge_pin);
                drawable = getResources().getDrawable(R.drawable.ic_charge_pin);
                serviceButton = getResources().getDrawable(R.drawable.button_charge_pin);
                break;
            case "TopUp":
                title = getResources().getString(R.string.charge_topup);
                drawable = getResources().getDrawable(R.drawable.ic_charge_topup);
                serviceButton = getResources().getDrawable(R.drawable.button_charge_topup);
                break;
            case "InternetPackage":
                title = getResources().getString(R.string.internet_packages);
                drawable = getResources().getDrawable(R.drawable.ic_internet_package);
                serviceButton = getResources().getDrawable(R.drawable.button_internet_packages);
                break;
            case "Bill":
                title = getResources().getString(R.string.pay_bill);
                drawable = getResources().getDrawable(R.drawable.ic_pay_bill);
                serviceButton = getResources().getDrawable(R.drawable.button_pay_bill);
                break;
            case "Charity":
                title = getResources().getString(R.string.charity);
                drawable = getResources().getDrawable(R.drawable.ic_charity);
                serviceButton = getResources().getDrawable(R.drawable.button_charity);
                break;
            case "OtherProducts":
                title = getResources().getString(R.string.other_products);
                drawable = getResources().getDrawable(R.drawable.ic_other_products);
                serviceButton = getResources().getDrawable(R.drawable.button_other_products);
                break;
            case "Reports":
                title = getResources().getString(R.string.reports);
                drawable = getResources().getDrawable(R.drawable.ic_reports);
                serviceButton = getResources().getDrawable(R.drawable.button_reports);
                break;
            case "OperatorsServices":
                title = getResources().getString(R.string.operator_services);
                drawable = getResources().getDrawable(R.drawable.ic_operator_services);
                serviceButton = getResources().getDrawable(R.drawable.button_operators_services);
                break;
            default:
                serviceButton = null;
        }

        // An unknown service gives back its slot by decrementing the index, so that
        // setupMainServices' increment leaves the next service in the same slot.
        if(serviceButton == null){
            --serviceLayoutIndex;
        }else if (serviceLayout != null) {
            serviceLayout.setVisibility(View.VISIBLE);
            // The tag carries the service name, which the click handler reads to pick the activity
            // to open.
            serviceLayout.setTag(service);

            // setBackground only exists from API 16 (Jelly Bean), so older devices use the
            // deprecated setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                serviceLayout.setBackgroundDrawable(serviceButton);
            else
                serviceLayout.setBackground(serviceButton);
            serviceImage.setImageDrawable(drawable);
            serviceText.setText(title);
            serviceLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                    // The target class is "<this package>." + tag + "Activity", so "Bill" opens
                    // com.brineno.app.charge.activity.BillActivity. InternetPackage and
                    // OperatorsServices both open OperatorsActivity and are told apart by the
                    // activity_name extra.
                    String servicePackageName = v.getTag().toString();
                    if(servicePackageName.equals("InternetPackage") || servicePackageName.equals("OperatorsServices"))
                        servicePackageName = "Operators";
                    try {
                        Intent intent = new Intent(DashboardActivity.this, Class.forName(getClass().getPackage().getName() + "." + servicePackageName + "Activity"));
                        // Before the bill screen opens, the last bill and payment IDs held on G
                        // are cleared.
                        if (v.getTag().toString().equals("Bill")) {
                            G.lastBillId = "";
                            G.lastPaymentId = "";
                            intent.putExtra("activity_name", G.resources.getString(R.string.pay_bill));
                        }
                        if (v.getTag().toString().equals("InternetPackage")) {
                            intent.putExtra("activity_name", G.appContext.getString(R.string.internet_packages));
                        }
                        if (v.getTag().toString().equals("OperatorsServices")) {
                            intent.putExtra("activity_name", G.appContext.getString(R.string.operator_services));
                        }
                        G.isSessionCleared = false;
                        startActivity(intent);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                        Toast.makeText(G.currentActivity, getString(R.string.coming_soon), Toast.LENGTH_LONG).show();
                        Log.i("LOG", "ClassNotFoundException exception: ", e);
                    }
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // The superclass handles the back navigation first. The active section is then saved,
        // notification ID 0 is cancelled, and a guest session is ensured with ("exit",
        // "dashboard").
        super.onBackPressed();
        SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("activeSection", "dashboard");
        editor.apply();
        ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
        G.ensureGuestSession("exit", "dashboard");
        // Stops a delayed update check that is still pending from showing its dialog.
        canShowUpdate = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the sharing flag on every resume, because the stored data may have changed
        // while another screen was open.
        updateSharingVisibility();
        // A required update was offered and the user came back here, so the session is ended in
        // the same way as the back press.
        if(updateRequired) {
            SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("activeSection", "dashboard");
            editor.apply();
            G.ensureGuestSession("exit", "dashboard");
        }else {
            updateTicketCount();
            // The badge is hidden first because updateNewsCount only ever shows it; with zero
            // unread items, a badge from an earlier count would stay.
            txtNewsCount.setVisibility(View.GONE);
            updateNewsCount();
        }
    }

    /**
     * After 2000 ms on the main handler, the dialog is shown only if G.latestVersion is greater
     * than the installed version code; equal versions show nothing.
     */
    private void scheduleUpdateCheck() {
        // after 2 seconds, offer the update if a newer version is known
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (G.latestVersion > G.getAppVersionCode()) {
                    showUpdateDialog();
                }
            }
        }, 2000);

    }

    /**
     * Builds a dialog that cannot be cancelled. Without storage permission, its download button
     * swaps to an explanation whose button requests permission with code 100, and
     * onRequestPermissionsResult then starts the download. With permission already granted, the
     * download starts at once.
     */
    public void showUpdateDialog() {
        if(canShowUpdate) {
            updateDialogBuilder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.downloadTitle))
                    .setMessage(getString(R.string.downloadText))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.downloadNow), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                if (updateDialog.isShowing())
                                    updateDialog.dismiss();
                                DialogHelper dialogHelper = new DialogHelper(DashboardActivity.this, getApplicationContext())
                                        .setType("simpleDialog")
                                        .setTitle(getString(R.string.attention));
                                dialogHelper.setShowShare(false);
                                dialogHelper.setMessage2("", getString(R.string.permission_text));
                                final NaskhButton extraButton = new NaskhButton(DashboardActivity.this);
                                extraButton.setText(getString(R.string.understand));
                                extraButton.setTextColor(getResources().getColor(R.color.white));
                                extraButton.setBackgroundColor(getResources().getColor(R.color.green));
                                extraButton.setTextSize(18);
                                // The explanation button is 45 dp high, with 15 dp side margins
                                // and 10 dp top and bottom margins.
                                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(45));
                                layoutParams.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
                                extraButton.setLayoutParams(layoutParams);
                                dialogHelper.setExtraView(extraButton);
                                final Dialog extraDialog = dialogHelper.build();
                                extraButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        extraDialog.dismiss();
                                        ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                                    }
                                });
                            } else {
                                downloadUpdate(G.updateDownloadUrl, updateRequired);
                            }
                        }
                    });
            // A required update gets no negative button. Because the dialog cannot be cancelled,
            // the download is then the only way out.
            if (G.getAppVersionCode() < G.minSupportedVersion) {
                updateRequired = true;
            }else{
                updateRequired = false;
                updateDialogBuilder.setNegativeButton(getString(R.string.notNow), null);
            }
            // The negative button must be added to the builder before create(), which is why the
            // version check comes first.
            updateDialog = updateDialogBuilder.create();
            updateDialog.show();
        }
    }

    /**
     * Shows a progress dialog that cannot be cancelled, on G.currentActivity, and starts the
     * download on a new thread. The listener closes the dialog on failure or completion.
     * showCloseConfirm is the value of updateRequired and decides whether cancelling also closes
     * the app.
     */
    private void downloadUpdate(final String downloadUrl, final boolean showCloseConfirm) {
        final Dialog loadingDialog = new Dialog(G.currentActivity);
        loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loadingDialog.setContentView(R.layout.downloader_dialog);
        loadingDialog.setCancelable(false);
        final ProgressBar progressBar = (ProgressBar) loadingDialog.findViewById(R.id.downlloaderDialog_Progress);
        final LinearLayout cancelButton = (LinearLayout) loadingDialog.findViewById(R.id.downlloaderDialogCancel);
        final NaskhTextView downloadedMbs = (NaskhTextView) loadingDialog.findViewById(R.id.downloaderDialog_Downloaded);
        final NaskhTextView mbText = (NaskhTextView) loadingDialog.findViewById(R.id.txtMb);
        final NaskhTextView percentText = (NaskhTextView) loadingDialog.findViewById(R.id.txtPercent);


        final FileDownloader downloader = new FileDownloader();
        final FileDownloader.DownloadListener downloadListener = new FileDownloader.DownloadListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onFailed() {
                // The dialog is closed before the toast. The text depends on whether the cancel
                // button set downloadCanceled.
                loadingDialog.cancel();
                if(downloadCanceled)
                    G.showToast(getString(R.string.downloadCanceled));
                else
                    G.showToast(getString(R.string.unknown_error));
            }

            @Override
            public void onCompleted(File file) {
                loadingDialog.cancel();
                // The installer is only launched for an APK with this app's package name and the
                // same signatures; any other file is deleted and a generic error toast is shown.
                if (isSignedLikeInstalledApp(file)) {
                    installApk(file);
                } else {
                    file.delete();
                    G.showToast(getString(R.string.unknown_error));
                }
            }

            @Override
            public void onProgress(long total, long downloaded, int percent) {
                // percent feeds the progress bar directly and is shown as "% 42" for 42.
                progressBar.setProgress(percent);
                percentText.setText("% " + percent);
                downloadedMbs.setText(formatSize(downloaded) + "" + formatSize(total));
                mbText.setText("");
            }
        };

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadCanceled = true;
                // For a required update, the user confirms before the app closes, and "continue"
                // leaves the download running. An optional update is cancelled straight away.
                if (showCloseConfirm)
                    new AlertDialog.Builder(G.currentActivity)
                            .setTitle(getString(R.string.closeApp))
                            .setMessage(getString(R.string.AppWillBeClosed))
                            .setPositiveButton(getString(R.string.closeApp), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finishDownload(true);
                                }
                            })
                            .setNegativeButton(getString(R.string.continueApp), null)
                            .create()
                            .show();
                else
                    finishDownload(false);
            }

            // Disables the cancel button first so that a second tap cannot repeat the cancel. The
            // downloader is stopped before the dialog closes. Closing the app repeats the same
            // session end as onBackPressed.
            private void finishDownload(boolean shouldCloseApp) {
                cancelButton.setEnabled(false);
                downloader.cancel();
                loadingDialog.cancel();
                if (shouldCloseApp) {
                    SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("activeSection", "dashboard");
                    editor.apply();
                    G.ensureGuestSession("exit", "dashboard");
                }
            }
        });

        // The file is G.storageDir + version + ".apk", for example "57.apk" for version 57, so
        // storageDir must end with a path separator. An existing file of that name is removed
        // before the new download.
        final String storagePath = G.storageDir;
        File updateFile = new File(G.storageDir + G.latestVersion + ".apk");
        if (updateFile.exists())
            updateFile.delete();
        // The download runs off the main thread; the dialog is shown right after the thread
        // starts.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                downloader.download(downloadUrl, "" + G.latestVersion, storagePath, downloadListener);
            }
        });
        t.start();
        loadingDialog.show();

    }

    /**
     * Reads the downloaded archive's signatures and compares them with the installed package's.
     * The result is false when the archive can't be parsed, has no signatures, or names another
     * package, and also when the installed package is not found. Arrays.equals compares the
     * signatures in order, element by element.
     */
    private boolean isSignedLikeInstalledApp(File file) {
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo archiveInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                    || !getPackageName().equals(archiveInfo.packageName))
                return false;
            PackageInfo installedInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    public String formatSize(float sizeInBytes) {
        // Converts bytes to mebibytes by dividing by 1024 twice, so 1,048,576 bytes gives 1.0.
        return String.format("", sizeInBytes / (float) (1024) / (float) (1024));
    }

    protected void installApk(File file) {
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
            Uri apkURI = FileProvider.getUriForFile(G.appContext, "com.elmiyou.app.fileprovider", file);
            Intent install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            install.setData(apkURI);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(install);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            // NEW_TASK is required because this intent is started from the application context,
            // not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.appContext.startActivity(intent);
        }
    }


    public void shareApp() {

        try {
            // The installed APK file itself, found through publicSourceDir, is shared through a
            // chooser. Any exception ends in an error toast.
            File apkFile = new File(getPackageManager().getApplicationInfo(getPackageName(), 0).publicSourceDir);
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.setType("application/*");


            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(apkFile));
            startActivity(Intent.createChooser(share, getString(R.string.shareApp) + " " + G.appName));

        } catch (Exception e) {
            e.printStackTrace();
            G.showToast(getString(R.string.unknown_error));
        }
    }

    /**
     * Shows or hides the share button and its divider from features.sharing in the stored data, or
     * in the asset when nothing is stored. A missing "features" or "sharing" key, or bad JSON,
     * hides them. The null check covers calls made before the views are looked up.
     */
    private void updateSharingVisibility() {
        SharedPreferences preferences = G.appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
        String servicesDataString = preferences.getString("data", "");

        if (servicesDataString.equals("")) {
            servicesDataString = G.readAssetFile("assumptions/applicationInitializeDataNew.json");
        }
        try {
            JSONObject mainServicesJSon = new JSONObject(servicesDataString);
            JSONObject features = mainServicesJSon.getJSONObject("features");
            boolean sharing = features.getBoolean("sharing");
            if (buttonShareApp != null) {
                if (sharing) {
                    buttonShareApp.setVisibility(View.VISIBLE);
                    shareDivider.setVisibility(View.VISIBLE);
                } else {
                    buttonShareApp.setVisibility(View.GONE);
                    shareDivider.setVisibility(View.GONE);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // hide sharing by default
            if (buttonShareApp != null) {
                buttonShareApp.setVisibility(View.GONE);
                shareDivider.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes the extras "json", "purchase_kind" and "table_name" from G.launchIntent and shows the
     * purchase dialog. Tables "pin" and "topup" are paginated. G.launchIntent is reset only after
     * a bundle was found, so the result is shown once.
     */
    private void handleIncomingPurchase() {

        if (G.launchIntent != null) {
            Bundle bundle = G.launchIntent.getExtras();
            if (bundle != null) {
                String result = bundle.getString("json");
                String purchaseKind = bundle.getString("purchase_kind");
                String tableName = bundle.getString("table_name");
                try {
                    boolean paginate = false;
                    // Only these two table names turn pagination on; every other table shows a
                    // single page.
                    if (tableName.equals("pin") || tableName.equals("topup"))
                        paginate = true;
                    JSONObject initializeResult = new JSONObject(result);

                    showPurchaseDialog(DashboardActivity.this, initializeResult, tableName, purchaseKind, true, paginate, true);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("LOG", "Dashboard Activity; smsListener: ", e);
                }
                G.launchIntent = null;

            }
        }

    }

    /**
     * Only when the dashboard was opened from the splash screen, each notification ID in the
     * stored "values" set is cancelled. Each ID must be a decimal int string, because
     * Integer.parseInt throws otherwise.
     */
    private void cancelNotifications() {

        if (getIntent() != null && getIntent().hasExtra("previous_activity")) {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                String previousActivity = bundle.getString("previous_activity");
                if (previousActivity.equals("splash")) {
                    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    SharedPreferences sharedPreferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                    Set<String> notificationIds = sharedPreferences.getStringSet("values", new HashSet<String>());
                    for (String notificationId : notificationIds) {
                        notificationManager.cancel(Integer.parseInt(notificationId));
                    }
                }
            }
        }
    }

    /**
     * A "ticket_id" extra opens MessengerActivity for that ticket on top of the dashboard, with an
     * empty status and message.
     */
    private void openTicketIfNeeded() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        if (bundle != null && bundle.get("ticket_id") != null) {
            String id = bundle.getString("ticket_id");
            Intent messengerIntent = new Intent(DashboardActivity.this, MessengerActivity.class);
            messengerIntent.putExtra("ticket_id", id);
            messengerIntent.putExtra("ticket_status", "");
            messengerIntent.putExtra("message", "");
            startActivity(messengerIntent);
        }
    }

    /**
     * Chooses the bearer token, preferring the user token to the guest token, and sends nothing
     * when both are empty. The request is only made while the stored success flag is false.
     */
    private void sendFcmToken() {
        final SharedPreferences preferences = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);

        String token = preferences.getString("fcm_token", G.defaultFcmToken);
        String authToken = preferences.getString("token", "");
        String bearerToken = "";
        boolean isAuthorized = false;
        if (!authToken.equals("")) {
            bearerToken = authToken;
            isAuthorized = true;
        } else {
            String guestToken = preferences.getString("guest_token", "");
            if (!guestToken.equals("")) {
                bearerToken = guestToken;
                isAuthorized = true;
            }
        }
        Log.i("LOG", "fcm token: " + token);

        if (isAuthorized) {
            // The success flag defaults to false, so the first launch with a token always sends
            // the request.
            boolean isSuccess = preferences.getBoolean("", false);


            if (!isSuccess) {
                String url = G.getHttpScheme() + "://app-server.example/api/updateFcmToken";

                HashMap<String, String> params = new HashMap<>();
                params.put("fcmToken", token);
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + bearerToken);
                headers.put("Accept", "application/json");

                new HttpRequestBuilder(this)
                        .setUrl(url)
                        .setTimeout(20)
                        .setMethod(1)
                        .setMode(1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject resultJson, String error) {
                                if (!error.equals("")) {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    try {
                                        String status = resultJson.has("status") ? resultJson.getString("status") : "";
                                        // Only a "Success" status marks the token as sent. Any
                                        // other status, or a response that can't be parsed, stores
                                        // false so that a later launch tries again.
                                        if (status.equals("Success")) {
                                            editor.putBoolean("", true);
                                        } else {
                                            editor.putBoolean("", false);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        editor.putBoolean("", false);
                                    }
                                    editor.apply();
                                }
                            }

                            @Override
                            public void onFailure(int responseCode, String error) {
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putBoolean("", false);
                                editor.apply();
                            }
                        });
            }
        }
    }

    /**
     * Reads the ticket count from preferences and looks up the badge views again if they are null.
     * A count of 0 hides the badge; any other value is shown as a number.
     */
    private void updateTicketCount()  {
        int ticketCount = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE).getInt("ticket_count", 0);
        if(layoutTicketCount == null)
            layoutTicketCount = (LinearLayout) findViewById(R.id.layoutTicketCount);
        if(txtTicketCount == null)
            txtTicketCount = (TextView) findViewById(R.id.txtTicketCount);
        if (ticketCount == 0)
            layoutTicketCount.setVisibility(View.GONE);
        else {
            layoutTicketCount.setVisibility(View.VISIBLE);
            txtTicketCount.setText(String.valueOf(ticketCount));
        }
    }

    /**
     * When the stored "disable" flag is true, the close-app dialog is shown with the stored
     * message, or "" if none was saved.
     */
    private void checkDisableState() {
        if (disablePreferences.getBoolean("disable", false))
            showCloseAppDialog(disablePreferences.getString("error_message", ""));
    }

    /**
     * Writes the flags that onCreate reads back: an open operator dialog is rebuilt, and an open
     * update dialog causes the update check to be scheduled again. The flags are added before the
     * superclass saves the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (operatorDialog != null && operatorDialog.isShowing()) {
            outState.putBoolean("save_dialog_state", true);
        }
        if(updateDialog != null && updateDialog.isShowing()){
            outState.putBoolean("save_builder_state", true);
        }
        super.onSaveInstanceState(outState);

    }

    /**
     * Every click gives a 30 ms vibration, including the drawer toggle. The checks are separate
     * ifs, but a view has one id, so at most one branch runs.
     */
    @Override
    public void onClick(View v) {
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);

        if (v.getId() == R.id.ButtonFrequentlyQuestions) {
            startActivity(new Intent(DashboardActivity.this, FrequentlyQuestionsActivity.class));
            G.isSessionCleared = false;
        }
        if (v.getId() == R.id.ButtonNews) {
            startActivity(new Intent(DashboardActivity.this, NewsActivity.class));
            G.isSessionCleared = false;
        }
        if (v.getId() == R.id.ButtonSupport) {
            startActivity(new Intent(DashboardActivity.this, SupportActivity.class));
            G.isSessionCleared = false;
        }
        // The drawer sits on the right edge, so it is opened and closed with Gravity.RIGHT.
        if (v.getId() == R.id.actionbarLogo) {
            if (drawerLayout.isDrawerOpen(Gravity.RIGHT))
                drawerLayout.closeDrawer(Gravity.RIGHT);
            else
                drawerLayout.openDrawer(Gravity.RIGHT);

        }
        if (v.getId() == R.id.ButtonChargePhone) {
            showOperatorDialog();
        }
        if (v.getId() == R.id.ButtonShareApp) {
            shareApp();
        }
    }

    /**
     * Builds one row per index of the parallel arrays operatorCodes and operatorIcons, which must
     * stay the same length. Each row holds the code text, a "code" label and an icon, with a
     * divider after every row except the last.
     */
    public void showOperatorDialog() {
        DialogHelper dialog = new DialogHelper(this, getApplicationContext());
        dialog.setShowShare(false);
        dialog.setType("noContent")
                .setTitle(getResources().getString(R.string.choose_operator))
                .setWidth(340);
        String operatorCodes[] = {"*141*1#", "*140*11#", "*140*#"};
        int operatorIcons[] = {R.drawable.operator_mtn, R.drawable.operator_mci, R.drawable.operator_rtl};

        LinearLayout allOperatorsView = new LinearLayout(this);
        allOperatorsView.setOrientation(LinearLayout.VERTICAL);
        allOperatorsView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        for (int i = 0; i < operatorCodes.length; i++) {
            LinearLayout operatorLayout = new LinearLayout(this);
            operatorLayout.setOrientation(LinearLayout.VERTICAL);
            operatorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            LinearLayout subOperatorLayout = new LinearLayout(this);
            subOperatorLayout.setOrientation(LinearLayout.HORIZONTAL);
            subOperatorLayout.setGravity(Gravity.CENTER);
            subOperatorLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(60)));

            NaskhTextView codeText = new NaskhTextView(this);
            codeText.setText(operatorCodes[i]);
            codeText.setTextSize(20);
            codeText.setTextColor(getResources().getColor(R.color.black));
            codeText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            codeText.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

            NaskhTextView codeLabel = new NaskhTextView(this);
            codeLabel.setText(getResources().getString(R.string.code));
            codeLabel.setTextSize(20);
            codeLabel.setTextColor(getResources().getColor(R.color.black));
            codeLabel.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams codeLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            codeLabelParams.setMargins(dpToPx(10), 0, dpToPx(15), 0);
            codeLabel.setLayoutParams(codeLabelParams);

            ImageView operatorImage = new ImageView(this);
            operatorImage.setImageResource(operatorIcons[i]);

            // The code text must be added first, because the click handler reads the dial string
            // from child 0 of the row.
            subOperatorLayout.addView(codeText);
            subOperatorLayout.addView(codeLabel);
            subOperatorLayout.addView(operatorImage);

            LinearLayout divider = new LinearLayout(this);
            divider.setOrientation(LinearLayout.VERTICAL);
            divider.setBackgroundColor(getResources().getColor(R.color.divider));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1));
            dividerParams.setMargins(0, dpToPx(8), 0, dpToPx(10));
            divider.setLayoutParams(dividerParams);
            operatorLayout.addView(subOperatorLayout);
            if (i != operatorCodes.length - 1)
                operatorLayout.addView(divider);
            allOperatorsView.addView(operatorLayout);

            subOperatorLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout view = (LinearLayout) v;
                    TextView txt = (TextView) view.getChildAt(0);
                    String dial = txt.getText().toString();
                    // '#' starts a URI fragment, so it is encoded as %23 to keep it part of the
                    // number being dialled.
                    dial = dial.replace("#", Uri.encode("#"));
                    callNumber(dial);
                    // operatorDialog is read when the row is clicked, by which time the build call
                    // below has already assigned it.
                    if (operatorDialog.isShowing()) {
                        operatorDialog.dismiss();
                    }
                }
            });
        }
        dialog.setCustomView(allOperatorsView);
        dialog.setPadding(10, 2, 10, 10);
        operatorDialog = dialog.build();
    }

    /**
     * Without CALL_PHONE permission, it shows an explanation whose button opens
     * PermissionsResultActivity with operator "dial" and the number, leaving the request to that
     * screen. With permission, ACTION_CALL dials directly.
     */
    protected void callNumber(final String phone) {
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.CALL_PHONE)
                != PackageManager.PERMISSION_GRANTED) {
            final DialogHelper dialog = new DialogHelper(this, getApplicationContext())
                    .setType("simpleDialog").setTitle(getResources().getString(R.string.attention));
            dialog.setMessage2("", getResources().getString(R.string.call_permission_description));
            dialog.setShowShare(false);
            final NaskhButton naskhButton = new NaskhButton(this);
            naskhButton.setText(getResources().getString(R.string.understand));
            naskhButton.setTextColor(Color.WHITE);
            naskhButton.setBackgroundColor(getResources().getColor(R.color.green));
            naskhButton.setTextSize(19);
            naskhButton.setPadding(0, -3, 0, 0);
            LinearLayout.LayoutParams naskhButtonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
            naskhButtonParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            naskhButton.setLayoutParams(naskhButtonParams);
            dialog.setExtraView(naskhButton);
            final Dialog permissionDialog = dialog.build();
            naskhButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent detailsIntent = new Intent(DashboardActivity.this, PermissionsResultActivity.class);
                    detailsIntent.putExtra("service", "");
                    detailsIntent.putExtra("amount", "");
                    detailsIntent.putExtra("operator", "dial");
                    detailsIntent.putExtra("phoneNumber", phone);
                    detailsIntent.putExtra("price", "");
                    startActivity(detailsIntent);
                    permissionDialog.dismiss();
                }
            });
        } else {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("" + phone)));
        }
    }

    /**
     * Counts rows in the news table whose is_read is '0', and shows the count on the badge only
     * when it is above zero. Any database error is logged and leaves the badge unchanged.
     */
    public void updateNewsCount() {
        try {
            Cursor cursor = G.database.rawQuery("SELECT * FROM news WHERE is_read='0'", null);
            newsCount = cursor.getCount();
            cursor.close();
            if (newsCount > 0) {
                txtNewsCount.setVisibility(View.VISIBLE);
                txtNewsCount.setText("" + newsCount);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "select database news exception in dashboard");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 100 matches the request made from the update dialog. The first requested permission
        // is checked again, and when it is granted the download starts with the current
        // updateRequired value.
        if (requestCode == 100) {
            if (ActivityCompat.checkSelfPermission(G.appContext, permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                downloadUpdate(G.updateDownloadUrl, updateRequired);
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
