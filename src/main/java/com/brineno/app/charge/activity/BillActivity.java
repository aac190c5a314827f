/*
 * Lets the user type or scan a bill ID and a payment ID, checks each one with a mod-11 check digit
 * as it is typed, and shows the bill type icon and amount once a combined check digit also passes.
 * Each field's text watcher sets its own validity flag and then calls validateBill, which acts
 * only when both flags are true and then fills paymentData, the ContentValues handed to the
 * PurchaseView buy button. One activity serves two modes chosen by the "activity_name" extra, bill
 * payment or car fine, and switches between them by rewriting that extra and calling recreate().
 * The typed values are mirrored in G.lastBillId and G.lastPaymentId so that onResume can refill
 * the fields after a recreation.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.PurchaseView;
import com.brineno.app.charge.dialog.InfoDialog;
import com.brineno.app.charge.dialog.PayDialog;
import com.elmiyou.app.R;

import java.text.NumberFormat;

public class BillActivity extends PurchaseActivity implements View.OnClickListener
{
    RelativeLayout scanButton, inquiryButton, payCarFineButton;
    LinearLayout informationLayout, raahvarLayout, mainLayout;
    EditText billIdInput, paymentIdInput;
    ImageView billTypeImage, infoImage;
    TextView billAmountText, inquiryText;
    ScrollView scrollView;

    /**
     * Set by the text watchers from each field's own check digit. A flag keeps its last value
     * while its field holds two characters or fewer, because the watchers skip such text.
     */
    boolean billIdValid, paymentIdValid;
    int billIconRes;
    /**
     * Derived in validateBill; it is 0 until a valid payment ID longer than five digits is seen,
     * and keeps its previous value otherwise.
     */
    long billAmount;
    String phone, email, serviceType = "Internet", activityName, billType;
    private String pendingResult;

    NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * Holds the keys billId, paymentId, price, operatingCellphone, cellphone and email; the same
     * object goes to the buy button in onCreate and is then updated in place by the watchers,
     * onResume and validateBill.
     */
    private ContentValues paymentData = new ContentValues();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        setupActionBar();

        // When the disable flag is set, the close dialog is shown with the stored message, but the
        // setup below still runs.
        SharedPreferences pref = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        boolean disable = pref.getBoolean("disable", false);
        if (disable)
            showCloseAppDialog(pref.getString("error_message",""));

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);
        phone = G.userInfoPrefs.getString("phone", "");
        email = G.userInfoPrefs.getString("email", "");

        scanButton = (RelativeLayout) findViewById(R.id.ButtonScann);
        informationLayout = (LinearLayout) findViewById(R.id.layoutInformation);
        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        billIdInput = (EditText) findViewById(R.id.editBillID);
        paymentIdInput = (EditText) findViewById(R.id.editPaymentID);
        billTypeImage = (ImageView) findViewById(R.id.imageBillType);
        billAmountText = (TextView) findViewById(R.id.billAmount);
        inquiryText = (TextView) findViewById(R.id.txtInquiry);
        inquiryButton = (RelativeLayout) findViewById(R.id.btnInquiry);
        payCarFineButton = (RelativeLayout) findViewById(R.id.btnPayCarFine);
        raahvarLayout = (LinearLayout)findViewById(R.id.layoutRaahvar);
        infoImage = (ImageView)findViewById(R.id.imgInformation);

        // The extra must be present; its value picks the mode: bill payment when it equals the
        // pay_bill string, car fine for any other value.
        activityName = getIntent().getExtras().getString("activity_name");

        if (activityName.equals(G.resources.getString(R.string.pay_bill)))
        {
            logoText.setText(G.resources.getString(R.string.pay_bill));
            findViewById(R.id.layoutMain).
                    setBackgroundColor(G.resources.getColor(R.color.activity_background));
        }
        else
        {
            logoText.setText(G.resources.getString(R.string.pay_car_fine));
            inquiryText.setText(R.string.car_fine_inquiry);
            payCarFineButton.setVisibility(View.GONE);

            raahvarLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.layoutMain).setBackgroundColor(Color.parseColor("#87ceeb"));
        }

        // Place the vertical scrollbar on the left side
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);


        billIdInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Saved before the length check, so even clearing the field resets the value that
                // onResume restores.
                G.lastBillId = billIdInput.getText().toString();

                String entryValue = s.toString();
                int strLen = entryValue.length();
                // Only text of three or more characters is checked; shorter text leaves the
                // background, billIdValid and the paymentData entry as they were.
                if ( strLen > 2)
                {
                    try
                    {
                        // The last digit is the check digit for all digits before it. A non-digit
                        // anywhere makes parseInt throw here or inside isValidCheckDigit, and both
                        // cases land in the catch below.
                        int checkSum = Integer.parseInt(entryValue.substring(strLen - 1, strLen));
                        String input = entryValue.substring(0, strLen - 1);

                        int drawableValue = R.drawable.edit_text_red;
                        if (isValidCheckDigit(input, checkSum))
                        {
                            drawableValue = R.drawable.edit_text_green;
                            billIdValid = true;
                            // A valid bill ID of the full 13 characters moves the cursor on to the
                            // payment ID field.
                            if (billIdInput.getText().toString().length() == 13)
                                paymentIdInput.requestFocus();
                        }
                        else
                            billIdValid = false;

                        billIdInput.setBackgroundResource(drawableValue);
                        validateBill();
                    }
                    catch(NumberFormatException nfe)
                    {
                        Toast toast = Toast.makeText(G.appContext,
                                getString(R.string.not_valid_number),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }
                    // Recorded whether or not the ID passed, so paymentData always follows the
                    // field's text once it is longer than two characters.
                    paymentData.put("billId",billIdInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        paymentIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                G.lastPaymentId = paymentIdInput.getText().toString();
                String entryValue = s.toString();
                int strLen = entryValue.length();
                if ( strLen > 2)
                {
                    try
                    {
                        // In a payment ID the second-to-last digit checks the digits before it.
                        // The last digit is the combined check verified in validateBill.
                        int checkSumIndex = strLen - 2;
                        int checkSum = Integer.parseInt(entryValue.substring(checkSumIndex, checkSumIndex + 1));
                        // Example: for 12300456 the digit 5 is checked against 123004, and the
                        // final 6 is left for validateBill.
                        String input = entryValue.substring(0, strLen - 2);

                        int drawableValue;
                        if (isValidCheckDigit(input, checkSum)) {
                            drawableValue = R.drawable.edit_text_green;
                            paymentIdValid = true;
                        }
                        else {
                            drawableValue = R.drawable.edit_text_red;
                            paymentIdValid = false;
                        }

                        paymentIdInput.setBackgroundResource(drawableValue);
                        validateBill();
                    }
                    catch(NumberFormatException nfe)
                    {
                        Toast toast = Toast.makeText(G.appContext,
                                getString(R.string.not_valid_number),
                                Toast.LENGTH_LONG);
                        toast.show();
                    }

                    paymentData.put("paymentId", paymentIdInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // OnClickListeners
        scanButton.setOnClickListener(this);
        inquiryButton.setOnClickListener(this);
        payCarFineButton.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        serviceType = "Internet";

        // billAmount is still 0 at this point, so price starts as 0 until validateBill computes an
        // amount.
        paymentData.put("price", "" + billAmount);
        paymentData.put("billId", billIdInput.getText().toString());
        paymentData.put("paymentId", paymentIdInput.getText().toString());
        paymentData.put("operatingCellphone", G.userInfoPrefs.getString("phone", ""));
        paymentData.put("cellphone", G.userInfoPrefs.getString("phone", ""));
        paymentData.put("email", G.userInfoPrefs.getString("email", ""));

        // The selector and the buy button are appended after the existing content of mainLayout;
        // the button is given paymentData, which the code below keeps up to date.
        PurchaseView purchaseView = new PurchaseView(this);
        purchaseView.addBuyButton(BillActivity.this, getString(R.string.pay_bill), "bill", paymentData);
        mainLayout.addView(purchaseView.createPaymentSelector("bill"));
        mainLayout.addView(purchaseView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // setText fires the watchers, which re-run validation on the restored text; the cursor is
        // then placed at the end of each field.
        billIdInput.setText(G.lastBillId);
        if (billIdInput.length() > 0)
            billIdInput.setSelection(G.lastBillId.length());
        paymentIdInput.setText(G.lastPaymentId);
        if (paymentIdInput.length() > 0)
            paymentIdInput.setSelection(G.lastPaymentId.length());

        paymentData.put("billId", billIdInput.getText().toString());
        paymentData.put("paymentId", paymentIdInput.getText().toString());
    }

    /**
     * Mod-11 check: digits are weighted 2 to 7 starting from the rightmost, and the weight wraps
     * back to 2 after 7. A remainder of 0 or 1 expects check digit 0, any other remainder expects
     * 11 minus it. Example: 123 gives 3*2 + 2*3 + 1*4 = 16, 16 mod 11 = 5, so the expected digit
     * is 6. An empty string sums to 0 and expects 0.
     */
    private boolean isValidCheckDigit(String str, int checkDigit)
    {
        int checkSum = 0, multiplier = 2;

        for (int index = str.length() - 1; index >= 0; index--) {
            checkSum += Integer.parseInt(str.substring(index, index + 1)) * multiplier;
            multiplier++;
            if (multiplier == 8)
                multiplier = 2;
        }
        int mod11 = checkSum % 11;
        int result = mod11 <= 1 ? 0 : 11 - mod11;

        return result == checkDigit;
    }

    private void onPaymentComplete(String result)
    {
    }

    // Validates bill and payment IDs together and shows the bill type and amount
    private void validateBill()
    {
        // Does nothing unless both single-field checks passed, so the info panel and paymentData
        // keep their last state until then.
        if (billIdValid && paymentIdValid)
        {
            String billId = billIdInput.getText().toString();
            String paymentId = paymentIdInput.getText().toString();
            // These defaults are used only when the payment ID has one character or fewer:
            // checking 1 yields 1*2 = 2, which expects 9 rather than 0, so the info panel is
            // hidden.
            String input = "1";
            int checkSum = 0;

            if (paymentId.length() > 1)
            {
                // Both parts go through Long, which drops leading zeros before they are joined;
                // the payment ID's last digit checks the bill ID followed by the rest of the
                // payment ID. Example: bill ID 0123 and payment ID 4567 give input 123456, checked
                // against 7.
                long billIdNumber = Long.parseLong(billId);
                long paymentIdNumber = Long.parseLong(paymentId.substring(0, paymentId.length() - 1));
                input = "" + billIdNumber + paymentIdNumber;
                String subCheckSum = "" +
                        Long.parseLong(paymentId.substring(paymentId.length() - 1, paymentId.length()));
                checkSum = Integer.parseInt(subCheckSum);
            }

            if (isValidCheckDigit(input, checkSum))
            {
                //Get bill type from 2nd last character of Bill ID
                billType = G.lastBillId.
                        substring(G.lastBillId.length() - 2, G.lastBillId.length() - 1);
                billIconRes = G.resources.
                        getIdentifier("bill" + billType, "drawable", getPackageName());

                // Type 9 belongs to the car fine mode. If the type and the current mode disagree,
                // the extra is rewritten and the activity is recreated, and onResume then refills
                // the fields from G.lastBillId and G.lastPaymentId.
                if (activityName.equals(getString(R.string.pay_bill)))
                {
                    // if user enters a car fine bill in pay_bill activity,
                    // then get back to pay_car_fine
                    if (billType.equals("9")) {
                        getIntent().putExtra("activity_name", G.resources.
                                getString(R.string.pay_car_fine));
                        recreate();
                    }
                }
                else
                {
                    // if user enters an other bills in pay_car_fine activity,
                    // then get back to pay_bill
                    if (!billType.equals("9")) {
                        getIntent().putExtra("activity_name", G.resources.
                                getString(R.string.pay_bill));
                        recreate();
                    }
                }

                // Bill amount is the Payment ID without its last 5 digits, times 100
                if (G.lastPaymentId.length() > 5) {
                    // The amount is the payment ID without its last five digits, times 100.
                    // Example: 12300456 keeps 123, giving 12300, which is shown with the default
                    // locale's digit grouping.
                    billAmount = Long.parseLong(G.lastPaymentId.
                            substring(0, G.lastPaymentId.length() - 5)) * 100;

                    billTypeImage.setBackgroundResource(billIconRes);
                    billAmountText.setText("" + numberFormat.format(billAmount));
                }
                // The panel is shown even when the payment ID is too short to update the amount
                // and icon.
                informationLayout.setVisibility(View.VISIBLE);
            }
            else
                informationLayout.setVisibility(View.GONE);

            // Add data into contentValue
            paymentData.put("billId", billId);
            paymentData.put("paymentId", paymentId);
            // price takes billAmount as it stands, which is its earlier value if this pass did not
            // recompute it.
            paymentData.put("price", "" + billAmount);
        }
    }

    @Override
    public void onClick(View view)
    {
        // Every click vibrates for 30 ms first; the checks below are separate ifs, each matching
        // one view id.
        Vibrator v = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(30);

        if(view.getId() == R.id.actionbarLogo){
            // Clears the bill ID held by PayDialog before this screen closes.
            PayDialog.setBillId(null);
            G.isSessionCleared = false;
            finish();
        }
        if(view.getId()==R.id.imgInformation){
            showChooseSimDialog();
        }
        if(view.getId()==R.id.ButtonScann)
            try
            {
                // Asks an external scanner app for a CODE_128 barcode; the result is delivered
                // under request code 1 to whichever activity G.currentActivity refers to.
                Intent intent = new Intent("com.google.zxing.client.android.SCAN");
                intent.putExtra("SCAN_MODE", "CODE_128");
                intent.putExtra("SCAN_FORMATS", "CODE_128");
                G.currentActivity.startActivityForResult(intent, 1);
            }
            catch (ActivityNotFoundException e)
            {
                Toast toast = Toast.makeText(G.appContext,
                        getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG);
                toast.show();
                // With no scanner installed, the app store listing is opened through the market
                // scheme, and if nothing handles that either, only a toast is shown.
                Uri uri = Uri.parse("market://details?id=com.google.zxing.client.android");
                Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
                try
                {
                    G.currentActivity.startActivity(newIntent);
                }
                catch (android.content.ActivityNotFoundException e1)
                {
                    Toast t = Toast.makeText(G.appContext,
                            getString(R.string.no_market_on_device), Toast.LENGTH_LONG);
                    t.show();
                }
            }
        if(view.getId() == R.id.btnInquiry){
            // activityName is compared with a fixed literal: a match opens PayDialog, and any
            // other value opens InfoDialog.
            if(activityName.equals("\u067e\u0631\u062f\u0627\u062e\u062a \u0642\u0628\u0648\u0636"))
                PayDialog.create(BillActivity.this).show();
            else
                InfoDialog.create(BillActivity.this).show();
        }
        if (view.getId() == R.id.btnPayCarFine)
        {
            // Clearing the fields fires their watchers, which also empty G.lastBillId and
            // G.lastPaymentId, so the recreated car fine screen starts blank.
            billIdInput.setText("");
            paymentIdInput.setText("");

            getIntent().putExtra("activity_name", G.resources.
                    getString(R.string.pay_car_fine));
            recreate();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 201 carries a payment result: only RESULT_OK reaches onPaymentComplete, and
        // any other result code shows a toast.
        if (requestCode == 201)
        {
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    onPaymentComplete(pendingResult);
                    break;
                default:
                    Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        else if (requestCode == 1)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String result = data.getStringExtra("SCAN_RESULT");
                // A 26-character scan holds a 13-digit bill ID followed by a 13-digit payment ID.
                // Parsing each half as a long strips leading zeros, so 0000001234567 becomes
                // 1234567, and setting the text runs the watchers and validation.
                if (result.length() == 26)
                {
                    int resultLen = result.length();
                    String subBillId = result.substring(0, resultLen / 2);
                    long newBillId = Long.parseLong(subBillId);

                    String subPayId = result.substring(resultLen / 2, resultLen);
                    long newPayId = Long.parseLong(subPayId);

                    String bid = "" + newBillId;
                    String pid = "" + newPayId;

                    billIdInput.setText(bid);
                    paymentIdInput.setText(pid);
                }
            }
        }
        else if(requestCode == 100)
        {
            if (resultCode == Activity.RESULT_OK) {
                String result = data.getStringExtra("SCAN_RESULT");
                // Request code 100 puts results of 1 to 9 characters into InfoDialog's barcode
                // field; results of any other length are dropped.
                if (result.length() > 0 && result.length() < 10)
                    InfoDialog.barcodeField.setText(result);
            }
        }
        // The superclass still sees every result, including the codes handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // Resets the session flag, as the logo tap does, when the screen is left with the back
        // key.
        G.isSessionCleared = false;
        finish();
    }
}
