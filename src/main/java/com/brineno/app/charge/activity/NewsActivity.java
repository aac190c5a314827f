/*
 * Lists the stored news rows from the local database, newest first, and when started with extras
 * it also pops up a dialog showing one item's title, date and HTML body. onCreate first finishes
 * G.lastActivity if it is set, then builds the optional dialog, then fills NewsAdapter from the
 * "news" table. If the query throws and storage-write permission isn't granted, it swaps the
 * empty-list text for a permission panel whose button opens PermissionsResultActivity. onResume
 * registers this activity as G.currentActivity and redraws the list. Back navigation on
 * pre-Marshmallow devices explicitly returns to DashboardActivity with CLEAR_TOP before finishing.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.NewsAdapter;
import com.brineno.app.charge.model.NewsItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

public class NewsActivity extends PurchaseActivity {

    /* Others */
    ArrayAdapter<NewsItem> adapter;
    /**
     * This list backs the adapter. Rows are added through the adapter, not by touching this list
     * directly.
     */
    ArrayList<NewsItem> newsItems = new ArrayList<>();

    /**
     * G.currentActivity is set before the superclass runs. The adapter is null-checked before the
     * list is redrawn each time the screen returns.
     */
    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_news);
        setupActionBar();

        /* Initialize Views */
        if (G.lastActivity != null)
            G.lastActivity.finish();
        final TextView txtNoList = (TextView) findViewById(R.id.txtNoList);
        LinearLayout layPermission = (LinearLayout) findViewById(R.id.layoutPermission);
        Button btnAccess = (Button) findViewById(R.id.btnAccess);
        txtNoList.setText(R.string.no_news_yet);
        logoText.setText(G.resources.getString(R.string.news));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                G.isSessionCleared = false;
                // Below API 23 the dashboard is restarted with CLEAR_TOP, which drops any
                // activities stacked above it. On newer versions the screen only finishes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    Intent intent = new Intent(NewsActivity.this, DashboardActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finish();
            }
        });

        // Extras are present only when a specific item should be shown at once. A normal launch
        // skips the dialog and only lists rows.
        if (getIntent().getExtras() != null) {
            final String title = getIntent().getExtras().getString("title");
            final String content = getIntent().getExtras().getString("content");
            final String date = getIntent().getExtras().getString("date");
            final Dialog dialog = new Dialog(this, R.style.BrineNoTranslucent);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.dialog_news);
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            G.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            // The dialog is full width and half the screen height. For example, a 1920-pixel-tall
            // display gives a 960-pixel dialog.
            final int height = displayMetrics.heightPixels;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(dialog.getWindow().getAttributes());
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = height / 2;
            dialog.getWindow().setAttributes(lp);
            final WebView webViewDescription = (WebView) dialog.findViewById(R.id.webViewDescription);
            final TextView txtTitle = (TextView) dialog.findViewById(R.id.txtNewsTitle);
            final TextView txtDate = (TextView) dialog.findViewById(R.id.txtDate);
            txtTitle.setText(title);
            txtDate.setText(date);
            // The WebView setup is posted to the main handler, so it runs after the current
            // onCreate pass, while the dialog is shown immediately below. The content string is
            // inserted verbatim as HTML inside a right-to-left, justified div.
            Runnable runnable = new Runnable() {
                @Override public void run() {
                    String styleSheet = "<html><body><div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000'>" + content + "</div></body></html>";
                    webViewDescription.setBackgroundColor(Color.TRANSPARENT);
                    // Returning true consumes long presses, so the WebView's default long-press
                    // handling, such as text selection, never starts.
                    webViewDescription.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override public boolean onLongClick(View view) {
                            return true;
                        }
                    });
                    webViewDescription.setWebViewClient(new WebViewClient() {
                        // Any non-null link is handed to whatever app handles ACTION_VIEW for that
                        // URI. Returning true keeps the WebView itself from navigating away from
                        // the news text.
                        @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url != null) {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                view.getContext().startActivity(i);
                                return true;
                            } else {
                                return false;
                            }
                        }
                    });
                    webViewDescription.loadDataWithBaseURL(null, styleSheet, "text/html", "utf-8", null);
                }
            };
            G.mainHandler.post(runnable);
            dialog.show();
        }

        final ListView list = (ListView) findViewById(R.id.ListView);
        adapter = new NewsAdapter(newsItems);
        list.setAdapter(adapter);
        // The adapter is cleared before loading, so rows are never duplicated.
        adapter.clear();
        Cursor cursor = null;
        try {
            cursor = G.database.rawQuery("SELECT * FROM news ORDER BY id DESC", null);
            // The empty-list text and the list swap visibility only once a row exists. With zero
            // rows the "no news yet" text stays as the initial view.
            while (cursor.moveToNext()) {
                txtNoList.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
                NewsItem newsItem = new NewsItem();
                // Columns are looked up by name, so the order of the table's columns doesn't
                // matter.
                newsItem.id = cursor.getInt(cursor.getColumnIndex("id"));
                newsItem.title = cursor.getString(cursor.getColumnIndex("title"));
                newsItem.content = cursor.getString(cursor.getColumnIndex("content"));
                newsItem.readStatus = cursor.getString(cursor.getColumnIndex("is_read"));
                newsItem.date = cursor.getString(cursor.getColumnIndex("date"));
                adapter.add(newsItem);
            }
            cursor.close();
            adapter.notifyDataSetChanged();
        } catch (Exception ex) {
            if (cursor != null) cursor.close();
            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                txtNoList.setVisibility(View.GONE);
                layPermission.setVisibility(View.VISIBLE);

                btnAccess.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // These extras tell PermissionsResultActivity which request to make and
                        // which screen the request came from.
                        intent.putExtra("service", "simple_permission");
                        intent.putExtra("operator", "news");
                        G.currentActivity.startActivity(intent);
                    }
                });
            }
            Log.i("LOG", "Access Was Denied By User");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Intent intent = new Intent(NewsActivity.this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
