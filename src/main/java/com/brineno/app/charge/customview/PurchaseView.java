/*
 * Builds a vertical purchase panel for top-ups, bills, PIN products and internet packages. It
 * holds a payment-method selector, a buy button that reads form values, and a buy-again panel that
 * repeats a past purchase described by a JSON record. The selector and its row listeners write the
 * shared paymentGateway field, and the buy button's listener reads it, so a selector must be
 * created (or a row clicked) before a purchase can go through. Every purchase path first validates
 * phone numbers, operator prefixes, amounts, the saved email and bill check digits, stopping with
 * a toast or dialog on the first failure, and then hands off to the USSD, gateway or web helper in
 * PurchaseHelper. Gateway lists come from saved initialization JSON, with a bundled asset as the
 * fallback.
 */
package com.brineno.app.charge.customview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.dialog.DialogHelper;
import com.brineno.app.charge.dialog.PurchaseHelper;
import com.elmiyou.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Children are added in call order: buttons first, then at most one buy-again panel, appended last
 * while it is shown.
 */
public class PurchaseView extends LinearLayout {

    /**
     * Name of the chosen payment method, such as "USSD", "Mobile" or "Internet". It is null until
     * a selector preselects a row or a row is clicked, and the buy button refuses to proceed while
     * it is null or empty.
     */
    private String paymentGateway;
    /**
     * Records whether the buy-again panel is currently attached; each showBuyAgain call flips it,
     * so alternate calls add and then remove the panel.
     */
    private int buyAgainVisibility = GONE;

    public PurchaseView(Context context) {
        super(context);

        init();
    }


    /**
     * Vertical orientation makes added buttons and panels stack top to bottom at full width.
     */
    private void init() {
        setOrientation(LinearLayout.VERTICAL);

        // Height wraps content, so the panel grows as buttons and the buy-again panel are added.
        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(linearLayoutParams);
    }


    /**
     * Adds a full-width green buy button. Its click dispatches first on paymentGateway, then on
     * purchaseKind ("topup", "bill", "pin" or "internet_package"), validates the fields it reads
     * from contentValues by key, and calls the matching helper. An unknown gateway or kind leaves
     * the click with no effect after the vibration.
     */
    public void addBuyButton(Activity activity, String name, String purchaseKind, ContentValues contentValues) {
        NaskhButton buttonBuyAction = new NaskhButton(activity);
        buttonBuyAction.setText(name);
        buttonBuyAction.setTextColor(G.resources.getColor(R.color.white));

        // setBackground is available from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            buttonBuyAction.setBackground(G.resources.getDrawable(R.drawable.button_green));
        else
            buttonBuyAction.setBackgroundDrawable(G.resources.getDrawable(R.drawable.button_green));

        buttonBuyAction.setTextSize(19);

        // 50dp converted to pixels, e.g. 100 px at density 2.0.
        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(50));
        buttonBuyAction.setLayoutParams(buttonParams);
        addView(buttonBuyAction);

        buttonBuyAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                // The 30 ms vibration comes before the gateway check and validation, so it happens
                // even when the purchase is refused.
                v.vibrate(30);

