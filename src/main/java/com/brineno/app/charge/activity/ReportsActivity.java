/*
 * Shows a menu of six purchase reports, each of which opens ListActivity with a table name, a
 * where value and a title. If write-external-storage permission is missing, the menu is replaced
 * by an access notice. onCreate inflates the layout and prepares the inherited action bar. It then
 * honours a disable flag kept in shared preferences, attaches one shared click listener to all six
 * report rows, and checks the permission last. The logo tap, the back key and every report tap set
 * G.isSessionCleared to false before leaving or opening a screen.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.dialog.DialogHelper;
import com.elmiyou.app.R;

public class ReportsActivity extends PurchaseActivity {

    /**
     * These are the report rows, plus the notice shown in place of reportsScroll when storage
     * access is missing. All of them are looked up in onCreate after setContentView, so they are
     * null before that.
     */
    LinearLayout chargeTopUpLayout, chargePinLayout, payBillLayout, giftCardLayout, antiVirusLayout, internetPackageLayout, accessDeniedLayout;
    ScrollView reportsScroll;
    Button allowAccessButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reports);

        setupActionBar();

        // A true "disable" flag shows the close dialog with the stored error_message, which is
        // empty when absent. The setup below still runs, so the screen is built behind that
        // dialog.
        SharedPreferences getFreezePreferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        boolean getAppStatus = getFreezePreferences.getBoolean("disable", false);
        String DisableErrorMessage = getFreezePreferences.getString("error_message", "");

        if (getAppStatus)
            showCloseAppDialog(DisableErrorMessage);

        // logoText, drawerIcon, backIcon and logoLayout come from PurchaseActivity and are touched
        // only after setupActionBar has run. The back icon replaces the drawer icon here.
        logoText.setText(G.appContext.getString(R.string.reports));

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // A tap on the logo area gives a 30 ms vibration, sets the flag to false and closes the
        // screen, just as onBackPressed does.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                G.isSessionCleared = false;
                finish();
            }
        });

        chargeTopUpLayout = (LinearLayout) findViewById(R.id.ReportChargeTopUp);
        chargePinLayout = (LinearLayout) findViewById(R.id.ReportChargePin);
        payBillLayout = (LinearLayout) findViewById(R.id.ReportPayBill);
        giftCardLayout = (LinearLayout) findViewById(R.id.ReportGiftCard);
        antiVirusLayout = (LinearLayout) findViewById(R.id.ReportAntiVirus);
        internetPackageLayout = (LinearLayout) findViewById(R.id.ReportInternetPackage);
        accessDeniedLayout = (LinearLayout) findViewById(R.id.layoutAccessDenied);
        reportsScroll = (ScrollView) findViewById(R.id.scrollReports);
        allowAccessButton = (Button) findViewById(R.id.btnAllowAccess);

        // One listener serves all six rows and chooses its extras by view id. The where extra is a
        // quoted value ending in % or an empty string. Three reports use the same pin table and
        // differ only in that value: 'CC%' for charge pins, 'GC%' for gift cards and 'AN%' for
        // antivirus.
        View.OnClickListener reportItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
                Intent intent = new Intent(ReportsActivity.this, ListActivity.class);
                // These are independent ifs rather than else-ifs. Only one id can match, and the
                // listener is attached only to the six rows below, so each tap fills exactly one
                // set of extras.
                if (v.getId() == R.id.ReportChargeTopUp)
                {
                    intent.putExtra("table_name", "topup");
                    intent.putExtra("where", "");
                    intent.putExtra("report_name", G.resources.getString(R.string.charge_topup_report));
                }
                if (v.getId() == R.id.ReportChargePin) {
                    intent.putExtra("table_name", "pin");
                    intent.putExtra("where", "'CC%'");
                    intent.putExtra("report_name", G.resources.getString(R.string.charge_pin_report));
                }
                if (v.getId() == R.id.ReportPayBill) {
                    intent.putExtra("table_name", "bill");
                    intent.putExtra("where", "");
                    intent.putExtra("report_name", G.resources.getString(R.string.pay_bill_report));
                }
                if (v.getId() == R.id.ReportGiftCard) {
                    intent.putExtra("table_name", "pin");
                    intent.putExtra("where", "'GC%'");
                    intent.putExtra("report_name", G.resources.getString(R.string.gift_card_report));
                }
                if (v.getId() == R.id.ReportAntiVirus) {
                    intent.putExtra("table_name", "pin");
                    intent.putExtra("where", "'AN%'");
                    intent.putExtra("report_name", G.resources.getString(R.string.antivirus_report));
                }
                if (v.getId() == R.id.ReportInternetPackage) {
                    intent.putExtra("table_name", "internet_package");
                    intent.putExtra("where", "");
                    intent.putExtra("report_name", G.resources.getString(R.string.internet_package_report));
                }
                startActivity(intent);
                G.isSessionCleared = false;
            }
        };

        chargeTopUpLayout.setOnClickListener(reportItemClickListener);
        chargePinLayout.setOnClickListener(reportItemClickListener);
        payBillLayout.setOnClickListener(reportItemClickListener);
        giftCardLayout.setOnClickListener(reportItemClickListener);
        antiVirusLayout.setOnClickListener(reportItemClickListener);
        internetPackageLayout.setOnClickListener(reportItemClickListener);

        // The permission is checked only here in onCreate, so granting it later does not bring
        // back reportsScroll until the activity is created again. When it is granted, the
        // visibilities from the layout are kept.
        int hasStoragePermission = G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
            reportsScroll.setVisibility(View.GONE);
            accessDeniedLayout.setVisibility(View.VISIBLE);
            // The allow button first shows the access_attention message in a DialogHelper dialog.
            // Its extra view is a full-width green button built in code, 45dp high with 15dp side
            // and 10dp vertical margins.
            allowAccessButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogHelper dialogHelper = new DialogHelper(ReportsActivity.this, getApplicationContext())
                            .setType("simpleDialog")
                            .setTitle(getString(R.string.attention));
                    dialogHelper.setShowShare(false);
                    dialogHelper.setMessage2("", getString(R.string.access_attention));
                    final Button button = new NaskhButton(ReportsActivity.this);
                    button.setText(getString(R.string.understand));
                    button.setTextColor(getResources().getColor(R.color.white));
                    button.setBackgroundColor(getResources().getColor(R.color.green));
                    button.setTextSize(16f);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(45));
                    buttonParams.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
                    button.setLayoutParams(buttonParams);
                    dialogHelper.setExtraView(button);
                    final Dialog dialog = dialogHelper.build();
                    // The listener is attached after build() because it needs the built Dialog in
                    // order to dismiss it. The tap then opens PermissionsResultActivity with
                    // extras that ask for a storage permission of the simple_permission kind.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            dialog.dismiss();

                            Intent popupIntent = new Intent(G.appContext, PermissionsResultActivity.class);
                            popupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            popupIntent.putExtra("service", "simple_permission");
                            popupIntent.putExtra("operator", "storage_permission");

                            G.currentActivity.startActivity(popupIntent);

                        }
                    });
                }
            });
        }

    }

    /**
     * Back behaves like the logo tap: the screen closes with G.isSessionCleared set to false.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        finish();
    }

}
