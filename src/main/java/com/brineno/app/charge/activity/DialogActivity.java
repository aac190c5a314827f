/*
 * Hosts one dialog described by intent extras and finishes when that dialog is dismissed or
 * canceled, or when no dialog could be built. A "status" of "Success" builds a purchase dialog
 * from the "json", "purchase_kind" and "table_name" extras. Any other status builds an error
 * dialog from "error_message" through DialogHelper.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import com.brineno.app.charge.G;
import com.brineno.app.charge.dialog.DialogHelper;
import com.elmiyou.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DialogActivity extends Activity {

    private Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        G.isExiting = false;

        setFinishOnTouchOutside(true);

        // Used only for its showPurchaseDialog method, which receives this activity as the context
        // to show the dialog in.
        PurchaseActivity purchaseActivity = new PurchaseActivity();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            DialogHelper dialogHelper = new DialogHelper(DialogActivity.this, getApplicationContext());
            String status = bundle.getString("status");
            if (status.equals("Success")) {
                String json = bundle.getString("json");
                String purchaseKind = bundle.getString("purchase_kind");
                String table = bundle.getString("table_name");

                try {
                    // The barcode option is offered only for the "pin" and "topup" tables.
                    boolean showBarCodeOption = table.equals("pin") || table.equals("topup");
                    JSONObject jsonObject = new JSONObject(json);
                    dialog = purchaseActivity.showPurchaseDialog(DialogActivity.this, jsonObject, table, purchaseKind, true, showBarCodeOption, false);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.i("HELPER", "onCreate: exception: ", e);
                }
            } else {
                String title = bundle.getString("error_message");
                String message = G.resources.getString(R.string.error_guide);
                dialogHelper.setType("errorDialog");
                dialogHelper.setMessage(title, message);
                dialogHelper.setWidth(300);
                dialog = dialogHelper.build();
            }
        }

        // Both listeners call finish, so the activity does not stay on screen after its dialog
        // closes.
        if (dialog != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
        } else
            finish();
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (dialog == null)
            finish();
    }
}
