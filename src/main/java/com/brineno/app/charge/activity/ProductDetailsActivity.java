/*
 * Lists the options of one product kind in a spinner, shows the chosen option's price, and offers
 * either a free download or a purchase. onCreate reads the options JSON and labels from the intent
 * extras and calls populateProducts. That method fills the spinner and, going by the first
 * option's price, adds a download button or the buy view. The spinner listener keeps
 * selectedProductId and the productId entry of the shared requestParams map in step with the
 * selection, and both the download request and the buy view read them. The download button asks a
 * web service for a URL and opens it with an ACTION_VIEW intent, and onActivityResult reports
 * payment results for request code 200.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;
import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.customview.PurchaseView;
import com.elmiyou.app.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductDetailsActivity extends PurchaseActivity {

    // objects
    private ContentValues requestParams;

    // user information
    private String productKey = "", productName = "", productKind = "", productsJson = "",
            paymentKey;
    /**
     * Empty until the spinner reports a selection; it is read by the download request and copied
     * into requestParams.
     */
    private String selectedProductId = "";

    // widgets
    private LinearLayout mainLayout, packageDetailsLayout;
    private TextView priceText;
    private ScrollView scrollView;
    private Spinner packageSpinner;

    /**
     * Spinner item whose toString returns the name, which the ArrayAdapter displays. Its value
     * packs the id and price as "id|price" for the selection listener.
     */
    class ProductOption {
        String name, value;

        public ProductOption(String pname, String pvalue) {
            name = pname;
            value = pvalue;
        }

        public String getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Created at construction so addBuyView and the spinner listener write into the same map.
     */
    public ProductDetailsActivity() {
        requestParams = new ContentValues();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_details);

        setupActionBar();

        // With no extras the empty-string defaults stay; a bundle that lacks a key sets that field
        // to null.
        Bundle args = getIntent().getExtras();

        if (args != null) {
            productName = args.getString("name");
            productsJson = args.getString("value");
            productKey = args.getString("productKey");
            productKind = args.getString("productKind");
        }


        // The title is the product kind chosen on the previous screen, not the product name.
        logoText.setText(productKind);
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);


        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //vibrate
                Vibrator vibrator = (Vibrator)
                        G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                G.isSessionCleared = false;
                ProductDetailsActivity.this.finish();
            }
        });


        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        packageDetailsLayout = (LinearLayout) findViewById(R.id.layoutPackageDetails);
        priceText = (TextView) findViewById(R.id.txtAmount);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        packageSpinner = (Spinner) findViewById(R.id.spinner);


        // populate the spinner; a free product gets a download button,
        // otherwise the buy view is added
        populateProducts();
    }

    /**
     * Adds the buy view and the payment selector
     */
    private void addBuyView() {

        // The productId stored next is whatever selection has been recorded when populateProducts
        // calls this, starting as the empty string. The spinner listener overwrites this same key
        // on each selection.
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        //creating the static parameters
        requestParams.put("productId", selectedProductId);
        requestParams.put("email",
                G.userInfoPrefs.getString("email", ""));
        // Both cellphone and operatingCellphone take the stored phone, and a missing email or
        // phone is stored as an empty string.
        requestParams
                .put("cellphone",
                        G.userInfoPrefs.getString("phone",
                                ""));
        requestParams.put("operatingCellphone",
                G.userInfoPrefs.getString("phone",
                        ""));

        PurchaseView buyView = new PurchaseView(this);

        // The same requestParams instance is passed, and the label is the buy string followed by
        // the product name.
        buyView.addBuyButton(this, getString(R.string.buy) + " " + productName,
                "pin", requestParams);
        mainLayout.addView(buyView);
        // The buy button goes into the main layout, while the payment selector, chosen by the
        // lower-cased product key, goes into the package details layout.
        packageDetailsLayout.addView(buyView.createPaymentSelector(productKey
                .toLowerCase()));

    }

    private void addDownloadButton() {

        NaskhButton downloadButton = new NaskhButton(this);
        downloadButton.setText(getString(R.string.get) + " " + productName);
        downloadButton.setTextColor(G.resources.getColor(R.color.white));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            downloadButton.setBackground(G.resources.getDrawable(R.drawable
                    .button_green));
        } else {
            downloadButton.setBackgroundDrawable(G.resources.getDrawable(R
                    .drawable
                    .button_green));
        }
        downloadButton.setTextSize(19);

        // Full width and 50 dp tall, converted to pixels by the inherited dpToPx.
        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(50));
        downloadButton.setLayoutParams(buttonLayoutParam);
        mainLayout.addView(downloadButton);

        downloadButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //vibrate
                Vibrator vibrator = (Vibrator)
                        G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);

                // The wait dialog belongs to G.currentActivity and ignores back and outside taps,
                // so it stays until one of the callbacks below dismisses it.
                final Dialog waitDialog = new Dialog(G.currentActivity,
                        R.style.BrineNoTranslucent);
                waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                //set not cancellable
                waitDialog.setCancelable(false);
                waitDialog.setCanceledOnTouchOutside(false);

                waitDialog.setContentView(R.layout.dialog_wait);

                waitDialog.show();

                //put values into field
                HashMap params = new HashMap();
                // The request carries the webservice id from resources and the currently selected
                // product id.
                params.put("webserviceId",
                        G.resources.getString(R.string.WebserviceID));
                params.put("productId", selectedProductId);


                new HttpRequestBuilder(G.appContext)
                        .setUrl(G.getHttpScheme() + "://api.example/services/v3/EasyCharge/getProductUrl")
                        .setMethod(1).setMode(1).setParams(params).setTimeout(30)
                        .send(new JsonResponseCallback() {

                            @Override
                            public void onSuccess(JSONObject response, String responseString) {

                                waitDialog.dismiss();

                                // An empty body dismisses the dialog and shows nothing. Otherwise
                                // the raw string is parsed again instead of using the response
                                // object.
                                if (!responseString.equals("")) {

                                    Log.i("LOG",
                                            "download product apk content: "
                                                    + responseString);

                                    try {

                                        JSONObject jsoObj = new JSONObject(responseString);

                                        // Only an exact "Success" status opens the returned
                                        // downloadUrl. Any other status shows the server's
                                        // errorMessage, and a missing key falls into the catch
                                        // with the generic error toast.
                                        if (jsoObj.getString("status").equals("Success")) {

                                            Uri webPage = Uri.parse(jsoObj.getString("downloadUrl"));
                                            Intent intent = new Intent(Intent.ACTION_VIEW, webPage);
                                            startActivity(intent);

                                            SharedPreferences preferences = G.appContext.getSharedPreferences("user_identifier_variable", Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = preferences.edit();
                                            // 60 * 20 * 1000 = 1,200,000 ms, which is 20 minutes,
                                            // stored as wait_time.
                                            editor.putInt("wait_time", (60 * 20 * 1000));
                                            editor.apply();

                                            // The only place in these screens that sets the flag
                                            // to true; every exit path sets it to false.
                                            G.isSessionCleared = true;
                                        } else {
                                            String message = jsoObj.getString("errorMessage");
                                            Log.i("LOG",
                                                    "download product apk error: "
                                                            + message);

                                            Toast.makeText(G.currentActivity,
                                                    message, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();

                                        Log.i("LOG", "download product apk exception: ", e);

                                        //show error
                                        Toast.makeText(G.currentActivity,
                                                G.resources.getString(R.string.app_error), Toast
                                                        .LENGTH_LONG).show();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(final int errorCode, final String response) {

                                // A failure also dismisses the dialog and shows the generic error,
                                // with the response only logged.
                                waitDialog.dismiss();

                                Log.i("LOG", "download product apk fail: " + response);
                                //show error
                                Toast.makeText(G.currentActivity, G.resources.getString(R.string.app_error),
                                        Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });

    }


    private void populateProducts() {
        // The empty-string default skips everything, leaving the spinner empty and adding neither
        // button.
        if (!productsJson.equals("")) {
            try {
                JSONArray productArray = new JSONArray(productsJson);
                // Sized to the option count and filled in order. Each value joins id and price
                // with "|"; for example, id 42 and price 15000 give "42|15000".
                final ProductOption options[] = new ProductOption[productArray
                        .length()];
                for (int i = 0; i < productArray.length(); i++) {
                    JSONObject jsoOption = productArray.getJSONObject(i);
                    String productId = jsoOption.getString("id");

                    String optionName = jsoOption
                            .getString("name");

                    String productPrice = jsoOption
                            .getString("price");

                    options[i] = new ProductOption(optionName, productId + "|"
                            + productPrice);
                    // The adapter and listener are set again on every pass; the ones from the last
                    // pass, when options is fully filled, are the ones that remain.
                    ArrayAdapter adapter = new ArrayAdapter(this,
                            R.layout.spinner_layout,
                            R.id.txtSpinner, options);
                    packageSpinner.setAdapter(adapter);
                    packageSpinner
                            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(
                                        AdapterView<?> adapterView,
                                        View view, int i, long l) {

                                    // Here i is the selected spinner position, not the loop index.
                                    String selectedValue = options[i]
                                            .getValue();

                                    // The pattern is a character class because a bare "|" is regex
                                    // alternation; "42|15000" splits into "42" and "15000".
                                    String values[] = selectedValue.split("[|]");
                                    // The price must parse as an int. DecimalFormat groups it with
                                    // the default locale's separator, so 15000 shows as 15,000
                                    // where the separator is a comma.
                                    NumberFormat formatter = new DecimalFormat(
                                            "#,###,###");
                                    String priceString = formatter
                                            .format(Integer
                                                    .parseInt(values[1]));

                                    priceText.setText(priceString);
                                    selectedProductId = values[0];
                                    requestParams.put("productId",
                                            selectedProductId);
                                }

                                @Override
                                public void onNothingSelected(
                                        AdapterView<?> adapterView) {

                                }
                            });

                }

                // The first option's price alone picks the view for all options. An empty array
                // makes getJSONObject(0) throw, so neither view is added.
                String productPrice = productArray
                        .getJSONObject(0).getString("price");

                // Zero is accepted either as ASCII "0" or as the Extended Arabic-Indic digit zero
                // escape.
                if (productPrice.equals("0") || productPrice.equals("\u06F0")) {
                    addDownloadButton();

                } else {
                    addBuyView();
                }
            } catch (JSONException jsoe) {
                jsoe.printStackTrace();
                Log.i("LOG", "product details exception: ", jsoe);
            }
        }
    }

    // called after a successful payment; does nothing yet
    private void onPaymentComplete(String paymentKey) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only results for request code 200 are handled: RESULT_OK goes to onPaymentComplete with
        // paymentKey, and any other result shows the not-complete toast.
        if (requestCode == 200) {

            if (resultCode == RESULT_OK) {

                onPaymentComplete(paymentKey);

            } else {
                Toast.makeText(this,
                        getString(R.string.pay_not_complete),
                        Toast.LENGTH_SHORT).show();

            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Clears the session flag as the logo tap does.
        G.isSessionCleared = false;
        this.finish();
    }
}