                // Any exception during dispatch is caught and logged, and the click then does
                // nothing else. Examples are a null purchaseKind reaching the string switch, or a
                // non-numeric bill price reaching Integer.parseInt.
                try {
                    PurchaseHelper.UssdPurchase ussdPurchase = new PurchaseHelper.UssdPurchase();
                    PurchaseHelper.GatewayPurchase gatewayPurchase = new PurchaseHelper.GatewayPurchase();
                    PurchaseHelper.WebPurchase webPurchase = new PurchaseHelper.WebPurchase();

                    // With no gateway set this shows the choose-method toast and skips the switch,
                    // which also keeps null out of the string switch.
                    if (isPaymentMethodChosen())
                        switch (paymentGateway) {
                            case "USSD":
                                switch (purchaseKind) {
                                    case "topup":
                                        String activityNameTopup = contentValues.getAsString("activityName");
                                        String operatorTopup = contentValues.getAsString("operator");
                                        String cellphoneTopup = contentValues.getAsString("cellphone");
                                        String priceTopup = contentValues.getAsString("price");

                                        // activityName goes in as the first argument because
                                        // validateCharge compares it with "WiMax" to apply the 094
                                        // prefix rule.
                                        if (validateCharge(activityNameTopup, cellphoneTopup, operatorTopup, priceTopup))
                                            ussdPurchase.dialTopUp(cellphoneTopup, operatorTopup, priceTopup);

                                        break;

                                    case "bill":
                                        String cellphoneBill = contentValues.getAsString("cellphone");
                                        String billId = contentValues.getAsString("billId");
                                        String paymentId = contentValues.getAsString("paymentId");

                                        // USSD bill dialing takes the amount as an int parsed from
                                        // the price string.
                                        if (validateBillPayment(cellphoneBill, billId, paymentId))
                                            ussdPurchase.dialBill(billId, paymentId, Integer.parseInt((contentValues.getAsString("price"))));

                                        break;

                                    case "pin":
                                        String cellPhonePin = contentValues.getAsString("cellphone");

                                        if (validateSupportRequest(cellPhonePin))
                                            ussdPurchase.dialPin(cellPhonePin, contentValues.getAsString("operator"), contentValues.getAsString("price"));

                                        break;

                                    case "internet_package":
                                        String cellphone = contentValues.getAsString("cellphone");
                                        String operator = contentValues.getAsString("operator");

                                        // The USSD path dials with the package type character,
                                        // while the web and gateway paths send packageId instead.
                                        if (validateOperatorCellphone(cellphone, operator))
                                            ussdPurchase.dialInternetPackage(contentValues.getAsString("packageTypeChar"),
                                                    cellphone, contentValues.getAsString("price"));

                                        break;
                                }
                                break;

                            case "Mobile":
                                switch (purchaseKind) {
                                    case "topup":
                                        String activityNameTopup = contentValues.getAsString("activityName");
                                        String operatorTopup = contentValues.getAsString("operator");
                                        String cellphoneTopup = contentValues.getAsString("cellphone");
                                        String priceTopup = contentValues.getAsString("price");

                                        // The web helper takes operator, price and phone in that
                                        // order, plus operatingCellphone and email read from
                                        // contentValues.
                                        if (validateCharge(activityNameTopup, cellphoneTopup, operatorTopup, priceTopup))
                                            webPurchase.purchaseTopUp(operatorTopup, priceTopup, cellphoneTopup,
                                                    contentValues.getAsString("operatingCellphone"), contentValues.getAsString("email"));

                                        break;

                                    case "bill":
                                        String cellphoneBill = contentValues.getAsString("cellphone");
                                        String billId = contentValues.getAsString("billId");
                                        String paymentId = contentValues.getAsString("paymentId");

                                        if (validateBillPayment(cellphoneBill, billId, paymentId))
                                            webPurchase.purchaseBill(billId, paymentId, cellphoneBill, contentValues.getAsString("email"), contentValues.getAsString("operatingCellphone"));

                                        break;

                                    case "pin":
                                        String cellPhonePin = contentValues.getAsString("cellphone");

                                        if (validateSupportRequest(cellPhonePin))
                                            webPurchase.purchasePin(contentValues.getAsString("productId"), cellPhonePin,
                                                    contentValues.getAsString("operatingCellphone"), contentValues.getAsString("email"));

                                        break;

                                    case "internet_package":
                                        String cellphone = contentValues.getAsString("cellphone");
                                        String operator = contentValues.getAsString("operator");

                                        if (validateOperatorCellphone(cellphone, operator))
                                            webPurchase.purchaseInternetPackage(contentValues.getAsString("packageId"),
                                                    cellphone, contentValues.getAsString("email"), contentValues.getAsString("operatingCellphone"));

                                        break;
                                }
                                break;

                            // Both gateway names share this branch, and the current paymentGateway
                            // is passed on so the gateway helper knows which one was picked.
                            case "Zarinpal":
                            case "Internet":
                                switch (purchaseKind) {
                                    case "topup":
                                        String activityNameTopup = contentValues.getAsString("activityName");
                                        String operatorTopup = contentValues.getAsString("operator");
                                        String cellphoneTopup = contentValues.getAsString("cellphone");
                                        String priceTopup = contentValues.getAsString("price");

                                        if (validateCharge(activityNameTopup, cellphoneTopup, operatorTopup, priceTopup))
                                            gatewayPurchase.purchaseTopUp(cellphoneTopup, operatorTopup, priceTopup, contentValues.getAsString("email"), paymentGateway);

                                        break;

                                    case "bill":
                                        String cellphoneBill = contentValues.getAsString("cellphone");
                                        String billId = contentValues.getAsString("billId");
                                        String paymentId = contentValues.getAsString("paymentId");

                                        if (validateBillPayment(cellphoneBill, billId, paymentId))
                                            gatewayPurchase.purchaseBill(cellphoneBill, billId, paymentId, contentValues.getAsString("email"), paymentGateway);

                                        break;

                                    case "pin":
                                        String cellphonePin = contentValues.getAsString("cellphone");

                                        if (validateSupportRequest(cellphonePin))
                                            gatewayPurchase.purchasePin(cellphonePin, contentValues.getAsString("productId"), contentValues.getAsString("email"), paymentGateway);

                                        break;

                                    case "internet_package":
                                        String cellphone = contentValues.getAsString("cellphone");
                                        String operator = contentValues.getAsString("operator");

                                        if (validateOperatorCellphone(cellphone, operator))
                                            gatewayPurchase.purchaseInternetPackage(contentValues.getAsString("packageId"),
                                                    cellphone, contentValues.getAsString("email"), paymentGateway);

                                        break;
                                }
                                break;
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("HELPER", "onClick: exception in buy product: ", e);
                }
            }
        });
    }

    /**
     * Inflates the payment-method rows, shows the ones named in the initialization JSON,
     * preselects one and wires row clicks to update paymentGateway. In each row, child 0 and child
     * 1 alternate visibility to show the unselected and selected states. The inflated view is
     * returned and the caller attaches it.
     */
    @SuppressLint("InflateParams")
    public View createPaymentSelector(String purchaseKind) {
        // The layout is inflated without a parent, so layout params from its XML root are not
        // applied, and they are set by hand next.
        LinearLayout linearLayoutViewPaymentSelector = (LinearLayout) G.layoutInflater.inflate(R.layout.view_buy_product_helper, null);

        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        linearLayoutViewPaymentSelector.setLayoutParams(linearLayoutParams);

        try {
            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

            // A saved initialization JSON string wins; an empty stored value falls back to the
            // bundled asset.
            String applicationInitializeDataJson = sharedPreferences.getString("data", "");
            String appInitializeDataDefaultJson = G.readAssetFile("assumptions/applicationInitializeDataNew.json");

            // Malformed JSON, or a missing "paymentGateways" object or "list" array, throws
            // JSONException. The rows then keep their inflated visibility, and the purchaseKind
            // rules below still run.
            JSONObject data = applicationInitializeDataJson.equals("") ? new JSONObject(appInitializeDataDefaultJson) : new JSONObject(applicationInitializeDataJson);
            JSONObject paymentGateways = data.getJSONObject("paymentGateways");
            JSONArray paymentGatewaysList = paymentGateways.getJSONArray("list");

            for (int i = 0; i < paymentGatewaysList.length(); i++) {
                String gatewayLayoutName = "layout" + paymentGatewaysList.get(i);

                // Only "USSD" and "Mobile" have their own row ids; every other entry in the list
                // maps to layoutInternet. So "USSD" gives layoutUSSD, and any other name gives
                // layoutInternet.
                if (!(paymentGatewaysList.get(i).equals("USSD") || paymentGatewaysList.get(i).equals("Mobile")))
                    gatewayLayoutName = "layoutInternet";

                // getIdentifier returns 0 when no view id has that name, and such entries are
                // skipped.
                int identifier = getResources().getIdentifier(gatewayLayoutName, "id", G.appContext.getPackageName());

                if (identifier != 0) {
                    LinearLayout layout = (LinearLayout) linearLayoutViewPaymentSelector.findViewById(identifier);
                    layout.setVisibility(VISIBLE);

                    // Only the first list entry is preselected; if its id lookup returned 0, the
                    // loop preselects nothing.
                    if (i == 0) {
                        layout.getChildAt(0).setVisibility(GONE);
                        layout.getChildAt(1).setVisibility(VISIBLE);

                        // An entry mapped to layoutInternet is stored as "Internet" whatever its
                        // list name was.
                        this.paymentGateway = paymentGatewaysList.get(i).toString();

                        if (gatewayLayoutName.equals("layoutInternet"))
                            this.paymentGateway = "Internet";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("HELPER", "extra view payment gateway exception: ", e);
        }

        // All four rows are looked up by fixed ids, because the purchaseKind rules and the shared
        // listener below touch each of them.
        final LinearLayout ussdLayout = (LinearLayout) linearLayoutViewPaymentSelector.findViewById(R.id.layoutUSSD);
        final LinearLayout internetLayout = (LinearLayout) linearLayoutViewPaymentSelector.findViewById(R.id.layoutInternet);
        final LinearLayout mobileLayout = (LinearLayout) linearLayoutViewPaymentSelector.findViewById(R.id.layoutMobile);
        final LinearLayout zarinpalLayout = (LinearLayout) linearLayoutViewPaymentSelector.findViewById(R.id.layoutZarinpal);

        // The purchase kind overrides the list. Bills show only the internet row, preselected.
        // Top-ups and PINs keep the list's choice. Any other kind, such as "internet_package",
        // hides the USSD row and preselects the mobile row.
        if (purchaseKind.equals("bill")) {
            ussdLayout.setVisibility(GONE);
            mobileLayout.setVisibility(GONE);
            zarinpalLayout.setVisibility(GONE);

            // The other rows are hidden above, so a selected marker the loop may have set on one
            // of them is no longer seen.
            internetLayout.getChildAt(0).setVisibility(GONE);
            internetLayout.getChildAt(1).setVisibility(VISIBLE);

            paymentGateway = "Internet";
        } else if (purchaseKind.equals("topup") || purchaseKind.equals("pin")) {
            // No action needed
        } else {
            ussdLayout.setVisibility(GONE);

            mobileLayout.getChildAt(0).setVisibility(GONE);
            mobileLayout.getChildAt(1).setVisibility(VISIBLE);

            paymentGateway = "Mobile";
        }

        // A single listener serves all four rows. It resets every row to unselected, then marks
        // the clicked row by its view id and stores that row's gateway name, so after a click
        // exactly one row shows as selected.
        OnClickListener paymentSelectorListener = new OnClickListener() {
            @Override
            public void onClick(View view) {
                zarinpalLayout.getChildAt(0).setVisibility(VISIBLE);
                zarinpalLayout.getChildAt(1).setVisibility(GONE);

                ussdLayout.getChildAt(0).setVisibility(VISIBLE);
                ussdLayout.getChildAt(1).setVisibility(GONE);

                internetLayout.getChildAt(0).setVisibility(VISIBLE);
                internetLayout.getChildAt(1).setVisibility(GONE);

                mobileLayout.getChildAt(0).setVisibility(VISIBLE);
                mobileLayout.getChildAt(1).setVisibility(GONE);

                switch (view.getId()) {
                    case R.id.layoutUSSD:
                        ussdLayout.getChildAt(0).setVisibility(GONE);
                        ussdLayout.getChildAt(1).setVisibility(VISIBLE);

                        paymentGateway = "USSD";

                        break;

                    case R.id.layoutInternet:
                        internetLayout.getChildAt(0).setVisibility(GONE);
                        internetLayout.getChildAt(1).setVisibility(VISIBLE);

                        paymentGateway = "Internet";

                        break;

                    case R.id.layoutMobile:
                        mobileLayout.getChildAt(0).setVisibility(GONE);
                        mobileLayout.getChildAt(1).setVisibility(VISIBLE);

                        paymentGateway = "Mobile";

                        break;

                    case R.id.layoutZarinpal:
                        zarinpalLayout.getChildAt(0).setVisibility(GONE);
                        zarinpalLayout.getChildAt(1).setVisibility(VISIBLE);

                        paymentGateway = "Zarinpal";

                        break;
                }
            }
        };

        // Rows hidden earlier keep this listener but cannot be clicked while they are gone.
        ussdLayout.setOnClickListener(paymentSelectorListener);
        internetLayout.setOnClickListener(paymentSelectorListener);
        mobileLayout.setOnClickListener(paymentSelectorListener);
        zarinpalLayout.setOnClickListener(paymentSelectorListener);

        // When it is not the first launch, the internet, mobile and fourth rows are hidden after
        // all the choices above, which leaves only the USSD row able to show. paymentGateway keeps
        // whatever value was set earlier.
        if (!G.isFirstLaunch) {
            zarinpalLayout.setVisibility(GONE);
            internetLayout.setVisibility(GONE);
            mobileLayout.setVisibility(GONE);
        }

        return linearLayoutViewPaymentSelector;
    }


    /**
     * Adds a 60dp button that repeats an earlier purchase. Each click toggles the button's label
     * between the buy-again and closing strings and calls showBuyAgain, so the label and the
     * panel's visibility flip together. type and jsonObject are captured for every later click.
     */
    public void addBuyAgainButton(Activity activity, final String type, final JSONObject jsonObject) {
        final NaskhButton buttonBuyAgain = new NaskhButton(activity);
        buttonBuyAgain.setText(G.resources.getString(R.string.buy_again));
        buttonBuyAgain.setTextColor(G.resources.getColor(R.color.black));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            buttonBuyAgain.setBackground(G.resources.getDrawable(R.drawable.button_buy_again));
        else
            buttonBuyAgain.setBackgroundDrawable(G.resources.getDrawable(R.drawable.button_buy_again));

        buttonBuyAgain.setTextSize(19);

        LayoutParams buttonParams = new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(60));
        buttonBuyAgain.setLayoutParams(buttonParams);
        addView(buttonBuyAgain);

        buttonBuyAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label is compared with the localized resource string, so starting from the
                // buy-again text it alternates on each click.
                if (buttonBuyAgain.getText().toString().equals(G.resources.getString(R.string.buy_again)))
                    buttonBuyAgain.setText(G.resources.getString(R.string.closing));
                else
                    buttonBuyAgain.setText(G.resources.getString(R.string.buy_again));

                showBuyAgain(type, jsonObject);
            }
        });
    }

    /**
     * Toggles a panel of payment rows that repeats the purchase described by jsonObject, and
     * inflates a fresh panel on every call. Values are read under localized resource-string keys
     * and turned into operator codes, a PIN product id and package id and code. Final copies of
     * these are captured by the row listeners, and each listener calls a helper directly instead
     * of reading paymentGateway.
     */
    @SuppressLint("InflateParams")
    public void showBuyAgain(final String type, final JSONObject jsonObject) {
        LinearLayout buyAgainPanel = (LinearLayout) G.layoutInflater.inflate(R.layout.view_buy_again_helper, null);

        LayoutParams linearLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buyAgainPanel.setLayoutParams(linearLayoutParams);

        // The panel is added after the buttons, so while it is shown it is the last child.
        if (buyAgainVisibility == GONE) {
            addView(buyAgainPanel);
            buyAgainVisibility = VISIBLE;
        } else {
            // This relies on the panel being the last child; adding any other view after it would
            // make this remove that view instead.
            removeViewAt(getChildCount() - 1);
            buyAgainVisibility = GONE;
        }

        try {
            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("share_preferences", Context.MODE_PRIVATE);

            String applicationInitializeDataJson = sharedPreferences.getString("data", "");
            String appInitializeDataDefaultJson = G.readAssetFile("assumptions/applicationInitializeDataNew.json");

            JSONObject data = applicationInitializeDataJson.equals("") ? new JSONObject(appInitializeDataDefaultJson) : new JSONObject(applicationInitializeDataJson);
            JSONObject paymentGateways = data.getJSONObject("paymentGateways");
            JSONArray paymentGatewaysList = paymentGateways.getJSONArray("list");

            // The list maps to rows as in createPaymentSelector: "USSD" and "Mobile" have their
            // own rows, other names share the internet row, and ids that are not found are
            // skipped.
            for (int i = 0; i < paymentGatewaysList.length(); i++) {
                String gatewayLayoutName = "layout" + paymentGatewaysList.get(i);

                if (!(paymentGatewaysList.get(i).equals("USSD") || paymentGatewaysList.get(i).equals("Mobile")))
                    gatewayLayoutName = "layoutInternet";

                int identifier = getResources().getIdentifier(gatewayLayoutName, "id", G.appContext.getPackageName());

                if (identifier != 0) {
                    LinearLayout layout = (LinearLayout) buyAgainPanel.findViewById(identifier);
                    layout.setVisibility(VISIBLE);

                    // None of this panel's listeners read the field. Each one decides its gateway
                    // from the view that was clicked. Like the selector's preselect, this fills
                    // the field only while no gateway is chosen, so a chosen one stays.
                    if (i == 0 && this.paymentGateway == null) {
                        this.paymentGateway = paymentGatewaysList.get(i).toString();

                        if (gatewayLayoutName.equals("layoutInternet"))
                            this.paymentGateway = "Internet";
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("HELPER", "extra view payment gateway exception: ", e);
        }

        final LinearLayout ussdLayout = (LinearLayout) buyAgainPanel.findViewById(R.id.layoutUSSD);
        final LinearLayout internetLayout = (LinearLayout) buyAgainPanel.findViewById(R.id.layoutInternet);
        final LinearLayout mobileLayout = (LinearLayout) buyAgainPanel.findViewById(R.id.layoutMobile);
        final LinearLayout zarinpalLayout = (LinearLayout) buyAgainPanel.findViewById(R.id.layoutZarinpal);

        // Every field defaults to "", so a missing key leaves an empty string rather than null.
        String kind = "";
        String kindCode = "";
        String amount = "";
        String paymentId = "";
        String phone = "";
        String operator = "";

        String operatorStartWith = "";
        String billId = "";
        String pinProductId = "";

        try {
            // Passing through G.toLongAmount and Long.toString leaves plain decimal digits, e.g. a
            // Long of 5000 becomes "5000".
            if (jsonObject.has(G.resources.getString(R.string.amount)))
                amount = G.toLongAmount(jsonObject.getString(G.resources.getString(R.string.amount))).toString();

            if (jsonObject.has(G.resources.getString(R.string.payment_id)))
                paymentId = jsonObject.getString(G.resources.getString(R.string.payment_id));

            if (jsonObject.has(G.resources.getString(R.string.bill_id)))
                billId = jsonObject.getString(G.resources.getString(R.string.bill_id));

            if (jsonObject.has(G.resources.getString(R.string.phone_number)))
                phone = jsonObject.getString(G.resources.getString(R.string.phone_number));

            if (jsonObject.has(G.resources.getString(R.string.operator))) {
                operator = jsonObject.getString(G.resources.getString(R.string.operator));

                // Operator names are matched by substring to short codes. The first family gets a
                // "!" suffix when the name also contains the mtn_amazing string, or "#" or "WiMax"
                // for other fixed substrings, and otherwise its bare code. The second name maps to
                // its own code, and the third takes "!" when it contains rtl_amazing. An unmatched
                // name leaves operatorStartWith as "". validateCharge reads the "!" suffix to
                // restrict amounts.
                if (operator.contains("\u0627\u06cc\u0631\u0627\u0646\u0633\u0644"))
                    operatorStartWith = operator.contains(G.resources.getString(R.string.mtn_amazing)) ? "MTN!"
                            : operator.contains("\u062f\u0627\u0626\u0645\u06cc") || operator.contains("\u062f\u0627\u06cc\u0645\u06cc") ? "MTN#"
                            : operator.contains("\u0648\u0627\u06cc\u0645\u06a9\u0633") ? "WiMax" : "MTN";
                else if (operator.contains("\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644"))
                    operatorStartWith = "MCI";
                else if (operator.contains("\u0631\u0627\u06cc\u062a\u0644")) {
                    if (operator.contains(G.resources.getString(R.string.rtl_amazing)))
                        operatorStartWith = "RTL!";
                    else
                        operatorStartWith = "RTL";
                }

                // For PINs the product id is "CC-" + code + "-" + amount, so code X with amount
                // "2000" gives "CC-X-2000", and an unmatched operator gives "CC--2000".
                if (type.equals("pin"))
                    pinProductId = "CC-" + operatorStartWith + "-" + G.toLongAmount(amount).toString();
            }

            if (jsonObject.has(G.resources.getString(R.string.kind))) {
                kind = jsonObject.getString(G.resources.getString(R.string.kind));

                // Only internet packages set kindCode. It holds the lowercase code that
                // validateOperatorCellphone compares, chosen by which operator resource string the
                // kind text contains, tested in this order.
                if (type.equals("internet_package")) {
                    if (kind.contains(G.resources.getString(R.string.mtn)))
                        kindCode = "mtn";
                    else if (kind.contains(G.resources.getString(R.string.mci)))
                        kindCode = "mci";
                    else if (kind.contains(G.resources.getString(R.string.rtl)))
                        kindCode = "rtl";
                }
            }

            // An explicit "pin_product_kind" replaces the built PIN product id and hides the USSD
            // row, so only the other methods can repeat this purchase.
            if (jsonObject.has("pin_product_kind")) {
                ussdLayout.setVisibility(GONE);

                pinProductId = jsonObject.getString("pin_product_kind");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("HELPER", "buyAgainBanksLayout extra view exception: ", e);
        }

        // Anonymous listeners can capture only effectively final locals, hence these copies.
        final String finalAmount = amount;
        final String finalPaymentId = paymentId;
        final String finalPhone = phone;
        final String finalOperatorStartWith = operatorStartWith;
        final String finalKindCode = kindCode;
        final String finalBillId = billId;
        final String finalPinProductId = pinProductId;

        final PurchaseHelper.UssdPurchase ussdPurchase = new PurchaseHelper.UssdPurchase();
        final PurchaseHelper.GatewayPurchase gatewayPurchase = new PurchaseHelper.GatewayPurchase();
        final PurchaseHelper.WebPurchase webPurchase = new PurchaseHelper.WebPurchase();

        String packageCode = "";
        String packageId = "";

        // G.findPackageIdAndCode returns a string split on ";": index 0 is the package id used by
        // the web and gateway paths, and index 1 is the code used by USSD dialing. An empty result
        // leaves both as "". A non-empty result must contain ";", because split(";")[1] runs here
        // outside any try.
        if (type.equals("internet_package") && !kind.equals("")) {
            if (!G.findPackageIdAndCode(kind, kindCode).equals(""))
                packageCode = G.findPackageIdAndCode(kind, kindCode).split(";")[1].trim();

            if (!G.findPackageIdAndCode(kind, kindCode).equals(""))
                packageId = G.findPackageIdAndCode(kind, kindCode).split(";")[0].trim();
        }

        final String finalPackageCode = packageCode;
        final String finalPackageId = packageId;

        // On a USSD repeat the operator code is also passed as activityName to validateCharge, so
        // a "WiMax" code gets the 094 prefix rule. Bills and PINs validate and dial with the
        // user's saved phone from userInfoPrefs rather than the record's phone.
        ussdLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case "topup":
                        if (validateCharge(finalOperatorStartWith, finalPhone, finalOperatorStartWith, finalAmount))
                            ussdPurchase.dialTopUp(finalPhone, finalOperatorStartWith, finalAmount);

                        break;

                    case "bill":
                        // The amount is narrowed from long to int for dialBill, so values above
                        // Integer.MAX_VALUE would wrap.
                        int intAmount = (int) G.toLongAmount(finalAmount).longValue();
                        String supportPhoneBill = G.userInfoPrefs.getString("phone", "");

                        if (validateBillPayment(supportPhoneBill, finalBillId, finalPaymentId))
                            ussdPurchase.dialBill(finalBillId, finalPaymentId, intAmount);

                        break;

                    case "pin":
                        String supportPhonePin = G.userInfoPrefs.getString("phone", "");

                        if (validateSupportRequest(supportPhonePin))
                            ussdPurchase.dialPin(G.userInfoPrefs.getString("phone", ""), finalOperatorStartWith, finalAmount);

                        break;

                    case "internet_package":
                        if (validateOperatorCellphone(finalPhone, finalKindCode))
                            ussdPurchase.dialInternetPackage(finalPackageCode, finalPhone, finalAmount);

                        break;
                }
            }
        });

        // A single listener serves the internet row and the fourth row. The clicked view id picks
        // the gateway name passed to the helper, "" for the internet row and the fourth name for
        // the other row. The local variable shadows the field of the same name, which is left
        // unchanged.
        OnClickListener paymentListenerOrSubmitToServer = new OnClickListener() {
            @Override
            public void onClick(View view) {
                String paymentGateway = "";

                switch (view.getId()) {
                    case R.id.layoutInternet:
                        break;

                    case R.id.layoutZarinpal:
                        paymentGateway = "Zarinpal";

                        break;
                }

                switch (type) {
                    case "topup":
                        // A gateway top-up sends the record's phone, the operator code and amount,
                        // and the saved email.
                        if (validateCharge(finalOperatorStartWith, finalPhone, finalOperatorStartWith, finalAmount))
                            gatewayPurchase.purchaseTopUp(finalPhone, finalOperatorStartWith, finalAmount, G.userInfoPrefs.getString("email", ""), paymentGateway);

                        break;

                    case "bill":
                        String supportPhoneBill = G.userInfoPrefs.getString("phone", "");

                        if (validateBillPayment(supportPhoneBill, finalBillId, finalPaymentId))
                            gatewayPurchase.purchaseBill(supportPhoneBill, finalBillId, finalPaymentId, G.userInfoPrefs.getString("email", ""), paymentGateway);

                        break;

                    case "pin":
                        String supportPhonePin = G.userInfoPrefs.getString("phone", "");

                        if (validateSupportRequest(supportPhonePin))
                            gatewayPurchase.purchasePin(supportPhonePin, finalPinProductId, G.userInfoPrefs.getString("email", ""), paymentGateway);

                        break;

                    case "internet_package":
                        if (validateOperatorCellphone(finalPhone, finalKindCode))
                            gatewayPurchase.purchaseInternetPackage(finalPackageId, finalPhone, G.userInfoPrefs.getString("email", ""), paymentGateway);

                        break;
                }
            }
        };

        internetLayout.setOnClickListener(paymentListenerOrSubmitToServer);
        zarinpalLayout.setOnClickListener(paymentListenerOrSubmitToServer);

        // A mobile repeat goes through the web helper and sends the user's saved phone as the
        // operating phone, along with the saved email. Bills and PINs also use that saved phone as
        // the purchase phone.
        mobileLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (type) {
                    case "topup":
                        if (validateCharge(finalOperatorStartWith, finalPhone, finalOperatorStartWith, finalAmount))
                            webPurchase.purchaseTopUp(finalOperatorStartWith, finalAmount, finalPhone,
                                    G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("email", ""));

                        break;

                    case "bill":
                        String supportPhoneBill = G.userInfoPrefs.getString("phone", "");

                        if (validateBillPayment(supportPhoneBill, finalBillId, finalPaymentId))
                            webPurchase.purchaseBill(finalBillId, finalPaymentId, G.userInfoPrefs.getString("phone", ""),
                                    G.userInfoPrefs.getString("email", ""), G.userInfoPrefs.getString("phone", ""));

                        break;

                    case "pin":
                        String supportPhonePin = G.userInfoPrefs.getString("phone", "");

                        if (validateSupportRequest(supportPhonePin))
                            webPurchase.purchasePin(finalPinProductId, G.userInfoPrefs.getString("phone", ""),
                                    G.userInfoPrefs.getString("phone", ""), G.userInfoPrefs.getString("email", ""));

                        break;

                    case "internet_package":
                        if (validateOperatorCellphone(finalPhone, finalKindCode))
                            webPurchase.purchaseInternetPackage(finalPackageId, finalPhone,
                                    G.userInfoPrefs.getString("email", ""), G.userInfoPrefs.getString("phone", ""));

                        break;
                }
            }
        });
    }

    /**
     * TextUtils.isEmpty also returns true for null, so both null and "" show the choose-method
     * toast.
     */
    private boolean isPaymentMethodChosen() {
        if (paymentGateway == null || TextUtils.isEmpty(paymentGateway)) {
            Toast.makeText(G.appContext, getResources().getString(R.string.choose_pay_method), Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    /**
     * Checks a top-up in this order: phone length, operator prefix rules, the optional saved
     * email, then an amount from 500 to 100000 inclusive. The first failure shows a message and
     * returns false. One code is matched by equality and the others with contains, so suffixed
     * codes still fall under their family's rule.
     */
    private boolean validateCharge(String activityName, String cellPhone, String operator, String price) {
        String errorMessage = getResources().getString(R.string.incorrect_cellphone_for_charge);

        if (cellPhone == null || TextUtils.isEmpty(cellPhone) || cellPhone.length() < 11) {
            Toast.makeText(G.appContext, errorMessage, Toast.LENGTH_LONG).show();

            return false;
        }

        // Only the bare code matches this equality, and it needs a 091 or 099 prefix:
        // "09121234567" passes and "09351234567" fails.
        if (operator.equals("MCI") && (!cellPhone.startsWith("091") && !cellPhone.startsWith("099"))) {
            Toast.makeText(G.appContext, errorMessage, Toast.LENGTH_LONG).show();

            return false;
        }

        if (activityName.equals("WiMax") && (!cellPhone.startsWith("094"))) {
            Toast.makeText(G.appContext, errorMessage, Toast.LENGTH_LONG).show();

            return false;
        }

        // Apart from the WiMax activity, this family needs exactly 11 digits: "09", then 3 or 0,
        // then eight digits. "09351234567" passes and "09121234567" fails.
        if ((operator.contains("MTN")) && (!activityName.equals("WiMax"))) {
            if (!cellPhone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}))([0-9]{8})")) {
                Toast.makeText(G.appContext, errorMessage, Toast.LENGTH_LONG).show();

                return false;
            }

            // A "!" in the code allows only 1000, 2000, 5000, 10000 or 20000, and other amounts
            // are refused in an error dialog rather than a toast; 3000, for example, is rejected.
            if ((operator.contains("!"))) {
                if ((G.toLongAmount(price) != 1000 && G.toLongAmount(price) != 2000 && G.toLongAmount(price) != 5000 && G.toLongAmount(price) != 10000 && G.toLongAmount(price) != 20000)) {
                    DialogHelper dialogHelper = new DialogHelper(G.currentActivity, G.appContext);
                    dialogHelper.setType("errorDialog");
                    dialogHelper.setTitle(G.resources.getString(R.string.attention));
                    dialogHelper.setMessage("", G.resources.getString(R.string.mtn_message));
                    dialogHelper.build();

                    return false;
                }
            }
        }

        // This family needs a 092 prefix, and its "!" variant allows only 2000, 5000, 10000 or
        // 20000.
        if ((operator.contains("RTL"))) {
            if (!cellPhone.startsWith("092")) {
                Toast.makeText(G.appContext, errorMessage, Toast.LENGTH_SHORT).show();

                return false;
            }

            if ((operator.contains("!"))) {
                if (G.toLongAmount(price) != 2000 && G.toLongAmount(price) != 5000 && G.toLongAmount(price) != 10000 && G.toLongAmount(price) != 20000) {
                    DialogHelper dialogHelper = new DialogHelper(G.currentActivity, G.appContext);
                    dialogHelper.setType("errorDialog");
                    dialogHelper.setTitle(G.resources.getString(R.string.attention));
                    dialogHelper.setMessage("", G.resources.getString(R.string.rtl_message));
                    dialogHelper.build();

                    return false;
                }
            }
        }

        // The email is optional: an empty saved value passes, and anything else must match
        // Patterns.EMAIL_ADDRESS.
        String email = G.userInfoPrefs.getString("email", "");

        if (!TextUtils.isEmpty(email)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_email), Toast.LENGTH_LONG).show();

                return false;
            }
        }

        Long amount = G.toLongAmount(price);

        // 499 and 100001 fail while 500 and 100000 pass; every fixed "!" amount above lies inside
        // this range.
        if (amount < 500 || amount > 100000) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.chargeLimitTopUp), Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    /**
     * Checks a support phone. After the length check of at least 11, the regex requires exactly 11
     * characters: two leading characters that are each 0 or 9, then nine digits. "09121234567"
     * passes, and "9121234567" fails on length.
     */
    private boolean validateSupportRequest(String phoneNumber) {
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.give_number_for_support), Toast.LENGTH_LONG).show();

            return false;
        }

        if (!phoneNumber.matches("([09]{2})([0-9]{9})")) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.not_valid_phone_number), Toast.LENGTH_LONG).show();

            return false;
        }

        String email = G.userInfoPrefs.getString("email", "");

        if (!TextUtils.isEmpty(email)) {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                Toast.makeText(G.appContext, G.resources.getString(R.string.enter_email_for_support), Toast.LENGTH_LONG).show();

                return false;
            }
        }

        return true;
    }

    // Modulo-11 check digit, weights 2..7 repeating from the rightmost digit
    private boolean isValidCheckDigit(String code, int c) {
        int k;
        int n;
        int s = 0;
        int w = 2;
        boolean correct = true;

        // A non-digit character throws NumberFormatException.
        for (int i = code.length() - 1; i >= 0; i--) {
            k = Integer.parseInt(code.substring(i, i + 1));
            n = k * w;
            s = s + n;
            w++;
            // Weights cycle 2, 3, ..., 7 and return to 2 at the seventh digit from the right.
            if (w == 8)
                w = 2;
        }

        // The expected digit is 11 minus the remainder, or 0 when the remainder is 0 or 1. For
        // "123" the sum is 3×2 + 2×3 + 1×4 = 16, and 16 mod 11 = 5, so the expected digit is 6.
        int r = s % 11;
        int p = 0;

        if (r > 1) {
            p = 11 - r;
        }

        if (p != c)
            correct = false;
        return correct;
    }

    /**
     * Validates a bill payment in order. The phone is checked as in validateSupportRequest. The
     * bill id's last digit must be the check digit of its preceding digits. The payment id's
     * second-to-last digit must be the check digit of the digits before it, and its last digit the
     * check digit of the bill id followed by the payment id without its last digit. Bill "1236"
     * with payment "12361" passes all three checks.
     */
    private boolean validateBillPayment(String phoneNumber, String billId, String paymentId) {
        if (phoneNumber == null || TextUtils.isEmpty(phoneNumber) || phoneNumber.length() < 11) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.support), Toast.LENGTH_LONG).show();

            return false;
        }

        if (!phoneNumber.matches("([09]{2})([0-9]{9})")) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.not_valid_phone), Toast.LENGTH_LONG).show();

            return false;
        }

        if (billId == null || TextUtils.isEmpty(billId)) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.bill_number), Toast.LENGTH_LONG).show();

            return false;
        }

        // Bill ids of one or two characters are rejected outright. For "1236", the digits "123"
        // give an expected digit of 6, which matches the last digit.
        if (billId.length() > 2) {
            try {
                String cDigit = billId.substring(billId.length() - 1, billId.length());
                int c = Integer.parseInt(cDigit);
                boolean validBillDigits = isValidCheckDigit(billId.substring(0, billId.length() - 1), c);

                if (!validBillDigits) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.invalid_bill_number), Toast.LENGTH_LONG).show();

                    return false;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(G.appContext, G.resources.getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();

                return false;
            }
        } else {
            Toast.makeText(G.appContext, G.resources.getString(R.string.invalid_bill_number), Toast.LENGTH_LONG).show();

            return false;
        }

        if (paymentId == null || TextUtils.isEmpty(paymentId)) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.enter_bill_number), Toast.LENGTH_LONG).show();

            return false;
        }

        if (paymentId.length() > 2) {
            try {
                // This takes the second-to-last digit: for "12361" it is 6, checked against "123".
                String cPaymentIdDigit = paymentId.substring(paymentId.length() - 2, paymentId.length() - 1);
                int c1PaymentId = Integer.parseInt(cPaymentIdDigit);
                boolean validPaymentIdDigits = isValidCheckDigit(paymentId.substring(0, paymentId.length() - 2), c1PaymentId);

                if (!validPaymentIdDigits) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.invalid_enter_bill_number), Toast.LENGTH_LONG).show();

                    return false;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(G.appContext, G.resources.getString(R.string.not_valid_number), Toast.LENGTH_LONG).show();

                return false;
            }
        } else {
            Toast.makeText(G.appContext, G.resources.getString(R.string.invalid_enter_bill_number), Toast.LENGTH_LONG).show();

            return false;
        }

        String combinedIds = "1";

        // Long.parseLong drops leading zeros before concatenation. Bill "1236" and payment "12361"
        // give "1236" + "1236" = "12361236", whose weighted sum is 98; 98 mod 11 = 10, so the
        // check digit is 1, matching the payment id's last digit.
        if (paymentId.length() > 1)
            combinedIds = "" + Long.parseLong(billId) + Long.parseLong(paymentId.substring(0, paymentId.length() - 1));

        String cCombinedDigit = paymentId.substring(paymentId.length() - 1, paymentId.length());
        int c2Combined = Integer.parseInt(cCombinedDigit);

        boolean validCombinedDigits = isValidCheckDigit(combinedIds, c2Combined);

        if (!validCombinedDigits) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.not_valid_pay_and_bill_number), Toast.LENGTH_LONG).show();

            return false;
        }

        return true;
    }

    /**
     * Checks an internet-package phone: at least 11 characters, then a prefix rule picked by the
     * lowercase code. The first code accepts 090, 093 or 094 followed by eight digits (exactly 11
     * characters). The second needs 091 or 099 and the third needs 092. Any other kind, including
     * "", passes after the length check.
     */
    private boolean validateOperatorCellphone(String cellPhone, String kind) {
        String errorMessage = getResources().getString(R.string.incorrect_cellphone);

        if (cellPhone == null || TextUtils.isEmpty(cellPhone) || cellPhone.length() < 11) {
            Toast.makeText(G.appContext, errorMessage, Toast.LENGTH_LONG).show();

            return false;
        }

        if (kind.equals("mtn")) {
            if (!cellPhone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})")) {
                Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_mtn_cellphone), Toast.LENGTH_LONG).show();

                return false;
            }
        } else if (kind.equals("mci")) {
            if (!cellPhone.startsWith("091") && !cellPhone.startsWith("099")) {
                Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_mci_cellphone), Toast.LENGTH_LONG).show();

                return false;
            }
        } else if (kind.equals("rtl")) {
            if (!cellPhone.startsWith("092")) {
                Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_rtl_cellphone), Toast.LENGTH_LONG).show();

                return false;
            }
        }

        return true;
    }

    /**
     * Adding 0.5 before truncation rounds to the nearest pixel: 50dp at density 1.5 gives 75.5,
     * which becomes 75.
     */
    private int dpToPx(int dp) {
        return (int) (dp * G.resources.getDisplayMetrics().density + 0.5f);
    }
}
