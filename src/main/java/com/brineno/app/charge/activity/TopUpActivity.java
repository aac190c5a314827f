/*
 * Runs the mobile top-up screen, where the user picks an operator, a phone number and an amount;
 * purchaseParams is updated on each edit and is handed to the buy button that PurchaseView adds.
 * The starting operator comes from the prefix of the stored phone number. Operator buttons call
 * selectOperator and typing a known prefix calls applyOperatorAt; both reset the seek bar range,
 * the price, the amount field and the panel background. Seek bar progress indexes the per-operator
 * price arrays and writes the amount field, whose watcher formats the text and stores the price.
 * An "activityName" extra of "WiMax" hides the operator and amazing-charge rows and forces MTN.
 */
package com.brineno.app.charge.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.MySeekBar;
import com.brineno.app.charge.customview.PurchaseView;
import com.elmiyou.app.R;

import org.acra.ACRA;

public class TopUpActivity extends PurchaseActivity implements View.OnClickListener {

    ScrollView scrollView;
    MySeekBar amountSeekBar;
    TextView seekBarToolTip;
    TextView amazingChargeText;
    EditText phoneEdit;
    EditText amountEdit;
    LinearLayout mtnButton;
    LinearLayout rtlButton;
    LinearLayout mciButton;
    LinearLayout amazingChargeLayout;
    LinearLayout chargeDetailsLayout;
    LinearLayout operatorsLayout;
    LinearLayout mainLayout;
    CheckBox amazingChargeCheck;
    ImageView infoImage;
    String phoneNumber;
    String email;
    String currentOperator;
    /**
     * Seek bar progress is an index into these arrays, so each array's last index must equal the
     * max set for its operator: 4, 10 and 6.
     */
    String[] mciPrices = {"1,000", "2,000", "5,000", "10,000", "20,000"};
    String[] mtnPrices = {"500", "1,000", "1,500", "2,000", "2,500", "5,000", "10,000", "20,000", "30,000", "40,000", "50,000"};
    String[] rtlPrices = {"1,000", "1,500", "2,000", "2,500", "5,000", "10,000", "20,000"};
    String activityName = "";
    String activityTitle;
    /**
     * The value sent as "operator": the operator code, the code with "!" appended, or "WiMax".
     */
    String selectedOperator = "MCI";
    Bundle extras;
    private String pendingPurchaseId;
    /**
     * Last seek bar index for each operator, restored when the user switches back to it.
     */
    int mciIndex = 0;
    int mtnIndex = 0;
    int rtlIndex = 0;
    private int contactRequestCode = 0;
    private int operatorBackground = 0;
    /**
     * True when the last key pressed down in the phone field was delete; it stops prefix-based
     * operator switching while the user erases digits.
     */
    private boolean deletePressed = false;

