/*
 * Builds a no-title, cancellable dialog that sends the typed bill id to the billInquiry service.
 * On a Success reply, it copies the returned bill id and payment id into two EditTexts of the
 * calling activity, then dismisses itself. The typed id is kept in the static typedBillId, which
 * is shared by every dialog this class builds, so a reopened dialog is pre-filled. An error status
 * shows the server's errorMessage and keeps the dialog open for another try. A failed or
 * unreadable reply shows the generic app_error toast.
 */
package com.brineno.app.charge.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.elmiyou.app.R;
import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The bill inquiry of the bill screen: asks the server for the bill with the typed bill id and
 * fills the screen's bill id and payment id from the answer, which validates them as typed ones.
 * The typed id is kept for the next opening until setBillId(null) clears it.
 */
public class PayDialog {

    /**
     * null means there is nothing to pre-fill. The value is replaced on each online confirm,
     * before the request, whatever its outcome.
     */
    private static String typedBillId;

    public static void setBillId(String billId) {
        PayDialog.typedBillId = billId;
    }

    public static Dialog create(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_bill_inquiry);

        final EditText billIdField = (EditText) dialog.findViewById(R.id.edtBillId);
        // Only a non-null value is written, so after setBillId(null) the field keeps its layout
        // text.
        if (typedBillId != null)
            billIdField.setText(typedBillId);

        dialog.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This check runs before setBillId, so a tap while offline does not save the typed
                // id.
                if (!G.isNetworkAvailable()) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                    return;
                }
                // The id is saved before sending, so a dialog reopened after a failed request
                // shows the same id again. The request below reads this saved value, not the
                // field.
                setBillId(billIdField.getText().toString());
                String url = G.getHttpScheme() + "://services.example/services/v3/EasyCharge/billInquiry";
                HashMap<String, String> params = new HashMap<>();
                params.put("webserviceId", G.webserviceId);
                params.put("billId", G.toEnglishDigits(typedBillId));
                new HttpRequestBuilder(G.appContext).setUrl(url).setTimeout(20).setMethod(1).setMode(1).setParams(params).send(new JsonResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response, String responseBody) {
                        Log.i("LOG", "bill inquiry success: " + responseBody);
                        try {
                            JSONObject rootJO = new JSONObject(responseBody);
                            // A missing status falls to the else branch. If errorMessage is also
                            // absent there, the exception goes to the catch and the generic error
                            // toast.
                            String status = rootJO.has("status") ? rootJO.getString("status") : "";
                            if (status.equals("Success")) {
                                // Set as typed text, so the screen's watchers check the ids and
                                // show the bill type and amount.
                                ((EditText) activity.findViewById(R.id.editBillID)).setText(rootJO.getString("billId"));
                                ((EditText) activity.findViewById(R.id.editPaymentID)).setText(rootJO.getString("paymentId"));
                                // The dialog is dismissed only on Success, after both fields are
                                // written. Any other outcome leaves it open with the typed id
                                // still in place.
                                dialog.dismiss();
                            } else
                                Toast.makeText(G.appContext, rootJO.getString("errorMessage"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(G.appContext, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            Log.i("LOG", "bill inquiry exception: ", e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody) {
                        Toast.makeText(G.appContext, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        Log.i("LOG", "bill inquiry failure: " + responseBody);
                    }
                });
            }
        });
        return dialog;
    }
}
