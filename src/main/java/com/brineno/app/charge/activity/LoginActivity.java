/*
 * Collects a phone number, checks it locally, and posts it to a verification-code endpoint. When
 * the reply's status is "Success", it hands the number to VerificationActivity and closes.
 * onCreate pre-fills the field from the saved "phone" preference and wires the button to
 * requestVerificationCode. That method runs validatePhoneNumber, checks connectivity, shows the
 * blocking dialog built by showWaitDialog, and sends the request. Both response callbacks close
 * that dialog through the shared waitDialog field. Leaving by back or by the action-bar logo sets
 * G.isSessionCleared to false before finishing.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.elmiyou.app.R;
import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends PurchaseActivity {

    /* Views */
    private EditText phoneInput;
    /* Others */
    private Dialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        setupActionBar();

        /* Initialize Views */
        logoText.setText(G.appContext.getString(R.string.login));
        // The drawer icon is hidden and the back icon shown, so the logo layout acts as this
        // screen's back control.
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                G.isSessionCleared = false;
                finish();
            }
        });
        Button nextStep = (Button) findViewById(R.id.btnNextStep);
        phoneInput = (EditText) findViewById(R.id.edtPhoneNumber);
        // With no saved number the default is the empty string, so the field starts empty and the
        // cursor goes to position 0. Otherwise the cursor is placed after the last digit.
        String phoneNumber = G.userInfoPrefs.getString("phone", "");
        phoneInput.setText(phoneNumber);
        phoneInput.setSelection(phoneNumber.length());

        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                requestVerificationCode();
            }
        });
    }

    private void requestVerificationCode() {
        // The 10-second dismiss timer is scheduled before validation, so one is queued on every
        // tap, even when validation fails. It only closes the dialog if the waitDialog field still
        // refers to a dialog that is showing.
        G.mainHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (waitDialog != null && waitDialog.isShowing())
                    waitDialog.dismiss();
            }
        }, 10000);

        if (validatePhoneNumber()) {
            if (G.isNetworkAvailable()) {
                showWaitDialog();

                String url = G.getHttpScheme() + "://mobile-topup.example/api/sendVerificationCode";
                // The number is captured here as a final local, so the callback forwards exactly
                // the number that was sent, even if the field is edited while the request is in
                // flight.
                final String cellphone = phoneInput.getText().toString();
                Map<String, String> params = new HashMap<>();
                params.put("cellphone", cellphone);
                params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
                HashMap<String, String> headers = new HashMap<>();
                headers.put("X-REQUESTED-WITH", "XMLHttpRequest");

                new HttpRequestBuilder(this)
                        .setUrl(url)
                        .setTimeout(20)
                        .setTimeout(10)
                        .setRetryCount(1)
                        .setMethod(1)
                        .setParams(params)
                        .setHeaders(headers)
                        .send(new JsonResponseCallback() {
                            @Override public void onSuccess(JSONObject response, String rawResponse) {
                                Log.i("LOG", "next step content response: " + rawResponse);
                                // The wait dialog is closed first, so it goes away whichever
                                // branch below runs.
                                waitDialog.dismiss();

                                try {
                                    JSONObject content = new JSONObject(rawResponse);
                                    // A reply without "status" yields an empty string, which takes
                                    // the error branch below.
                                    String status = (content.has("status")) ? content.getString("status") : "";

                                    // The comparison is exact and case-sensitive; any other value
                                    // is treated as an error reply.
                                    if (status.equals("Success")) {
                                        Intent intent = new Intent(LoginActivity.this, VerificationActivity.class);
                                        intent.putExtra("phone_number", cellphone);
                                        G.isSessionCleared = false;
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                                        // Finishing removes this screen from the back stack once
                                        // the flow has moved on to verification.
                                        finish();
                                    } else {
                                        // If "errorMessage" is absent, getString throws
                                        // JSONException, and the catch below shows the generic
                                        // app_error toast instead.
                                        String errorMessage = content.getString("errorMessage");
                                        Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "error message login: " + errorMessage);
                                    }
                                } catch (Exception ex) {
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "exception login: ", ex);
                                }
                            }

                            // Transport or HTTP failures show only the generic message; the
                            // server's errorMessage goes to the log.
                            @Override public void onFailure(int statusCode, String errorMessage) {
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                                Log.i("LOG", "on failure login: " + errorMessage);
                            }
                        });
            } else {
                Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The dialog can't be cancelled by back or by an outside touch, so only the response callbacks
     * or the 10-second timer close it. Each call replaces the reference held in waitDialog.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    /**
     * The pattern requires exactly 11 digits: 0, 9, one of 0-4 or 9, then eight digits. So
     * "09100000000" passes, while "09500000000" fails on the third digit. A 12-digit entry passes
     * the length check but fails the full-string match.
     */
    private boolean validatePhoneNumber() {
        boolean isValid = true;
        String phoneNum = phoneInput.getText().toString();

        // check for length of phone number
        if (TextUtils.isEmpty(phoneNum) || phoneNum.length() < 11) {
            Toast.makeText(G.appContext, G.resources.getString(R.string.more_than_11_character), Toast.LENGTH_LONG).show();
            isValid = false;
        } else {
            // check for valid phone number
            String pattern = "([0]{1}[9]{1}[012349]{1})([0-9]{8})";
            if (!phoneNum.matches(pattern)) {
                Toast.makeText(G.appContext, G.resources.getString(R.string.not_valid_phone_number), Toast.LENGTH_LONG).show();
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * The back key behaves the same as the logo: it sets G.isSessionCleared to false and closes
     * the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        finish();
    }
}
