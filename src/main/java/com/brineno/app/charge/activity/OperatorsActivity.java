/*
 * Shows one square button per operator and routes a tap either to that operator's services screen
 * or to its internet-package screen. The choice depends on the title passed in "activity_name".
 * onCreate may show a close-app dialog when a stored "disable" flag is set, sizes the buttons it
 * finds by resource name, and makes this activity the click listener for them and for the logo
 * layout. onClick tells the logo apart by its id. Both open methods derive the operator key from
 * the button's resource entry name, for example btnMtn becomes "mtn".
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.brineno.app.charge.G;
import com.elmiyou.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OperatorsActivity extends PurchaseActivity implements View.OnClickListener {

    /* Strings */
    String activityName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_operators);
        setupActionBar();

        // Disable Application
        SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        // The stored error message is shown in the close dialog, and setup then continues as
        // normal.
        if (sharedPreferences.getBoolean("disable", false))
            showCloseAppDialog(sharedPreferences.getString("error_message", ""));

        /* Initialize Views */
        Bundle extras = getIntent().getExtras();
        // Without extras the title stays empty, which in onClick sends every button tap to the
        // internet-package screen.
        if (extras != null)
            activityName = extras.getString("activity_name");
        logoText.setText(activityName);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int paddingLeft = ((LinearLayout) findViewById(R.id.contentRoot)).getPaddingLeft();
        // Each button is made square at half the screen width minus one and a half times the
        // root's left padding. For example, a 1080-pixel-wide screen with 40 pixels of padding
        // gives 540 - 60 = 480 pixels.
        int backgroundWidth = (int) (screenWidth * 0.5) - (int) (paddingLeft * 1.5);
        String[] operatorNames = {"Mci", "Mtn", "Rtl"};
        Button button;
        for (String operatorName : operatorNames) {
            // buttons are looked up by their resource name, e.g. btnMci
            int id = getResources().getIdentifier("btn" + operatorName, "id", getPackageName());
            // An id of 0 means the layout has no button of that name, so that operator is skipped
            // rather than dereferenced.
            if (id != 0) {
                button = (Button) findViewById(id);
                button.setOnClickListener(this);
                button.getLayoutParams().width = backgroundWidth;
                // The fresh LayoutParams set both width and height, replacing whatever params the
                // layout gave the button.
                button.setLayoutParams(new LinearLayout.LayoutParams(backgroundWidth, backgroundWidth));
            }
        }

        logoLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ((Vibrator) G.appContext.getSystemService(VIBRATOR_SERVICE)).vibrate(30);
        if (v.getId() == R.id.actionbarLogo) {
            G.isSessionCleared = false;
            finish();
        } else {
            // The route is chosen by comparing the screen title with the operator_services string.
            // Any other title, including an empty one, opens internet packages.
            if (activityName.equals(G.appContext.getString(R.string.operator_services)))
                openOperatorServices(v);
            else
                openInternetPackage(v);
        }
    }

    private void openOperatorServices(View view) {
        // The operator key comes from stripping "btn" from the entry name and lowercasing it, so a
        // button's resource name must follow the btn<Operator> form.
        String buttonId = getResources().getResourceEntryName(view.getId());
        String operatorName = buttonId.replace("btn", "");
        operatorName = operatorName.toLowerCase();
        try {
            // JSON saved under "data" takes precedence. The bundled asset is used only when
            // nothing is stored, though the asset is read either way.
            String servicesJson, data = getSharedPreferences("share_preferences", MODE_PRIVATE).getString("data", "");
            String rawJson = G.readAssetFile("assumptions/applicationInitializeDataNew.json");
            JSONObject jsonObject = null;
            if (data.equals(""))
                jsonObject = new JSONObject(rawJson);
            else
                jsonObject = new JSONObject(data);
            // If the operator key is absent, getJSONObject throws JSONException. The catch below
            // logs it and no screen opens.
            servicesJson = jsonObject.getJSONObject("operatorsServices").getJSONObject(operatorName).toString();
            if (servicesJson != null) {
                Intent intent = new Intent(getBaseContext(), OperatorsServicesActivity.class);
                intent.putExtra("operatorServices", servicesJson);
                intent.putExtra("operatorName", operatorName);
                startActivity(intent);
                G.isSessionCleared = false;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.i("LOG", "JSONException in goToOperatorServicesActivity (in operators activity): ", ex);
        }
    }

    private void openInternetPackage(View view) {
        Intent intent = new Intent(G.currentActivity, InternetPackageActivity.class);
        String operatorName = getResources().getResourceEntryName(view.getId()).replace("btn", "").toLowerCase();
        intent.putExtra("operatorName", operatorName);
        startActivity(intent);
        G.isSessionCleared = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        finish();
    }
}
