/*
 * Picks the screen that follows launch. It hides the action bar, then handleLaunchIntent reads the
 * launching intent's extras. A stored dashboard intent is forwarded again. A ticket push updates
 * the stored ticket ids and ticket_count in the user_identifier_variable preferences, then opens
 * the messenger. A news push may be saved to the news table before the news screen opens. Every
 * other case reaches openStartScreen, which opens user info at once or, after one second, the
 * dashboard. Each path that opens another screen sets G.isSessionCleared to false.
 */
package com.brineno.app.charge.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.brineno.app.charge.G;
import com.brineno.app.charge.dialog.DateFormatter;
import com.elmiyou.app.R;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends PurchaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        setupActionBar();

        // The bar built by setupActionBar is hidden on this screen, and its background is made
        // transparent.
        actionBarLayout.setVisibility(View.GONE);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        G.lastActivity = SplashActivity.this;

        handleLaunchIntent();
    }

    private void openStartScreen() {
        // Users without saved info go to UserInfoActivity at once; all others get the delayed
        // dashboard.
        if (G.isUserInfoSaved()) {
            openDashboardDelayed();
        } else {
            openUserInfo();
        }
    }

    private void openUserInfo() {
        Intent intentInfo = new Intent(SplashActivity.this, UserInfoActivity.class);

        startActivity(intentInfo);

        G.isSessionCleared = false;

        SplashActivity.this.finish();
    }

    private void openDashboardDelayed() {
        // The dashboard starts one second later on the main handler, so the splash layout stays
        // visible for that time; previous_activity = "splash" is passed on to DashboardActivity.
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);
                intent.putExtra("previous_activity", "splash");

                startActivity(intent);

                G.isSessionCleared = false;

                SplashActivity.this.finish();
            }
        }, 1000);
    }

    /**
     * Order of checks: a stored launch intent with an "activity" extra comes first. Then a "data"
     * extra, which is a ticket push. Then a news push carrying title, content and need_saving.
     * Anything else goes to openStartScreen.
     */
    private void handleLaunchIntent() {
        try {
            // Both conditions must hold: G.launchIntent is already set and this intent carries an
            // "activity" extra. Otherwise the push branches below are tried.
            if (G.launchIntent != null && getIntent().hasExtra("activity")) {
                openDashboardWithData(getIntent().getExtras());
            } else {
                // The "news" topic subscription is requested on every launch that reaches this
                // branch.
                FirebaseMessaging.getInstance().subscribeToTopic("news");

                Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    if (bundle.get("data") != null) {
                        handleTicketPush(bundle);
                    } else if (bundle.get("title") != null && bundle.get("content") != null && bundle.get("need_saving") != null) {
                        // Concatenating with "" turns any extra type into text, so a need_saving
                        // sent as the number 1 still matches "1" below.
                        String title = "" + bundle.get("title");
                        String content = "" + bundle.get("content");
                        String date = "" + DateFormatter.format(G.getCurrentDate());
                        String needSave = "" + bundle.get("need_saving");

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("title", title);
                        contentValues.put("content", content);
                        contentValues.put("date", date);
                        contentValues.put("is_read", "1");

                        if (needSave.equals("1")) {
                            try {
                                // save push on database
                                G.database.insert("news", null, contentValues);
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("LOG", "splash activity news save to database exception: ", e);
                            }
                        }

                        // The news screen gets the same title, content and formatted date that
                        // were stored; this branch does not call finish.
                        Intent intent = new Intent(SplashActivity.this, NewsActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("content", content);
                        intent.putExtra("date", date);

                        startActivity(intent);

                        G.isSessionCleared = false;
                    } else {
                        openStartScreen();
                    }
                } else {
                    openStartScreen();
                }
            }
        } catch (Exception e) {
            // Any exception above lands here and falls back to the normal start screen, including
            // a JSONException from an unparsable "data" extra in handleTicketPush.
            Log.i("LOG", "showNotificationDialog: push exception: ", e);
            openStartScreen();
        }
    }

    /**
     * Copies json, table_name and purchase_kind into a new dashboard intent and keeps it in
     * G.launchIntent. A null bundle falls back to openStartScreen.
     */
    private void openDashboardWithData(Bundle bundle) {
        if (bundle != null) {
            Intent intent = new Intent(SplashActivity.this, DashboardActivity.class);
            intent.putExtra("json", bundle.getString("json"));
            intent.putExtra("table_name", bundle.getString("table_name"));
            intent.putExtra("purchase_kind", bundle.getString("purchase_kind"));
            // Keeping the intent in G.launchIntent makes the non-null check in handleLaunchIntent
            // pass on later launches.
            G.launchIntent = intent;
            startActivity(intent);

            G.isSessionCleared = false;

            SplashActivity.this.finish();
        } else {
            openStartScreen();
        }
    }

    private void handleTicketPush(Bundle bundle) throws JSONException {
        String data = bundle.getString("data");

        // A malformed payload throws JSONException, which handleLaunchIntent catches. A payload
        // without both title and ticketId opens the start screen instead.
        JSONObject jsonObject = new JSONObject(data);
        if (jsonObject.has("title") && jsonObject.has("ticketId")) {
            String title = jsonObject.getString("title");
            String ticketId = jsonObject.getString("ticketId");

            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
            Set<String> ticketIdSet = new HashSet<>();
            // The stored set is copied into a new HashSet before add below, because
            // SharedPreferences forbids changing the instance that getStringSet returns.
            ticketIdSet = new HashSet<>(sharedPreferences.getStringSet("values", ticketIdSet));
            // Example: stored count 2 and ids {"5", "7"}. A push for "7" makes 3 here, and the
            // loop brings it back to 2. A push for "9" keeps 3 and adds "9" to the set.
            // SupportActivity shows this count.
            int ticketCount = sharedPreferences.getInt("ticket_count", 0) + 1;

            // a ticket that was already counted does not raise the count again
            for (String id : ticketIdSet) {
                if (ticketId.equals(id)) {
                    ticketCount--;
                }
            }
            ticketIdSet.add(ticketId);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putStringSet("values", ticketIdSet);
            editor.putInt("ticket_count", ticketCount);
            editor.apply();

            Intent intent = new Intent(SplashActivity.this, MessengerActivity.class);
            intent.putExtra("ticket_id", ticketId);
            // Only the ticket id comes from the push; status and message start empty.
            intent.putExtra("ticket_status", "");
            intent.putExtra("message", "");
            startActivity(intent);

            G.isSessionCleared = false;

            SplashActivity.this.finish();
        } else {
            openStartScreen();
        }
    }
}