    /**
     * Handed to the buy button when it is created; the listeners below rewrite its "operator",
     * "price" and "cellphone" keys in place.
     */
    private ContentValues purchaseParams = new ContentValues();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_up);
        setupActionBar();

        // When the stored disable flag is set, a close-app dialog shows the stored message, but
        // setup still runs to the end.
        SharedPreferences disablePrefs = G.appContext.getSharedPreferences("disable_preferences", MODE_PRIVATE);
        boolean disable = disablePrefs.getBoolean("disable", false);
        if (disable) {
            String disableMessage = disablePrefs.getString("error_message", "");
            showCloseAppDialog(disableMessage);
        }


        logoText.setText(G.resources.getString(R.string.charge_topup));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(this);

        scrollView = (ScrollView) findViewById(R.id.scrollView);
        scrollView.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);

        amazingChargeText = (TextView) findViewById(R.id.txtAmazingCharge);
        amountSeekBar = (MySeekBar) findViewById(R.id.SeekBar);
        seekBarToolTip = (TextView) findViewById(R.id.SeekBarToolTip);
        amazingChargeCheck = (CheckBox) findViewById(R.id.AmazingCharge);
        phoneEdit = (EditText) findViewById(R.id.editPhone);
        amountEdit = (EditText) findViewById(R.id.editAmount);
        mciButton = (LinearLayout) findViewById(R.id.ButtonMCI);
        mtnButton = (LinearLayout) findViewById(R.id.ButtonMTN);
        rtlButton = (LinearLayout) findViewById(R.id.ButtonRTL);
        mainLayout = (LinearLayout) findViewById(R.id.layoutMain);
        amazingChargeLayout = (LinearLayout) findViewById(R.id.layoutAmazingCharge);
        chargeDetailsLayout = (LinearLayout) findViewById(R.id.layoutChargeDetails);
        operatorsLayout = (LinearLayout) findViewById(R.id.layoutChooseOperators);
        infoImage = (ImageView) findViewById(R.id.imgInformation);

        mciButton.setOnClickListener(this);
        mtnButton.setOnClickListener(this);
        rtlButton.setOnClickListener(this);
        infoImage.setOnClickListener(this);

        // Picks the starting operator from the stored number's prefix: 093, 090 or 094 give MTN,
        // 092 gives RTL, and anything else stays MCI. For example, "0921..." starts on RTL.
        phoneNumber = G.userInfoPrefs.getString("phone", null);
        email = G.userInfoPrefs.getString("email", null);
        currentOperator = "MCI";
        if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090")
                || phoneNumber.startsWith("094"))
            currentOperator = "MTN";
        if (phoneNumber.startsWith("092"))
            currentOperator = "RTL";

        // A "WiMax" caller hides the operator and amazing-charge rows, shows its own title and
        // forces MTN before selectOperator runs below.
        extras = getIntent().getExtras();
        if (extras != null) {
            activityName = extras.getString("activityName");
            activityTitle = extras.getString("activityTitle");
            if (activityName.equals("WiMax")) {
                operatorsLayout.setVisibility(View.GONE);
                amazingChargeLayout.setVisibility(View.GONE);
                logoText.setText(activityTitle);
                currentOperator = "MTN";
            }
        }

        // Checking sets a value such as "MTN!". Unchecking restores the plain code only when no
        // extras were passed; otherwise selectedOperator keeps its earlier value.
        amazingChargeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // an amazing charge is marked by a trailing "!" on the operator
                if (isChecked)
                    selectedOperator = currentOperator + "!";
                else if (extras == null)
                    selectedOperator = currentOperator;

                Log.i("HELPER", "onCheckedChanged: operator: " + selectedOperator);
                purchaseParams.put("operator", selectedOperator);
            }
        });

        // Progress selects a price from the current operator's array and saves the index. For
        // example, MTN at progress 2 gives "1,500". Setting the amount text also runs the amount
        // watcher.
        amountSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                String amount = "null";
                if (currentOperator.equals("MCI")) {
                    mciIndex = progress;
                    amount = mciPrices[mciIndex];
                } else if (currentOperator.equals("MTN")) {
                    mtnIndex = progress;
                    amount = mtnPrices[mtnIndex];
                } else if (currentOperator.equals("RTL")) {
                    rtlIndex = progress;
                    amount = rtlPrices[rtlIndex];
                }
                // The tooltip follows the thumb by taking the left edge of the thumb drawable's
                // bounds.
                int thumbX = amountSeekBar.getSeekBarThumb().getBounds().left;
                seekBarToolTip.setX(thumbX);
                seekBarToolTip.setText(amount);

                amountEdit.setText(amount);

                purchaseParams.put("price", G.toLongAmount(amount));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        amountEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // The watcher removes itself before calling setText so that its own edits do not call
            // it again, and it re-attaches at the end.
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // reformat the amount with thousands separators and keep the cursor in place
                int selectionEdit = amountEdit.getSelectionStart();
                amountEdit.removeTextChangedListener(this);
                String textEdit = charSequence.toString();
                String formattedEdit = G.formatAmount(textEdit);

                // Four characters is the length at which a separator appears or goes. A leading
                // "," or "0" is dropped, as in ",500" becoming "500", with the cursor moved back
                // one if it sat after position 1. Text that already has a comma, such as "1,50",
                // is reformatted and the cursor moves back over the removed separator. Plain
                // digits such as "1500" gain a separator, so the cursor moves forward one, except
                // at position 1 where the separator falls after it.
                if (charSequence.toString().length() == 4) {
                    if (charSequence.toString().startsWith(",") || charSequence.toString().startsWith("0")) {
                        amountEdit.setText(charSequence.toString().substring(1));
                        if (selectionEdit == 2 || selectionEdit == 3 || selectionEdit == 4)
                            amountEdit.setSelection(selectionEdit - 1);
                        else
                            amountEdit.setSelection(selectionEdit);

                    } else if (charSequence.toString().contains(",")) {
                        amountEdit.setText(formattedEdit);
                        amountEdit.setSelection(selectionEdit - 1);
                    } else if (selectionEdit == 1) {
                        amountEdit.setText(formattedEdit);
                        amountEdit.setSelection(selectionEdit);
                    } else {
                        amountEdit.setText(formattedEdit);
                        amountEdit.setSelection(selectionEdit + 1);
                    }
                } else if (charSequence.toString().length() > 4) {
                    amountEdit.setText(formattedEdit);
                    amountEdit.setSelection(selectionEdit);
                }

                // The price is read back from the field after formatting, so it matches the text
                // shown.
                purchaseParams.put("price", G.toLongAmount(amountEdit.getText().toString()));
                amountEdit.addTextChangedListener(this);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Runs after the seek bar and amount listeners are attached, so its setProgress and
        // setText calls go through them. The phone watcher is added later, so filling the phone
        // field here does not start prefix switching.
        selectOperator(currentOperator);

        phoneEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Returning false lets the key still reach the field.
                    deletePressed = (keyCode == KeyEvent.KEYCODE_DEL);
                }
                return false;
            }
        });

        // Keeps the soft keyboard hidden when the screen opens.
        TopUpActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // More characters added than removed means typing, so an earlier delete flag is
                // cleared.
                if (count > before)
                    deletePressed = false;
                // The watcher is detached while applyOperatorAt rewrites the phone text and is
                // attached again afterwards. WiMax screens never switch operator by prefix.
                if (!deletePressed && !activityName.equals("WiMax")) {
                    phoneEdit.removeTextChangedListener(this);
                    // The prefix groups do not overlap, so at most one call runs. The cursor
                    // position is passed so that the rewritten text keeps the caret where the user
                    // is typing.
                    if (charSequence.toString().startsWith("091") || charSequence.toString().startsWith("099")) {
                        applyOperatorAt("MCI", phoneEdit.getSelectionStart());
                    }
                    if (charSequence.toString().startsWith("093") || charSequence.toString().startsWith("090")
                            || charSequence.toString().startsWith("094")) {
                        applyOperatorAt("MTN", phoneEdit.getSelectionStart());
                    }
                    if (charSequence.toString().startsWith("092")) {
                        applyOperatorAt("RTL", phoneEdit.getSelectionStart());
                    }
                    phoneEdit.addTextChangedListener(this);
                }
                // The number is stored on every change, including deletes and WiMax screens.
                purchaseParams.put("cellphone", phoneEdit.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        findViewById(R.id.loadFromContacts).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pickContact(TopUpActivity.this);
            }
        });

        purchaseParams.put("operator", selectedOperator);
        purchaseParams.put("activityName", activityName);
        purchaseParams.put("cellphone", phoneEdit.getText().toString());
        purchaseParams.put("price", G.toLongAmount(amountEdit.getText().toString()));
        purchaseParams.put("operatingCellphone", phoneNumber);
        purchaseParams.put("email", email);

        PurchaseView purchaseView = new PurchaseView(this);
        purchaseView.addBuyButton(this, getString(R.string.buy_charge), "topup", purchaseParams);
        mainLayout.addView(purchaseView);
        chargeDetailsLayout.addView(purchaseView.createPaymentSelector("topup"));


    }

    /**
     * Typing counterpart of selectOperator. It keeps the typed number and caret, does not reload
     * preferences or replace the prefix, and has no WiMax case. Unchecking the box runs its
     * listener with the old currentOperator, and the statements below then overwrite
     * selectedOperator and the "operator" entry.
     */
    private void applyOperatorAt(String operator, int selection) {
        if (!currentOperator.equals(operator))
            amazingChargeCheck.setChecked(false);
        phoneNumber = phoneEdit.getText().toString();
        currentOperator = operator;
        selectedOperator = operator;
        operatorBackground = 0;
        String amount = "null";
        int seekBarMax = 0;
        int seekBarIndex = 0;
        // Each case restores that operator's saved index and a max equal to its array's last
        // index. MCI disables manual amount entry and hides amazing charge; MTN and RTL allow
        // both.
        switch (operator) {
            case "MCI":
                seekBarIndex = mciIndex;
                seekBarMax = 4;
                amount = mciPrices[mciIndex];
                amountEdit.setEnabled(false);
                operatorBackground = R.drawable.button_mci;
                amazingChargeLayout.setVisibility(View.GONE);
                break;
            case "MTN":
                seekBarIndex = mtnIndex;
                seekBarMax = 10;
                amazingChargeText.setText(R.string.irancell_amazing_charge);
                amount = mtnPrices[mtnIndex];
                amazingChargeLayout.setVisibility(View.VISIBLE);
                if (extras != null && activityName.contains("WiMax"))
                    amazingChargeLayout.setVisibility(View.GONE);
                amountEdit.setEnabled(true);
                // The posted call runs after this method returns, so after the setProgress below.
                // MTN therefore always lands on index 1 ("1,000"), whatever index was saved.
                amountSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        amountSeekBar.setProgress(1);
                    }
                });
                operatorBackground = R.drawable.button_mtn;
                break;
            case "RTL":
                seekBarIndex = rtlIndex;
                seekBarMax = 6;
                amazingChargeText.setText(R.string.rightel_amazing_charge);
                amount = rtlPrices[rtlIndex];
                amazingChargeLayout.setVisibility(View.VISIBLE);
                amountEdit.setEnabled(true);
                operatorBackground = R.drawable.button_rtl;
                break;
            default:
                amazingChargeLayout.setVisibility(View.VISIBLE);
                break;
        }
        phoneEdit.setText(phoneNumber);
        phoneEdit.setSelection(selection);
        // The max is set before the progress so the saved index is not clamped to the old range.
        // For example, going from MCI (max 4) to MTN index 8 needs max 10 first.
        amountSeekBar.setMax(seekBarMax);
        amountSeekBar.setProgress(seekBarIndex);
        // This goes through the amount watcher, which formats the text and stores the price.
        amountEdit.setText(amount);
        seekBarToolTip.setText(amount);
        chargeDetailsLayout.setBackgroundResource(operatorBackground);

        purchaseParams.put("price", G.toLongAmount(amount));
        purchaseParams.put("cellphone", phoneNumber);
        purchaseParams.put("operator", currentOperator);
    }

    /**
     * Button path for changing operator. When the operator changes, amazing charge is unchecked
     * and the phone and email are reloaded from preferences, which discards a typed number. A
     * number whose prefix belongs to another operator is replaced by a bare prefix, and the caret
     * moves to the end.
     */
    private void selectOperator(String operator) {
        if (!currentOperator.equals(operator)) {
            amazingChargeCheck.setChecked(false);
            phoneNumber = G.userInfoPrefs.getString("phone", null);
            email = G.userInfoPrefs.getString("email", null);
        }

        currentOperator = operator;
        this.selectedOperator = operator;
        operatorBackground = 0;
        String amount = "null";
        int seekBarMax = 0;
        int seekBarIndex = 0;
        // Keeps the email entry a string when preferences hold none.
        if (this.email == null)
            this.email = "";

        if (operator.equals("MCI")) {
            seekBarIndex = mciIndex;
            seekBarMax = 4;
            amount = mciPrices[mciIndex];
            // A stored "0935..." becomes "091" when MCI is pressed; 091 and 099 numbers are kept.
            if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090")
                    || phoneNumber.startsWith("094") || phoneNumber.startsWith("092")) {
                phoneNumber = "091";
            }
            amountEdit.setEnabled(false);
            operatorBackground = R.drawable.button_mci;
            amazingChargeLayout.setVisibility(View.GONE);
        } else if (operator.equals("MTN")) {
            seekBarIndex = mtnIndex;
            seekBarMax = 10;
            amazingChargeText.setText(R.string.irancell_amazing_charge);
            amount = mtnPrices[mtnIndex];
            // 091, 092 and 099 numbers become "093".
            if (phoneNumber.startsWith("091") || phoneNumber.startsWith("092") || phoneNumber.startsWith("099")) {
                phoneNumber = "093";
            }
            // On WiMax screens the number becomes "094" unless it starts with 094. 091 and 092
            // numbers have already become 093 above, so they also end up "094". The operator sent
            // becomes "WiMax".
            if (extras != null && this.activityName.equals("WiMax")) {
                if (phoneNumber.startsWith("093") || phoneNumber.startsWith("090")
                        || phoneNumber.startsWith("091") || phoneNumber.startsWith("092")) {
                    phoneNumber = "094";
                }
                this.selectedOperator = "WiMax";
            }
            amazingChargeLayout.setVisibility(View.VISIBLE);
            if (extras != null && this.activityName.contains("WiMax"))
                amazingChargeLayout.setVisibility(View.GONE);
            amountEdit.setEnabled(true);
            amountSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    amountSeekBar.setProgress(1);
                }
            });
            operatorBackground = R.drawable.button_mtn;
        } else if (operator.equals("RTL")) {
            seekBarIndex = rtlIndex;
            seekBarMax = 6;
            amazingChargeText.setText(R.string.rightel_amazing_charge);
            amount = rtlPrices[rtlIndex];
            // Any number that does not start with 092 is replaced by "092".
            if (!phoneNumber.startsWith("092")) {
                phoneNumber = "092";
            }
            amazingChargeLayout.setVisibility(View.VISIBLE);
            amountEdit.setEnabled(true);
            operatorBackground = R.drawable.button_rtl;
        } else {
            amazingChargeLayout.setVisibility(View.VISIBLE);
        }
        // After onCreate the phone watcher is attached, so this setText can also run
        // applyOperatorAt for the new prefix.
        phoneEdit.setText(phoneNumber);
        phoneEdit.setSelection(phoneNumber.length());
        amountSeekBar.setMax(seekBarMax);
        amountSeekBar.setProgress(seekBarIndex);
        amountEdit.setText(amount);
        seekBarToolTip.setText(amount);
        chargeDetailsLayout.setBackgroundResource(operatorBackground);

        purchaseParams.put("price", G.toLongAmount(amount));
        purchaseParams.put("cellphone", phoneNumber);
        // selectedOperator is stored rather than currentOperator so that "WiMax" reaches the
        // purchase; applyOperatorAt stores currentOperator.
        purchaseParams.put("operator", selectedOperator);
    }

    @Override
    public void onClick(View v) {
        // Every registered view vibrates for 30 ms before its action runs. The logo closes the
        // screen with isSessionCleared set to false.
        Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(30);
        if (v.getId() == R.id.actionbarLogo) {
            G.isSessionCleared = false;
            finish();
        } else if (v.getId() == R.id.ButtonMCI) {
            selectOperator("MCI");
        } else if (v.getId() == R.id.ButtonMTN) {
            selectOperator("MTN");
        } else if (v.getId() == R.id.ButtonRTL) {
            selectOperator("RTL");
        }
        if (v.getId() == R.id.imgInformation) {
            showChooseSimDialog();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // 202 is the payment result. Any other request code with RESULT_OK is taken as a
            // contact pick and fills the phone field. Exceptions are printed and do not propagate.
            if (requestCode == 202) {
                if (resultCode == RESULT_OK) {
                    onPaymentComplete(pendingPurchaseId);
                } else {
                    Toast.makeText(this, getString(R.string.pay_not_complete), Toast.LENGTH_SHORT).show();
                }
            } else if (resultCode == RESULT_OK)
                G.pickContactPhone(this, data, phoneEdit);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onPaymentComplete(String id) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On a grant, the contact picker opens with a fresh request code (1 on the first launch),
        // which onActivityResult treats as a contact pick.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_allowed), Toast.LENGTH_SHORT).show();
            try {
                contactRequestCode++;
                startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), contactRequestCode);
            } catch (Exception e) {
                e.printStackTrace();
                G.showToast(getString(R.string.unknown_error));
                // The launch failure is sent to ACRA as a silent exception tagged as handled.
                ACRA.getErrorReporter().putCustomData("Handled", "Handled Error in client side ");
                ACRA.getErrorReporter().handleSilentException(e);
            }
        } else {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resets the session flag the same way the logo click does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        G.isSessionCleared = false;
        finish();
    }
}
