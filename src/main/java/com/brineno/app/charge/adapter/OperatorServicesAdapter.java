/*
 * Presents an operator's services as list rows and turns a tapped row into a dialed code, a
 * code-entry dialog or the launch of another screen. ServiceViewHolder binds each row, and its
 * click handler does one of three things: dials a plain code, passes a code with placeholders to
 * showInputDialog, or starts an activity with the service's data as extras. showInputDialog uses
 * selectInputMode to reveal only the input rows the code needs. Its confirm button then fills the
 * placeholders, checks them with validateInputs and dials. These methods share state only through
 * the class's static fields, so template must be set before showInputDialog runs, and the confirm
 * handler must copy the typed text into the statics before validateInputs reads them.
 */
package com.brineno.app.charge.adapter;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.InternetPackageActivity;
import com.brineno.app.charge.activity.PermissionsResultActivity;
import com.brineno.app.charge.activity.PurchaseActivity;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.activity.TopUpActivity;
import com.brineno.app.charge.customview.NaskhButton;
import com.brineno.app.charge.dialog.DialogHelper;
import com.brineno.app.charge.model.ServiceItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

/**
 * All state for the code-entry dialog lives in the static fields below, so only one dialog's
 * values are held at a time and opening another overwrites them.
 */
public class OperatorServicesAdapter extends ArrayAdapter<ServiceItem> {

    /**
     * Raw texts copied from the dialog's fields by the confirm handler. validateInputs reads these
     * rather than the views, and values from an earlier dialog stay here until the current mode
     * overwrites them.
     */
    static String number, oldNumber, newNumber, amount, firstSongCode, oldSongCode, newSongCode, pin;
    /**
     * template is the tapped service's code text and is set before showInputDialog. resourceName
     * is the entry name of the row selectInputMode is examining. inputMode records which
     * placeholders the template holds and drives both the confirm switch and validateInputs.
     */
    static String inputMode, resourceName, template;
    /**
     * The open code-entry dialog; the confirm, permission and return handlers dismiss or cancel it
     * through this field.
     */
    static Dialog inputDialog;
    /**
     * Holds an intent only between its creation and startActivity; it is set back to null right
     * after each launch.
     */
    static Intent pendingIntent;
    /**
     * The row container selectInputMode may make visible; it is reassigned for every layout id
     * found in showInputDialog's loop.
     */
    static LinearLayout fieldContainer;
    static Button confirmButton, returnButton;
    /**
     * Looked up after the visibility pass; fields in hidden rows are still found, but the confirm
     * switch reads only the fields of the current mode.
     */
    static EditText songCodeEdit, oldSongCodeEdit, newSongCodeEdit, pinEdit, numberEdit, amountEdit, oldNumberEdit, newNumberEdit;
    static TextView hintText;

    public OperatorServicesAdapter(ArrayList<ServiceItem> serviceArrayList) {
        // Uses G's application context instead of a caller's context; the row layout id is
        // inflated in getView.
        super(G.appContext, R.layout.adapter_operator_services, serviceArrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ServiceItem service = getItem(position);

        ServiceViewHolder viewHolder;

        // View-holder recycling: a new row stores its holder as the tag and a recycled row reuses
        // it, so bind must reset every property it sets only in some cases.
        if (convertView == null) {

            convertView = G.layoutInflater.inflate(R.layout.adapter_operator_services, parent, false);

            viewHolder = new ServiceViewHolder(convertView);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (ServiceViewHolder) convertView.getTag();
        }

        viewHolder.bind(this, service, position);

        return convertView;

    }

    /**
     * Caches one row's views and binds a ServiceItem to them, including the click behaviour;
     * height keeps the last measured title height.
     */
    private static class ServiceViewHolder {
        public TextView serviceKindText;
        public int height;
        public LinearLayout contentLayout;

        public ServiceViewHolder(View view) {
            serviceKindText = (TextView) view.findViewById(R.id.txtServiceKind);
            contentLayout = (LinearLayout) view.findViewById(R.id.layoutContent);
        }

        /**
         * Runs on every getView, so the title, row height, background and click listener are all
         * set again on reused rows.
         */
        public void bind(final ArrayAdapter<ServiceItem> adapter, final ServiceItem service, final int position) {

            serviceKindText.setText(service.serviceKind);

            // Rows whose kind text contains the first escaped phrase but not the second get a
            // height derived from the title after layout; every other row goes back to wrapping
            // its content.
            if (service.serviceKind.contains("\u062a\u0648\u0645\u0627\u0646") && !service.serviceKind.contains("\u062f\u06a9\u0627")) {

                // The title's height is only known after layout, so the adjustment waits for the
                // next global layout pass.
                contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself on its first call, so the height is set once
                        // per bind; below API 16 only the deprecated removal method exists.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            //noinspection deprecation
                            contentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();

                        height = serviceKindText.getHeight();
                        if (!G.isOfflineMode) {
                            // Adds a fifth of the title height: a 50 px title gives a 60 px row,
                            // and by integer division a 4 px title adds nothing. Once
                            // G.isOfflineMode is set, as every row tap does, the row matches the
                            // title height exactly.
                            layoutParams.height = height + (height / 5);

                        } else {
                            layoutParams.height = height;
                        }
                        contentLayout.setLayoutParams(layoutParams);
                    }

                });

            } else {
                // A recycled row may still have the fixed height of an adjusted kind.
                ViewGroup.LayoutParams layoutParams = contentLayout.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                contentLayout.setLayoutParams(layoutParams);
            }

