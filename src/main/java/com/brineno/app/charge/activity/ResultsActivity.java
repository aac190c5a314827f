/*
 * Runs one online payment round trip. On its first resume it launches PaymentInitiator with the
 * token it was given. When that returns, it either closes or, on result code 1, asks the charge
 * service to verify the order and passes the outcome to DialogActivity. token and orderHash are
 * copied from the starting intent in onResume and read again in onActivityResult, so onResume must
 * run before a result can be used. A blocking wait dialog covers the screen while the verify
 * request is in flight, and both request callbacks dismiss it.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;
import com.brineno.app.charge.G;
import com.elmiyou.app.R;

import ir.pec.mpl.pecpayment.view.PaymentInitiator;

import java.util.HashMap;
import java.util.Random;

import org.json.JSONObject;

public class ResultsActivity extends Activity {

    /**
     * These stay empty until onResume copies the Token and OrderHash extras; an extra that is
     * absent leaves the field null.
     */
    String token = "", orderHash = "";
    private Dialog waitDialog;

    @Override
    protected void onResume() {
        super.onResume();
        G.isSessionCleared = false;

        // This guard starts the payment screen only once. When the activity resumes again after
        // PaymentInitiator returns, G.currentActivity already equals this, so nothing is
        // relaunched.
        if (G.currentActivity != this) {
            G.currentActivity = this;
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                token = extras.getString("Token");
                orderHash = extras.getString("OrderHash");
            }

            // nextInt(80000 + 1) returns 0 to 80000, so orderID lies between 10000 and 90000
            // inclusive; for example, a draw of 4321 gives 14321. It is chosen at random for each
            // launch and is not derived from orderHash.
            Random random = new Random();
            int orderID = 10000 + random.nextInt(80000 + 1);
            Intent paymentIntent = new Intent(G.currentActivity, PaymentInitiator.class);
            paymentIntent.putExtra("Type", "1");
            paymentIntent.putExtra("Token", token);
            paymentIntent.putExtra("OrderID", orderID);
            // Request code 1 is never checked in onActivityResult; only resultCode selects the
            // branch.
            G.currentActivity.startActivityForResult(paymentIntent, 1);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // With no result intent, nothing can be read, so the screen closes at once.
        if (data == null) {
            finish();
            return;
        }
        // Only code 1 goes on to verification. Codes 2 to 6 log the extras they carry and finish,
        // and any other code leaves the activity open.
        switch (resultCode) {
            case 1:
                Log.i("LOG", "In Merchant Side " + data.getStringExtra("enData") + "\n\n" + data.getStringExtra("message") + "\n" + String.valueOf(data.getIntExtra("status", 0)));

                showWaitDialog();

                // Verification is keyed by orderHash from the starting intent, not by the random
                // orderID sent to the payment screen.
                String uri = G.getHttpScheme() + "://charge-service.example/services/v3/EasyCharge/verify/" + orderHash;
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("X-REQUESTED-WITH", "XMLHttpRequest");
                new HttpRequestBuilder(ResultsActivity.this).setUrl(uri).setTimeout(20).setMethod(1).setMode((byte) 1).setHeaders(map).send(new JsonResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject json, String headers) {
                        waitDialog.dismiss();
                        try {
                            // Fields are read from the second callback argument. status comes from
                            // "status" or else "Status", and stays empty when neither key exists,
                            // which leads to the error branch below.
                            JSONObject jsonResponse = new JSONObject(headers);
                            String status = "", operator = "unknown";

                            if (jsonResponse.has("status"))
                                status = jsonResponse.optString("status");
                            else if (jsonResponse.has("Status"))
                                status = jsonResponse.optString("Status");

                            // operator prefers the top-level "Type". Only when that key is missing
                            // does products.type replace it, and getJSONObject or getString throw
                            // into the catch below if products lacks that shape.
                            operator = jsonResponse.optString("Type", "unknown");

                            if (operator.equals("unknown") && jsonResponse.has("products")) {
                                JSONObject productsJson = jsonResponse.getJSONObject("products");
                                operator = productsJson.getString("type");
                            }

                            String message = jsonResponse.optString("errorMessage", "unknown");

                            setFinishOnTouchOutside(true);

                            Intent resultIntent = new Intent(ResultsActivity.this, DialogActivity.class);
                            resultIntent.putExtra("status", status);
                            // Only the exact string Success counts. The part before the first '-'
                            // names the product. For example, "CC-1000" becomes "CC", which
                            // contains CC, so table_name is pin and purchase_kind is Pin-Online.
                            // "IN-5" gives internet_package and IN-Online. Any other prefix, such
                            // as "TOPUP", is lowercased for table_name (topup) and kept unchanged
                            // in purchase_kind (TOPUP-Online).
                            if (status.equals("Success")) {
                                operator = operator.split("[-]")[0];
                                String tableName = operator, purchaseKind = operator;
                                if (operator.contains("CC") || operator.contains("GC") || operator.contains("AN")) {
                                    tableName = "pin";
                                    purchaseKind = "Pin";
                                } else if (operator.contains("IN")) {
                                    tableName = "internet_package";
                                }

                                resultIntent.putExtra("json", jsonResponse.toString());
                                resultIntent.putExtra("purchase_kind", purchaseKind + "-Online");
                                resultIntent.putExtra("table_name", tableName.toLowerCase());
                            } else {
                                resultIntent.putExtra("error_message", message);
                            }

                            // ResultsActivity is not finished on this path, unlike the other
                            // result codes.
                            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            startActivity(resultIntent);

                        } catch (Exception e) {
                            // A parse error shows the same generic app_error toast as a request
                            // failure. By this point the wait dialog has already been dismissed at
                            // the top of onSuccess.
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            Log.i("LOG", "pec exception: ", e);
                        }
                    }

                    @Override
                    public void onFailure(int arg0, String error) {
                        // On failure no result screen opens; the toast is shown, then the wait
                        // dialog is dismissed, and this activity stays open.
                        Log.i("LOG", "pec failure: " + error);
                        Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        waitDialog.dismiss();

                    }
                });
                break;
            case 2:
                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n" + String.valueOf(data.getIntExtra("OrderID", 0)));
                finish();
                break;
            case 3:
                Log.i("LOG", "In Merchant Side " + data.getStringExtra("enData") + "\n\n" + data.getStringExtra("message") + "\n" + String.valueOf(data.getIntExtra("status", 0)));
                finish();
                break;
            case 4:
                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n");
                finish();
                break;
            case 5:
                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n" + String.valueOf(data.getIntExtra("OrderID", 0)));
                finish();
                break;
            case 6:
                Log.i("LOG", "In Merchant Side " + String.valueOf(data.getIntExtra("errorType", 0)) + "\n\n");
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled by back or by an outside touch, so only the verify callbacks
     * close it. Each call replaces the reference held in waitDialog.
     */
    private void showWaitDialog() {
        waitDialog = new Dialog(G.currentActivity, R.style.BrineNoTranslucent);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }

}
