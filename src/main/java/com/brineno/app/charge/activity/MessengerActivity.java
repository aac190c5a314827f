/*
 * Builds the ticket screen on top of the action bar that PurchaseActivity supplies. The logo area
 * becomes a back control that vibrates for 30 ms and closes the screen. The three ticket values
 * come from the launching intent's extras.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.elmiyou.app.R;

/**
 * The conversation screen of one support ticket. It shows the ticket id, its status and the
 * message it was opened with; an empty status or message is hidden.
 */
public class MessengerActivity extends PurchaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messenger);
        // The logoText, drawerIcon, backIcon and logoLayout fields are used right after this call,
        // so it must come first.
        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.support_info));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);

                G.isSessionCleared = false;
                finish();
            }
        });

        // The "" defaults mean showIfNotEmpty never gets null, whether the extras bundle is
        // missing or only one of its keys is. Without them, text.equals would throw.
        String ticketId = "", ticketStatus = "", message = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ticketId = bundle.getString("ticket_id", "");
            ticketStatus = bundle.getString("ticket_status", "");
            message = bundle.getString("message", "");
        }

        TextView ticketIdText = (TextView) findViewById(R.id.txtTicketId);
        TextView ticketStatusText = (TextView) findViewById(R.id.txtTicketStatus);
        TextView messageText = (TextView) findViewById(R.id.txtMessage);

        ticketIdText.setText(ticketId);
        showIfNotEmpty(ticketStatusText, ticketStatus);
        showIfNotEmpty(messageText, message);
    }


    /**
     * The text is set even when the view is hidden. Only the exact empty string hides it, so a
     * status of spaces stays visible.
     */
    private void showIfNotEmpty(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.equals("") ? View.GONE : View.VISIBLE);
    }
}
