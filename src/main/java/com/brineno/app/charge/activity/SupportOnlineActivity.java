/*
 * Shows the user's support tickets page by page under an open tab and a closed tab. It also
 * downloads the user's avatar when no saved copy matches. Each resume reloads page 1 with the open
 * filter, unless G.isSupportRedirect sends the user to login instead. reloadTickets clears the six
 * ticket lists and the paging state. loadTicketPage then requests the current page, appends the
 * result to the lists, attaches a fresh TicketAdapter and styles the tabs from ticketFilter. The
 * scroll listener raises currentPage and asks for the next page when the last visible row reaches
 * the end of what is loaded. The wait dialog blocks duplicate requests and marks which request is
 * current.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.TicketAdapter;
import com.brineno.app.charge.dialog.AvatarDownloader;
import com.elmiyou.app.R;
import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SupportOnlineActivity extends PurchaseActivity implements TicketAdapter.OnItemClickListener {

    private TextView closedTicketText;
    private TextView openTicketText;
    private LinearLayout closedTicketLayout;
    private LinearLayout openTicketLayout;
    private LinearLayout closedTicketDivider;
    private LinearLayout openTicketDivider;
    private LinearLayout noTicketLayout;

    /**
     * Replaced by a new instance on every request. Comparing it with the dialog a callback
     * captured tells whether that response belongs to the latest request.
     */
    private Dialog waitDialog;

    /**
     * Six parallel lists with one entry per ticket at the same index. They are cleared together in
     * reloadTickets and filled together per response.
     */
    private ArrayList<String> dates;
    private ArrayList<String> types;
    private ArrayList<String> statuses;
    private ArrayList<String> ticketIds;
    private ArrayList<String> titles;
    private ArrayList<Boolean> hintFlags;
    /**
     * Rebuilt over the whole lists after each successful page, not updated in place.
     */
    private TicketAdapter adapter;
    private RecyclerView ticketList;
    /**
     * One-based number of the page most recently requested. It is stepped back when that request
     * fails or the network is unavailable.
     */
    private int currentPage = 1;
    /**
     * Set from the response's totalPage. Starting at 1 lets the first request of each reload go
     * out.
     */
    private int totalPages = 1;

    /**
     * Row threshold for paging: a request fires when the last visible row is at pageSize - 1. It
     * starts at 10 and grows to loadedCount as pages arrive.
     */
    private int pageSize = 10;

    /**
     * Number of tickets held in the lists after the latest successful page.
     */
    private int loadedCount = 0;

    /**
     * First visible row at the moment a next page was requested; it is restored once the new
     * adapter is attached.
     */
    private int scrollPosition = 0;

    /**
     * Sent as the "type" parameter: "" for open tickets, "closed" for closed ones.
     */
    private String ticketFilter = "";

    /**
     * True when a saved avatar file is named after the trimmed cellphone value; otherwise the
     * avatar is downloaded.
     */
    private boolean avatarCached = false;

    @Override
    protected void onResume() {
        super.onResume();

        // When the redirect flag is set, this screen goes to login and finishes instead of loading
        // tickets; the flag is used once, so the list opens again after the next login.
        if (G.isSupportRedirect) {
            G.isSupportRedirect = false;
            Intent intent = new Intent(SupportOnlineActivity.this, LoginActivity.class);
            startActivity(intent);

            SupportOnlineActivity.this.finish();
        } else {
            // The reload is posted 50 ms later on the main handler. Every resume, including a
            // return from CreateTicketActivity, resets the screen to the open tab and page 1.
            G.mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    reloadTickets("");
                }
            }, 50);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_online);
        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.support_info));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);

                G.isSessionCleared = false;

                SupportOnlineActivity.this.finish();
            }
        });

        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        String path = sharedPreferences.getString("avatar_url", "");
        String userId = sharedPreferences.getString("cellphone", "");
        userId = userId.trim();

        AvatarDownloader avatarDownloader = new AvatarDownloader();
        // Each saved file name, with ".png" removed and trimmed, is compared with the user id; a
        // match stops the search. With no saved files, the flag stays false.
        for (String file : avatarDownloader.getSavedFileNames()) {
            String fileName = file.replace(".png", "");
            fileName = fileName.trim();
            if (fileName.equals(userId)) {
                avatarCached = true;
                break;
            } else {
                avatarCached = false;
            }
        }

        // The download runs only when no saved file matched and an avatar_url is stored. Naming
        // the file after the user id lets the check above find it next time.
        if (!avatarCached && !path.equals("")) {
            avatarDownloader.setFileName(userId);
            avatarDownloader.execute(path);
        }

        closedTicketText = (TextView) findViewById(R.id.txtCloseTicket);
        openTicketText = (TextView) findViewById(R.id.txtOpenTicket);
        closedTicketLayout = (LinearLayout) findViewById(R.id.layoutClosedTicket);
        openTicketLayout = (LinearLayout) findViewById(R.id.layoutOpenTicket);
        closedTicketDivider = (LinearLayout) findViewById(R.id.layoutClosedTicketDivider);
        openTicketDivider = (LinearLayout) findViewById(R.id.layoutOpenTicketDivider);

        noTicketLayout = (LinearLayout) findViewById(R.id.layoutNoTicket);

        RelativeLayout createTicketButton = (RelativeLayout) findViewById(R.id.layoutCreateNewTicket);

        dates = new ArrayList<>();
        types = new ArrayList<>();
        statuses = new ArrayList<>();
        ticketIds = new ArrayList<>();
        titles = new ArrayList<>();
        hintFlags = new ArrayList<>();
        ticketList = (RecyclerView) findViewById(R.id.rclTicket);
        ticketList.setLayoutManager(new LinearLayoutManager(this));

        ticketList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolls can trigger a page request, and none while a page is loading.
                if (dy > 0) {
                    // Example: page 1 returns 10 tickets, so loadedCount and pageSize are both 10,
                    // and reaching row 9 asks for page 2. After page 2 adds 10 more, loadedCount
                    // 20 lifts pageSize to 20, and row 19 triggers page 3. If page 1 returns only
                    // 7 tickets, pageSize stays 10, row 9 never exists, and no further page is
                    // requested.
                    if (loadedCount > pageSize) {
                        pageSize = loadedCount;
                    }

                    int lastItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
                    // While the wait dialog shows, a request is in flight, so repeated scroll
                    // events at the same row send no duplicate page requests.
                    if (lastItem == (pageSize - 1) && !waitDialog.isShowing()) {
                        currentPage += 1;
                        // The first visible row is remembered so the view can return to it after
                        // the adapter is replaced.
                        scrollPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                        loadTicketPage();
                    }
                }
            }
        });

        openTicketLayout.setClickable(false);

        closedTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadTickets("closed");
            }
        });

        openTicketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadTickets("");
            }
        });

        createTicketButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToNextActivity = new Intent(SupportOnlineActivity.this, CreateTicketActivity.class);
                startActivity(goToNextActivity);

                G.isSessionCleared = false;
            }
        });
    }

    /**
     * Resets the lists, the page to 1 and the page count and size. The filter is "" for open
     * tickets and "closed" for closed ones.
     */
    private void reloadTickets(String status) {
        // All six lists are cleared together so that their indexes stay aligned. The adapter is
        // notified so that no stale rows show while the request runs.
        dates.clear();
        types.clear();
        statuses.clear();
        ticketIds.clear();
        titles.clear();
        hintFlags.clear();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        currentPage = 1;
        totalPages = 1;
        pageSize = 10;
        ticketFilter = status;

        loadTicketPage();
    }

    private void loadTicketPage() {
        // Nothing is requested once currentPage passes totalPages, so scrolling beyond the last
        // page does nothing.
        if (currentPage <= totalPages) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                // The dialog shown for this request is captured so the callbacks dismiss exactly
                // that dialog and can tell whether a newer request has since replaced waitDialog.
                final Dialog requestDialog = waitDialog;

                String token = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE)
                        .getString("token", "");

                String url = G.getHttpScheme() + "://app-server.example/api/getTicketList";
                Map<String, String> params = new HashMap<String, String>();
                // The server gets the filter and the one-based page number. The token saved at
                // login goes in a Bearer Authorization header, and it is empty if none is stored.
                params.put("type", ticketFilter);
                params.put("pageNumber", String.valueOf(currentPage));
                HashMap<String, String> headerParams = new HashMap<>();
                headerParams.put("Authorization", "Bearer " + token);
                headerParams.put("Accept", "application/json");
                new HttpRequestBuilder(this)
                        .setUrl(url)
                        .setTimeout(20)
                        .setMethod(1)
                        .setMode(1)
                        .setParams(params)
                        .setHeaders(headerParams)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject parsedResponse, String response) {
                                // This request's dialog is dismissed in every case, even when the
                                // response is then discarded.
                                requestDialog.dismiss();

                                // An empty body, or the answer to a request that a newer one
                                // replaced, leaves the list and tabs unchanged.
                                if (!response.equals("") && requestDialog == waitDialog) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // A missing status counts as "" and takes the error
                                        // branch. There, a missing errorMessage throws
                                        // JSONException and shows the unknown-error toast.
                                        String status = jsonObject.has("status") ? jsonObject.getString("status") : "";
                                        if (status.equals("Success")) {
                                            JSONArray result = jsonObject.getJSONArray("tickets");

                                            if (jsonObject.has("totalPage")) {
                                                totalPages = jsonObject.getInt("totalPage");
                                            }

                                            // An empty result shows the no-ticket layout in place
                                            // of the list.
                                            if (result.length() == 0) {
                                                ticketList.setVisibility(View.GONE);
                                                noTicketLayout.setVisibility(View.VISIBLE);
                                            } else {
                                                ticketList.setVisibility(View.VISIBLE);
                                                noTicketLayout.setVisibility(View.GONE);
                                            }

                                            if (result.length() > 0) {
                                                for (int i = 0; i < result.length(); i++) {
                                                    // Each element is parsed as its own object. A
                                                    // missing or mistyped field throws JSONException,
                                                    // which ends the loop and reaches the catch below.
                                                    JSONObject object = new JSONObject(result.getString(i));

                                                    ticketIds.add(String.valueOf(object.getInt("id")));
                                                    types.add(object.getString("type"));
                                                    titles.add(object.getString("title"));
                                                    statuses.add(object.getString("status"));
                                                    dates.add(object.getString("date"));
                                                    hintFlags.add(object.getBoolean("showHint"));
                                                }
                                                // loadedCount now covers every ticket from all pages
                                                // so far; the scroll listener turns it into the next
                                                // pageSize.
                                                loadedCount = titles.size();

                                                adapter = new TicketAdapter(G.currentActivity, dates, types, statuses, ticketIds, titles, hintFlags);
                                                ticketList.setAdapter(adapter);

                                                // A first page starts at the top. Later pages return
                                                // to the row recorded when the request was made,
                                                // because a new adapter has just been set.
                                                if (currentPage == 1) {
                                                    ticketList.scrollToPosition(0);
                                                } else {
                                                    ticketList.scrollToPosition(scrollPosition);
                                                }

                                                adapter.setOnItemClickListener(SupportOnlineActivity.this);
                                            }

                                            // The shown tab is highlighted and made unclickable,
                                            // and the other is dimmed and made clickable, so
                                            // tapping the current tab does not reload it. For
                                            // example, "closed" highlights the closed tab.
                                            if (ticketFilter.equals("closed")) {
                                                closedTicketLayout.setClickable(false);
                                                openTicketLayout.setClickable(true);
                                                highlightTab(closedTicketDivider, closedTicketText);
                                                dimTab(openTicketDivider, openTicketText);
                                            } else {
                                                openTicketLayout.setClickable(false);
                                                closedTicketLayout.setClickable(true);
                                                dimTab(closedTicketDivider, closedTicketText);
                                                highlightTab(openTicketDivider, openTicketText);
                                            }
                                        } else {
                                            String errorMessage = jsonObject.getString("errorMessage");
                                            Log.i("LOG", "onSuccessResponse: ticket list error: " + errorMessage);
                                            // Only an error text equal to the undefined_user
                                            // string logs the user out; any other text is shown in
                                            // a toast.
                                            if (errorMessage.equals(G.resources.getString(R.string.undefined_user))) {
                                                G.logout(SupportOnlineActivity.this);
                                            } else {
                                                Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.i("LOG", "onSuccessResponse: ticket list catch: ", e);
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, String errorString) {
                                requestDialog.dismiss();
                                // The failed page is asked for again by the next scroll.
                                if (currentPage > 1 && requestDialog == waitDialog) {
                                    currentPage -= 1;
                                }

                                Log.i("LOG", "onFailureResponse: ticket list: " + errorString);
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                            }
                        });
            } else {
                // Offline, the page number is stepped back just as on failure, so the next scroll
                // retries the page; page 1 is never lowered.
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                String content = G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection);
                Toast.makeText(G.currentActivity, content, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Highlighting and dimming both colour the tab text and its underline: pink for the active
     * tab, grey for the other.
     */
    private void highlightTab(LinearLayout line, TextView textView) {
        textView.setTextColor(getResources().getColor(R.color.pink));
        line.setBackgroundColor(getResources().getColor(R.color.pink));
    }

    private void dimTab(LinearLayout line, TextView textView) {
        textView.setTextColor(getResources().getColor(R.color.grey));
        line.setBackgroundColor(getResources().getColor(R.color.grey));
    }

    private void showWaitDialog() {
        // The dialog cannot be cancelled by back or by touching outside, so it stays until the
        // request's callback dismisses it.
        waitDialog = new Dialog(this);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    @Override
    public void onItemClick(View view, int position) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back also resets G.isSessionCleared, like the logo tap does.
        G.isSessionCleared = false;

        SupportOnlineActivity.this.finish();
    }
}
