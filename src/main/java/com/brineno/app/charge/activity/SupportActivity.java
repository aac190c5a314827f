/*
 * Support menu screen. One entry calls the support line. The other opens online ticket support, or
 * the login screen, depending on the stored is_login flag. A ticket-count badge is refreshed in
 * each onResume from the ticket_count value that SplashActivity raises on ticket pushes. Before
 * calling, the CALL_PHONE permission is checked; without it, a notice dialog leads to
 * PermissionsResultActivity instead.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.dialog.DialogHelper;
import com.elmiyou.app.R;

public class SupportActivity extends PurchaseActivity {

    private LinearLayout ticketCountLayout;
    private TextView ticketCountText;

    /**
     * Opened once in onCreate and read again at each tap on online support, so a login done in the
     * meantime counts on the next tap.
     */
    private SharedPreferences preferences;

    @Override
    protected void onResume() {
        super.onResume();

        // onResume runs right after onCreate and again on each return from the support screens, so
        // the badge follows counts changed elsewhere.
        showTicketCount();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setupActionBar();

        preferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);

        logoText.setText(G.appContext.getString(R.string.support_info));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // Tapping the action bar logo area acts as back: it vibrates for 30 ms, then finishes.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);

                G.isSessionCleared = false;

                SupportActivity.this.finish();
            }
        });

        ticketCountLayout = (LinearLayout) findViewById(R.id.layoutTicketCount);
        ticketCountText = (TextView) findViewById(R.id.txtTicketCount);

        RelativeLayout onlineSupportLayout = (RelativeLayout) findViewById(R.id.layoutOnlineSupport);
        RelativeLayout callSupportLayout = (RelativeLayout) findViewById(R.id.layoutCallSupport);

        callSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callSupport();
            }
        });

        onlineSupportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag defaults to false, so a user who never logged in is sent to
                // LoginActivity.
                if (preferences.getBoolean("is_login", false)) {
                    Intent intent = new Intent(SupportActivity.this, SupportOnlineActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(SupportActivity.this, LoginActivity.class);
                    startActivity(intent);
                }

                G.isSessionCleared = false;
            }
        });
    }

    private void showTicketCount() {
        // ticket_count is read fresh on each call; a missing value counts as 0.
        int ticketCount = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE)
                .getInt("ticket_count", 0);

        // The views are looked up again when null, so the badge update does not depend on onCreate
        // having stored them.
        if (ticketCountLayout == null) {
            ticketCountLayout = (LinearLayout) findViewById(R.id.layoutTicketCount);
        }

        if (ticketCountText == null) {
            ticketCountText = (TextView) findViewById(R.id.txtTicketCount);
        }

        // Zero hides the badge; any other value, for example 3, shows the layout with the text
        // "3".
        if (ticketCount == 0) {
            ticketCountLayout.setVisibility(View.GONE);
        } else {
            ticketCountLayout.setVisibility(View.VISIBLE);
            ticketCountText.setText(String.valueOf(ticketCount));
        }
    }

    private void callSupport() {
        // The permission is checked against G.currentActivity, not this instance. When it is
        // granted, the call is placed directly.
        if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            final DialogHelper dialogHelper = new DialogHelper(this, getApplicationContext())
                    .setType("simpleDialog")
                    .setTitle(getString(R.string.attention));
            dialogHelper.setShowShare(false);
            dialogHelper.setMessage2("", getString(R.string.access_attention));

            NaskhButton understandButton = new NaskhButton(this);
            understandButton.setText(getString(R.string.understand));
            understandButton.setTextColor(getResources().getColor(R.color.white));
            understandButton.setBackgroundColor(getResources().getColor(R.color.green));
            understandButton.setTextSize(19);
            understandButton.setPadding(0, -3, 0, 0);

            // The button spans the dialog width at 50 dp high, with 10 dp margins on every side,
            // converted through dpToPx.
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
            buttonParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            understandButton.setLayoutParams(buttonParams);

            dialogHelper.setExtraView(understandButton);

            // The dialog is built before the listener is attached. The listener captures it as
            // final so that a tap can dismiss it.
            final Dialog dialog = dialogHelper.build();

            understandButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
                    // application context, not from an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("service", "operatorsServices");
                    intent.putExtra("operator", "02100000000");

                    G.appContext.startActivity(intent);
                }
            });
        } else {
            // ACTION_CALL places the call without the dialer confirming it, which is why the
            // CALL_PHONE check above must pass first.
            Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + "02100000000"));
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.currentActivity.startActivity(callIntent);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back also resets G.isSessionCleared, like the logo tap does.
        G.isSessionCleared = false;

        finish();
    }
}
