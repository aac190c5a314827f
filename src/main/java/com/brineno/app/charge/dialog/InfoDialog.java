/*
 * Builds a no-title, cancellable dialog. Its confirm button posts the barcode to the
 * drivingBillInquiry service and fills the dialog's list from the reply. The dialog is stored in
 * G.progressDialog and its barcode field in the static barcodeField, so both can be reached after
 * create returns. Scanning is handed to an external app through an intent, and its result arrives
 * in the calling activity's onActivityResult, not here. Every confirm sends a new request. A
 * Success reply replaces the list's adapter, while an error status or an unreadable reply only
 * shows a toast and leaves the list as it was.
 */
package com.brineno.app.charge.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.FineAdapter;
import com.brineno.app.charge.model.FineItem;
import com.elmiyou.app.R;
import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The car-fine inquiry of the bill screen: takes the car's barcode (typed, or scanned with
 * request code 100, which the screen writes into barcodeField), shows the last update time, and
 * lists the car's fines from the server with FineAdapter. The dialog is G.progressDialog, which
 * FineAdapter closes when a fine is chosen.
 */
public class InfoDialog {

    /**
     * This field is static and reassigned by every create, so it points at the barcode field of
     * the most recently built dialog.
     */
    public static EditText barcodeField;

    public static Dialog create(final Activity activity) {
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_car_fine_inquiry);
        G.progressDialog = dialog;

        barcodeField = (EditText) dialog.findViewById(R.id.edtBarcode);
        final ListView finesList = (ListView) dialog.findViewById(R.id.lstFines);
        TextView lastUpdateText = (TextView) dialog.findViewById(R.id.txtLastUpdate);
        // When no update time is known, the layout's own label stays unchanged. Otherwise the time
        // is appended after a space.
        if (G.carFineLastUpdate != null)
            lastUpdateText.append(" " + G.carFineLastUpdate);

        dialog.findViewById(R.id.btnScan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Request code 100 lets the calling activity recognise this scan result among
                    // its other results. If no installed app handles the scan action, a toast is
                    // shown instead.
                    activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), 100);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.no_barcode_scanner_app), Toast.LENGTH_LONG).show();
                }
            }
        });

        dialog.findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network check runs first, so nothing is sent while offline.
                if (!G.isNetworkAvailable()) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.no_internet_access) + "\n" + G.resources.getString(R.string.check_connection), Toast.LENGTH_LONG).show();
                    return;
                }
                String url = G.getHttpScheme() + "://services.example/services/v3/EasyCharge/drivingBillInquiry";
                HashMap<String, String> params = new HashMap<>();
                params.put("webserviceId", G.webserviceId);
                // The field is read at click time, so a barcode written in by a scan after the
                // dialog opened is the one sent.
                params.put("barcode", G.toEnglishDigits(barcodeField.getText().toString()));
                new HttpRequestBuilder(G.appContext).setUrl(url).setTimeout(20).setMethod(1).setMode(1).setParams(params).send(new JsonResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject response, String responseBody) {
                        Log.i("LOG", "car fine inquiry success: " + responseBody);
                        try {
                            JSONObject rootJO = new JSONObject(responseBody);
                            // A reply without a status counts as a failure and goes to the
                            // errorMessage branch. If errorMessage is missing too, getString
                            // throws, and the catch shows the generic app_error toast.
                            String status = rootJO.has("status") ? rootJO.getString("status") : "";
                            if (status.equals("Success")) {
                                JSONArray finesJA = rootJO.getJSONArray("fines");
                                ArrayList<FineItem> fines = new ArrayList<>();
                                // Every key below is required, and trackingCode must be readable
                                // as an int. One bad fine throws, and the whole list is dropped
                                // for the generic error instead of being shown in part.
                                for (int i = 0; i < finesJA.length(); i++) {
                                    JSONObject fineJO = finesJA.getJSONObject(i);
                                    FineItem fine = new FineItem();
                                    fine.city = fineJO.getString("city");
                                    fine.district = fineJO.getString("district");
                                    fine.type = fineJO.getString("type");
                                    fine.kind = fineJO.getString("kind");
                                    fine.amount = fineJO.getString("amount");
                                    fine.dateTime = fineJO.getString("dateTime");
                                    fine.billId = fineJO.getString("billId");
                                    fine.paymentId = fineJO.getString("paymentId");
                                    fine.trackingCode = fineJO.getInt("trackingCode");
                                    fines.add(fine);
                                }
                                // A new adapter replaces any list from an earlier confirm. When
                                // the fines array was empty, the txtNoFine view is shown in place
                                // of the list.
                                finesList.setAdapter(new FineAdapter(fines));
                                finesList.setEmptyView(dialog.findViewById(R.id.txtNoFine));
                            } else
                                Toast.makeText(G.appContext, rootJO.getString("errorMessage"), Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(G.appContext, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                            Log.i("LOG", "car fine inquiry exception: ", e);
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseBody) {
                        // A transport or HTTP failure shows the same generic message as an
                        // unreadable reply. Only the body is logged; the status code is not.
                        Toast.makeText(G.appContext, G.resources.getString(R.string.app_error), Toast.LENGTH_LONG).show();
                        Log.i("LOG", "car fine inquiry failure: " + responseBody);
                    }
                });
            }
        });
        return dialog;
    }
}
