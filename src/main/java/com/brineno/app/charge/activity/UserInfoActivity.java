/*
 * Collects the user's email and phone number and saves them in G.userInfoPrefs, and saves the
 * chosen mobile operator in a "select_operator" preferences file. onCreate chooses between a
 * first-run setup mode, used when G.isUserInfoSaved() is false, and a settings mode. Setup mode
 * hides the email field, operator spinner, SIM text and info image, and may show a
 * storage-permission dialog. A single onClick handles the action-bar logo, the info image and the
 * save layout. Saving validates the input, commits the prefs, then stores the operator either from
 * the spinner or from the SIM operator name and phone prefix.
 */
package com.brineno.app.charge.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.dialog.DialogHelper;
import com.elmiyou.app.R;

/**
 * PurchaseActivity supplies setupActionBar and the logoText, drawerIcon, backIcon and logoLayout
 * views used below; the activity is its own click listener, so taps on the logo, info image and
 * save layout all reach the same onClick.
 */
public class UserInfoActivity extends PurchaseActivity implements View.OnClickListener {
    EditText emailField;
    EditText phoneField;
    TextView descriptionText;
    TextView simCardText;
    Spinner operatorSpinner;
    LinearLayout saveLayout;
    ImageView infoImage;
    SharedPreferences operatorPrefs;
    /**
     * Created fresh on each save click, not in onCreate.
     */
    SharedPreferences.Editor userEditor;
    /**
     * Created once in onCreate and reused by every save; its apply() calls write asynchronously.
     */
    SharedPreferences.Editor operatorEditor;
    /**
     * True when no user info had been saved when this activity was created; set once in onCreate
     * and not updated after a save, since the activity finishes after saving.
     */
    boolean setupMode =false;

    /**
     * Static, so it is shared by every instance: true between onResume and onPause, and read
     * through isActive.
     */
    private static boolean active;

