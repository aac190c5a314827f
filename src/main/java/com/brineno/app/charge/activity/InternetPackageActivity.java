/*
 * Runs a screen for choosing and buying a mobile internet package for the operator named in the
 * launching intent. onCreate reads the products JSON from shared preferences, or from a bundled
 * asset when nothing is stored, takes that operator's map from "kind simKind" keys to category
 * objects, and fills the sim-kind spinner. Picking a sim kind, or typing a full 11-digit number
 * that changes the key built by getLineKind, runs loadCategories, which shows up to twelve
 * category buttons through showCategory. The selected category's packages are read by
 * loadPackages, and its first package becomes the current selection. That selection is held in the
 * static price, packageId and packageTypeChar fields and copied into packageParams, the
 * ContentValues given to the buy button; a package sent by a local "internet_package" broadcast
 * replaces it through packageReceiver.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.PackageAdapter;
import com.brineno.app.charge.customview.PurchaseView;
import com.brineno.app.charge.model.InternetPackage;
import com.elmiyou.app.R;

import java.util.ArrayList;
import java.util.Iterator;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternetPackageActivity extends PurchaseActivity {

    /**
     * Static, but cleared when a screen is created, so no instance starts with another's
     * package. They are written by the receiver and by loadPackages and copied into
     * packageParams.
     */
    public static String price, packageId, packageTypeChar;
    private Spinner simKindSpinner;
    private EditText phoneNumberInput;
    private TextView txtDuration, txtDayVolume, txtPrice, txtNightVolume, txtOther, txtNoCategoryValue;
    /**
     * Except categoryKeys, which loadCategories fills with every key of the current sim kind's
     * object, these are parallel lists rebuilt by loadPackages, so index i in each describes the
     * same package.
     */
    private ArrayList<String> packageNames, packageIds, ussdCodes, prices, dayVolumes, nightVolumes, categoryKeys;
    /**
     * categoryViewNames and categoryViewIds record the resource entry names and ids of the buttons
     * showCategory revealed in the current pass, so they can later be hidden or recolored;
     * categoryViewNames is null until the first loadCategories.
     */
    private ArrayList<String> durations, others, categoryViewNames;
    private ArrayList<Integer> categoryViewIds;
    private LinearLayout layoutChoosePackage, layoutChoosePackageText, layoutCategory, layoutOther;
    private LinearLayout layoutCategoryRowOne, layoutCategoryRowTwo, layoutCategoryRowThree, layoutCategoryRowFour, layoutCategoryText;
    /**
     * Set by showPackageDialog and dismissed by packageReceiver once a package arrives.
     */
    private Dialog dialog;
    private String operatorName;
    /**
     * pickRequestCode grows by one on each granted permission, so each contact pick gets its own
     * request code; operatorColor is the background of unselected category buttons.
     */
    private int pickRequestCode = 0, operatorColor;
    /**
     * currentCategory is the category showCategory tries to reselect, selectedCategory the one
     * last loaded, and lastPackageKey the key last loaded, so the text watcher reloads only when
     * the key really changes.
     */
    private String selectedCategory = "", durationText, dayVolumeText, nightVolumeText, lastPackageKey = "",
            otherText, currentCategory = "", selectedPackageKey;
    /**
     * categoryCounter numbers buttons from 1 and must be reset to 1 before each loadCategories,
     * since names past txtCategory12 match no case in showCategory; selectedCategoryViewId 0 means
     * no button is highlighted.
     */
    private int categoryCounter = 1, selectedCategoryViewId;
    /**
     * operatorData maps "kind simKind" keys to category objects and stays null if the operator is
     * missing, which makes loadCategories show only the no-category text; categoryData maps
     * category names to package arrays for the current key.
     */
    private JSONObject operatorData, categoryData;
    private JSONArray categoryNames;
    /**
     * firstCategory stays true until a button is selected in the current pass, letting the first
     * shown category be picked when the previous one is absent.
     */
    private boolean firstCategory = true, hasCategories;
    /**
     * Holds price, packageId, packageTypeChar, operatingCellphone, cellphone, email and operator;
     * later puts overwrite the same keys.
     */
    private ContentValues packageParams = new ContentValues();

    /**
     * Applies a package delivered by local broadcast: shows its details, stores its id, ussd code
     * and price in the statics and packageParams, then dismisses the package dialog.
     */
    public BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String duration = intent.getStringExtra("duration"),
                    price = intent.getStringExtra("price"),
                    dayVolume = intent.getStringExtra("day_volume"),
                    nightVolume = intent.getStringExtra("night_volume"),
                    other = intent.getStringExtra("other"),
                    packageId = intent.getStringExtra("package_id"),
                    ussdCode = intent.getStringExtra("ussd_code");

            txtDuration = (TextView) findViewById(R.id.txtDuration);
            txtPrice = (TextView) findViewById(R.id.txtPrice);
            txtDayVolume = (TextView) findViewById(R.id.txtDayVolume);
            txtNightVolume = (TextView) findViewById(R.id.txtNightVolume);
            txtOther = (TextView) findViewById(R.id.txtOther);
            layoutOther = (LinearLayout) findViewById(R.id.layoutOther);

            txtDuration.setText(duration);
            txtPrice.setText(G.formatAmount(price));
            txtDayVolume.setText(dayVolume);
            txtNightVolume.setText(nightVolume);
            InternetPackageActivity.packageId = packageId;
            InternetPackageActivity.packageTypeChar = ussdCode;
            InternetPackageActivity.price = price;
            packageParams.put("price", InternetPackageActivity.price);
            packageParams.put("packageId", InternetPackageActivity.packageId);
            packageParams.put("packageTypeChar", InternetPackageActivity.packageTypeChar);
            // Only an empty "other" hides the row here, whereas showPackageDetails also hides it
            // for "0".
            if (!other.equals("")) {
                layoutOther.setVisibility(View.VISIBLE);
                txtOther.setText(other);
            } else layoutOther.setVisibility(View.GONE);
            if (dialog != null) {
                dialog.dismiss();
            } else {
                dialog = new Dialog(G.currentActivity);
                dialog.dismiss();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_package);
        setupActionBar();

        G.openDatabase();
        price = packageId = packageTypeChar = null;

        // Registered here and unregistered in onDestroy, so broadcasts reach this screen only
        // while it exists.
        LocalBroadcastManager.getInstance(this).registerReceiver(packageReceiver,
                new IntentFilter("internet_package"));

        Bundle recData = getIntent().getExtras();

        if (recData != null) {
            operatorName = recData.getString("operatorName");
        }

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.layoutMain),
                layoutPackageDetails = (LinearLayout) findViewById(R.id.layoutPackageDetails);
        // The background color is looked up by name from the operator, so operatorName "mtn" needs
        // a color resource named charge_mtn_default.
        findViewById(R.id.layoutPackageDetails).setBackgroundColor(getResources().getColor(getResources().getIdentifier("charge_" + operatorName + "_default", "color", getPackageName())));
        // Only "mci" and "mtn" have their own color; any other operator gets dark purple.
        switch (operatorName) {
            case "mci":
                operatorColor = getResources().getColor(R.color.dark_blue);
                break;
            case "mtn":
                operatorColor = getResources().getColor(R.color.orange);
                break;
            default:
                operatorColor = getResources().getColor(R.color.dark_purple);
                break;
        }
        final ImageView loadFromContacts = (ImageView) findViewById(R.id.loadFromContacts);
        txtDuration = (TextView) findViewById(R.id.txtDuration);
        txtPrice = (TextView) findViewById(R.id.txtPrice);
        txtDayVolume = (TextView) findViewById(R.id.txtDayVolume);
        txtNightVolume = (TextView) findViewById(R.id.txtNightVolume);
        txtOther = (TextView) findViewById(R.id.txtOther);
        txtNoCategoryValue = (TextView) findViewById(R.id.txtNoCategoryValue);
        layoutCategory = (LinearLayout) findViewById(R.id.layoutCategory);
        layoutOther = (LinearLayout) findViewById(R.id.layoutOther);
        layoutCategoryRowOne = (LinearLayout) findViewById(R.id.layoutCategoryRowOne);
        layoutCategoryRowTwo = (LinearLayout) findViewById(R.id.layoutCategoryRowTwo);
        layoutCategoryRowThree = (LinearLayout) findViewById(R.id.layoutCategoryRowThree);
        layoutCategoryRowFour = (LinearLayout) findViewById(R.id.layoutCategoryRowFour);
        layoutChoosePackage = (LinearLayout) findViewById(R.id.layoutChoosePackage);
        layoutChoosePackageText = (LinearLayout) findViewById(R.id.layoutChoosePackageText);
        layoutCategoryText = (LinearLayout) findViewById(R.id.layoutCategoryText);
        simKindSpinner = (Spinner) findViewById(R.id.spinner);
        phoneNumberInput = (EditText) findViewById(R.id.edtPhoneNumber);

        // The title is the string resource whose name equals operatorName.
        logoText.setText(getResources().getString(getResources().getIdentifier(operatorName, "string", getPackageName())));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                // A 30 ms vibration confirms the tap; the flag and finish match onBackPressed.
                vibrator.vibrate(30);
                G.isSessionCleared = false;
                finish();
            }
        });

        G.userInfoPrefs.getString("email", "");
        String cellPhone = G.userInfoPrefs.getString("phone", "");
        phoneNumberInput.setText(cellPhone);
        // The saved phone is kept only if it fits the operator, otherwise it is replaced by a bare
        // prefix. For mtn the regex needs 0, 9, then 3, 0 or 4, then 8 digits: "09351234567"
        // passes, "09121234567" becomes "093". mci accepts 091 or 099 with no length check, rtl
        // accepts 092, and other operators keep the number unchanged.
        switch (operatorName) {
            case "mtn":
                boolean isMtn = cellPhone.matches("([0]{1}[9]{1}([3]{1}|[0]{1}|[4]{1}))([0-9]{8})");
                if (!isMtn) phoneNumberInput.setText("093");
                break;
            case "mci":
                boolean isMci = cellPhone.startsWith("091") || cellPhone.startsWith("099");
                if (!isMci) phoneNumberInput.setText("091");
                break;
            case "rtl":
                boolean isRtl = cellPhone.startsWith("092");
                if (!isRtl) phoneNumberInput.setText("092");
                break;
        }

        // Puts the cursor after the text so the user keeps typing after the prefix.
        phoneNumberInput.setSelection(phoneNumberInput.length());

        ArrayList<String> simKinds = new ArrayList<>();

        try {
            SharedPreferences preferences = getSharedPreferences("share_preferences", MODE_PRIVATE);
            String dataJsonString = preferences.getString("data", ""),
                    assumptionJsonString = G.readAssetFile("assumptions/applicationInitializeDataNew.json");
            JSONObject jsonObject;
            // A stored "data" string wins; the asset is used only when nothing has been saved.
            if (dataJsonString.equals("")) jsonObject = new JSONObject(assumptionJsonString);
            else jsonObject = new JSONObject(dataJsonString);

            JSONArray array = jsonObject.getJSONArray("products");
            // The loop does not stop at a match, so if several products have key internetPackages,
            // the last one wins.
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object.getString("key").equals("internetPackages")) {
                    // The path is values.twoStepCategorizedFormat.<operator>; any missing step
                    // throws before the assignment, leaving operatorData and categoryNames null.
                    operatorData = object.getJSONObject("values").getJSONObject("twoStepCategorizedFormat").getJSONObject(operatorName);
                    categoryNames = operatorData.names();
                }
            }
            // Without an internetPackages product there are no names, and the sim kinds fall back
            // to the defaults below, as when the operator is missing.
            for (int i = 0; categoryNames != null && i < categoryNames.length(); i++) {
                // Category keys are read as "<kind> <simKind>". For "A B" the spinner gets "B". A
                // later lookup rebuilds the key as getLineKind() + " " + spinner item, so a key
                // with a third word never matches. One-word keys have the kind literals stripped
                // instead. Duplicates are skipped so each sim kind is listed once.
                final String categoryName = categoryNames.getString(i).trim();
                String[] separate = categoryName.split(" ");
                String simKind;
                if (separate.length > 1) simKind = separate[1];
                else
                    simKind = categoryNames.getString(i).trim().replace("معمولی", "").replace("ثابت","");
                if (!simKinds.contains(simKind)) simKinds.add(simKind);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "internet package activity sim kind array exception: ", e);
        }

        // Only reached with an empty list after a JSONException or without category names,
        // because a non-empty names array always adds at least one entry.
        if (simKinds.isEmpty()) {
            simKinds.add(0, "اعتباری");
            simKinds.add(1, "دایمی");
        }
        // Each sim kind is shown in spinner_layout's txtSpinner text view.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout, R.id.txtSpinner, simKinds);
        simKindSpinner.setAdapter(spinnerArrayAdapter);
        simKindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Android normally calls this once after the adapter is set, so this is also where
                // the first categories are loaded.
                selectedPackageKey = getLineKind() + " " + simKindSpinner.getSelectedItem().toString();
                lastPackageKey = selectedPackageKey;
                categoryCounter = 1;
                selectedCategoryViewId = 0;
                // Hides every row and button of the previous pass before loadCategories reveals
                // those the new key needs.
                if (categoryViewNames != null) {
                    layoutCategoryRowOne.setVisibility(View.GONE);
                    layoutCategoryRowTwo.setVisibility(View.GONE);
                    layoutCategoryRowThree.setVisibility(View.GONE);
                    layoutCategoryRowFour.setVisibility(View.GONE);
                    if (categoryViewNames.size() > 0) {
                        for (int i = 0; i < categoryViewNames.size(); i++) {
                            findViewById(getResources().getIdentifier(categoryViewNames.get(i), "id", getPackageName())).setVisibility(View.GONE);
                        }
                    }
                }
                // Carrying the last loaded category forward lets showCategory reselect a category
                // of the same name under the new sim kind.
                currentCategory = selectedCategory;
                loadCategories();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Load cell phone number form contacts
        loadFromContacts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                G.isSessionCleared = false;
                pickContact(InternetPackageActivity.this);
            }
        });

        phoneNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only a full 11-digit number re-evaluates the line kind. For mtn, typing
                // "09412345678" switches the key to the fixed kind and reloads; unlike the spinner
                // path, currentCategory is left as it was.
                if (s.length() == 11) {
                    selectedPackageKey = getLineKind() + " " + simKindSpinner.getSelectedItem().toString();
                    if (!selectedPackageKey.equals(lastPackageKey)) {
                        categoryCounter = 1;
                        selectedCategoryViewId = 0;
                        layoutCategoryRowOne.setVisibility(View.GONE);
                        layoutCategoryRowTwo.setVisibility(View.GONE);
                        layoutCategoryRowThree.setVisibility(View.GONE);
                        layoutCategoryRowFour.setVisibility(View.GONE);
                        if (categoryViewNames != null && categoryViewNames.size() > 0)
                            for (int i = 0; i < categoryViewNames.size(); i++) {
                                findViewById(getResources().getIdentifier(categoryViewNames.get(i), "id", getPackageName())).setVisibility(View.GONE);
                            }
                        lastPackageKey = selectedPackageKey;
                        loadCategories();
                    }
                }
                // cellphone is updated on every edit, even before the number is complete.
                packageParams.put("cellphone", phoneNumberInput.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        layoutChoosePackage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPackageDialog();
            }
        });

        // Initialize package info params
        packageParams.put("price", price);
        // The statics stay null until a category is loaded.
        packageParams.put("packageId", packageId);
        packageParams.put("packageTypeChar", packageTypeChar);
        // operatingCellphone keeps the saved phone even when the input was replaced by a bare
        // prefix above.
        packageParams.put("operatingCellphone", cellPhone);
        packageParams.put("cellphone", phoneNumberInput.getText().toString());
        packageParams.put("email", G.userInfoPrefs.getString("email", ""));
        packageParams.put("operator", operatorName);
        Log.i("HELPER", "onCreate: operator: " + operatorName);
        PurchaseView purchaseView = new PurchaseView(this);
        // The buy button receives packageParams under the "internet_package" purchase type.
        purchaseView.addBuyButton(this, getString(R.string.buy_internet_package), "internet_package", packageParams);
        mainLayout.addView(purchaseView);
        // Adds the "pin" payment selector beneath the package details.
        layoutPackageDetails.addView(purchaseView.createPaymentSelector("pin"));
    }

    /**
     * Gives the kind literal used as the first word of category keys: only an mtn number starting
     * with 094 gets the fixed kind, every other number or operator the regular kind.
     */
    private String getLineKind() {
        String lineKind;
        if (operatorName.equals("mtn")) {
            if (phoneNumberInput.getText().toString().startsWith("094"))
                lineKind = "ثابت";
            else lineKind = "معمولی";
        } else lineKind = "معمولی";
        return lineKind;
    }

    /**
     * otherText must be set first, which only loadPackages does; before that it is null and
     * equals would throw.
     */
    private void showPackageDetails() {

        txtDuration.setText(durationText);
        // price here is the static field written by loadPackages or the receiver.
        txtPrice.setText(G.formatAmount(price));
        txtDayVolume.setText(dayVolumeText);
        txtNightVolume.setText(nightVolumeText);
        // "0" is what loadPackages writes for an empty category, so that case hides the row too.
        if (otherText.equals("") || otherText.equals("0")) layoutOther.setVisibility(View.GONE);
        else {
            layoutOther.setVisibility(View.VISIBLE);
            txtOther.setText(otherText);
        }
    }

    /**
     * Relies on loadPackages having run: packageNames is null until then. Its size drives the
     * loop, and the other lists have the same length because they are filled together.
     */
    private void showPackageDialog() {

        // Each call builds a new dialog and replaces the reference packageReceiver later
        // dismisses.
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.dialog_package);
        dialog.show();
        ListView listView = (ListView) dialog.findViewById(R.id.lstContent);
        ArrayList<InternetPackage> internetPackages = new ArrayList<>();
        ArrayAdapter<InternetPackage> adapter = new PackageAdapter(internetPackages);
        listView.setAdapter(adapter);

        adapter.clear();
        for (int i = 0; i < packageNames.size(); i++) {
            InternetPackage internetPackage = new InternetPackage();
            internetPackage.duration = durations.get(i);
            internetPackage.price = prices.get(i);
            internetPackage.dayVolume = dayVolumes.get(i);
            internetPackage.nightVolume = nightVolumes.get(i);
            internetPackage.ussdCode = ussdCodes.get(i);
            internetPackage.packageId = packageIds.get(i);
            internetPackage.other = others.get(i);
            // A package's "other" row is visible only when its text is not empty.
            internetPackage.otherVisibility = View.GONE;
            if (!others.get(i).equals("")) internetPackage.otherVisibility = View.VISIBLE;
            adapter.add(internetPackage);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the category buttons for selectedPackageKey, which callers must set first, along
     * with categoryCounter reset to 1.
     */
    private void loadCategories() {
        try {
            if (operatorData == null) {
                layoutCategoryText.setVisibility(View.GONE);
                layoutChoosePackage.setVisibility(View.GONE);
                layoutChoosePackageText.setVisibility(View.GONE);
                txtNoCategoryValue.setVisibility(View.VISIBLE);
                return;
            }
            // hasCategories becomes true only on an exact key match; e.g. a key with a third word
            // never matches a spinner item.
            for (int i = 0; i < categoryNames.length(); i++) {
                String categoryName = categoryNames.get(i).toString();
                if (categoryName.equals(selectedPackageKey)) {
                    hasCategories = true;
                    break;
                } else hasCategories = false;
            }
            if (hasCategories) {
                layoutCategoryText.setVisibility(View.VISIBLE);
                layoutChoosePackage.setVisibility(View.VISIBLE);
                layoutChoosePackageText.setVisibility(View.VISIBLE);
                txtNoCategoryValue.setVisibility(View.GONE);
            } else {
                layoutCategoryText.setVisibility(View.GONE);
                layoutChoosePackage.setVisibility(View.GONE);
                layoutChoosePackageText.setVisibility(View.GONE);
                txtNoCategoryValue.setVisibility(View.VISIBLE);
            }
            // When no key matched, this throws, the catch logs it, and the screen keeps the
            // no-category text while categoryViewNames still holds the previous pass.
            categoryData = operatorData.getJSONObject(selectedPackageKey);
            Iterator<String> keys = categoryData.keys();
            categoryViewNames = new ArrayList<>();
            categoryViewIds = new ArrayList<>();
            categoryKeys = new ArrayList<>();
            // Reset so the first shown category can be auto-selected in this pass.
            firstCategory = true;
            // categoryKeys includes keys with empty arrays; showCategory uses it only to test
            // whether currentCategory exists under this key.
            for (int i = 0; i < categoryData.names().length(); i++) {
                String categoryKey = categoryData.names().getString(i);
                categoryKeys.add(categoryKey);
            }
            // Only non-empty arrays get a button, numbered in the order keys() yields. With A (2
            // packages), B (0) and C (1), A lands on txtCategory1 and C on txtCategory2.
            while (keys.hasNext()) {
                String key = keys.next();
                if (categoryData.getJSONArray(key).length() > 0) {
                    String viewName = "txtCategory" + categoryCounter;
                    showCategory(viewName, key);
                    categoryCounter++;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.i("LOG", "initialize exception in internet package activity: ", e);
        }
    }

    /**
     * Buttons sit three to a row, so numbers 1, 4, 7 and 10 also reveal rows one to four; a number
     * above 12 matches no case and nothing is shown.
     */
    private void showCategory(String viewName, String category) {
        TextView categoryView = null;
        int selectedId = 0;
        switch (viewName) {
            case "txtCategory1":
                categoryView = (TextView) findViewById(R.id.txtCategory1);
                layoutCategory.setVisibility(View.VISIBLE);
                layoutCategoryRowOne.setVisibility(View.VISIBLE);
                selectedId = R.id.txtCategory1;
                // On the very first load currentCategory is empty, so the category on button one
                // becomes the one to select.
                if (currentCategory.equals("")) currentCategory = category;
                break;
            case "txtCategory2":
                categoryView = (TextView) findViewById(R.id.txtCategory2);
                selectedId = R.id.txtCategory2;
                break;
            case "txtCategory3":
                categoryView = (TextView) findViewById(R.id.txtCategory3);
                selectedId = R.id.txtCategory3;
                break;
            case "txtCategory4":
                categoryView = (TextView) findViewById(R.id.txtCategory4);
                selectedId = R.id.txtCategory4;
                layoutCategoryRowTwo.setVisibility(View.VISIBLE);
                break;
            case "txtCategory5":
                categoryView = (TextView) findViewById(R.id.txtCategory5);
                selectedId = R.id.txtCategory5;
                break;
            case "txtCategory6":
                categoryView = (TextView) findViewById(R.id.txtCategory6);
                selectedId = R.id.txtCategory6;
                break;
            case "txtCategory7":
                categoryView = (TextView) findViewById(R.id.txtCategory7);
                selectedId = R.id.txtCategory7;
                layoutCategoryRowThree.setVisibility(View.VISIBLE);
                break;
            case "txtCategory8":
                categoryView = (TextView) findViewById(R.id.txtCategory8);
                selectedId = R.id.txtCategory8;
                break;
            case "txtCategory9":
                categoryView = (TextView) findViewById(R.id.txtCategory9);
                selectedId = R.id.txtCategory9;
                break;
            case "txtCategory10":
                categoryView = (TextView) findViewById(R.id.txtCategory10);
                selectedId = R.id.txtCategory10;
                layoutCategoryRowFour.setVisibility(View.VISIBLE);
                break;
            case "txtCategory11":
                categoryView = (TextView) findViewById(R.id.txtCategory11);
                selectedId = R.id.txtCategory11;
                break;
            case "txtCategory12":
                categoryView = (TextView) findViewById(R.id.txtCategory12);
                selectedId = R.id.txtCategory12;
                break;
        }
        // Shown title without the operator prefix; the tag keeps the full category key
        String categoryTitle = category.replace("اینترنت ایرانسل", "").replace("اینترنت ثابت","");
        // Only matched buttons are recorded, so later hiding and recoloring touch no unknown ids.
        if (selectedId != 0) {
            categoryViewNames.add(getResources().getResourceEntryName(selectedId));
            categoryViewIds.add(selectedId);
        }
        if (categoryView != null) {
            categoryView.setVisibility(View.VISIBLE);
            categoryView.setText(categoryTitle);
            categoryView.setTag(category);

            // If currentCategory exists under this key, auto-selection is turned off so the
            // matching button is selected below instead; otherwise the first shown button is
            // chosen.
            for (String value : categoryKeys) {
                if (value.equals(currentCategory)) {
                    firstCategory = false;
                    break;
                }
            }

            if (currentCategory.equals(category)) {
                selectedCategoryViewId = getResources().getIdentifier(viewName, "id", getPackageName());
                loadPackages(category);
                categoryView.setBackgroundColor(getResources().getColor(R.color.gray_brown));
                selectedCategory = category;
                firstCategory = false;
            }

            // The fallback always records txtCategory1 as selected, since it fires on the first
            // button revealed in the pass.
            if (firstCategory) {
                selectedCategoryViewId = R.id.txtCategory1;
                loadPackages(category);
                categoryView.setBackgroundColor(getResources().getColor(R.color.gray_brown));
                selectedCategory = category;
                firstCategory = false;
            }

            // Every button other than the selected one gets the operator color, so the selected
            // one keeps gray brown.
            if (selectedId != selectedCategoryViewId)
                categoryView.setBackgroundColor(operatorColor);

            final TextView finalCategoryView = categoryView;
            // The tag holds the full category key, so clicks load the key itself and not the
            // stripped title.
            categoryView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedCategory = finalCategoryView.getTag().toString();
                    currentCategory = finalCategoryView.getTag().toString();
                    // Highlights the clicked button and paints every other button recorded this
                    // pass in the operator color.
                    for (int i = 0; i < categoryViewNames.size(); i++) {
                        if (categoryViewNames.get(i).equals(getResources().getResourceEntryName(v.getId())))
                            findViewById(v.getId()).setBackgroundColor(getResources().getColor(R.color.gray_brown));
                        else
                            findViewById(getResources().getIdentifier(categoryViewNames.get(i), "id", getPackageName())).setBackgroundColor(operatorColor);
                    }
                    loadPackages(finalCategoryView.getTag().toString());
                }
            });
        }
    }

    /**
     * Every package object must have all eleven string fields; a missing one throws, the catch
     * only prints it, and the lists stay partly filled while details and packageParams are not
     * updated.
     */
    private void loadPackages(String category) {

        packageIds = new ArrayList<>();
        ussdCodes = new ArrayList<>();
        prices = new ArrayList<>();
        packageNames = new ArrayList<>();
        dayVolumes = new ArrayList<>();
        nightVolumes = new ArrayList<>();
        durations = new ArrayList<>();
        others = new ArrayList<>();

        try {
            JSONArray jsonArray = categoryData.getJSONArray(category);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject packageJson = jsonArray.getJSONObject(i);
                Log.i("LOG", "category json: " + packageJson);
                String price = packageJson.getString("price"),
                        packageId = packageJson.getString("id"),
                        packageName = packageJson.getString("name"),
                        duration = packageJson.getString("duration"),
                        dayVolume = packageJson.getString("dayVolume"),
                        dayUsageRange = packageJson.getString("dayUsageRange"),
                        nightVolume = packageJson.getString("nightVolume"),
                        nightUsageRange = packageJson.getString("nightUsageRange"),
                        ussdCode = packageJson.getString("ussdCode"),
                        volumeUnit = packageJson.getString("volumeUnit"),
                        other = packageJson.getString("other");
                packageNames.add(packageName);
                packageIds.add(packageId);
                ussdCodes.add(ussdCode);
                prices.add(price);
                durations.add(duration);
                others.add(other);
                // A volume is shown as value, unit and range, e.g. "5", "GB" and "8-24" give "5 GB
                // 8-24"; an empty volume gets a fixed placeholder literal.
                if (!dayVolume.equals("")) dayVolumes.add(dayVolume + " " + volumeUnit + " " + dayUsageRange);
                else dayVolumes.add("ندارد");
                if (!nightVolume.equals("")) nightVolumes.add(nightVolume + " " + volumeUnit + " " + nightUsageRange);
                else nightVolumes.add("ندارد");
            }
            if (packageNames.size() > 0) {
                // The locals above are scoped to the loop body, so these assignments write the
                // static fields and the first package becomes the selection.
                packageId = packageIds.get(0);
                packageTypeChar = ussdCodes.get(0);
                price = prices.get(0);
                durationText = durations.get(0);
                dayVolumeText = dayVolumes.get(0);
                nightVolumeText = nightVolumes.get(0);
                otherText = others.get(0);
            } else {
                // An empty category sets everything to "0", which showPackageDetails treats as no
                // "other" text and packageParams receives as is.
                packageId = packageTypeChar = price = otherText = durationText = dayVolumeText = nightVolumeText = "0";
            }
            packageParams.put("price", price);
            packageParams.put("packageId", packageId);
            packageParams.put("packageTypeChar", packageTypeChar);
            showPackageDetails();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        // The request code is not checked, so any successful result is treated as a contact pick.
        if (resultCode == RESULT_OK)
            G.pickContactPhone(this, data, phoneNumberInput);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a granted permission the contact picker is launched with a fresh request code; a
        // failure to start it shows an error toast and is reported silently to ACRA.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            try {
                pickRequestCode++;
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI), pickRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
                G.showToast(getString(R.string.unknown_error));
                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(packageReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same flag as the logo tap before the screen closes.
        G.isSessionCleared = false;
        finish();
    }
}
