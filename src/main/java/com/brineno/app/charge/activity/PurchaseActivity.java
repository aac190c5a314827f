/*
 * Tracks app foreground and exit state in a private preferences file and in the global G fields
 * across the activity lifecycle, and installs a custom action bar into static view fields. It also
 * turns a purchase JSON response into an ordered, labelled result for a dialog, and can save the
 * same data as a database row. showPurchaseDialog drives that path: buildResult flattens the JSON
 * into the parallel keys and values lists through flattenJson, then walks them in the fixed order
 * of getKeyList to build resultJson and displayKeys. saveToDatabase reads those same lists through
 * fillContentValues, so it must run after buildResult. onStop schedules a delayed exit report that
 * onResume can head off.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.OnClearFromRecentService;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.customview.PurchaseView;
import com.brineno.app.charge.dialog.DialogHelper;
import com.elmiyou.app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseActivity extends AppCompatActivity{
    /**
     * Static view handles shared by every instance; they stay null until setupActionBar runs, and
     * each call to it replaces them with views from a newly inflated layout.
     */
    public static ActionBar actionBar;
    public static ImageView drawerIcon, backIcon, logoImage, trashIcon;
    public static TextView logoText;
    public static LinearLayout logoLayout, trashLayout, markLayout;
    public static TextView markAllText, deleteText, backText, unmarkAllText, closeText, logoTime;
    public static RelativeLayout actionBarLayout;

    /**
     * Replaced by each fillContentValues call and then inserted by saveToDatabase.
     */
    private ContentValues contentValues = new ContentValues();
    /**
     * Replaced by each buildResult call; maps display labels to display values.
     */
    private JSONObject resultJson = new JSONObject();

    private SharedPreferences prefs;
    /**
     * Holds the leaf names found by flattenJson; index i here names the value at index i of
     * values, and buildResult may add one extra "purchaseKind" pair at the end.
     */
    private ArrayList<String> keys;
    /**
     * Labels in the order they were put into resultJson, so the dialog can list rows in that
     * order; a label can repeat when different keys share it.
     */
    private ArrayList<String> displayKeys;
    private ArrayList<Object> values;
    /**
     * depth counts flattenJson calls and is only reset to zero by buildResult; contactRequestCode
     * grows with each contact pick.
     */
    private int depth = 0, contactRequestCode = 0;
    /**
     * Set when the delayed exit report has fired, and cleared by onResume and onStop so a pending
     * report can tell whether the user came back.
     */
    private boolean exited = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as in the foreground before the service starts, so the shared flag is
        // correct from the first screen.
        G.isInBackground = false;
        startService(new Intent(getBaseContext(), OnClearFromRecentService.class));

        // Resets the tracking values: activity mode off, a 120000 ms (two minute) exit wait, and
        // no active section.
        prefs = getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_activity_mode", false);
        editor.putInt("wait_time", 120000);
        editor.putString("activeSection", "");
        editor.apply();

        // Kept in a static field so the static setupActionBar can reach it; setupActionBar
        // therefore needs some instance's onCreate to have run first.
        actionBar = getSupportActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Later code such as the orientation call below and the dialogs opened through
        // G.currentActivity relies on this being the visible activity.
        G.currentActivity = this;
        G.isInBackground = false;

        prefs = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("user_activity_mode", false);
        editor.putInt("wait_time", 120000);
        editor.putString("activeSection", "");
        // Clearing this makes a pending exit task from onStop skip its report if it fires while
        // the user is back.
        exited = false;

        // After an exit, app data is fetched again once; clearing the flag stops a repeat on the
        // next resume.
        if (G.isExiting) {
            G.fetchApplicationData();
            G.isExiting = false;
        }

        // A pending "enter" event is sent once, and the flag is cleared so later resumes don't
        // send it again.
        if (G.isEnterPending) {
            G.ensureGuestSession("enter", "");
            G.isEnterPending = false;
        }

        // The three values set above are only written here, after the fetch and enter branches
        // have run.
        editor.apply();
        G.currentActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onStop() {
        prefs = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Cleared first so the condition below treats this stop as a fresh departure.
        exited = false;
        G.isInBackground = true;

        // A new UserInfoActivity instance exists here only to query isActive for the checks below.
        final UserInfoActivity userInfo = new UserInfoActivity();
        // The exit task is scheduled only if activity mode was already on when the user left.
        // Otherwise this stop just turns the mode on, so a later stop can schedule it.
        if (prefs.getBoolean("user_activity_mode", false) && !userInfo.isActive() && !exited) {
            // reports the exit if the app is still in the background after the wait time
            Runnable exitTask = new Runnable() {
                @Override
                public void run() {
                    // Checked again after the delay because onResume may have turned the mode off
                    // or cleared exited in the meantime. Only when all three conditions still hold
                    // is "exit" reported and is_exit stored.
                    if (prefs.getBoolean("user_activity_mode", false) && !userInfo.isActive() && !exited) {
                        G.ensureGuestSession("exit", "");
                        editor.putBoolean("is_exit", true);
                        exited = true;
                    } else
                        editor.putBoolean("user_activity_mode", true);
                    editor.apply();
                }
            };
            // The delay comes from wait_time, which onCreate and onResume set to 120000 ms, with
            // the same default if it is missing.
            G.mainHandler.postDelayed(exitTask, prefs.getInt("wait_time", 120000));
        } else
            editor.putBoolean("user_activity_mode", true);
        editor.apply();

        // Runs one second after each stop and toggles isSessionCleared. A false flag just becomes
        // true; when it is already true, notification id 0 is cancelled and the flag goes back to
        // false, so the cancel happens on every second run.
        G.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (G.isSessionCleared) {
                    ((NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
                    G.isSessionCleared = false;
                } else
                    G.isSessionCleared = true;
            }
        }, 1000);
        // The superclass stop comes last, after the handlers are posted.
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        G.isInBackground = true;
        super.onDestroy();
    }

    /**
     * Shows only the custom view, with no home, title or logo, so the inflated layout is the whole
     * action bar.
     */
    public static void setupActionBar() {
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(G.actionBarBackground);

        LayoutInflater inflater = (LayoutInflater) G.appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the custom view gets the action bar's default layout params.
        View view = inflater.inflate(R.layout.actionbar_layout, null);
        actionBar.setCustomView(view);

        drawerIcon = (ImageView) view.findViewById(R.id.actionbarIcDrawer);
        backIcon = (ImageView) view.findViewById(R.id.actionbarIcBack);
        logoImage = (ImageView) view.findViewById(R.id.actionbarLogoImage);
        trashIcon = (ImageView) view.findViewById(R.id.imgTrash);
        logoText = (TextView) view.findViewById(R.id.actionbarLogoText);
        logoLayout = (LinearLayout) view.findViewById(R.id.actionbarLogo);
        trashLayout = (LinearLayout) view.findViewById(R.id.layoutTrash);
        markLayout = (LinearLayout) view.findViewById(R.id.layoutMark);
        markAllText = (TextView) view.findViewById(R.id.txtMarkAll);
        unmarkAllText = (TextView) view.findViewById(R.id.txtUnmarkAll);
        deleteText = (TextView) view.findViewById(R.id.txtDelete);
        backText = (TextView) view.findViewById(R.id.txtBack);
        closeText = (TextView) view.findViewById(R.id.txtClose);
        logoTime = (TextView) view.findViewById(R.id.actionbarLogoTime);
        actionBarLayout = (RelativeLayout) view.findViewById(R.id.mainActionbar);
        // The title text always comes from G.appName and does not depend on the screen.
        logoText.setText(G.appName);
    }

    /**
     * Builds a non-cancelable red warning dialog whose only way out is the close button below.
     */
    public void showCloseAppDialog(String message) {
        DialogHelper dialogHelper = new DialogHelper(PurchaseActivity.this, getApplicationContext())
                .setType("simpleDialog")
                .setColor(Color.RED).setTitle(getString(R.string.attention));
        dialogHelper.setCancelable(false);
        dialogHelper.setMessage2("", message);
        final NaskhButton closeButton = new NaskhButton(PurchaseActivity.this);
        closeButton.setText(getString(R.string.closeApp));
        closeButton.setTextColor(getResources().getColor(R.color.white));
        closeButton.setBackgroundColor(Color.RED);
        closeButton.setTextSize(18);
        // 45dp high at full width, converted to pixels with dpToPx.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(45));
        layoutParams.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
        closeButton.setLayoutParams(layoutParams);
        dialogHelper.setExtraView(closeButton);
        final Dialog dialog = dialogHelper.build();
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses the dialog first, then brings back an existing DashboardActivity:
                // CLEAR_TOP removes the activities above it, and the "Exit" extra is set to true
                // for it to read.
                dialog.dismiss();
                Intent intent = new Intent(G.currentActivity, DashboardActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("Exit", true);
                startActivity(intent);
            }
        });
    }

    public void showChooseSimDialog() {
        // Picks the operator message when the current screen's simple class name is
        // UserInfoActivity, and the SIM card message otherwise.
        String message = G.resources.getString(G.currentActivity.getClass().getSimpleName().equals("UserInfoActivity") ? R.string.choose_sim_operator : R.string.choose_sim_card);
        DialogHelper dialogHelper = new DialogHelper(PurchaseActivity.this, getApplicationContext())
                .setType("simpleDialog")
                .setColor(Color.parseColor("")).setTitle(getString(R.string.attention));
        dialogHelper.setCancelable(false);
        dialogHelper.setMessage2("", message);
        dialogHelper.build();
    }

    /**
     * Any failure is printed and swallowed, so a clipboard problem never stops buildResult, which
     * calls this for pins.
     */
    public void copyToClipboard(String text) {
        try {
            ClipboardManager clipboard = (ClipboardManager) G.appContext.getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(G.appName, text);
            clipboard.setPrimaryClip(clip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public ArrayList<String> getDisplayKeys() {
        return displayKeys;
    }

    /**
     * purchaseKind must be non-null because equals and contains are called on it; an empty kind
     * means no purchase-type row. depth is reset after flattening so the next call starts with new
     * lists.
     */
    public JSONObject buildResult(JSONObject jsonObject, String purchaseKind) {
        flattenJson(jsonObject);
        depth = 0;
        displayKeys = new ArrayList<>();
        resultJson = new JSONObject();
        String charge = "";
        // A non-empty kind adds a synthetic "purchaseKind" entry whose value is the online label
        // when the kind contains "Online" and the offline label otherwise.
        if (!purchaseKind.equals("")) {
            keys.add("purchaseKind");
            if (purchaseKind.contains("Online"))
                values.add(G.resources.getString(R.string.online));
            else
                values.add(G.resources.getString(R.string.offline));

        }

        // fills the result in the order of getKeyList()
        for (int j = 0; j < getKeyList().size(); j++) {
            // Keys absent from getKeyList are never shown. A key that appears twice among the
            // leaves is handled twice, so its later value overwrites the same label in resultJson
            // while displayKeys gets the label twice.
            for (int i = 0; i < keys.size(); i++) {
                if (getKeyList().get(j).equals(keys.get(i))) {
                    // Only JSONException is caught and logged per entry; other runtime exceptions
                    // inside the switch leave buildResult.
                    try {
                        switch (keys.get(i)) {
                            case "pin": {
                                // The pin's kind is read from pin_product_kind when purchaseKind
                                // is empty and from type otherwise. If that key is missing,
                                // indexOf returns -1 and values.get(-1) throws, and the catch
                                // below does not handle that.
                                charge = values.get(i).toString();
                                int pinKindIndex;
                                if (purchaseKind.equals(""))
                                    pinKindIndex = keys.indexOf("pin_product_kind");
                                else
                                    pinKindIndex = keys.indexOf("type");
                                String pinKind = values.get(pinKindIndex).toString();
                                if (pinKind.contains(""))
                                    charge = "*140*#" + charge + "#";
                                if (pinKind.contains(""))
                                    charge = "*141*" + charge + "#";
                                if (pinKind.contains("RTL"))
                                    charge = "*141*" + charge + "#";
                                // The finished charge code is copied to the clipboard, announced
                                // with a long toast, and stored under the pin label.
                                copyToClipboard(charge);
                                Toast.makeText(G.appContext, G.resources.getString(R.string.charge_copied), Toast.LENGTH_LONG).show();
                                resultJson.put(getLabel(keys.get(i)), charge);
                                displayKeys.add(getLabel(keys.get(i)));
                                break;
                            }

                            case "amount":
                            case "unit_amount":
                            case "bill_amount":
                            case "price": {
                                // All four amount keys are formatted by G.formatAmount and then
                                // labelled "amount" by getLabel, so if several are present the
                                // last one in key-list order wins.
                                String amount = G.formatAmount(values.get(i).toString());
                                resultJson.put(getLabel(keys.get(i)), amount);
                                displayKeys.add(getLabel(keys.get(i)));
                                break;
                            }
                            case "operator": {
                                // The operator value is lowercased and used as a string resource
                                // name through getStringByKey.
                                resultJson.put(getLabel(keys.get(i)), (getStringByKey(values.get(i).toString().toLowerCase())));
                                displayKeys.add(getLabel(keys.get(i)));
                                break;
                            }
                            case "name": {
                                if (purchaseKind.contains("") || purchaseKind.contains("Pin") ) {
                                    if (!values.get(i).toString().contains("")) {
                                        resultJson.put(G.resources.getString(R.string.kind), values.get(i));
                                        displayKeys.add(G.resources.getString(R.string.kind));
                                    }
                                }
                                break;
                            }
                            case "type": {
                                // Only the part after the first hyphen is kept, so "X-Y" becomes
                                // "Y" and is resolved as a string resource. A value with no hyphen
                                // makes the [1] index throw ArrayIndexOutOfBoundsException.
                                if (purchaseKind.contains("TopUp") || values.get(i).toString().contains("CC")) {
                                    String kind = values.get(i).toString().split("[-]")[1];
                                    resultJson.put(getLabel(keys.get(i)), getStringByKey(kind));
                                    displayKeys.add(getLabel(keys.get(i)));
                                }
                                break;
                            }
                            case "pin_product_kind": {
                                if (values.get(i).toString().contains("") || values.get(i).toString().contains("") || values.get(i).toString().contains("RTL")) {
                                    charge = values.get(i).toString().split("[-]")[1].toLowerCase();
                                    // getIdentifier returns 0 when no string of that name exists,
                                    // and getString(0) then throws Resources.NotFoundException,
                                    // which this method does not catch.
                                    charge = G.resources.getString(G.resources.getIdentifier(charge, "string", G.appContext.getPackageName()));
                                    resultJson.put(getLabel("operator"), charge);
                                    displayKeys.add(getLabel("operator"));
                                } else {
                                    int pinProductIndex = keys.indexOf("pin_product_name");
                                    resultJson.put(G.resources.getString(R.string.kind), values.get(pinProductIndex));
                                    displayKeys.add(G.resources.getString(R.string.kind));
                                    resultJson.put(keys.get(i), values.get(i));
                                }
                                break;
                            }
                            case "bill_type":
                            case "billType": {
                                // Stores the id of a drawable named "bill" plus the value, so a
                                // value of 2 looks up "bill2". The id is 0 when no such drawable
                                // exists.
                                int imageId = G.resources.getIdentifier("bill" + values.get(i).toString(), "drawable", G.appContext.getPackageName());
                                resultJson.put(getLabel(keys.get(i)), imageId);
                                displayKeys.add(getLabel(keys.get(i)));
                                break;
                            }
                            case "isOffline":{
                                // "0" means online; any other value, including "1", is shown as
                                // offline under the type label.
                                charge =  values.get(i).toString();
                                String status;
                                if (charge.equals("0"))
                                    status = G.resources.getString(R.string.online);
                                else
                                    status = G.resources.getString(R.string.offline);
                                resultJson.put(G.resources.getString(R.string.type), status);
                                displayKeys.add(G.resources.getString(R.string.type));
                                break;
                            }
                            default: {
                                // Any other ordered key keeps its raw value under the label from
                                // getLabel.
                                resultJson.put(getLabel(keys.get(i)), values.get(i));
                                displayKeys.add(getLabel(keys.get(i)));
                                break;
                            }
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.i("HELPER", "Something went wrong in sort: ", ex);
                    }
                }
            }
        }

        return resultJson;
    }

    // collects the leaf keys and values of nested objects and arrays
    private void flattenJson(JSONObject object) {
        // The lists are only recreated at depth zero. depth is never decremented here, so nested
        // calls keep appending to the lists started by the outermost call.
        if (depth == 0) {
            keys = new ArrayList<>();
            values = new ArrayList<>();
        }
        depth++;
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Object value = object.get(key);
                // Leaves are recorded under their own names only, so equal names at different
                // levels all land in keys. Order does not matter for display, because buildResult
                // reorders by getKeyList.
                if (value instanceof JSONObject)
                    flattenJson(((JSONObject) value));
                else if (value instanceof JSONArray) {
                    JSONArray jsonArray = ((JSONArray) value);
                    // Every array element must be a JSONObject. A primitive element makes
                    // getJSONObject throw, the catch below logs it, and the rest of that array is
                    // skipped before the next key.
                    for (int i=0; i<jsonArray.length(); i++)
                        flattenJson(jsonArray.getJSONObject(i));
                }
                else {
                    // Any non-object, non-array value, including JSONObject.NULL, is stored as a
                    // leaf.
                    keys.add(key);
                    values.add(value);
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.i("HELPER", "set json object exception: ", ex);
            }
        }
    }

    /**
     * Builds a row from the keys and values of the last buildResult call. The extra "purchaseKind"
     * entry matches no JSON key and is ignored.
     */
    private void fillContentValues(String purchaseKind) {
        //send data at contentValues for save them on database
        contentValues = new ContentValues();
        for (int i = 0; i < keys.size(); i++) {
            String amountColumn = "amount";
            String nameColumn = "package_name";
            String idColumn = "package_id";
            // Bill rows skip name and count, save amounts as bill_amount, and map type to an empty
            // column, which the empty-key check below leaves out.
            if (purchaseKind.contains("Bill")) {
                if (keys.get(i).equals("name") || keys.get(i).equals("count"))
                    continue;
                idColumn = "";
                amountColumn = "bill_amount";
            } else if (purchaseKind.contains("Pin")) {
                amountColumn = "unit_amount";
                nameColumn = "pin_product_name";
                idColumn = "pin_product_kind";
            } else if (purchaseKind.contains("TopUp")) {
                if (keys.get(i).equals("name") || keys.get(i).equals("count"))
                    continue;
                idColumn = "operator";
            } else if (purchaseKind.contains(""))
                if (keys.get(i).equals("count"))
                    continue;

            // The two lists line up by index: jsonKeys[j] is saved under databaseKeys.get(j), so
            // "price" at index 2 goes to the amount column chosen above.
            String[] jsonKeys = new String[]{"refId", "name", "price", "cellphone", "date", "type", "count", "pin", "serial", "billType", "billId", "paymentId"};
            List<String> databaseKeys = Arrays.asList("tran_id", nameColumn, amountColumn, "cell_phone", "date", idColumn, "count", "pin", "serial", "bill_type", "bill_id", "payment_id");
            for (int j = 0; j < jsonKeys.length; j++) {
                if (keys.get(i).equals(jsonKeys[j])) {
                    String databaseKey = databaseKeys.get(j);
                    Log.i("HELPER", "addToContentValues: databaseKey: " + databaseKey);
                    // package_id values go through findPackage, operator keeps only the text after
                    // the first hyphen, and pin_product_name drops underscores and a fixed phrase.
                    if (databaseKey.equals("package_id"))
                        contentValues.put(databaseKey, findPackage(values.get(i)));
                    else if (databaseKey.equals("operator"))
                        contentValues.put(databaseKey, values.get(i).toString().split("[-]")[1]);
                    else if (databaseKey.equals("pin_product_name"))
                        contentValues.put(databaseKey, values.get(i).toString().replace("_", "").replace("گیفت کارت", ""));
                    else if (databaseKey.equals("tran_id") ) {
                        // Bill rows save the reference under both tran_id and ref_id.
                        if (purchaseKind.contains("Bill")) {
                            contentValues.put(databaseKey, values.get(i).toString());
                            contentValues.put("ref_id", values.get(i).toString());
                        } else
                            contentValues.put(databaseKey, values.get(i).toString());
                    } else if (!databaseKey.equals(""))
                        contentValues.put(databaseKey, values.get(i).toString());
                    break;
                }
            }
            // No mapped column is named status, so each row gets "Success". isOffline is "0" for
            // online kinds and "1" otherwise. Both are rewritten each iteration with the same
            // values, and an empty key list leaves the row empty.
            if (!contentValues.containsKey("status"))
                contentValues.put("status", "Success");
            if (purchaseKind.contains("Online"))
                contentValues.put("isOffline", "0");
            else
                contentValues.put("isOffline", "1");

        }
    }

    private String findPackage(Object object) {
        String offerType = "";
        if (object.toString().contains("همراه اول"))
            offerType = "";
        else if (object.toString().contains(""))
            offerType = "rtl";

        // The package lookup itself is done by G.findPackageIdAndCode from the value's text and
        // the offer type.
        return G.findPackageIdAndCode(object.toString(), offerType);
    }

    private String getStringByKey(String stringKey) {
        String parsedString;
        int stringId;
        // Only the first marker found is handled, and replace converts every copy of it; for
        // example "abc!" becomes "abc_amazing". An unknown name gives id 0, and getString then
        // throws Resources.NotFoundException.
        if (stringKey.contains("!")) {
            stringKey = stringKey.toLowerCase().replace("!", "_amazing");
            stringId = G.resources.getIdentifier(stringKey, "string", G.appContext.getPackageName());
        } else if (stringKey.contains("#")) {
            stringKey = stringKey.toLowerCase().replace("#", "_perpetual");
            stringId = G.resources.getIdentifier(stringKey, "string", G.appContext.getPackageName());
        } else
            stringId = G.resources.getIdentifier(stringKey.toLowerCase(), "string", G.appContext.getPackageName());
        parsedString = G.resources.getString(stringId);
        return parsedString;
    }

    private ArrayList<String> getKeyList() {
        // Fixed display order: bill fields, then operator and product, phone, pin and serial,
        // amounts, reference, purchase type, online state, and date last. Each field appears in
        // both its JSON name and its database column name (as mapped in fillContentValues), so
        // data of either shape is ordered.
        String[] items = new String[]{"billType", "bill_type", "billId", "bill_id", "paymentId", "payment_id", "pinProductKind", "pin_product_kind", "type",
        "operator", "name", "package_name", "cellphone", "cell_phone", "pin", "serial", "price", "amount", "unit_amount", "bill_amount", "refId", "tran_id",
        "purchaseKind", "isOffline", "date"};
        // A new list is built on each call; buildResult calls this inside its loops.
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Needs the lists from an earlier buildResult call; an insert failure that throws is only
     * logged.
     */
    public void saveToDatabase(String table, String purchaseKind) {
        fillContentValues(purchaseKind);
        try {
            G.database.insert(table, null, contentValues);
        } catch (Exception e) {
            Log.i("HELPER", "problem in saving " + table + " on getDialog: ", e);
        }
    }

    /**
     * Keys without a case keep their raw name as the label, for example "pin_product_kind".
     * Several keys share a label (price and the three amount keys all become amount), so they
     * share one slot in resultJson.
     */
    private String getLabel(String key) {
        String label = key;
        switch (key) {
            case "refId": {
                label = G.resources.getString(R.string.ref_id);
                break;
            }
            case "price": {
                label = G.resources.getString(R.string.amount);
                break;
            }
            case "date": {
                label = G.resources.getString(R.string.date);
                break;
            }
            case "package_name": {
                label = G.resources.getString(R.string.kind);
                break;
            }
            case "cellphone": {
                label = G.resources.getString(R.string.phone_number);
                break;
            }
            case "amount": {
                label = G.resources.getString(R.string.amount);
                break;
            }
            case "bill_amount": {
                label = G.resources.getString(R.string.amount);
                break;
            }
            case "unit_amount": {
                label = G.resources.getString(R.string.amount);
                break;
            }
            case "name": {
                label = G.resources.getString(R.string.operator);
                break;
            }
            case "purchaseKind": {
                label = G.resources.getString(R.string.type);
                break;
            }
            case "operator": {
                label = G.resources.getString(R.string.operator);
                break;
            }
            case "pin": {
                label = G.resources.getString(R.string.pin);
                break;
            }
            case "serial": {
                label = G.resources.getString(R.string.serial);
                break;
            }
            case "pinProductKind": {
                label = G.resources.getString(R.string.operator);
                break;
            }
            case "count": {
                label = G.resources.getString(R.string.count);
                break;
            }
            case "bill_type":
            case "billType": {
                label = G.resources.getString(R.string.bill_type);
                break;
            }
            case "paymentId": {
                label = G.resources.getString(R.string.payment_id);
                break;
            }
            case "billId": {
                label = G.resources.getString(R.string.bill_id);
                break;
            }
            case "tran_id": {
                label = G.resources.getString(R.string.ref_id);
                break;
            }
            case "ref_id": {
                label = G.resources.getString(R.string.ref_id);
                break;
            }
            case "type": {
                label = G.resources.getString(R.string.operator);
                break;
            }
            case "cell_phone": {
                label = G.resources.getString(R.string.phone_number);
                break;
            }
            case "payment_id": {
                label = G.resources.getString(R.string.payment_id);
                break;
            }
            case "bill_id": {
                label = G.resources.getString(R.string.bill_id);
                break;
            }
        }
        return label;
    }

    public void pickContact(Activity activity) {
        try {
            // With the permission granted, each pick gets a new request code, and the result comes
            // back to this activity's onActivityResult, not to the activity passed in.
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                contactRequestCode += 1;
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), contactRequestCode);
            } else {
                // Without the permission, a non-cancelable green dialog explains why contacts are
                // needed before asking for access.
                final DialogHelper dialogHelper = new DialogHelper(activity, getApplicationContext())
                        .setType("simpleDialog").setTitle(getString(R.string.attention));
                dialogHelper.setCancelable(false);
                dialogHelper.setMessage2("", getString(R.string.contact_permission_description));
                final NaskhButton closeButton = new NaskhButton(activity);
                closeButton.setText(getString(R.string.understand));
                closeButton.setTextColor(getResources().getColor(R.color.white));
                closeButton.setBackgroundColor(getResources().getColor(R.color.green));
                closeButton.setTextSize(19);
                closeButton.setPadding(0, -3, 0, 0);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
                layoutParams.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
                closeButton.setLayoutParams(layoutParams);
                dialogHelper.setExtraView(closeButton);
                final Dialog dialog = dialogHelper.build();

                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ActivityCompat.requestPermissions(G.currentActivity, new String[]{}, 100);
                    }
                });
            }
        } catch (Exception ex) {
            // Any failure shows a generic error toast, is sent to ACRA as a silent handled
            // exception, and is logged.
            ex.printStackTrace();
            G.showToast(getString(R.string.unknown_error));

            ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
            ACRA.getErrorReporter().handleSilentException(ex);
            Log.i("LOG", "load from contact exception: ", ex);
        }
    }

    public int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel: 45dp at density 1.5 is 67.5
        // + 0.5 = 68, and at density 2.0 it is 90.5, which becomes 90.
        int px = (int) ((dp * G.resources.getDisplayMetrics().density) + 0.5f);
        return px;
    }

    public Dialog showPurchaseDialog(final Activity activity, JSONObject jsonResult, String table, String purchaseKind, boolean needToSave, boolean needBuildView, boolean force) {
        DialogHelper dialogHelper = new DialogHelper(activity, G.appContext);
        // The result is built before saving, because saveToDatabase reads the keys and values that
        // buildResult just filled.
        final JSONObject jsonObject = buildResult(jsonResult, purchaseKind);
        if (needToSave)
            saveToDatabase(table, purchaseKind);
        dialogHelper.setKeys(getDisplayKeys());
        dialogHelper.setData(jsonObject);

        // Bill dialogs get only the bill key. Other tables get a buy-again view only when
        // needBuildView is set.
        if (table.equals("bill"))
            dialogHelper.setBillKey("نوع قبض");
        else if (needBuildView) {
            PurchaseView extraView = new PurchaseView(activity);
            extraView.addBuyAgainButton(activity, table, jsonObject);
            dialogHelper.setExtraView(extraView);
        }
        dialogHelper.setScrollKey("");
        dialogHelper.setType("purchaseDialog");

        // The dialog must be built before icons can be attached to its rows or the rows can be
        // looked up.
        Dialog dialog = dialogHelper.build();
        //add price icon and phone icon to related row
        dialogHelper.addIconToRow(R.drawable.toman, "");
        if (!jsonObject.has(""))
            dialogHelper.addIconToRow(R.drawable.ic_phone, "");
        // clicking the phone row places a call, or asks for the call permission first
        View phoneRow = dialogHelper.findRowView("");
        // The click handler is only wired when such a row exists in the built dialog.
        if (phoneRow != null) {
            phoneRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Assumes the row's parent has a HorizontalScrollView as its second child,
                    // holding a LinearLayout whose first child is the value TextView. A different
                    // layout fails with ClassCastException or NullPointerException.
                    LinearLayout parent = ((LinearLayout) v.getParent());
                    HorizontalScrollView scrollView = (HorizontalScrollView) parent.getChildAt(1);
                    LinearLayout valueLayout = (LinearLayout) scrollView.getChildAt(0);
                    TextView textView = (TextView) valueLayout.getChildAt(0);
                    String phone = "" + textView.getText().toString();
                    // encode the '#' of ussd codes for the call uri
                    phone = phone.replace("#", Uri.encode("#"));

                    // Without CALL_PHONE, an explanatory dialog is shown instead of calling.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        DialogHelper dialogHelper = new DialogHelper(activity, G.appContext)
                                .setType("simpleDialog").setTitle(G.resources.getString(R.string.attention));
                        dialogHelper.setCancelable(false);
                        dialogHelper.setMessage2("", G.resources.getString(R.string.call_permission_description));
                        final NaskhButton closeButton = new NaskhButton(activity);
                        closeButton.setText(G.resources.getString(R.string.understand));
                        closeButton.setTextColor(G.resources.getColor(R.color.white));
                        closeButton.setBackgroundColor(G.resources.getColor(R.color.green));
                        closeButton.setTextSize(16);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(45));
                        layoutParams.setMargins(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10));
                        closeButton.setLayoutParams(layoutParams);
                        dialogHelper.setExtraView(closeButton);
                        final Dialog dialog = dialogHelper.build();

                        closeButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                // Opens PermissionsResultActivity with the "operatorsServices"
                                // service and the row's text as the operator extra.
                                Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("service", "operatorsServices");
                                intent.putExtra("operator", textView.getText().toString());
                                activity.startActivity(intent);
                            }
                        });
                    } else
                        activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(phone)));
                }
            });
        }

        // Returns the dialog from build so the caller can keep or dismiss it.
        return dialog;
    }
}