    public boolean isSetupMode() {
        return setupMode;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        active = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be decided before the layout branches below, which show or hide fields by this
        // flag.
        setupMode =!G.isUserInfoSaved();
        setContentView(R.layout.activity_user_info);
        setupActionBar();
        operatorPrefs = getSharedPreferences("select_operator", MODE_PRIVATE);
        operatorEditor = operatorPrefs.edit();
        emailField = (EditText) findViewById(R.id.editEmail);
        phoneField = (EditText) findViewById(R.id.editPhone);
        descriptionText = (TextView) findViewById(R.id.txtDescription);
        simCardText = (TextView) findViewById(R.id.txtActivatedSimCard);
        operatorSpinner = (Spinner) findViewById(R.id.spinOperators);
        saveLayout = (LinearLayout) findViewById(R.id.layoutSave);
        infoImage = (ImageView) findViewById(R.id.imgInformation);

        String email = G.userInfoPrefs.getString("email", null);
        String phone = G.userInfoPrefs.getString("phone", null);

        if(!setupMode){
            logoText.setText(G.resources.getString(R.string.settings));
            String operators[] = {"", "", ""};

            ArrayAdapter<String> operatorsAdapter = new ArrayAdapter<>(this, R.layout.spinner_layout, R.id.txtSpinner, operators);
            operatorSpinner.setAdapter(operatorsAdapter);
            // Opens the same "select_operator" file as operatorPrefs, this time through the
            // application context.
            SharedPreferences selectedOperatorPrefs = G.appContext.getSharedPreferences("select_operator", Context.MODE_PRIVATE);
            String selectedOperator = selectedOperatorPrefs.getString("operator", "\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644");
            // ArrayAdapter.getPosition returns -1 when the stored operator name is not one of the
            // adapter entries.
            int spinnerPosition = operatorsAdapter.getPosition(selectedOperator);
            operatorSpinner.setSelection(spinnerPosition);
        } else{
            descriptionText.setText(G.resources.getString(R.string.set_phone_number_description));
            logoText.setText(G.resources.getString(R.string.closeApp));
            emailField.setVisibility(View.GONE);
            operatorSpinner.setVisibility(View.GONE);
            simCardText.setVisibility(View.GONE);
            infoImage.setVisibility(View.GONE);

            // The second condition repeats the setupMode test, so the dialog appears only on first
            // run and only while write-storage permission is missing.
            if (G.appContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && !G.isUserInfoSaved()) {
                DialogHelper simpleDialog = new DialogHelper(this, getApplicationContext()).setType("simpleDialog").setTitle(getString(R.string.attention));
                simpleDialog.setShowShare(false);
                simpleDialog.setMessage2("", getString(R.string.permission_text));
                final NaskhButton dialogButton = new NaskhButton(this);
                dialogButton.setText(getString(R.string.understand));
                dialogButton.setTextColor(getResources().getColor(R.color.white));
                dialogButton.setBackgroundColor(getResources().getColor(R.color.green));
                dialogButton.setTextSize(19);
                dialogButton.setPadding(0, -3, 0, 0);
                // dpToPx converts the 50dp button height and 10dp margins to pixels for the
                // current screen density.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
                params.setMargins(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
                dialogButton.setLayoutParams(params);
                simpleDialog.setExtraView(dialogButton);
                // The dialog is built before the listener is attached so that the final reference
                // can be dismissed from inside onClick.
                final Dialog dialog = simpleDialog.build();
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The result arrives in onRequestPermissionsResult, which does not check
                        // the 100 request code.
                        ActivityCompat.requestPermissions(UserInfoActivity.this, new String[] {  }, 100);
                    }
                });
            }
        }

        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        // Fields are prefilled only when both values are stored; the cursor is moved to the end of
        // the phone number.
        if (email != null && phone != null) {
            emailField.setText(email);
            phoneField.setText(phone);
            phoneField.setSelection(phone.length());
        }
        saveLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Each tap vibrates for 30 ms before the view id is dispatched.
        Vibrator v = (Vibrator)G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(30);

        int id = view.getId();
        if (id == R.id.actionbarLogo) {
            // In setup mode the logo shows the close-app text, and System.exit ends the process,
            // so the lines after it are never reached.
            if(setupMode)
                System.exit(0);
            G.isSessionCleared = false;
            finish();
        }

        if(id == R.id.imgInformation) {
            showChooseSimDialog();
        }

        // The operator block further down runs after the validation block whether or not
        // validation passed.
        if (id == R.id.layoutSave) {
            if (isInputValid()) {
                userEditor = G.userInfoPrefs.edit();
                userEditor.putString("email", "" + emailField.getText().toString());
                userEditor.putString("phone", phoneField.getText().toString());

                // commit writes synchronously and returns true on success; only then is the info
                // marked saved and the activity finished, and in setup mode DashboardActivity is
                // started first.
                if (userEditor.commit()) {
                    G.setUserInfoSaved(true);
                    Toast.makeText(G.appContext, getResources().getString(R.string.information_saved), Toast.LENGTH_LONG).show();
                    G.isSessionCleared = false;
                    if(setupMode)
                        startActivity(new Intent(this, DashboardActivity.class));
                    finish();
                }
            }

            // In settings mode the operator is taken from the spinner's current item.
            if(!setupMode) {
                operatorEditor.putBoolean("is_rightel", false);
                operatorEditor.putString("operator", "" + operatorSpinner.getSelectedItem());
                operatorEditor.apply();
            }
            else{
                // Setup mode only: runs before the operator is derived from the SIM and the phone
                // number.
                G.ensureGuestSession("enter", "");

                String simOperatorName;
                TelephonyManager telephonyManager = (TelephonyManager) G.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                // The checks below run in order: substrings of the SIM operator name first, then,
                // in the last branch, phone number prefixes, where for example 09351234567 hits
                // the 093 branch and any unlisted prefix falls to the default name.
                simOperatorName = telephonyManager.getSimOperatorName();
                if (simOperatorName != null) {
                    if (simOperatorName.contains(""))
                        simOperatorName = "\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644";
                    else if (simOperatorName.contains(""))
                        simOperatorName = "";
                    else if (simOperatorName.contains("RTL"))
                        simOperatorName = "";
                    else {
                        String phone = phoneField.getText().toString();
                        if (phone.startsWith("092"))
                            simOperatorName = "";
                        else if (phone.startsWith("093") || phone.startsWith("094") || phone.startsWith("090"))
                            simOperatorName = "";
                        else
                            simOperatorName = "\u0647\u0645\u0631\u0627\u0647 \u0627\u0648\u0644";
                    }
                    // Written only when getSimOperatorName returned non-null.
                    operatorEditor.putString("operator", simOperatorName);
                    operatorEditor.putBoolean("is_rightel", false);
                    operatorEditor.apply();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, so its length is checked
        // before the first entry; on grant, the database directory is created and the database is
        // opened.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(UserInfoActivity.this,G.resources.getString(R.string.access_allowed),Toast.LENGTH_SHORT).show();
            G.ensureDatabaseDirectory(G.appContext);
            G.openDatabase();
        } else
            Toast.makeText(UserInfoActivity.this,G.resources.getString(R.string.access_denied),Toast.LENGTH_SHORT).show();
    }

    /**
     * Email is optional: a blank value clears the field and passes, and a non-blank value must
     * match Patterns.EMAIL_ADDRESS. The phone is rejected when empty or when it fails the pattern
     * check. Each failure shows its own toast and returns false.
     */
    private boolean isInputValid() {
        String email = emailField.getText().toString();
        // Removes runs of spaces only, so "   " counts as no email, while a tab is left in place
        // and then fails the email pattern.
        if (email.replaceAll(" +", "").length() == 0) {
            emailField.setText("");
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(G.appContext, getResources().getString(R.string.check_email_address), Toast.LENGTH_LONG).show();
            return false;
        }
        String phone = phoneField.getText().toString();

        if ((phone == null) || (TextUtils.isEmpty(phone)) || (!phone.matches(""))) {
            Toast.makeText(G.appContext, getResources().getString(R.string.incorrect_cellphone), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes the activity; setup mode then exits the whole
        // process.
        super.onBackPressed();
        if(setupMode)
            System.exit(0);
        G.isSessionCleared = false;
        finish();

    }
}
