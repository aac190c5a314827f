/*
 * Shows the about screen: the action bar shows the about title with a back icon in place of the
 * drawer icon, and a tap on the logo area vibrates for 30 ms and closes the screen. A tap on the
 * site row opens G.siteUrl in whatever app handles ACTION_VIEW. The version label reads
 * versionName from the package manager, and the body renders G.aboutUs as HTML. Both exits, the
 * logo tap and the back key, set G.isSessionCleared to false.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.customview.NaskhTextView;
import com.elmiyou.app.R;

public class AboutUsActivity extends PurchaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_about);
        setupActionBar();
        logoText.setText(G.appContext.getString(R.string.aboutUs));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);
        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Vibrator v = (Vibrator) G.appContext.getSystemService
                        (Context.VIBRATOR_SERVICE);
                v.vibrate(30);
                finish();
                G.isSessionCleared = false;
            }
        });

        NaskhTextView txtLink = (NaskhTextView) findViewById(R.id.txtAboutUsLink);
        NaskhTextView txtVersion = (NaskhTextView) findViewById(R.id.txtAboutVersion);
        TextView txtAboutUs = (TextView) findViewById(R.id.txtAboutUsText);
        findViewById(R.id.lnrGoToSite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                        G.siteUrl));
                startActivity(browserIntent);
            }
        });
        // Stays empty if the package lookup throws, so the label then shows only the version
        // prefix and its two spaces.
        String appVersion = "";

        try {
            appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }

        txtLink.setText(G.appName);
        txtVersion.setText(getString(R.string.version) + "  " + appVersion);

        // Html.fromHtml turns the markup in G.aboutUs into styled text, so tags are not shown as
        // raw characters.
        txtAboutUs.setText(Html.fromHtml(G.aboutUs));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        G.isSessionCleared = false;
    }
}
