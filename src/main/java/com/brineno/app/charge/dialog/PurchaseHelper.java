/*
 * Starts purchases of top-ups, PINs, bills and internet packages along three routes. UssdPurchase
 * builds a fixed-width USSD string and dials it with ACTION_CALL. GatewayPurchase posts the order
 * to a remote service and opens the payment URL from the reply. WebPurchase posts the order with a
 * fixed issuer value and passes the reply's token and orderHash to ResultsActivity. The network
 * routes share the outer class's static waitDialog, orderHash and webserviceId, so showWaitDialog
 * must run before each request, because every callback path dismisses that dialog. Each route
 * writes waitTime under "wait_time" in the private "user_identifier_variable" preferences when it
 * sends an order.
 */
package com.brineno.app.charge.dialog;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.PurchaseActivity;
import com.brineno.app.charge.activity.ResultsActivity;
import com.brineno.app.charge.customview.NaskhButton;
import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;
import com.elmiyou.app.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Has no instance state and no methods of its own: only the three nested purchase classes and the
 * static fields at the bottom, which the nested classes read and write in common.
 */
public class PurchaseHelper {
    /**
     * Each public method strips an optional leading zero from the target number, builds a USSD
     * string from zero-padded fixed-width fields, stores wait_time and then either dials directly
     * or, when permissions are missing, shows a notice whose button opens
     * PermissionsResultActivity.
     */
    public static class UssdPurchase {
        /**
         * Built when the instance is constructed, so G.appContext must already be set before new
         * UssdPurchase() runs; every instance opens the same private preferences file.
         */
        SharedPreferences prefs = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        /**
         * One editor is taken per instance and reused for every write below; each write is
         * followed by apply(), which commits the change in the background.
         */
        SharedPreferences.Editor prefsEditor = prefs.edit();
        /**
         * Written unchanged under the "wait_time" key each time an order is dispatched; nothing in
         * this class reads it back.
         */
        int waitTime = 1200000;

