/*
 * Lists one row per service for a single operator, using the JSON passed in "operatorServices".
 * onCreate builds the action-bar title from a fixed prefix plus the string resource named after
 * "operatorName". It then turns each top-level key of that JSON into a ServiceItem that carries
 * the key as its title, that key's object as JSON text, and the operator data the row needs next.
 * All items are collected into serviceItems before the adapter is attached to the list.
 */
package com.brineno.app.charge.activity;

import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.ServiceAdapter;
import com.brineno.app.charge.model.ServiceItem;
import com.elmiyou.app.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsServicesActivity extends PurchaseActivity {

    /* Others */
    JSONObject servicesJson;
    public ArrayAdapter adapter;
    ArrayList<ServiceItem> serviceItems = new ArrayList<>();

    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operators_services);
        setupActionBar();

        /* Initialize Views */
        String operatorName = "";
        String actionBarText = "";
        String operatorServices = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operatorName = extras.getString("operatorName");
            operatorServices = extras.getString("operatorServices");
            // The operator name must match a string resource name, for example "mtn" looks up
            // R.string.mtn. The resulting title is appended after the fixed prefix.
            int stringId = getResources().getIdentifier(operatorName, "string", getPackageName());
            String operatorTitle = getResources().getString(stringId);
            actionBarText += "خدمات " + operatorTitle;
        }
        logoText.setText(actionBarText);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30);
                G.isSessionCleared = false;
                finish();
            }
        });

        final ListView list = (ListView) findViewById(R.id.lstServices);
        adapter = new ServiceAdapter(serviceItems);

        try {
            // Without extras the services text is empty, so parsing throws JSONException and the
            // list stays empty.
            servicesJson = new JSONObject(operatorServices);
            Iterator<String> iterator = servicesJson.keys();
            ServiceItem serviceItem;
            JSONObject service;
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Every value must be a JSON object. A value that isn't an object throws and ends
                // the loop, leaving only the items added before it.
                service = servicesJson.getJSONObject(key);
                serviceItem = new ServiceItem();
                serviceItem.title = key;
                serviceItem.values = service.toString();
                serviceItem.operatorName = operatorName;
                serviceItem.operatorServices = operatorServices;
                // Each item carries the full services JSON and the screen title, alongside its own
                // values.
                serviceItem.operatorServicesName = actionBarText;
                serviceItems.add(serviceItem);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.i("LOG", "operator services: ", ex);
        }
        list.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        finish();
    }
}
