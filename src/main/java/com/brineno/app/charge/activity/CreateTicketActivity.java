/*
 * Lets the user write a ticket with a title and a message, then posts it with the saved bearer
 * token. On success the screen is replaced by MessengerActivity opened on the new ticket id.
 * Otherwise a toast shows the error, or the user is logged out when the server's message equals
 * the undefined-user string. The message field's height is measured once after its first layout.
 * That height, with the original bottom margin, is reapplied as a fixed size whenever either input
 * gains focus, and on back when a navigation bar exists.
 */
package com.brineno.app.charge.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.network.http.client.HttpRequestBuilder;
import com.network.http.client.JsonResponseCallback;
import com.brineno.app.charge.G;
import com.elmiyou.app.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateTicketActivity extends PurchaseActivity {

    /**
     * Modal dialog created by showWaitDialog just before a request and dismissed in both response
     * callbacks.
     */
    private Dialog waitDialog;
    private EditText titleInput;
    private EditText messageInput;
    /**
     * Bottom margin taken from the XML layout params at creation, reused whenever the params are
     * replaced.
     */
    private int messageBottomMargin;
    /**
     * Stays 0 until the first layout pass measures the message field.
     */
    private int messageHeight;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_ticket);

        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.create_ticket));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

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

        titleInput = findViewById(R.id.edtTitle);
        messageInput = findViewById(R.id.edtMessage);
        // Read before any params are replaced, so this is the margin from the layout file; the
        // cast requires the field's parent to be a LinearLayout.
        messageBottomMargin = ((LinearLayout.LayoutParams) messageInput.getLayoutParams()).bottomMargin;
        // The listener removes itself on its first call, so the height is taken from the first
        // layout only; below API 16 only the older removeGlobalOnLayoutListener name exists.
        messageInput.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                    messageInput.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                else
                    messageInput.getViewTreeObserver().removeOnGlobalLayoutListener (this);

                messageHeight = messageInput.getHeight();
            }
        });
        applyMessageFocusLayout(G.getNavigationBarHeight(this) > 0);

        titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applyMessageFocusLayout(hasFocus);
            }
        });

        messageInput.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                applyMessageFocusLayout(hasFocus);
            }
        });

        RelativeLayout createLayout = findViewById(R.id.layoutCreate);
        createLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTicket();
            }
        });
    }


    /**
     * Acts only when the view has focus and a height has been measured; it then fixes the message
     * field to full width, the measured height and the original bottom margin. While messageHeight
     * is still 0, or when focus is lost, the params are left unchanged.
     */
    private void applyMessageFocusLayout(boolean hasFocus) {
        if (hasFocus && messageHeight > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    messageHeight);
            params.setMargins(0, 0, 0, messageBottomMargin);

            messageInput.setLayoutParams(params);
        }
    }


    /**
     * Validates the inputs, then sends the ticket when a network is available and shows a wait
     * dialog until a callback runs; with no network only a toast is shown.
     */
    private void sendTicket() {
        String title = titleInput.getText().toString();
        String message = messageInput.getText().toString();

        boolean valid = validateFields(title, message);
        if (!valid)
            return;

        if (G.isNetworkAvailable()) {
            showWaitDialog();

            SharedPreferences preferences = G.appContext.getSharedPreferences("user_identifier_variable", MODE_PRIVATE);
            String token = preferences.getString("token", "");

            // The scheme comes from G.getHttpScheme and is joined to the fixed endpoint path.
            String protocol = G.getHttpScheme();
            String address = protocol + "://backend.example/api/createTicket";
            HashMap<String, String> params = new HashMap<>();
            params.put("title", title);
            params.put("message", message);

            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + token);
            headers.put("Accept", "application/json");

            new HttpRequestBuilder(this)
                    .setUrl(address)
                    .setTimeout(20)
                    .setMethod(1)
                    .setMode(1)
                    .setParams(params)
                    .setHeaders(headers)
                    .send(new JsonResponseCallback() {
                        @Override
                        public void onSuccess(JSONObject response, String responseString) {
                            // Dismissed first, so the wait dialog closes on every path below,
                            // including parse errors and an empty body.
                            waitDialog.dismiss();

                            if (!responseString.equals("")) {
                                try {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    // A missing "status" key counts as "", which is handled as a
                                    // failure.
                                    String statusKey = jsonObject.has("status") ? jsonObject.getString("status") : "";

                                    if (statusKey.equals("Success")) {
                                        // A success response must include "ticketId"; without it,
                                        // getString throws and the catch shows the unknown-error
                                        // toast.
                                        String ticketId = jsonObject.getString("ticketId");
                                        Intent intent = new Intent(CreateTicketActivity.this, MessengerActivity.class);
                                        intent.putExtra("ticket_id", ticketId);
                                        intent.putExtra("ticket_status", "");
                                        intent.putExtra("message", getResources().getString(R.string.ticket_message));
                                        G.isExiting = false;
                                        startActivity(intent);
                                        // Finishing removes the form, so back from the messenger
                                        // screen does not return to it.
                                        finish();
                                    } else {
                                        //jsonObject parse and extract error messages.
                                        String msg = jsonObject.getString("errorMessage");
                                        if (msg.equals(G.resources.getString(R.string.undefined_user)))
                                            G.logout(CreateTicketActivity.this);
                                        else
                                            Toast.makeText(G.currentActivity, msg, Toast.LENGTH_LONG).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.i("LOG", "onSuccessResponse: create ticket catch: ", e);
                                    Toast.makeText(G.currentActivity, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                                }
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, String responseString) {
                            waitDialog.dismiss();
                            Log.i("LOG", "onFailureResponse: create ticket: " + responseString);
                            Toast.makeText(G.currentActivity, G.resources.getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
                        }
                    });
        } else {
            String msg = G.resources.getString(R.string.no_internet_access) + "\n" +
                    G.resources.getString(R.string.check_connection);
            Toast.makeText(G.currentActivity, msg, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Checks the title before the message, so only the first empty field gets a toast; the text is
     * not trimmed, so whitespace alone counts as filled.
     */
    private boolean validateFields(String title, String message) {
        if (title.equals("")) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_title), Toast.LENGTH_LONG).show();
            return false;
        }

        if (message.equals("")) {
            Toast.makeText(G.currentActivity, G.resources.getString(R.string.fill_message_box), Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }


    private void showWaitDialog() {
        // Not cancelable by back or an outside touch, so only the response callbacks close it.
        waitDialog = new Dialog(G.currentActivity);
        waitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitDialog.setCancelable(false);
        waitDialog.setCanceledOnTouchOutside(false);
        waitDialog.setContentView(R.layout.dialog_wait);
        waitDialog.show();
    }


    @Override
    public void onBackPressed() {
        // With a navigation bar present, back restores the fixed message size and keeps the screen
        // open; without one it finishes.
        if (G.getNavigationBarHeight(this) > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                messageHeight);
            params.setMargins(0, 0, 0, messageBottomMargin);

            messageInput.setLayoutParams(params);
        } else {
            G.isExiting = false;
            finish();

            super.onBackPressed();
        }
    }
}
