/*
 * Lets the user enter a six-digit verification code sent to the phone number from the
 * "phone_number" extra, with a countdown that reveals a resend link when it runs out. submitCode
 * validates the code and posts it, with device details, to the verification-check service. On
 * "Success" it stores token, uid, a login flag, the phone number and the avatar URL in
 * "user_identifier_variable" preferences, then opens SupportOnlineActivity. resendCode requests a
 * new code and restarts the countdown on success. Each network call shows a non-cancelable wait
 * dialog that every response path dismisses. Going back by the logo or the back key returns to
 * LoginActivity with the phone number.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;
import com.brineno.app.charge.BrinenoProgress;
import com.brineno.app.charge.G;
import com.elmiyou.app.R;

import java.util.HashMap;

import org.json.JSONObject;

public class VerificationActivity extends PurchaseActivity {
    /*Datas obtained from App*/
    private String phoneNumber;

    private TextView timeText;
    private BrinenoProgress progressView;
    private TextView resendText;
    private EditText codeField;

    /**
     * Replaced on each showWaitDialog call; the response callbacks dismiss whichever dialog is
     * current.
     */
    private Dialog waitDialog;
    /**
     * Set in onCreate, replaced after a successful resend, and cancelled in onDestroy.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);
        setupActionBar();
        logoText.setText(G.appContext.getString(R.string.login));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        // The logo acts as a back button that reopens LoginActivity with the same phone number.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator)G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(30);
                Intent loginIntent = new Intent(VerificationActivity.this, LoginActivity.class);
                loginIntent.putExtra("phone_number", phoneNumber);
                overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
                startActivity(loginIntent);

                G.isSessionCleared = false;
                finish();
            }
        });

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            phoneNumber = bundle.getString("phone_number");
        }

        resendText = (TextView) findViewById(R.id.txtResend);
        timeText = (TextView) findViewById(R.id.txtTime);
        Button confirmButton = (Button) findViewById(R.id.btnConfirm);
        codeField = (EditText) findViewById(R.id.edtVerificationCode);
        progressView = (BrinenoProgress) findViewById(R.id.prgSeconds);

        // The countdown starts at once; its onFinish is what makes the resend link visible.
        startCountdown();

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitCode();
            }
        });

        resendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The link is hidden immediately so it cannot be tapped again while the request is
                // pending; resendCode shows it again when there is no network.
                resendText.setVisibility(View.GONE);
                resendCode();
            }
        });

        codeField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int count, int after) {
                // Typing the sixth character submits automatically; the confirm button calls the
                // same submitCode, and validateCode rejects fewer than six characters.
                if (charSequence.length() == 6) {
                    submitCode();
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }
        });
    }

    private void startCountdown() {
        // Runs for 61000 ms with 1000 ms ticks, one second longer than the 60000 ms countdown used
        // after a resend.
        timer = new CountDownTimer(61000, 1000) {
            public void onTick(long millisUntilFinished) {
                // The cast applies to millisUntilFinished before the division, so the whole
                // seconds are truncated, e.g. 59980 ms left shows 59.
                progressView.setProgress((int) millisUntilFinished / 1000);
                timeText.setText(String.valueOf((int) millisUntilFinished / 1000));
            }
            // Forces the display to 0, since the last tick can arrive with up to a second
            // remaining.
            public void onFinish() {
                progressView.setProgress(0);
                timeText.setText("0");
                resendText.setVisibility(View.VISIBLE);
            }
        }.start();
    }

    private void submitCode() {
        if (G.isNetworkAvailable()) {
            if (validateCode()) {
                // These prefs supply the FCM token, falling back to G.defaultFcmToken, and later
                // receive the login data on success.
                final SharedPreferences userIdentifierPrefs = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
                showWaitDialog();
                final String url = G.getHttpScheme() + "://app-service.example/api/checkVerificationCode";
                HashMap<String, String> params = new HashMap<>();
                params.put("cellphone", phoneNumber);
                params.put("fcmToken", userIdentifierPrefs.getString("fcm_token", G.defaultFcmToken));
                params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
                params.put("verificationCode", codeField.getText().toString());
                params.put("refererCode", "");
                // ANDROID_ID identifies the device to the service alongside the manufacturer,
                // model and OS details.
                params.put("deviceId", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("osType", "Android");
                params.put("deviceManufacturer", Build.MANUFACTURER);
                params.put("deviceModel", Build.MODEL);
                params.put("osVersion", Build.VERSION.RELEASE);
                params.put("appVersion", G.getAppVersionName());
                HashMap<String,String> header = new HashMap<>();
                header.put("X-REQUESTED-WITH", "XMLHttpRequest");
                // Sends the params with the X-REQUESTED-WITH header; the callback reports either
                // the parsed response or a status code with the error body.
                new HttpRequestBuilder(this).setUrl(url)
                        .setTimeout(20)
                        .setRetryCount(1)
                        .setMethod(1)
                        .setParams(params)
                        .setHeaders(header)
                        .send(new JsonResponseCallback() {
                            @Override
                            public void onSuccess(JSONObject jsonObject, String response) {
                                // The wait dialog is dismissed before parsing, so a parse error
                                // cannot leave it on screen.
                                waitDialog.dismiss();
                                try {
                                    // Parses the raw response string rather than using the
                                    // jsonObject argument.
                                    JSONObject result = new JSONObject(response);
                                    String status = "";
                                    // A response without "status" leaves it empty and takes the
                                    // error branch; if "errorMessage" is then missing, getString
                                    // throws and the catch shows the generic app_error toast.
                                    if (result.has("status")) status = result.getString("status");
                                    if (status.equals("Success")) {
                                        String token = result.optString("token");
                                        String uid = result.optString("uid");
                                        String userAvatar = result.optString("avatar");
                                        SharedPreferences.Editor userEditor = userIdentifierPrefs.edit();
                                        userEditor.putString("token", token);
                                        userEditor.putString("uid", uid);
                                        userEditor.putBoolean("is_login", true);
                                        userEditor.putString("cellphone", phoneNumber);
                                        userEditor.putString("avatar_url", userAvatar);
                                        userEditor.apply();

                                        Intent supportIntent = new Intent(VerificationActivity.this, SupportOnlineActivity.class);
                                        // FLAG_ACTIVITY_CLEAR_TOP clears activities above an
                                        // existing SupportOnlineActivity in the task instead of
                                        // stacking a second one.
                                        supportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        supportIntent.putExtra("avatar", userAvatar);
                                        supportIntent.putExtra("cellphone", phoneNumber);
                                        startActivity(supportIntent);
                                        G.isSessionCleared = false;
                                        finish();
                                    } else {
                                        String errorMessage = result.getString("errorMessage");
                                        Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                        Log.i("LOG", "verification confirm code error: " + errorMessage);
                                    }
                                } catch (Exception exception) {
                                    // Any exception thrown while parsing, reading the prefs or
                                    // launching the next screen ends up here.
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                    Log.i("LOG", "verification confirm code exception: ", exception);
                                }
                            }
                            @Override
                            public void onFailure(int statusCode, String errorResponse) {
                                // Transport failures only log the error body and show the generic
                                // error; the user can submit again.
                                Log.i("LOG", "verification confirm code failure: " + errorResponse);
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                            }
                        });
            }
        } else Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
    }

    private void resendCode() {
        if (G.isNetworkAvailable()) {
            showWaitDialog();
            // Sends only the phone number and service id; no code or device details are sent.
            final String url = G.getHttpScheme() + "://app-service.example/api/sendVerificationCode";
            HashMap<String, String> params = new HashMap<>();
            params.put("cellphone", phoneNumber);
            params.put("webserviceId", G.resources.getString(R.string.WebserviceID));
            HashMap<String,String> header = new HashMap<>();
            header.put("X-REQUESTED-WITH", "XMLHttpRequest");
            new HttpRequestBuilder(this).setUrl(url)
                    .setTimeout(20)
                    .setRetryCount(1)
                    .setMethod(1)
                    .setParams(params)
                    .setHeaders(header)
                    .send(new JsonResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject jsonObject, String response) {
                            try {
                                JSONObject result = new JSONObject(response);
                                String status = "";
                                if (result.has("status")) status = result.getString("status");
                                if (status.equals("Success")) {
                                    // The dialog is dismissed only inside each branch, so every
                                    // path, including the catch, dismisses it itself.
                                    waitDialog.dismiss();
                                    resendText.setVisibility(View.GONE);
                                    // Same display logic as startCountdown but 60000 ms long; the
                                    // new timer replaces the field, so onDestroy cancels this one.
                                    timer = new CountDownTimer(60000, 1000) {
                                        public void onTick(long millisUntilFinished) {
                                            progressView.setProgress((int) millisUntilFinished / 1000);
                                            timeText.setText(String.valueOf((int) millisUntilFinished / 1000));
                                        }
                                        public void onFinish() {
                                            progressView.setProgress(0);
                                            timeText.setText("0");
                                            resendText.setVisibility(View.VISIBLE);
                                        }
                                    }.start();
                                } else {
                                    // A non-success status shows the server's message and leaves
                                    // the resend link hidden.
                                    String errorMessage = result.getString("errorMessage");
                                    Toast.makeText(G.currentActivity, errorMessage, Toast.LENGTH_LONG).show();
                                    waitDialog.dismiss();
                                    Log.i("LOG", "verification resend error: " + errorMessage);
                                }
                            } catch (Exception exception) {
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                                waitDialog.dismiss();
                                Log.i("LOG", "verification resend exception: ", exception);
                            }
                        }
                        @Override
                        public void onFailure(int statusCode, String errorResponse) {
                            Log.i("LOG", "verification resend failure: " + errorResponse);
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            waitDialog.dismiss();
                        }
                    });
        } else {
            // Without network, no request is made, so the link hidden by the click listener is
            // restored here.
            resendText.setVisibility(View.VISIBLE);
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Empty input gets the "insert code" prompt, one to five characters get the "fewer digits"
     * prompt, and six or more pass. Digits are not checked here.
     */
    private boolean validateCode() {
        String code = codeField.getText().toString();
        if (code.equals("")) {
            Toast.makeText(G.appContext, R.string.insert_verification_code, Toast.LENGTH_LONG).show();
            return false;
        } else {
            if (code.length() < 6) {
                Toast.makeText(G.appContext, R.string.fewer_code_number, Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    private void showWaitDialog() {
        // Built on G.currentActivity rather than this, with a translucent style and no title bar.
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor an outside touch can close it; only the response callbacks dismiss it.
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks from updating this activity's views after it is destroyed.
        timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity; LoginActivity is then reopened with the phone
        // number and a slide animation.
        super.onBackPressed();
        Intent loginIntent = new Intent(this, LoginActivity.class);
        loginIntent.putExtra("phone_number", phoneNumber);
        overridePendingTransition(R.anim.left_to_right, R.anim.right_to_left);
        startActivity(loginIntent);
        G.isSessionCleared = false;
        finish();
    }

}
