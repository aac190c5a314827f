/*
 * Turns incoming SMS broadcasts from a fixed set of sender numbers into purchase records that the
 * app then shows. onReceive rebuilds the message text from its PDUs and passes it to
 * handleMessage. handleMessage drops the first line, decides whether the rest is a bill, charge
 * pin, internet package or top-up by looking for resource strings, and collects every run of
 * digits. Each handler reads its fields from those digit runs by position, builds a JSONObject and
 * calls launchResult, which either starts SplashActivity with the JSON or shows PurchaseActivity's
 * dialog over the current activity. The package path also reads the static cellphone and refId
 * that handleMessage fills just before.
 */
package com.brineno.app.charge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;
import android.widget.Toast;

import com.brineno.app.charge.activity.PurchaseActivity;
import com.brineno.app.charge.activity.SplashActivity;
import com.brineno.app.charge.dialog.DateFormatter;
import com.elmiyou.app.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Written by handleMessage only for package messages and read by handleInternetPackage during
     * the same call. Being static, each package message overwrites the previous values.
     */
    static String refId, cellphone;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without extras there are no PDUs to read, so the broadcast is ignored.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            try {
                // "pdus" holds one byte array per SMS segment, so a multipart message arrives as
                // several. A missing key leaves pdus null, the length read throws, and the catch
                // below logs it.
                Object[] pdus = (Object[]) extras.get("pdus");
                SmsMessage[] messages = new SmsMessage[pdus.length];
                StringBuilder messageBuilder;
                for (int i = 0; i < pdus.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }
                // Only the first segment's sender is checked against the number list.
                SmsMessage sms = messages[0];
                String originator = sms.getDisplayOriginatingAddress();
                String messageBody;
                // Several segments that are not flagged as a replacement are joined in array
                // order. A single segment, or a replace message, uses the first segment's display
                // body alone.
                if (messages.length != 1 && !sms.isReplace()) {
                    messageBuilder = new StringBuilder();
                    for (SmsMessage part : messages) {
                        messageBuilder.append(part.getMessageBody());
                    }
                    messageBody = messageBuilder.toString();
                } else {
                    messageBody = sms.getDisplayMessageBody();
                }
                // Matching uses contains, so the listed number may appear anywhere inside the
                // originator string, for example with a prefix before it.
                if (originator.contains("3000111111") || originator.contains("50001111111") || originator.contains("982100111111") || originator.contains("10001111111111") || originator.contains("30001111111111") || originator.contains("9000111111") || originator.contains("1000111111") || originator.contains("9200111111")) {
                    // Bodies that do not end with a newline are dropped without any log.
                    if (messageBody.endsWith("\n")) {
                        handleMessage(context, messageBody);
                    }
                }
            } catch (Exception e) {
                // Any failure, such as a malformed PDU, is logged and the broadcast ends with
                // nothing handled.
                e.printStackTrace();
                Log.i("LOG", "exception in sms receiver: ", e);
            }
        }
    }

    /**
     * Classifies one message body, extracts its numbers and dispatches it to the matching handler.
     * Type -1 means that none of the four resource strings was found.
     */
    public static void handleMessage(Context context, String messageBody) {
        Log.i("LOG", "handle message !");
        int type = -1;
        // Skips the first line. With no newline, indexOf gives -1, -1 + 1 = 0, and the whole body
        // is kept.
        String fullMessage = messageBody.substring(messageBody.indexOf('\n') + 1);
        // The checks run in this order and the first match wins, so a body containing both the
        // bill and pin strings is treated as a bill.
        if (fullMessage.contains(G.appContext.getString(R.string.pay_bill_regex))) {
            type = 0;
        } else if (fullMessage.contains(G.appContext.getString(R.string.charge_pin_regex))) {
            type = 1;
        } else if (fullMessage.contains(G.appContext.getString(R.string.package_regex))) {
            type = 2;
            // Reset so that values from an earlier package message cannot carry over into this
            // one.
            cellphone = "";
            refId = "";

            // A line holding a label becomes cellphone or refId with the label and colon removed.
            // Surrounding spaces are kept, and a later matching line overwrites an earlier one.
            for (String line : fullMessage.split("\\n")) {
                if (line.contains("شماره"))
                    cellphone = line.replace("شماره:", "");
                if (line.contains("ک پ"))
                    refId = line.replace("ک پ:", "");
            }
        } else if (fullMessage.contains(G.appContext.getString(R.string.charge_topup_regex))) {
            type = 3;
        }
        ArrayList<String> numbers = new ArrayList<>();
        if (type > -1) {
            // Every maximal run of ASCII digits is collected in order. For example, "amount 20000
            // to 09120000000 ref 884" gives [20000, 09120000000, 884]. The handlers index this
            // list by position, so the order of numbers in the message decides which field each
            // one fills.
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(fullMessage);
            while (m.find()) {
                numbers.add(m.group() + "");
            }
        }
        Log.i("LOG", "type is " + type + " with numbers " + numbers.toString());
        switch (type) {
            case -1:
                break;
            case 0:
                handleBill(fullMessage, numbers);
                break;
            case 1:
                handlePin(fullMessage, numbers);
                break;
            case 2:
                handleInternetPackage(fullMessage);
                break;
            case 3:
                handleTopUp(fullMessage, numbers);
                break;
        }
    }

    /**
     * Builds an internet-package record. Only package messages reach this method, so
     * detectOperator returns the body's first line. That line is the service name, and it is
     * searched for operator and period words.
     */
    private static void handleInternetPackage(String fullMessage) {
        try {
            String serviceName = detectOperator(fullMessage);
            String operatorName = "";
            // If neither of the first two operator names appears, the operator falls back to MTN.
            if (serviceName.contains("همراه اول")) {
                operatorName = "MCI";
            } else if (serviceName.contains("رایتل")) {
                operatorName = "RTL";
            } else {
                operatorName = "MTN";
            }
            // The period code is H, D, W or M depending on the period word found, and TDLTE when
            // none is found.
            String serviceType = "";
            if (serviceName.contains("ساعتی")) {
                serviceType = "H";
            } else if (serviceName.contains("روزانه")) {
                serviceType = "D";
            } else if (serviceName.contains("هفتگی")) {
                serviceType = "W";
            } else if (serviceName.contains("ماهانه")) {
                serviceType = "M";
            } else {
                serviceType = "TDLTE";
            }
            // The text before the first ';' of the lookup result is the package code. If it is
            // empty, a generic code is built instead, for example operator MCI with a daily period
            // gives "IN-MCI-D".
            String iCode = G.findPackageIdAndCode(serviceName, operatorName.toLowerCase()).split(";")[0];
            if (iCode.equals("")) {
                iCode = "IN-" + operatorName + "-" + serviceType;
            }
            JSONObject srv = new JSONObject();
            srv.put("type", iCode);
            srv.put("status", "Success");
            srv.put("refId", refId + "");
            srv.put("name", serviceName);
            srv.put("price", G.findPackagePrice(serviceName, operatorName.toLowerCase()));
            srv.put("cellphone", cellphone + "");
            // The date is the device's current date and time when the SMS is processed, not a time
            // taken from the message.
            srv.put("date", DateFormatter.format(G.getCurrentDate()) + " " + G.getCurrentTime());
            launchResult(srv, "IN-Offline", "internet_package");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "internet package exception: ", e);
        }
    }

    /**
     * Top-up fields: numbers[0] is the price, numbers[1] the cellphone and numbers[2] the refId.
     * With fewer than three digit runs, get throws, and the catch shows the error.
     */
    private static void handleTopUp(String fullMessage, ArrayList<String> numbers) {
        try {
            String operatorname = detectOperator(fullMessage);
            // Only MTN gets a variant. "!" is added when the amazing_sms text appears and "#" when
            // either of the two spellings appears; otherwise a cellphone starting with 094 makes
            // the type "TopUp-WiMax".
            if (operatorname.equals("MTN")) {
                if (fullMessage.contains(G.appContext.getString(R.string.amazing_sms))) {
                    operatorname = operatorname + "!";
                } else if (fullMessage.contains("دائمی") || fullMessage.contains("دایمی")) {
                    operatorname = operatorname + "#";
                } else if (numbers.get(1).startsWith("094")) {
                    operatorname = "WiMax";
                }
            }
            JSONObject srv = new JSONObject();
            srv.put("type", "TopUp-" + operatorname);
            // Status here is "100", whereas the other handlers use "Success".
            srv.put("status", "100");
            srv.put("refId", numbers.get(2) + "");
            srv.put("price", numbers.get(0) + "");
            srv.put("cellphone", numbers.get(1) + "");
            srv.put("date", DateFormatter.format(G.getCurrentDate()) + " " + G.getCurrentTime());
            launchResult(srv, "TopUp-Offline", "topup");
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the other handlers, a top-up failure is also shown to the user in a Toast.
            Toast.makeText(G.appContext, "exception: " + e, Toast.LENGTH_LONG).show();
            Log.i("LOG", "top up exception: ", e);
        }
    }

    /**
     * Delivers a record. If there is no current activity or the app is in the background,
     * SplashActivity starts in a new task with the JSON, purchase kind and table name as extras,
     * and the intent is kept in G.launchIntent. Otherwise the dialog opens directly over
     * G.currentActivity.
     */
    private static void launchResult(JSONObject srv, String purchaseKind, String tableName) {
        if (G.currentActivity == null) {
            /* No current activity: start from the splash screen */
            Intent intent = new Intent(G.appContext, SplashActivity.class);
            intent.putExtra("activity", "splashActivity");
            intent.putExtra("json", srv.toString());
            intent.putExtra("purchase_kind", purchaseKind);
            intent.putExtra("table_name", tableName);
            // NEW_TASK is needed because startActivity is called on the application context rather
            // than on an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.isSessionCleared = false;
            G.launchIntent = intent;
            G.appContext.startActivity(intent);
        } else if (G.isInBackground) {
            Intent intent = new Intent(G.appContext, SplashActivity.class);
            intent.putExtra("activity", "splashActivity");
            intent.putExtra("json", srv.toString());
            intent.putExtra("purchase_kind", purchaseKind);
            intent.putExtra("table_name", tableName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            G.isSessionCleared = false;
            G.launchIntent = intent;
            G.appContext.startActivity(intent);
        } else {
            /* Show the result over the current activity */
            PurchaseActivity act = new PurchaseActivity();
            // Only pin and topup records are passed as purchases; bill and internet_package
            // records get isPurchase false.
            boolean isPurchase = tableName.equals("pin") || tableName.equals("topup");
            act.showPurchaseDialog(G.currentActivity, srv, tableName, purchaseKind, true, isPurchase, false);
        }
    }

    /* Returns the first line for package messages, otherwise the operator code */
    private static String detectOperator(String fullMessage) {
        // Operators are tested in the order MTN, MCI, RTL, so a body naming two of them gives the
        // first. With no match the result is "", which makes a pin type such as "CC--10000".
        String result = "";
        if (fullMessage.contains(G.appContext.getString(R.string.package_regex))) {
            // handleMessage has already removed the SMS's first line, so cols[0] is the second
            // line of the original text.
            String[] cols = fullMessage.split("\\n");
            Log.i("LOG", "messageBody is: " + cols[0]);
            return cols[0];
        }
        if (fullMessage.contains(G.appContext.getString(R.string.mtn))) {
            result = "MTN";
        } else if (fullMessage.contains(G.appContext.getString(R.string.mci))) {
            result = "MCI";
        } else if (fullMessage.contains(G.appContext.getString(R.string.rtl))) {
            result = "RTL";
        }
        return result;
    }

    /**
     * Pin fields: numbers[0] is the price and is also part of the type, numbers[1] is the pin and
     * numbers[2] the refId. For example, MCI and 10000 give "CC-MCI-10000".
     */
    private static void handlePin(String fullMessage, ArrayList<String> numbers) {
        try {
            String operatorname = detectOperator(fullMessage);
            String iCode = "CC-" + operatorname + "-" + numbers.get(0);
            JSONObject srv = new JSONObject();
            srv.put("type", iCode);
            srv.put("status", "Success");
            srv.put("refId", numbers.get(2) + "");
            srv.put("price", numbers.get(0) + "");
            srv.put("pin", numbers.get(1));
            srv.put("date", DateFormatter.format(G.getCurrentDate()) + " " + G.getCurrentTime());
            launchResult(srv, "Pin-Offline", "pin");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "sms pin exception: ", e);
        }
    }

    /**
     * Bill fields: numbers[0] is the bill id, numbers[1] the payment id, numbers[2] the price and
     * numbers[3] the refId. With fewer than four digit runs, get throws and the catch logs it.
     */
    private static void handleBill(String fullMessage, ArrayList<String> numbers) {
        try {
            String billType = "";
            // The first matching resource string sets the bill type to 1–6, 8 or 9. If none
            // matches, billType stays "".
            if (fullMessage.contains(G.appContext.getString(R.string.BillType1))) {
                billType = "1";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType2))) {
                billType = "2";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType3))) {
                billType = "3";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType4))) {
                billType = "4";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType5))) {
                billType = "5";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType6))) {
                billType = "6";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType8))) {
                billType = "8";
            } else if (fullMessage.contains(G.appContext.getString(R.string.BillType9))) {
                billType = "9";
            }
            JSONObject srv = new JSONObject();
            srv.put("type", "Bill");
            srv.put("status", "Success");
            srv.put("refId", numbers.get(3) + "");
            srv.put("billType", billType);
            srv.put("price", numbers.get(2));
            srv.put("billId", numbers.get(0) + "");
            srv.put("paymentId", numbers.get(1) + "");
            srv.put("date", DateFormatter.format(G.getCurrentDate()) + " " + G.getCurrentTime());
            launchResult(srv, "Bill-Offline", "bill");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("LOG", "sms bill exception: ", e);
        }
    }
}
