/*
 * Handles deep links: a URI that starts with the app's scheme plus "://purchase/?data=" has its
 * data parameter decoded from Base64 into JSON, and the result is forwarded to DialogActivity. On
 * a "Success" status it works out the purchase kind and table name from the product type; for any
 * other status it passes the error message. Exceptions are logged and the activity is not
 * finished.
 */
package com.brineno.app.charge.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.elmiyou.app.R;

import org.json.JSONObject;

public class UriActivity extends Activity {
    Uri uri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            uri = this.getIntent().getData();
            Log.i("LOG", "uri is: " + uri);
            String purchaseURI = getString(R.string.schemaPrefix) + "://purchase/?data=";
            // The scheme comes from the schemaPrefix string resource; other URIs are only logged.
            if (uri.toString().startsWith(purchaseURI)) {
                handleBase64Purchase();
            } else
                Log.i("LOG", "uri not matched !");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "exception in uri activity: ", e);
        }

    }

    private void handleBase64Purchase() {
        try {
            String base64Data = uri.getQueryParameter("data");
            // Padding is removed by cutting at the first "=", since Base64 text uses "=" only for
            // padding.
            if (base64Data.endsWith("="))
                base64Data = base64Data.split("=")[0];
            byte[] data = Base64.decode(base64Data, Base64.DEFAULT);
            String text = new String(data, "UTF-8");
            JSONObject json = new JSONObject(text);
            Log.i("LOG", "handleBase64Purchase: json: " + json);
            String status = "";
            // Accepts "status" or "Status"; with neither, status stays "" and the error branch
            // runs.
            if (json.has("status")) {
                status = json.optString("status");
            } else if (json.has("Status")) {
                status = json.optString("Status");
            }
            // Falls back to products.type when no top-level "Type" exists.
            String type = json.optString("Type", "unknown");
            if (type.equals("unknown")) {
                if (json.has("products"))
                    type = json.getJSONObject("products").getString("type");
            }
            String errorMessage = json.optString("errorMessage", "unknown");

            Intent intent = new Intent(UriActivity.this, DialogActivity.class);
            intent.putExtra("status", status);
            if (status.equals("Success")) {
                String tableForUpdate;
                String kindForUpdate;
                // Only the part before the first "-" is used. CC, GC or AN map to the "pin" table
                // with kind "Pin". IN maps to "internet_package". Any other type is used for both,
                // so "Topup-x" gives kind "Topup-Online" and table "topup".
                String purchaseType = type.split("[-]")[0];
                if (purchaseType.contains("CC") || purchaseType.contains("GC") || purchaseType.contains("AN")) {
                    tableForUpdate = "pin";
                    kindForUpdate = "Pin";
                } else if (purchaseType.contains("IN")) {
                    tableForUpdate = "internet_package";
                    kindForUpdate = purchaseType;
                } else {
                    kindForUpdate = purchaseType;
                    tableForUpdate = purchaseType;
                }
                intent.putExtra("json", json.toString());
                intent.putExtra("purchase_kind", kindForUpdate + "-Online");
                intent.putExtra("table_name", tableForUpdate.toLowerCase());
            } else {
                intent.putExtra("error_message", errorMessage);
            }
            // NEW_TASK lets the dialog start as a new task, and finish closes this activity after
            // the handoff.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "uri exception: ", e);
        }
    }
}
