/*
 * Builds a scrolling list of charities from a JSON "charities" array. The JSON comes from the
 * "data" string in shared preferences when that string is non-empty, and otherwise from a bundled
 * asset file. For each entry, onCreate stores the fields in parallel lists indexed by position,
 * inflates a row, and tags the row's pay and details views with that index. Tapping those views
 * opens showPurchaseOptions or showDetails, which read every list at the tagged index, so each
 * list gets exactly one element per charity, in the same order. loadLogo fills each row's image
 * from app-private storage while the row is being built.
 */
package com.brineno.app.charge.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.elmiyou.app.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CharityActivity extends PurchaseActivity {

    /**
     * Parallel per-charity lists: index i in each list holds a field of the i-th JSON entry, and
     * the row views for that entry carry i as their tag.
     */
    private ArrayList<String> websites = new ArrayList<>();
    private ArrayList<String> addresses = new ArrayList<>();
    private final ArrayList<String> paymentUrls = new ArrayList<>();
    private final ArrayList<String> paymentUssds = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();
    private ArrayList<String> descriptions = new ArrayList<>();
    /**
     * One inner list per charity, holding the strings of its email array; showDetails joins them
     * with " - ".
     */
    private ArrayList<ArrayList<String>> emails = new ArrayList<>();
    /**
     * One inner list per charity, holding the strings of its cellphone array; showDetails joins
     * them with ", ".
     */
    private ArrayList<ArrayList<String>> cellphones = new ArrayList<>();
    /**
     * Points to the logo of the row being built. loadLogo draws into whatever this holds
     * at the time of the call.
     */
    private ImageView logoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_charity);

        setupActionBar();

        // When a "disable" flag has been saved, a close-app dialog with the saved message is
        // shown; onCreate does not return here, so the list is still built.
        SharedPreferences preferences = G.appContext.getSharedPreferences("disable_preferences", Context.MODE_PRIVATE);
        boolean disable = preferences.getBoolean("disable", false);
        if (disable) {
            String errorMessage = preferences.getString("error_message", "");
            showCloseAppDialog(errorMessage);
        }

        logoText.setText(G.appContext.getString(R.string.charity));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        // Tapping the action-bar logo area gives a 30 ms vibration, clears G.isExiting and closes
        // the screen, the same way onBackPressed does.
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //vibration
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);

                G.isExiting = false;
                finish();
            }
        });

        final LinearLayout rootLayout = findViewById(R.id.layoutRoot);
        try {
            SharedPreferences sharedPreferences = G.appContext.getSharedPreferences("share_preferences", MODE_PRIVATE);
            String strData = sharedPreferences.getString("data", "");

            String fileName = "assumptions/applicationInitializeDataNew.json";
            String jsonStr = G.readAssetFile(fileName);

            // An empty "data" string, which is also the default when the key is absent, selects
            // the bundled asset JSON; anything else must parse as a JSON object or a JSONException
            // ends onCreate at the catch below.
            JSONObject mainObject = strData.equals("") ? new JSONObject(jsonStr) : new JSONObject(strData);

            JSONArray charitiesArray = mainObject.getJSONArray("charities");
            if (charitiesArray != null && !charitiesArray.equals("")) {
                for (int i = 0; i < charitiesArray.length(); i++) {
                    // A missing key in any entry makes getString throw; the catch stops the loop,
                    // so rows added for earlier charities stay on screen and later ones are not
                    // shown.
                    JSONObject charityObject = new JSONObject(charitiesArray.get(i).toString());
                    String logoId = charityObject.getString("logoId");
                    String paymentUrl = charityObject.getString("paymentUrl");
                    String website = charityObject.getString("website");
                    String address = charityObject.getString("address");
                    String paymentUssd = charityObject.getString("paymentUssd");
                    String name = charityObject.getString("name");
                    String description = charityObject.getString("description");
                    String shortDescription = charityObject.getString("shortDescription");

                    paymentUrls.add(paymentUrl);
                    paymentUssds.add(paymentUssd);
                    websites.add(website);
                    addresses.add(address);
                    names.add(name);
                    descriptions.add(description);

                    JSONArray emailsArray = new JSONArray(charityObject.getString("email"));
                    JSONArray cellphonesArray = new JSONArray(charityObject.getString("cellphone"));

                    ArrayList<String> email = new ArrayList<>();
                    for (int j = 0; j < emailsArray.length(); j++)
                        email.add(emailsArray.getString(j));
                    emails.add(email);

                    ArrayList<String> cellphone = new ArrayList<>();
                    for (int j = 0; j < cellphonesArray.length(); j++)
                        cellphone.add(cellphonesArray.getString(j));
                    cellphones.add(cellphone);

                    @SuppressLint("InflateParams")
                    LinearLayout charityView = (LinearLayout) G.layoutInflater.inflate(R.layout.view_charity, null);
                    // The row is inflated with no parent, so its root layout params are not
                    // applied; full width and wrap-content height are set here explicitly.
                    charityView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

                    LinearLayout payLayout = charityView.findViewById(R.id.layPay);
                    TextView charityText = charityView.findViewById(R.id.txtCharity);
                    TextView detailsText = charityView.findViewById(R.id.txtDetails);
                    TextView descriptionText = charityView.findViewById(R.id.txtDescription);

                    // Must be assigned before loadLogo, which loads the logo into this
                    // row's image view.
                    logoView = charityView.findViewById(R.id.imgCharity);
                    // The file name is the charity name followed by logoId, so name "Aid" with
                    // logoId "12" looks for Aid12.jpg.
                    loadLogo(name + logoId);

                    // The loop variable i changes on each pass, so an anonymous listener cannot
                    // capture it; the position is carried as a boxed Integer tag and read back in
                    // onClick.
                    payLayout.setTag(i);
                    detailsText.setTag(i);

                    charityText.setText(name);
                    descriptionText.setText(shortDescription);

                    payLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            showPurchaseOptions(position);
                        }
                    });

                    detailsText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            int position = (int) v.getTag();
                            showDetails(position);
                        }
                    });

                    rootLayout.addView(charityView);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "charity activity exception: ", e);
        }
    }


    /**
     * Opens a cancelable details dialog for the charity at position, which must be a valid index
     * into the per-charity lists.
     */
    private void showDetails(int position) {
        StringBuilder emailText = new StringBuilder();
        ArrayList<String> email = emails.get(position);
        // Adds a separator only between items, so ["a", "b"] gives "a - b" and an empty list gives
        // empty text.
        for (int i = 0; i < email.size(); i++) {
            emailText.append(email.get(i));
            if (i != email.size() - 1)
                emailText.append(" - ");
        }

        StringBuilder cellphoneText = new StringBuilder();
        ArrayList<String> cellphone = cellphones.get(position);
        for (int i = 0; i < cellphone.size(); i++) {
            cellphoneText.append(cellphone.get(i));
            if (i != cellphone.size() - 1)
                cellphoneText.append(", ");
        }

        final Dialog dialog = new Dialog(CharityActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_charity_details);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        TextView emailTextView = dialog.findViewById(R.id.txtEmail);
        TextView nameTextView = dialog.findViewById(R.id.txtStatus);
        TextView addressTextView = dialog.findViewById(R.id.txtAddress);
        TextView webTextView = dialog.findViewById(R.id.txtWebSite);
        TextView cellphoneTextView = dialog.findViewById(R.id.txtCellphone);
        TextView descriptionTextView = dialog.findViewById(R.id.txtDescription);
        LinearLayout descriptionLayout = dialog.findViewById(R.id.layDescription);

        addressTextView.setText(addresses.get(position));
        nameTextView.setText(names.get(position));
        emailTextView.setText(String.valueOf(emailText));
        descriptionTextView.setText(descriptions.get(position));
        cellphoneTextView.setText(String.valueOf(cellphoneText));
        // An empty description hides its whole section; the empty text is still set above.
        if (descriptions.get(position).equals(""))
            descriptionLayout.setVisibility(View.GONE);

        webTextView.setText(Html.fromHtml("<a href='http://" + websites.get(position) + "'>" + websites.get(position) + "</a>"));
        webTextView.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.show();
    }

    @SuppressLint("SetTextI18n")
    private void showPurchaseOptions(final int position) {
        final Dialog dialog = new Dialog(CharityActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_charity_purchase);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }

        TextView statusText = dialog.findViewById(R.id.txtStatus);
        TextView waitText = dialog.findViewById(R.id.txtDetail);
        // Multiplier 2 with zero extra spacing doubles the line height of the detail text.
        waitText.setLineSpacing(0, 2);
        LinearLayout onlineLayout = dialog.findViewById(R.id.layOnlinePurchase);
        LinearLayout offlineLayout = dialog.findViewById(R.id.layOfflinePurchase);

        statusText.setText(String.format("%s %s", getResources().getString(R.string.help_to_charity), names.get(position)));

        // An empty URL or USSD string hides that option; when both are empty, the dialog shows
        // only its title and detail text.
        if (paymentUrls.get(position).equals(""))
            onlineLayout.setVisibility(View.GONE);
        if (paymentUssds.get(position).equals(""))
            offlineLayout.setVisibility(View.GONE);

        onlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws when no installed app handles the URL; the exception is
                // caught and logged, and the dialog stays open.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(paymentUrls.get(position)));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("LOG", "charity url exception: ", e);
                }
            }
        });

        offlineLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In a tel: URI a raw '#' starts a fragment and would be dropped, so it is
                // percent-encoded. For example, "*123#" becomes "tel:*123%23". As for the URL,
                // a device with no dialer is caught.
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + paymentUssds.get(position).replace("#", Uri.encode("#"))));
                    startActivity(callIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.i("LOG", "charity ussd exception: ", e);
                }
            }
        });

        dialog.show();
    }


    /**
     * Loads a logo saved as <imageName>.jpg in the app-private "imageDir" directory. The default
     * icon is used when the file is missing or unreadable or cannot be decoded (decodeStream
     * returns null).
     */
    private void loadLogo(String imageName) {
        try {
            //load image from internal storage
            ContextWrapper cw = new ContextWrapper(G.appContext);
            File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
            File myFile = new File(directory, imageName + ".jpg");

            // A missing file throws FileNotFoundException, a subclass of IOException, which is how
            // that case reaches the default icon in the catch.
            FileInputStream inputStream = new FileInputStream(myFile);
            Bitmap b = BitmapFactory.decodeStream(inputStream);
            inputStream.close();

            if (b != null) {
                logoView.setImageBitmap(b);
            } else {
                logoView.setImageResource(R.drawable.ic_charity_default);
            }

        } catch (IOException e) {
            e.printStackTrace();
            logoView.setImageResource(R.drawable.ic_charity_default);
            Log.i("LOG", "loadImageFromInternalStorage: exception: ", e);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();

        G.isExiting = false;
        finish();
    }

}
