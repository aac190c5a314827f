/*
 * Lists one operator's services from a JSON object passed in the "values" extra. They appear
 * either as a full screen or, when activityName is "dialog", inside a dialog shown over the
 * activity that was current before. onCreate copies the extras and prepares whichever container
 * holds the lstServices ListView. buildServiceList then turns each JSON entry into a ServiceItem
 * for OperatorServicesAdapter, except one key, which becomes an expandable guide header rendered
 * in a WebView. Header drawables and the dialog title colour are chosen by operatorName, and mci,
 * mtn and rtl are recognised.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.OperatorServicesAdapter;
import com.brineno.app.charge.model.ServiceItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceDetailsActivity extends PurchaseActivity {

    /**
     * The field is static, so the dialog built in dialog mode can be reached without this
     * instance. Each dialog-mode onCreate replaces it.
     */
    public static Dialog dialog;
    ListView servicesList;
    public ArrayAdapter serviceAdapter;
    ArrayList<ServiceItem> services = new ArrayList<ServiceItem>();
    /**
     * These are filled from extras in onCreate; an extra that is absent leaves its field null.
     */
    String operatorName = "", operatorServices = "", operatorServicesName = "", servicesJson = "", title = "", activityName, guideHtml;
    LinearLayout titleLayout, guideLayout;
    TextView titleView;
    WebView guideWebView;

    @Override
    protected void onResume() {
        // G.currentActivity is set before super.onResume. The adapter is then told to refresh so
        // its rows redraw when the screen returns.
        G.currentActivity = this;
        super.onResume();
        if (serviceAdapter != null)
            serviceAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            operatorName = extras.getString("operatorName");
            operatorServices = extras.getString("operatorServices");
            operatorServicesName = extras.getString("operatorServicesName");
            activityName = extras.getString("activityName");
            servicesJson = extras.getString("values");
            title = extras.getString("title");

            // Dialog mode sets no content view on the activity itself. At this point
            // G.currentActivity still holds whatever was set before this activity's onResume, so
            // the dialog appears over that screen. The list lives in dialog_insert_number: its
            // scroll area is hidden and its list area is shown.
            if (activityName != null && activityName.equals("dialog")) {
                G.isSessionCleared = false;
                dialog = new Dialog(G.currentActivity);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setContentView(R.layout.dialog_insert_number);
                dialog.show();

                servicesList = (ListView) dialog.findViewById(R.id.lstServices);
                ScrollView scrollDialog = (ScrollView) dialog.findViewById(R.id.scrollDialog);
                LinearLayout listLayout = (LinearLayout) dialog.findViewById(R.id.layoutListView);
                TextView txtFillBlank = (TextView) dialog.findViewById(R.id.txtFillBlank);

                scrollDialog.setVisibility(View.GONE);
                listLayout.setVisibility(View.VISIBLE);

                txtFillBlank.setText(title);
                // Any operator other than mci, mtn or rtl keeps the title colour from the layout.
                switch (operatorName) {
                    case "mci":
                        txtFillBlank.setBackgroundColor(G.resources.getColor(R.color.charge_mci_default));
                        break;
                    case "mtn":
                        txtFillBlank.setBackgroundColor(G.resources.getColor(R.color.charge_mtn_default));
                        break;
                    case "rtl":
                        txtFillBlank.setBackgroundColor(G.resources.getColor(R.color.charge_rtl_default));
                        break;
                }

            }
            else {
                // Screen mode inflates its own layout. The action bar fields are used only after
                // setupActionBar, and a tap on the logo area vibrates and closes the screen.
                setContentView(R.layout.activity_operators_services);

                setupActionBar();

                servicesList = (ListView) findViewById(R.id.lstServices);

                logoText.setText(title);

                drawerIcon.setVisibility(View.GONE);
                backIcon.setVisibility(View.VISIBLE);

                logoLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                        vibrator.vibrate(30);
                        G.isSessionCleared = false;
                        finish();
                    }
                });
            }
        } else {
            Log.i("LOG", "extras in services details activity is null");
        }

        // This runs in both modes after servicesList has been found, because buildServiceList
        // needs the list for the header and the adapter.
        buildServiceList();

    }

    /**
     * Parses servicesJson and walks its keys by index through names(), so the item order follows
     * names(). The adapter receives services before the loop fills it. setAdapter and
     * notifyDataSetChanged run after the loop even when a JSONException stopped it, so entries
     * parsed before the error still appear. services is never cleared here, so a second call would
     * append the entries again and add a second header.
     */
    public void buildServiceList() {

        serviceAdapter = new OperatorServicesAdapter(services);
        try {
            final JSONObject json = new JSONObject(servicesJson);
            for (int i = 0; i < json.length(); i++) {
                // Only an exact key match sets inGuideMode. That entry's value is shown in the
                // WebView instead of becoming a list item.
                boolean inGuideMode = json.names().getString(i).equals("راهنما");
                // A code starting with '*' or '#' is flagged as USSD; e.g. "*140#" gives requiresInput
                // true.
                boolean isUSSD = json.get(json.names().getString(i)).toString().startsWith("*"),
                        isAltUSSD = json.get(json.names().getString(i)).toString().startsWith("#");
                // A ServiceItem is created for every key but added to services only in the
                // non-guide branch.
                final ServiceItem service = new ServiceItem();
                if (inGuideMode) {

                    // the guide entry becomes a collapsible header above the services list
                    View header = getLayoutInflater().inflate(R.layout.operator_services_header, null);
                    // addHeaderView runs before the setAdapter call at the end of the method,
                    // which is the order that older ListView versions require.
                    servicesList.addHeaderView(header);
                    guideWebView = (WebView) header.findViewById(R.id.webViewGuide);
                    titleLayout = (LinearLayout) header.findViewById(R.id.layoutTitle);
                    guideLayout = (LinearLayout) header.findViewById(R.id.layoutGuide);
                    titleView = (TextView) header.findViewById(R.id.txtHeader);

                    // For an operatorName that is not recognised, both drawables stay null and the
                    // title gets no background.
                    Drawable onCollapseBackground = null, onExpandBackground = null;
                    switch (operatorName) {
                        case "mci":
                            onCollapseBackground = G.resources.getDrawable(R.drawable.button_mci_collapse_border);
                            onExpandBackground = G.resources.getDrawable(R.drawable.button_mci_expand_border);
                            break;
                        case "mtn":
                            onCollapseBackground = G.resources.getDrawable(R.drawable.button_mtn_collapse_border);
                            onExpandBackground = G.resources.getDrawable(R.drawable.button_mtn_expand_border);
                            break;
                        case "rtl":
                            onCollapseBackground = G.resources.getDrawable(R.drawable.button_rtl_collapse_border);
                            onExpandBackground = G.resources.getDrawable(R.drawable.button_rtl_expand_border);
                            break;
                    }
                    // setBackground exists only from API 16 (JELLY_BEAN), so older devices use
                    // setBackgroundDrawable. The header starts with the collapse background.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        titleLayout.setBackgroundDrawable(onCollapseBackground);
                    else
                        titleLayout.setBackground(onCollapseBackground);

                    titleView.setText(json.names().getString(i));

                    // The anonymous listener and runnable below can capture only final locals.
                    // index fixes the current i for the deferred guide load.
                    final Drawable finalOnExpandBackground = onExpandBackground;
                    final Drawable finalOnCollapseBackground = onCollapseBackground;
                    final int index = i;
                    Runnable loadGuide = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The guide value is wrapped in right-to-left, justified markup
                                // and loaded below. The runnable is posted to the main handler, so
                                // loading happens after buildServiceList returns.
                                guideHtml = "<html><body><div style='text-align:justify; direction: rtl; line-height: 2.0em; font-size: 14px; color: #000; " +
                                        "src: url(\"font/mitra.ttf\") format(\"ttf\")'>" + json.get(json.names().getString(index)).toString() + "</div></body></html>";
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.i("LOG", "JSONException in services details activity load in web view");
                            }

                            // The background is transparent so the header's own background shows
                            // through. Returning true from the long-click listener consumes long
                            // presses, so the WebView does not start its own long-press handling.
                            guideWebView.setBackgroundColor(Color.TRANSPARENT);
                            guideWebView.setOnLongClickListener(new View.OnLongClickListener() {
                                @Override
                                public boolean onLongClick(View v) {
                                    return true;
                                }
                            });
                            // Any non-null link tapped in the guide is sent out as an ACTION_VIEW
                            // intent. Returning true keeps the WebView itself from navigating away
                            // from the guide text.
                            guideWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    if (url != null) {
                                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                        view.getContext().startActivity(i);
                                        return true;
                                    }
                                    return false;
                                }
                            });
                            // If reading the JSON failed, guideHtml keeps its previous value (null
                            // the first time), and that value is what gets loaded.
                            guideWebView.loadDataWithBaseURL(null, guideHtml, "text/html", "utf-8", null);
                        }
                    };
                    G.mainHandler.post(loadGuide);

                    // The title's layout params are captured once and changed in place.
                    // bottomMargin records the layout's original margin so that collapsing can
                    // restore it.
                    final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) titleLayout.getLayoutParams();
                    final int bottomMargin = layoutParams.bottomMargin;

                    titleLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                            vibrator.vibrate(30);
                            // A VISIBLE guide collapses: the original bottom margin and the
                            // collapse background come back. A GONE guide expands: the margin
                            // under the title drops to zero and the expand background is used. An
                            // INVISIBLE guide matches neither case, so a tap then only vibrates.
                            switch (guideLayout.getVisibility()) {
                                case View.VISIBLE:
                                    guideLayout.setVisibility(View.GONE);
                                    layoutParams.setMargins(0, 0, 0, bottomMargin);
                                    titleLayout.setLayoutParams(layoutParams);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                        titleLayout.setBackgroundDrawable(finalOnCollapseBackground);
                                    else
                                        titleLayout.setBackground(finalOnCollapseBackground);
                                    break;
                                case View.GONE:
                                    guideLayout.setVisibility(View.VISIBLE);
                                    layoutParams.setMargins(0, 0, 0, 0);
                                    titleLayout.setLayoutParams(layoutParams);
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                        titleLayout.setBackgroundDrawable(finalOnExpandBackground);
                                    else
                                        titleLayout.setBackground(finalOnExpandBackground);
                                    break;
                            }
                        }
                    });

                } else {
                    // Every item carries the full screen context, and its own value (a code or a
                    // nested JSON object), for use when the item is chosen.
                    service.serviceKind = json.names().getString(i);
                    // The value is stored as the string form of the JSON entry, so a nested object
                    // arrives as its JSON text.
                    service.values = json.get(json.names().getString(i)).toString();
                    service.title = title;
                    service.operatorName = operatorName;
                    service.operatorServices = operatorServices;
                    service.operatorServicesName = operatorServicesName;
                    service.activityName = activityName;
                    service.requiresInput = isUSSD || isAltUSSD;

                    services.add(service);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", " services details activity exception: " , e);
        }

        // This runs after the header was added, which the addHeaderView call above depends on.
        servicesList.setAdapter(serviceAdapter);
        serviceAdapter.notifyDataSetChanged();
    }

    /**
     * Back behaves like the logo tap in screen mode: it leaves with G.isSessionCleared set to
     * false.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        finish();
    }

}