        /**
         * numberFrom is passed to operatorCode, so it must be one of the exact operator names in
         * that switch, and a null numberFrom throws NullPointerException there; a null numberTo
         * throws at startsWith.
         */
        public void dialTopUp(String numberTo, final String numberFrom, String amount) {
            G.isSessionCleared = false;
            String number = numberTo;
            // Only a single leading zero is removed, e.g. "09121234567" becomes "9121234567" and
            // "009..." keeps one zero; a number without a leading zero is used as given.
            if (numberTo.startsWith("0"))
                number = numberTo.substring(1);
            final String phoneNumber = number;
            // Field layout: prefix, 6-character id from getNumericId, service digit "1",
            // 4-character operator code, amount padded to 6 digits, number, 13 zeros, "*1", then
            // "#" encoded as "%23" so the tel: URI does not read it as a fragment delimiter and
            // drop it. If G.toLongAmount returns 50000, its string has 5 characters and one zero
            // is prepended to give "050000"; a value of 7 or more digits gets a zero or negative
            // count and is inserted unpadded.
            String ussd = G.getUssdPrefix() + getNumericId() + "1" + operatorCode(numberFrom) + padLeft("" + G.toLongAmount(amount), 6 - G.toLongAmount(amount).toString().length()) + G.toEnglishDigits(phoneNumber) + padLeft("", 13) + "*1" + Uri.encode("#");
            Log.i("LOG", "topup ussd: " + ussd);
            // Stored before the permission check, so the value is written even when the user ends
            // up on the permission notice instead of a call.
            prefsEditor.putInt("wait_time", waitTime);
            prefsEditor.apply();

            // Both CALL_PHONE and RECEIVE_SMS must be granted; if either one is missing, nothing
            // is dialed and the notice below is shown instead.
            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                // ACTION_CALL places the call without the dialer's confirmation step, which is why
                // the platform requires CALL_PHONE for it.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                // Request code 1 comes back to G.currentActivity's onActivityResult;
                // WebPurchase.onPurchaseResponse uses the same code, so that handler cannot tell
                // the two apart by code alone.
                G.currentActivity.startActivityForResult(callIntent, 1);
            } else {
                // This instance is never started as an activity; it exists only so its dpToPx can
                // convert the button's height and margins.
                PurchaseActivity paActivity = new PurchaseActivity();
                // Built through the DialogHelper chain with the "simpleDialog" type and the
                // attention title; the call-permission text is supplied on the next lines.
                DialogHelper permissionNotice = new DialogHelper(G.currentActivity, G.appContext).setType("simpleDialog").setTitle(G.resources.getString(R.string.attention));
                // Not cancelable, so back presses and outside touches leave it open and the button
                // below is the only way to close it.
                permissionNotice.setCancelable(false);
                permissionNotice.setMessage2("", G.resources.getString(R.string.call_permission_description));
                // The button is created by hand so that its click handler can both dismiss the
                // dialog and hand the order details on.
                NaskhButton yesButton = new NaskhButton(G.currentActivity);
                yesButton.setText(G.resources.getString(R.string.understand));
                yesButton.setTextColor(G.resources.getColor(R.color.white));
                yesButton.setBackgroundColor(G.resources.getColor(R.color.green));
                yesButton.setTextSize(19);
                // A top padding of -3 pixels draws the label slightly higher inside the button
                // than the default padding would.
                yesButton.setPadding(0, -3, 0, 0);
                // Full width and 50dp tall, converted to pixels for the current screen density by
                // dpToPx.
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, paActivity.dpToPx(50));
                // A 10dp margin on every side keeps the button away from the dialog edges.
                buttonParams.setMargins(paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10));
                yesButton.setLayoutParams(buttonParams);
                // Must be attached before build() so the built dialog contains the button.
                permissionNotice.setExtraView(yesButton);
                // The listener is attached after build() because it needs the Dialog returned by
                // build() in order to dismiss it.
                final Dialog permissionDialog = permissionNotice.build();
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the notice first so it is gone before PermissionsResultActivity
                        // is started.
                        permissionDialog.dismiss();
                        // The top-up extras map to: operator = numberFrom, phoneNumber = the
                        // zero-stripped number, price = the raw amount string, and amount = 0,
                        // because the integer amount is used only for bills.
                        launchPermissionsResult("topup", numberFrom, phoneNumber, amount, 0);
                    }
                });
            }
        }

        /**
         * Follows the same steps as dialTopUp; only the service digit and the permission-result
         * service name differ.
         */
        public void dialPin(String numberTo, String numberFrom, String amount) {
            G.isSessionCleared = false;
            String number = numberTo;
            if (numberTo.startsWith("0"))
                number = numberTo.substring(1);
            final String phoneNumber = number;
            // Same field layout as a top-up but with service digit "2"; the number goes in after
            // zero-stripping only, without the G.toEnglishDigits call the top-up string applies.
            String ussd = G.getUssdPrefix() + getNumericId() + "2" + operatorCode(numberFrom) + padLeft("" + G.toLongAmount(amount), 6 - G.toLongAmount(amount).toString().length()) + phoneNumber + padLeft("", 13) + "*1" + Uri.encode("#");
            Log.i("LOG", "pin ussd: " + ussd);
            // Written before the permission check, as in dialTopUp, so a missing permission still
            // leaves wait_time stored.
            prefsEditor.putInt("wait_time", waitTime);
            prefsEditor.apply();

            // Same pair of permissions as the other dial methods: CALL_PHONE and RECEIVE_SMS must
            // both be granted.
            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                G.currentActivity.startActivityForResult(callIntent, 1);
            } else {
                // Created only for dpToPx, exactly as in dialTopUp.
                PurchaseActivity paActivity = new PurchaseActivity();
                DialogHelper permissionNotice = new DialogHelper(G.currentActivity, G.appContext).setType("simpleDialog").setTitle(G.resources.getString(R.string.attention));
                // Not cancelable, so the button below is the only exit from the notice.
                permissionNotice.setCancelable(false);
                permissionNotice.setMessage2("", G.resources.getString(R.string.call_permission_description));
                NaskhButton yesButton = new NaskhButton(G.currentActivity);
                yesButton.setText(G.resources.getString(R.string.understand));
                yesButton.setTextColor(G.resources.getColor(R.color.white));
                yesButton.setBackgroundColor(G.resources.getColor(R.color.green));
                yesButton.setTextSize(19);
                yesButton.setPadding(0, -3, 0, 0);
                LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, paActivity.dpToPx(50));
                buttonParams.setMargins(paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10));
                yesButton.setLayoutParams(buttonParams);
                permissionNotice.setExtraView(yesButton);
                // The listener below is set after build(), because it needs the built Dialog in
                // order to dismiss it.
                final Dialog permissionDialog = permissionNotice.build();
                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        permissionDialog.dismiss();
                        // Sends "pin" with the same extras mapping as the top-up: operator =
                        // numberFrom, phoneNumber = zero-stripped number, price = amount, amount =
                        // 0.
                        launchPermissionsResult("pin", numberFrom, phoneNumber, amount, 0);
                    }
                });
            }
        }

        /**
         * G.isSessionCleared is set before the limit check, so it changes even when the amount is
         * rejected; in that case nothing is dialed and wait_time is not written.
         */
        public void dialBill(final String billId, final String paymentId, final int finalAmount) {
            G.isSessionCleared = false;
            // The bound is inclusive: 200000 is dialed, while 200001 only shows the
            // prevent_ussd_high_purchase toast.
            if (finalAmount <= 200000) {
                // Layout: prefix, id, service digit "3", bill id padded to 13 digits, payment id
                // padded to 13, seven zeros, "*1", "%23"; there is no operator field. A 10-digit
                // bill id "1234567890" becomes "0001234567890"; ids longer than 13 characters go
                // in unpadded and are not truncated.
                String ussd = G.getUssdPrefix() + getNumericId() + "3" + padLeft(G.toEnglishDigits(billId), 13 - G.toEnglishDigits(billId).length()) + padLeft(G.toEnglishDigits(paymentId), 13 - G.toEnglishDigits(paymentId).length()) + padLeft("", 7) + "*1" + Uri.encode("#");
                Log.i("LOG", "bill ussd: " + ussd);
                // Reached only within the amount limit, so a rejected bill never writes wait_time.
                prefsEditor.putInt("wait_time", waitTime);
                prefsEditor.apply();

                // Same two-permission requirement as the other dial methods.
                if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                    G.currentActivity.startActivityForResult(callIntent, 1);
                } else {
                    // Created only for dpToPx, as in the other dial methods.
                    PurchaseActivity paActivity = new PurchaseActivity();
                    DialogHelper permissionNotice = new DialogHelper(G.currentActivity, G.appContext).setType("simpleDialog").setTitle(G.resources.getString(R.string.attention));
                    // Not cancelable, so only the button closes the notice.
                    permissionNotice.setCancelable(false);
                    permissionNotice.setMessage2("", G.resources.getString(R.string.call_permission_description));
                    NaskhButton yesButton = new NaskhButton(G.currentActivity);
                    yesButton.setText(G.resources.getString(R.string.understand));
                    yesButton.setTextColor(G.resources.getColor(R.color.white));
                    yesButton.setBackgroundColor(G.resources.getColor(R.color.green));
                    yesButton.setTextSize(19);
                    yesButton.setPadding(0, -3, 0, 0);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, paActivity.dpToPx(50));
                    buttonParams.setMargins(paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10));
                    yesButton.setLayoutParams(buttonParams);
                    permissionNotice.setExtraView(yesButton);
                    // The listener is set after build(), because it needs the built Dialog in
                    // order to dismiss it.
                    final Dialog permissionDialog = permissionNotice.build();
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionDialog.dismiss();
                            // Bill extras reuse the generic parameter names: operator = billId,
                            // phoneNumber = paymentId, price = "" and amount = finalAmount, the
                            // only call that sends a non-zero amount.
                            launchPermissionsResult("bill", billId, paymentId, "", finalAmount);
                        }
                    });
                }
            } else {
                // Shown instead of dialing; no permission check or notice happens on this path.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.prevent_ussd_high_purchase), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * amount is used only for the limit check and as the "price" extra; the USSD string itself
         * carries the package id and number, not the amount.
         */
        public void dialInternetPackage(String packageId, String numberTo, String amount) {
            G.isSessionCleared = false;
            // The limit is compared as a long, inclusive at 200000, matching dialBill's bound on
            // its int amount.
            if (G.toLongAmount(amount) <= 200000L) {
                String ussd;
                String number = numberTo;
                // Both branches build the same layout and differ only in whether the leading zero
                // was stripped; "09121234567" and "9121234567" yield identical strings.
                if (!numberTo.startsWith("0"))
                    ussd = G.getUssdPrefix() + getNumericId() + "4" + padLeft(G.toEnglishDigits(packageId), 4 - G.toEnglishDigits(packageId).length()) + number + padLeft("", 19) + "*1" + Uri.encode("#");
                else {
                    number = numberTo.substring(1);
                    ussd = G.getUssdPrefix() + getNumericId() + "4" + padLeft(G.toEnglishDigits(packageId), 4 - G.toEnglishDigits(packageId).length()) + number + padLeft("", 19) + "*1" + Uri.encode("#");
                }
                // Copied into a final local so the click listener below can capture the number
                // that was actually used.
                final String phoneNumber = number;
                Log.i("LOG", "internet package ussd: " + ussd);
                // Written only inside the amount limit; an over-limit package leaves wait_time
                // untouched.
                prefsEditor.putInt("wait_time", waitTime);
                prefsEditor.apply();

                // Both permissions are required here too; either one missing shows the notice.
                if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED) {
                    Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussd));
                    G.currentActivity.startActivityForResult(callIntent, 1);
                } else {
                    // Created only for dpToPx, as in the other dial methods.
                    PurchaseActivity paActivity = new PurchaseActivity();
                    DialogHelper permissionNotice = new DialogHelper(G.currentActivity, G.appContext).setType("simpleDialog").setTitle(G.resources.getString(R.string.attention));
                    // Not cancelable, so only the button closes the notice.
                    permissionNotice.setCancelable(false);
                    permissionNotice.setMessage2("", G.resources.getString(R.string.call_permission_description));
                    NaskhButton yesButton = new NaskhButton(G.currentActivity);
                    yesButton.setText(G.resources.getString(R.string.understand));
                    yesButton.setTextColor(G.resources.getColor(R.color.white));
                    yesButton.setBackgroundColor(G.resources.getColor(R.color.green));
                    yesButton.setTextSize(19);
                    yesButton.setPadding(0, -3, 0, 0);
                    LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, paActivity.dpToPx(50));
                    buttonParams.setMargins(paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10), paActivity.dpToPx(10));
                    yesButton.setLayoutParams(buttonParams);
                    permissionNotice.setExtraView(yesButton);
                    // The listener is set after build(), because it needs the built Dialog in
                    // order to dismiss it.
                    final Dialog permissionDialog = permissionNotice.build();
                    yesButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            permissionDialog.dismiss();
                            // Internet-package extras: service "internetPackages", operator =
                            // packageId, phoneNumber = zero-stripped number, price = amount,
                            // amount = 0.
                            launchPermissionsResult("internetPackages", packageId, phoneNumber, amount, 0);
                        }
                    });
                }
            } else {
                // Passes the resource id straight to makeText, which resolves it to the same text
                // dialBill shows with getString.
                Toast.makeText(G.currentActivity, R.string.prevent_ussd_high_purchase, Toast.LENGTH_LONG).show();
            }
        }

        // prepends len zeros to p
        private String padLeft(String p, int len) {
            // A zero or negative len skips the loop and returns p unchanged, which is how values
            // longer than their field width pass through unpadded; widths here are at most 19, so
            // repeated concatenation stays short.
            for (int i = 0; i < len; i++) {
                p = "0".concat(p);
            }
            return p;
        }

        private String getNumericId() {
            // Read from resources on every call and padded to 6 characters, e.g. "4821" becomes
            // "004821"; an id longer than 6 characters is returned as is.
            String numericId = G.resources.getString(R.string.NumericId);
            numericId = padLeft(numericId, 6 - numericId.length());
            return numericId;
        }

        /**
         * Maps an exact operator name to a 4-character code for the USSD string; any other name
         * yields the literal "undefined", which is then inserted into the dialed string in place
         * of a code.
         */
        private String operatorCode(String operator) {
            String opCode = "undefined";
            // A String switch matches with equals, so matching is case-sensitive ("mci" falls
            // through to "undefined") and a null operator throws NullPointerException.
            switch (operator) {
                case "MCI":
                    opCode = "1000";
                    break;
                case "MTN":
                    opCode = "2000";
                    break;
                case "MTN!":
                    opCode = "2100";
                    break;
                case "MTN#":
                    opCode = "2200";
                    break;
                case "WiMax":
                    opCode = "2300";
                    break;
                case "RTL":
                    opCode = "3000";
                    break;
                case "RTL!":
                    opCode = "3100";
                    break;
                case "TAL":
                    opCode = "4000";
                    break;
            }
            return opCode;
        }

        /**
         * Parameter names reflect the top-up case; dialBill passes billId and paymentId through
         * numberFrom and phoneNumber, so the receiving activity must interpret extras according to
         * "service".
         */
        private void launchPermissionsResult(String service, String numberFrom, String phoneNumber, String amount, int finalAmount) {
            Intent permissionsResultIntent = new Intent(G.appContext, PermissionsResultActivity.class);
            // Starting an activity from the application context rather than an activity needs
            // FLAG_ACTIVITY_NEW_TASK, or the platform refuses the launch.
            permissionsResultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            permissionsResultIntent.putExtra("service", service);
            // The int finalAmount goes under "amount", while the string amount goes under "price";
            // only bills set a non-zero int.
            permissionsResultIntent.putExtra("amount", finalAmount);
            // Stored under "operator" even when it holds a bill id or package id, as the callers
            // above show.
            permissionsResultIntent.putExtra("operator", numberFrom);
            permissionsResultIntent.putExtra("phoneNumber", phoneNumber);
            permissionsResultIntent.putExtra("price", amount);
            // Launched from G.appContext, so the new activity does not depend on G.currentActivity
            // still being alive.
            G.appContext.startActivity(permissionsResultIntent);
        }
    }

    /**
     * Each purchase method checks the network, shows the shared wait dialog, posts the order with
     * a fixed parameter set, and on a "Success" reply opens paymentInfo.url with ACTION_VIEW;
     * every method branches on whether issuer equals one particular gateway name.
     */
    public static class GatewayPurchase {
        /**
         * Read when the instance is constructed, so G.appContext must already be set.
         */
        SharedPreferences prefs = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        /**
         * Written under "wait_time" only after a payment page has been opened successfully.
         */
        int waitTime = 1200000;

        /**
         * Arguments run numberTo, type, amount, email, issuer, unlike WebPurchase.purchaseTopUp's
         * order; a null issuer throws NullPointerException at equals, but only after the network
         * check passes.
         */
        public void purchaseTopUp(String numberTo, final String type, String amount, String email, final String issuer) {
            if (G.isNetworkAvailable()) {
                // The matching branch normalises amount and cellphone and picks the issuer value
                // by installed package; the other branch forwards the caller's values as given.
                if (issuer.equals("Zarinpal")) {
                    // show waiting dialog
                    showWaitDialog();
                    // The service path ends in "topup"; the other methods post to BuyProduct, bill
                    // and internetRecharge on the same host.
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/topup";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("type", type);
                    // Commas are removed before digit conversion, so "50,000" is sent as "50000";
                    // a null amount throws NullPointerException before any request is made.
                    params.put("amount", G.toEnglishDigits(amount.replace(",", "")) + "");
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    // Comes from the outer class's static field, which is loaded from resources
                    // once when PurchaseHelper is first initialized.
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    // Sent as the page the service should redirect back to after payment.
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    // Decided at request time: if the package named on this line is installed, the
                    // app variant of the issuer is sent, otherwise the plain gateway name.
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        params.put("issuer", "ZarinpalApp");
                    } else {
                        params.put("issuer", "Zarinpal");
                    }
                    params.put("firstOutputType", "json");
                    // "get" is used throughout GatewayPurchase, while WebPurchase sends "json" for
                    // this field.
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    // The same header is sent on every request in this file.
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online topup zarinpal purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        // A reply without "status" is treated as "", which takes
                                        // the error branch.
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        // The comparison is exact and case-sensitive; "success" or
                                        // "SUCCESS" counts as an error.
                                        if (purchaseStatus.equals("Success")) {
                                            // getJSONObject throws when paymentInfo is missing,
                                            // which lands in the catch; optString returns "" when
                                            // url is missing.
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            // Overwrites the shared static orderHash with this
                                            // reply's value, or "" if the reply has none.
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // Dismissed before the browser opens, since nothing
                                            // else closes this non-cancelable dialog.
                                            waitDialog.dismiss();
                                            // Request code 202 is used only here; the other
                                            // purchase methods use 201 or 200, and these codes are
                                            // what G.currentActivity's onActivityResult receives.
                                            G.currentActivity.startActivityForResult(intent, 202);
                                            // G.isSessionCleared and wait_time are updated only
                                            // after the payment page has been launched; error and
                                            // failure paths leave both untouched.
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // getString throws when errorMessage is absent, so a
                                            // failed reply without a message ends in the catch and
                                            // shows the generic app_error text instead.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online topup zarinpal purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online topup zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online topup zarinpal purchase failure: " + errorResponse);
                                }
                            });
                } else {
                    // This branch forwards amount and numberTo unchanged, without comma removal or
                    // G.toEnglishDigits, and sends the caller's issuer as given.
                    showWaitDialog();
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/topup";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("type", type);
                    // "50,000" is sent here exactly as typed, unlike the other branch, which sends
                    // "50000".
                    params.put("amount", amount);
                    params.put("cellphone", numberTo);
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    // The caller's issuer string goes out unchanged; no installed-package check is
                    // made in this branch.
                    params.put("issuer", issuer);
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online topup purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // This branch adds FLAG_ACTIVITY_NEW_TASK and uses
                                            // plain startActivity, so no result comes back for it.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();
                                            G.currentActivity.startActivity(intent);
                                            // Same post-launch updates as the other branch:
                                            // G.isSessionCleared becomes true and wait_time is
                                            // stored.
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // As in the other branch, a missing errorMessage
                                            // throws and ends in the catch below.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online topup purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Log.i("LOG", "online topup purchase exception: ", e);
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    // Every failure dismisses the shared dialog and shows the
                                    // generic error.
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online topup purchase failure: " + errorResponse);
                                }
                            });
                }
            } else {
                // Without a network nothing else happens: no wait dialog, no request and no
                // preference write.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Arguments run numberTo, productId, email, issuer; this product purchase sends productId
         * instead of type and amount.
         */
        public void purchasePin(final String numberTo, String productId, String email, final String issuer) {
            if (G.isNetworkAvailable()) {
                if (issuer.equals("Zarinpal")) {
                    // show waiting dialog
                    showWaitDialog();
                    // Posts to the BuyProduct path on the same host as the top-up request.
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/BuyProduct";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("productId", productId);
                    // Unlike purchaseTopUp, the cellphone passes through G.toEnglishDigits in both
                    // branches here.
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    // Same installed-package choice of issuer value as in purchaseTopUp.
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        params.put("issuer", "ZarinpalApp");
                    } else {
                        params.put("issuer", "Zarinpal");
                    }
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online pin zarinpal purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        // A missing status becomes "", which takes the error
                                        // branch.
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            // A missing paymentInfo throws into the catch; a
                                            // missing url gives "".
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            // Replaces the shared static orderHash with this
                                            // reply's value.
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Request code 201, which purchaseBill and one
                                            // internet-package branch also use.
                                            G.currentActivity.startActivityForResult(intent, 201);
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // A reply without errorMessage throws here and ends in
                                            // the catch, which shows the generic text.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online pin zarinpal purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online pin zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online pin zarinpal purchase failure: " + errorResponse);
                                }
                            });
                } else {
                    // Differs from the matching branch only in sending the caller's issuer
                    // unchanged.
                    showWaitDialog();
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/BuyProduct";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("productId", productId);
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    params.put("issuer", issuer);
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online pin purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // Sets FLAG_ACTIVITY_NEW_TASK yet launches with
                                            // startActivityForResult and code 201, unlike the
                                            // plain startActivity used in the matching branches of
                                            // purchaseTopUp and purchaseBill.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();
                                            G.currentActivity.startActivityForResult(intent, 201);
                                            // The session flag and wait_time are set only after
                                            // the launch call returns.
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online pin purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online pin purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    // The dialog is dismissed on every failure so the
                                    // non-cancelable wait screen does not stay up.
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online pin purchase failure: " + errorResponse);
                                }
                            });
                }
            } else {
                // Without a network the method only shows this toast and returns.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Arguments run numberTo, billId, paymentId, email, issuer; billId and paymentId are sent
         * as given, while cellphone goes through G.toEnglishDigits in both branches.
         */
        public void purchaseBill(String numberTo, String billId, String paymentId, String email, final String issuer) {
            if (G.isNetworkAvailable()) {
                if (issuer.equals("Zarinpal")) {
                    // show waiting dialog
                    showWaitDialog();
                    // Posts to the bill path on the same host.
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/bill";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("billId", billId);
                    params.put("paymentId", paymentId);
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    // Same installed-package choice of issuer value as the other matching
                    // branches.
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        params.put("issuer", "ZarinpalApp");
                    } else {
                        params.put("issuer", "Zarinpal");
                    }
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online bill zarinpla purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        // A missing status means "", which is handled as an error.
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            // A missing paymentInfo throws into the catch; a
                                            // missing url becomes "".
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            // Overwrites the shared static orderHash with this
                                            // reply's value.
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Uses request code 201, the same code as purchasePin.
                                            G.currentActivity.startActivityForResult(intent, 201);
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // A missing errorMessage throws and falls to the
                                            // generic message in the catch.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online bill zarinpal purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online bill zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online bill zarinpal purchase failure: " + errorResponse);
                                }
                            });
                } else {
                    // Only the issuer value differs from the matching branch; billId, paymentId
                    // and the converted cellphone are sent the same way.
                    showWaitDialog();
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/bill";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("billId", billId);
                    params.put("paymentId", paymentId);
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    params.put("issuer", issuer);
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online bill purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // A new task with plain startActivity, so no request
                                            // code and no result come back from this launch.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();
                                            G.currentActivity.startActivity(intent);
                                            // Updated only after the payment page has been
                                            // started.
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // A missing errorMessage throws and ends in the catch.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online bill purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online bill purchase eception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    // Any transport failure closes the wait dialog and shows the
                                    // generic error.
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online bill purchase error: " + errorResponse);
                                }
                            });
                }
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Arguments run packageId, numberTo, email, issuer, the same order as
         * WebPurchase.purchaseInternetPackage; packageId is sent as given.
         */
        public void purchaseInternetPackage(String packageId, String numberTo, String email, final String issuer) {
            if (G.isNetworkAvailable()) {
                if (issuer.equals("Zarinpal")) {
                    // show waiting dialog
                    showWaitDialog();
                    // Posts to the internetRecharge path on the same host.
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/internetRecharge";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("packageId", packageId);
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    // Same installed-package choice of issuer value as the other matching
                    // branches.
                    if (G.isPackageInstalled("com.zarinpal.ewallets")) {
                        params.put("issuer", "ZarinpalApp");
                    } else {
                        params.put("issuer", "Zarinpal");
                    }
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online internet package zarinpal purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        // A missing status is read as "" and handled as an error.
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            // A missing paymentInfo throws into the catch; a
                                            // missing url yields "".
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            // Replaces the shared static orderHash with this
                                            // reply's value.
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            waitDialog.dismiss();
                                            // Request code 200 is used only in this branch.
                                            G.currentActivity.startActivityForResult(intent, 200);
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // A missing errorMessage throws and ends in the catch.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online internet package zarinpal purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online internet package zarinpal purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online internet package zarinpal purchase failure: " + errorResponse);
                                }
                            });
                } else {
                    // Differs from the matching branch only in forwarding the caller's issuer
                    // unchanged.
                    showWaitDialog();
                    String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/internetRecharge";
                    final HashMap<String, String> params = new HashMap<>();
                    params.put("packageId", packageId);
                    params.put("cellphone", G.toEnglishDigits(numberTo));
                    params.put("webserviceId", webserviceId);
                    params.put("email", email);
                    params.put("redirectUrl", G.purchaseUriPrefix);
                    params.put("issuer", issuer);
                    params.put("firstOutputType", "json");
                    params.put("secondOutputType", "get");
                    params.put("redirectToPage", "True");
                    params.put("scriptVersion", "Android-" + G.getAppVersionName());
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                    new HttpRequestBuilder(G.appContext)
                            .setUrl(targetAddress)
                            .setTimeout(20)
                            .setMethod(1)
                            .setMode(1)
                            .setParams(params)
                            .setHeaders(headers)
                            .send(new JsonResponseCallback() {
                                @Override
                                public void onSuccess(JSONObject response, String rawResponse) {
                                    Log.i("LOG", "online internet package purchase success: " + rawResponse);
                                    JSONObject rootJO = null;
                                    try {
                                        rootJO = new JSONObject(rawResponse);
                                        String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                                        String purchaseUri;
                                        if (purchaseStatus.equals("Success")) {
                                            purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                                            orderHash = rootJO.optString("orderHash");
                                            Uri uri = Uri.parse(purchaseUri);
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            // NEW_TASK combined with startActivityForResult and
                                            // code 201, as in purchasePin's matching branch.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            waitDialog.dismiss();
                                            G.currentActivity.startActivityForResult(intent, 201);
                                            // The session flag and wait_time are set only after
                                            // the launch.
                                            G.isSessionCleared = true;
                                            prefsEditor.putInt("wait_time", waitTime);
                                            prefsEditor.apply();
                                        } else {
                                            waitDialog.dismiss();
                                            // A missing errorMessage throws and leads to the
                                            // generic message in the catch.
                                            String errorMessage = rootJO.getString("errorMessage");
                                            Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                            Log.i("LOG", "online internet package purchase error: " + errorMessage);
                                        }
                                    } catch (Exception e) {
                                        waitDialog.dismiss();
                                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "online internet package purchase exception: ", e);
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, String errorResponse) {
                                    // Every transport failure closes the shared wait dialog.
                                    waitDialog.dismiss();
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "online internet package purchase failure: " + errorResponse);
                                }
                            });
                }
            } else {
                // Without a network only this toast is shown; no request is made.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Creates a new dialog on each call and stores it in the shared static field; a plain
         * Dialog needs an activity window, so G.currentActivity must be a running activity when
         * this runs.
         */
        private void showWaitDialog() {
            // Replaces the static reference without dismissing any dialog already stored there, so
            // later callbacks close only the newest one.
            waitDialog = new Dialog(G.currentActivity);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Together with the next line, this makes dismiss() in a callback the only way the
            // wait screen closes.
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            // Uses the dialog_wait layout as the whole content, with the title bar removed on the
            // line above.
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.show();
        }
    }

    /**
     * Posts to the same endpoints as GatewayPurchase but always sends one fixed issuer value and
     * places the caller's issuer under operatingCellphone; every success reply goes through
     * onPurchaseResponse, which opens ResultsActivity with the reply's token instead of opening a
     * URL.
     */
    public static class WebPurchase {
        /**
         * Read when the instance is constructed, so G.appContext must be set beforehand.
         */
        SharedPreferences prefs = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        int waitTime = 1200000;

        /**
         * Arguments run type, amount, numberTo, issuer, email, a different order from
         * GatewayPurchase.purchaseTopUp, so switching routes means reordering the arguments.
         */
        public void purchaseTopUp(String type, String amount, String numberTo, String issuer, String email) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/topup";
                final HashMap<String, String> params = new HashMap<>();
                params.put("type", type);
                // Comma removal then digit conversion, so "50,000" is sent as "50000"; a null
                // amount throws before any request.
                params.put("amount", G.toEnglishDigits(amount.replace(",", "")) + "");
                params.put("cellphone", G.toEnglishDigits(numberTo));
                // The caller's issuer is sent under operatingCellphone, not under issuer.
                params.put("operatingCellphone", issuer);
                params.put("email", email);
                params.put("webserviceId", webserviceId);
                params.put("redirectUrl", G.purchaseUriPrefix);
                // Always this fixed value, whatever issuer the caller passed.
                params.put("issuer", "PecMplNew");
                params.put("firstOutputType", "json");
                // Requests a JSON second output and paymentDetails, and onPurchaseResponse reads
                // paymentInfo.paymentGateway.authority from that reply.
                params.put("secondOutputType", "json");
                params.put("redirectToPage", "True");
                params.put("paymentDetails", "True");
                params.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl(targetAddress)
                        .setTimeout(20)
                        .setMethod(1)
                        .setMode(1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String rawResponse) {
                                // Hands the raw text to onPurchaseResponse, which dismisses the
                                // wait dialog as its first step.
                                onPurchaseResponse(rawResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorResponse) {
                                // Failures are handled here rather than in onPurchaseResponse, so
                                // they too must dismiss the dialog.
                                waitDialog.dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                Log.i("LOG", "in app topup purchase failure" + errorResponse);
                            }
                        });
            } else {
                // Without a network only the toast is shown.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Arguments run productId, numberTo, issuer, email, unlike GatewayPurchase.purchasePin's
         * numberTo, productId, email, issuer.
         */
        public void purchasePin(String productId, String numberTo, String issuer, String email) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/BuyProduct";
                final HashMap<String, String> params = new HashMap<>();
                params.put("productId", productId);
                params.put("cellphone", G.toEnglishDigits(numberTo));
                params.put("webserviceId", webserviceId);
                params.put("email", email);
                params.put("redirectUrl", G.purchaseUriPrefix);
                params.put("firstOutputType", "json");
                params.put("redirectToPage", "True");
                params.put("scriptVersion", "Android-" + G.getAppVersionName());
                // The caller's issuer goes to operatingCellphone, and the fixed issuer value
                // follows on the next line; HashMap order is irrelevant, so these lines may sit
                // anywhere in the list.
                params.put("operatingCellphone", issuer);
                params.put("issuer", "PecMplNew");
                params.put("secondOutputType", "json");
                params.put("paymentDetails", "True");
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl(targetAddress)
                        .setTimeout(20)
                        .setMethod(1)
                        .setMode(1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String rawResponse) {
                                // Dismissal and parsing both happen in onPurchaseResponse.
                                onPurchaseResponse(rawResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorResponse) {
                                // Closes the wait dialog on transport failure.
                                waitDialog.dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                Log.i("LOG", "in app pin purchase failure" + errorResponse);
                            }
                        });
            } else {
                // Without a network nothing is sent.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Arguments run billId, paymentId, numberTo, email, issuer, whereas
         * GatewayPurchase.purchaseBill takes numberTo first.
         */
        public void purchaseBill(String billId, String paymentId, String numberTo, String email, String issuer) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/bill";
                final HashMap<String, String> params = new HashMap<>();
                params.put("billId", billId);
                params.put("paymentId", paymentId);
                params.put("cellphone", G.toEnglishDigits(numberTo));
                params.put("webserviceId", webserviceId);
                params.put("email", email);
                params.put("redirectUrl", G.purchaseUriPrefix);
                // The caller's issuer is placed under operatingCellphone.
                params.put("operatingCellphone", issuer);
                params.put("issuer", "PecMplNew");
                params.put("firstOutputType", "json");
                params.put("secondOutputType", "json");
                params.put("redirectToPage", "True");
                params.put("paymentDetails", "True");
                params.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl(targetAddress)
                        .setTimeout(20)
                        .setMethod(1)
                        .setMode(1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String rawResponse) {
                                // Reply handling is shared with the other WebPurchase methods.
                                onPurchaseResponse(rawResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorResponse) {
                                // Closes the wait dialog on transport failure.
                                waitDialog.dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                Log.i("LOG", "in app bill purchase failure" + errorResponse);
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Same argument order as GatewayPurchase.purchaseInternetPackage.
         */
        public void purchaseInternetPackage(String packageId, String numberTo, String email, String issuer) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();
                String targetAddress = G.getHttpScheme() + "://payments.example/services/v3/EasyCharge/internetRecharge";
                final HashMap<String, String> params = new HashMap<>();
                params.put("packageId", packageId);
                params.put("cellphone", G.toEnglishDigits(numberTo));
                params.put("webserviceId", webserviceId);
                params.put("email", email);
                params.put("redirectUrl", G.purchaseUriPrefix);
                // The caller's issuer is placed under operatingCellphone, and the fixed issuer
                // value is sent next.
                params.put("operatingCellphone", issuer);
                params.put("issuer", "PecMplNew");
                params.put("firstOutputType", "json");
                params.put("secondOutputType", "json");
                params.put("redirectToPage", "True");
                params.put("paymentDetails", "True");
                params.put("scriptVersion", "Android-" + G.getAppVersionName());
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(G.appContext)
                        .setUrl(targetAddress)
                        .setTimeout(20)
                        .setMethod(1)
                        .setMode(1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject response, String rawResponse) {
                                // Reply handling is shared with the other WebPurchase methods.
                                onPurchaseResponse(rawResponse);
                            }

                            @Override
                            public void onFailure(int statusCode, String errorResponse) {
                                // Closes the wait dialog on transport failure.
                                waitDialog.dismiss();
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                Log.i("LOG", "in app internet package purchase failure" + errorResponse);
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Runs for every successful HTTP reply of the WebPurchase methods: it closes the wait
         * dialog, checks status, and on "Success" starts ResultsActivity with the gateway
         * authority and orderHash; otherwise it shows the server message or the generic error.
         */
        private void onPurchaseResponse(String response) {
            Log.i("LOG", "in app purchase success" + response);
            // Dismissed before parsing, so the wait dialog closes on every outcome, including
            // malformed JSON.
            waitDialog.dismiss();
            JSONObject rootJO;
            try {
                rootJO = new JSONObject(response);
                // A missing status becomes "", which takes the error branch.
                String purchaseStatus = rootJO.has("status") ? rootJO.getString("status") : "";
                String purchaseUri;
                String token;
                if (purchaseStatus.equals("Success")) {
                    // getJSONObject throws when paymentInfo is missing, which ends in the catch.
                    purchaseUri = rootJO.getJSONObject("paymentInfo").optString("url");
                    // Stored in the shared static field and read back two lines later, so the
                    // extra always carries this reply's value, or "" if absent.
                    orderHash = rootJO.optString("orderHash");
                    Uri uri = Uri.parse(purchaseUri);
                    // Reads paymentInfo.paymentGateway.authority; a missing paymentGateway throws
                    // into the catch, while a missing authority gives an empty token.
                    token = rootJO.getJSONObject("paymentInfo").getJSONObject("paymentGateway").optString("authority");
                    // An explicit intent from the activity context, so unlike
                    // launchPermissionsResult no NEW_TASK flag is needed.
                    Intent resultsIntent = new Intent(G.currentActivity, ResultsActivity.class);
                    resultsIntent.putExtra("Token", token);
                    resultsIntent.putExtra("OrderHash", orderHash);
                    // Set to false here, whereas the GatewayPurchase success paths set it to true.
                    G.isSessionCleared = false;
                    prefsEditor.putInt("wait_time", waitTime);
                    prefsEditor.apply();
                    // Request code 1, the same code the USSD dial uses.
                    G.currentActivity.startActivityForResult(resultsIntent, 1);
                } else {
                    // A missing errorMessage throws and falls through to the generic message in
                    // the catch.
                    String errorMessage = rootJO.getString("errorMessage");
                    Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                    Log.i("LOG", "in app purchase error" + errorMessage);
                }
            } catch (Exception e) {
                // Covers JSON errors and failures to start ResultsActivity alike; the dialog was
                // already closed above.
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                Log.i("LOG", "in app purchase exception", e);
            }
        }

        /**
         * Identical to GatewayPurchase.showWaitDialog and writes the same static field, so
         * whichever class showed a dialog last decides what any later callback dismisses.
         */
        private void showWaitDialog() {
            waitDialog = new Dialog(G.currentActivity);
            waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitDialog.setCancelable(false);
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setContentView(R.layout.dialog_wait);
            waitDialog.show();
        }
    }

    /**
     * Shared by both network classes; each callback dismisses whatever dialog this holds at the
     * moment it runs, so it must be set by showWaitDialog before a request is sent.
     */
    private static Dialog waitDialog;
    /**
     * Overwritten by every successful network reply in either class; WebPurchase reads it back at
     * once to pass to ResultsActivity.
     */
    private static String orderHash;
    /**
     * Initialized once when PurchaseHelper's static fields are set up, so G.resources must be
     * ready by then; if it is still null, the NullPointerException surfaces as
     * ExceptionInInitializerError.
     */
    private static String webserviceId = G.resources.getString(R.string.WebserviceID);
}