            // An operator name outside the three cases leaves the drawable null, which clears any
            // background left on a recycled row.
            Drawable background = null;
            switch (service.operatorName) {
                case "mci":
                    background = G.resources.getDrawable(R.drawable.button_mci_collapse_border);
                    break;

                case "mtn":
                    background = G.resources.getDrawable(R.drawable.button_mtn_collapse_border);
                    break;

                case "rtl":
                    background = G.resources.getDrawable(R.drawable.button_rtl_collapse_border);
                    break;
            }

            // setBackground exists only from API 16, so older devices use the deprecated setter.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                contentLayout.setBackgroundDrawable(background);
            } else {
                contentLayout.setBackground(background);
            }

            contentLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Every tap sets the global offline flag, which also makes later height
                    // adjustments use the plain title height.
                    G.isOfflineMode = true;

                    Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);

                    // Cancels a dialog still held by ServiceDetailsActivity before anything new
                    // opens.
                    if (ServiceDetailsActivity.dialog != null) {
                        ServiceDetailsActivity.dialog.cancel();
                    }

                    // Services that need input are handled as dialable codes; the others open a
                    // screen chosen from the kind text.
                    if (service.requiresInput) {
                        // Uri.encode gives %23. In a tel URI a raw '#' would start the fragment
                        // and cut the code short.
                        final String encodedHash = Uri.encode("#");

                        // Codes with placeholders need user input before dialing
                        if (service.values.contains("number") || service.values.contains("numbers") || service.values.contains("code") || service.values.contains("pin")) {
                            // These are substring tests, so "old numbers" or "pins" in a code also
                            // send it to the dialog.
                            template = service.values;
                            showInputDialog(service);
                        } else {
                            // Without the call permission nothing is dialed. An explanation dialog
                            // is shown instead, and its button passes the unfilled code to
                            // PermissionsResultActivity.
                            if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                                pendingIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + service.values.replace("#", encodedHash)));
                                pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                G.baseContext.startActivity(pendingIntent);
                                pendingIntent = null;
                            } else {
                                // The PurchaseActivity instance serves only for dpToPx: a 45 dp
                                // button height with 15 dp side margins and 10 dp top and bottom
                                // margins.
                                final PurchaseActivity purchaseActivity = new PurchaseActivity();
                                final DialogHelper dialog = new DialogHelper(G.currentActivity, G.appContext)
                                        .setType("simpleDialog")
                                        .setTitle(G.resources.getString(R.string.attention));
                                // Not cancelable, so the dialog closes only through the button
                                // added below.
                                dialog.setCancelable(false);
                                dialog.setMessage2("", G.resources.getString(R.string.services_permission_description));
                                NaskhButton button = new NaskhButton(G.currentActivity);
                                button.setText(G.resources.getString(R.string.understand));
                                button.setTextColor(G.resources.getColor(R.color.white));
                                button.setBackgroundColor(G.resources.getColor(R.color.green));
                                button.setTextSize(16);
                                LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, purchaseActivity.dpToPx(45));
                                lParams.setMargins(purchaseActivity.dpToPx(15), purchaseActivity.dpToPx(10), purchaseActivity.dpToPx(15), purchaseActivity.dpToPx(10));
                                button.setLayoutParams(lParams);
                                dialog.setExtraView(button);
                                // The built dialog is kept so the button's handler can dismiss it
                                // before opening the permission screen.
                                final Dialog permissionDialog = dialog.build();
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        permissionDialog.dismiss();
                                        Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("service", "operatorsServices");
                                        // The extra named "operator" carries the code text, not
                                        // the operator name.
                                        intent.putExtra("operator", service.values);
                                        G.appContext.startActivity(intent);
                                    }
                                });
                            }
                        }

                    } else {
                        // An exact match on the first escaped kind opens the internet package
                        // list. A kind containing the second escaped phrase opens TopUpActivity in
                        // WiMax mode, and every other kind opens ServiceDetailsActivity.
                        if (service.serviceKind.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a")) {
                            pendingIntent = new Intent(G.baseContext, InternetPackageActivity.class);
                            pendingIntent.putExtra("operatorName", service.operatorName);
                        } else if (service.serviceKind.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633"))
                        {
                            pendingIntent = new Intent(G.baseContext, TopUpActivity.class);

                            pendingIntent.putExtra("activityName", "WiMax");
                            pendingIntent.putExtra("activityTitle", service.serviceKind);
                        } else {
                            pendingIntent = new Intent(G.baseContext, ServiceDetailsActivity.class);
                            // Kinds containing any of the four escaped phrases get an empty
                            // activityName; all others get "dialog", passed along with the title
                            // and code text.
                            if (service.serviceKind.contains("\u0646\u06cc\u062a\u0631\u0648") || service.serviceKind.contains("\u0646\u0648\u062a\u0631\u06cc\u0646\u0648") || service.serviceKind.contains("\u067e\u0627\u06cc\u0647") || service.serviceKind.contains("\u062d\u0631\u0641\u0647 \u0627\u06cc")) {
                                pendingIntent.putExtra("activityName", "");
                            } else {
                                pendingIntent.putExtra("activityName", "dialog");
                            }
                            pendingIntent.putExtra("title", service.serviceKind);
                            pendingIntent.putExtra("values", service.values);
                        }
                        // Added for all three targets, so for InternetPackageActivity the same key
                        // is simply put again with the same value.
                        pendingIntent.putExtra("operatorName", service.operatorName);
                        // The launch goes through G.baseContext, so the intent carries
                        // FLAG_ACTIVITY_NEW_TASK, as a start from a non-activity context requires.
                        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        G.baseContext.startActivity(pendingIntent);
                        // Only the package and WiMax screens reset G.isSessionCleared to false.
                        if (service.serviceKind.equals("\u062e\u0631\u06cc\u062f \u0628\u0633\u062a\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a") || service.serviceKind.contains("\u062e\u0631\u06cc\u062f \u0634\u0627\u0631\u0698 \u0648\u0627\u06cc\u0645\u06a9\u0633"))
                            G.isSessionCleared = false;
                        pendingIntent = null;

                    }
                }
            });

        }

    }

    /**
     * Builds and shows the code-entry dialog for item, whose code must already be in template. It
     * reveals the needed rows, tints the hint and wires the confirm and return buttons. The dialog
     * stays open until a valid code is dialed, the permission button is tapped or the user
     * cancels.
     */
    private static void showInputDialog(final ServiceItem item) {
        inputDialog = new Dialog(G.currentActivity);
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        inputDialog.setCancelable(true);
        // Back cancels the dialog, but touches outside it do not.
        inputDialog.setCanceledOnTouchOutside(false);
        inputDialog.setContentView(R.layout.dialog_insert_number);
        inputDialog.show();

        // Suffixes of the dialog's layout ids; each is looked up as "layout" plus the suffix, e.g.
        // "layoutDividerPin".
        String[] ids = {
                "FirstSongCode",
                "OldSongCode",
                "NewSongCode",
                "Pin",
                "Amount",
                "FirstNumber",
                "OldNumber",
                "NewNumber",
                "DividerFirstSongCode",
                "DividerOldSongCode",
                "DividerNewSongCode",
                "DividerPin",
                "DividerAmount",
                "DividerFirstNumber",
                "DividerOldNumber",
                "DividerNewNumber"
        };
        for (String id : ids) {
            // getIdentifier returns 0 for names the package lacks, so such rows are skipped.
            final int resID = G.resources.getIdentifier("layout" + id, "id", G.appContext.getPackageName());
            if (resID != 0) {
                fieldContainer = (LinearLayout) inputDialog.findViewById(resID);
                // The entry name keeps the "layout" prefix, and selectInputMode matches on
                // substrings. "layoutDividerOldSongCode" contains "OldSongCode", so each divider
                // is revealed together with its field.
                resourceName = G.resources.getResourceEntryName(resID);
                selectInputMode();
            }
        }
        songCodeEdit = (EditText) inputDialog.findViewById(R.id.edtSongCode);
        oldSongCodeEdit = (EditText) inputDialog.findViewById(R.id.edtOldSongCode);
        newSongCodeEdit = (EditText) inputDialog.findViewById(R.id.edtNewSongCode);
        pinEdit = (EditText) inputDialog.findViewById(R.id.edtPin);
        numberEdit = (EditText) inputDialog.findViewById(R.id.edtNumber);
        amountEdit = (EditText) inputDialog.findViewById(R.id.edtAmount);
        oldNumberEdit = (EditText) inputDialog.findViewById(R.id.edtOldNumber);
        newNumberEdit = (EditText) inputDialog.findViewById(R.id.edtNewNumber);
        confirmButton = (Button) inputDialog.findViewById(R.id.btnConfirm);
        returnButton = (Button) inputDialog.findViewById(R.id.btnReturn);
        hintText = (TextView) inputDialog.findViewById(R.id.txtFillBlank);

        // Other operator names keep the layout's own hint background.
        switch (item.operatorName) {
            case "mci":
                hintText.setBackgroundColor(G.resources.getColor(R.color.charge_mci_default));
                break;

            case "mtn":
                hintText.setBackgroundColor(G.resources.getColor(R.color.charge_mtn_default));
                break;

            case "rtl":
                hintText.setBackgroundColor(G.resources.getColor(R.color.charge_rtl_default));
                break;
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same %23 encoding as the direct-dial path.
                String encodedHash = Uri.encode("#");
                String values = "";
                // Fill the code template's placeholders with the user's input
                switch (inputMode) {
                    case "insertWaitingSong":
                        firstSongCode = songCodeEdit.getText().toString();
                        // Every occurrence of the placeholder is replaced with the typed text.
                        values = item.values.replace("first song code", firstSongCode);
                        break;

                    case "changeWaitingSong":
                        oldSongCode = oldSongCodeEdit.getText().toString();
                        newSongCode = newSongCodeEdit.getText().toString();
                        values = item.values.replace("old song code", oldSongCode).replace("new song code",newSongCode);
                        break;

                    case "insertAmount":
                        pin = pinEdit.getText().toString();
                        amount = amountEdit.getText().toString();
                        number = numberEdit.getText().toString();
                        // Empty fields leave empty text where their placeholder was;
                        // validateInputs rejects them afterwards.
                        values = item.values.replace("pins", pin).replace("destination numbers", number).replace("amount", amount);
                        break;

                    case "insertNewNumber":
                        number = numberEdit.getText().toString();
                        values = item.values.replace("number", number);
                        break;

                    case "changeNumbers":
                        oldNumber = oldNumberEdit.getText().toString();
                        newNumber = newNumberEdit.getText().toString();
                        values = item.values.replace("old numbers", oldNumber).replace("new numbers",newNumber);
                        break;

                    case "insertCode":
                        pin = pinEdit.getText().toString();
                        values = item.values.replace("pin", pin);
                        break;

                }
                // The code is built before validation. On failure a toast explains why and the
                // dialog stays open for correction.
                if (validateInputs(item)) {
                    if (ActivityCompat.checkSelfPermission(G.currentActivity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                        // On success the call starts and the input dialog is dismissed.
                        pendingIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + values.replace("#", encodedHash)));
                        pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        G.baseContext.startActivity(pendingIntent);
                        Log.i("LOG", "else adapter");
                        inputDialog.dismiss();
                        pendingIntent = null;
                    } else {
                        Log.i("LOG", "if adapter");
                        final PurchaseActivity purchaseActivity = new PurchaseActivity();
                        final DialogHelper dialog = new DialogHelper(G.currentActivity, G.appContext)
                                .setType("simpleDialog")
                                .setTitle(G.resources.getString(R.string.attention));
                        dialog.setCancelable(false);
                        dialog.setMessage2("", G.resources.getString(R.string.call_permission_description));
                        NaskhButton button = new NaskhButton(G.currentActivity);
                        button.setText(G.resources.getString(R.string.understand));
                        button.setTextColor(G.resources.getColor(R.color.white));
                        button.setBackgroundColor(G.resources.getColor(R.color.green));
                        button.setTextSize(16);
                        LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, purchaseActivity.dpToPx(45));
                        lParams.setMargins(purchaseActivity.dpToPx(15), purchaseActivity.dpToPx(10), purchaseActivity.dpToPx(15), purchaseActivity.dpToPx(10));
                        button.setLayoutParams(lParams);
                        dialog.setExtraView(button);
                        final Dialog permissionDialog = dialog.build();
                        // A final copy lets the button's listener pass on the filled-in code.
                        final String codeCopy = values;
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Closes both the input dialog and the explanation dialog before
                                // opening the permission screen.
                                inputDialog.dismiss();
                                permissionDialog.dismiss();
                                Intent intent = new Intent(G.appContext, PermissionsResultActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("service", "operatorsServices");
                                // Unlike the direct-dial path, this sends the code with its
                                // placeholders already filled.
                                intent.putExtra("operator", codeCopy);
                                G.appContext.startActivity(intent);
                            }
                        });
                    }

                }

            }
        });
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputDialog.cancel();
            }
        });

    }

    /**
     * Checks the statics the confirm handler just filled for the current inputMode. On the first
     * problem it shows a toast and returns false; an inputMode outside these six cases returns
     * true.
     */
    private static boolean validateInputs(ServiceItem item) {
        switch (inputMode) {
            case "insertWaitingSong":
                if (TextUtils.isEmpty(firstSongCode)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;

            case "changeWaitingSong":
                if (TextUtils.isEmpty(oldSongCode) || TextUtils.isEmpty(newSongCode)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                }
                // Equal old and new codes are rejected with their own message.
                if(oldSongCode.equals(newSongCode)){
                    Toast.makeText(G.appContext, G.resources.getString(R.string.same_code), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;

            case "insertAmount":
                if (TextUtils.isEmpty(pin) || TextUtils.isEmpty(number) || TextUtils.isEmpty(amount)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else if (number.length() < 11) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else if (!G.validateCellphone(number, item.operatorName.toUpperCase(), true)) {
                    return false;
                }
                break;

            case "insertNewNumber":
                if (TextUtils.isEmpty(number)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else if (number.length() < 11) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else if (!G.validateCellphone(number, item.operatorName.toUpperCase(), true)) {
                    return false;
                }
                break;

            case "changeNumbers":
                if (TextUtils.isEmpty(oldNumber) || TextUtils.isEmpty(newNumber)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else if (oldNumber.length() < 11 || newNumber.length() < 11) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                } else if (!G.validateCellphone(oldNumber, item.operatorName.toUpperCase(), true)) {
                    return false;
                } else if (!G.validateCellphone(newNumber, item.operatorName.toUpperCase(), true)) {
                    return false;
                } else if (oldNumber.equals(newNumber)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.same_cellphone), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;

            case "insertCode":
                if (TextUtils.isEmpty(pin)) {
                    Toast.makeText(G.appContext, G.resources.getString(R.string.please_fill_all_blanks), Toast.LENGTH_LONG).show();
                    return false;
                }
                break;
        }
        return true;
    }

    // Shows the input row that the code template needs and remembers the matching input mode
    private static void selectInputMode() {
        // Runs once per row found in showInputDialog, and only the first matching branch applies.
        // Earlier placeholders therefore win: a template with "old numbers" also contains "number"
        // but still gets changeNumbers.
        if (template.contains("new song code")) {
            if (resourceName.contains("OldSongCode") || resourceName.contains("NewSongCode")) {
                fieldContainer.setVisibility(View.VISIBLE);
                inputMode = "changeWaitingSong";
            }
        } else if (template.contains("first song code")) {
            if (resourceName.contains("FirstSongCode")) {
                fieldContainer.setVisibility(View.VISIBLE);
                inputMode = "insertWaitingSong";
            }
        } else if (template.contains("amount")) {
            // Reveals the amount, first-number and pin rows, each with its divider, since the
            // divider names carry the same words.
            if (resourceName.contains("Amount") || resourceName.contains("FirstNumber") || resourceName.contains("Pin")) {
                fieldContainer.setVisibility(View.VISIBLE);
                inputMode = "insertAmount";
            }
        } else if (template.contains("old numbers")) {
            // "layoutFirstNumber" contains neither "OldNumber" nor "NewNumber", so that row stays
            // hidden in this mode.
            if (resourceName.contains("NewNumber") || resourceName.contains("OldNumber")) {
                fieldContainer.setVisibility(View.VISIBLE);
                inputMode = "changeNumbers";
            }
        } else if (template.contains("number")) {
            // Matches both layoutFirstNumber and layoutDividerFirstNumber.
            if (resourceName.contains("FirstNumber")) {
                fieldContainer.setVisibility(View.VISIBLE);
                inputMode = "insertNewNumber";
            }
        } else if (template.contains("pin")) {
            if (resourceName.contains("Pin")) {
                fieldContainer.setVisibility(View.VISIBLE);
                inputMode = "insertCode";
            }
        }
    }

}
