/*
 * Shows internet packages as list rows and reports a tapped package by local broadcast. getView
 * recycles rows through PackageViewHolder, whose bind fills the duration, formatted price, day and
 * night volumes and extra text, and sets the click handler. The broadcast carries the package's
 * fields under the "internet_package" action. Only a receiver registered with
 * LocalBroadcastManager for that action learns the choice, and the adapter itself keeps no
 * selection.
 */
package com.brineno.app.charge.adapter;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.InternetPackage;
import com.elmiyou.app.R;

import java.util.ArrayList;

public class PackageAdapter extends ArrayAdapter<InternetPackage> {

    public PackageAdapter(ArrayList<InternetPackage> packageArrayList) {
        super(G.appContext, R.layout.adapter_package, packageArrayList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        InternetPackage internetPackage = getItem(position);

        PackageViewHolder viewHolder;

        // bind sets every view each time, so a reused row shows nothing of its previous package.
        if (convertView == null) {

            convertView = G.layoutInflater.inflate(R.layout.adapter_package, parent, false);

            viewHolder = new PackageViewHolder(convertView);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (PackageViewHolder) convertView.getTag();
        }

        viewHolder.bind(this, internetPackage, position);

        return convertView;

    }

    private static class PackageViewHolder {
        private TextView durationText;
        private TextView priceText;
        private TextView dayVolumeText;
        private TextView nightVolumeText;
        private TextView otherText;
        private LinearLayout rootLayout;
        private LinearLayout otherLayout;

        public PackageViewHolder(View view) {

            durationText = (TextView) view.findViewById(R.id.txtDialogDuration);
            priceText = (TextView) view.findViewById(R.id.txtDialogPrice);
            dayVolumeText = (TextView) view.findViewById(R.id.txtDialogDayVolume);
            nightVolumeText = (TextView) view.findViewById(R.id.txtDialogNightVolume);
            otherText = (TextView) view.findViewById(R.id.txtDialogOther);
            rootLayout = (LinearLayout) view.findViewById(R.id.layoutRoot);
            otherLayout = (LinearLayout) view.findViewById(R.id.layoutDialogOther);

        }

        public void bind(final ArrayAdapter<InternetPackage> adapter, final InternetPackage internetPackage, final int position) {

            durationText.setText(internetPackage.duration);
            // The row shows the price through G.formatAmount, while the broadcast below sends the
            // raw value.
            priceText.setText(G.formatAmount(internetPackage.price));
            dayVolumeText.setText(internetPackage.dayVolume);
            nightVolumeText.setText(internetPackage.nightVolume);
            otherText.setText(internetPackage.other);
            // otherVisibility goes straight to setVisibility, so it must hold one of View's
            // visibility constants.
            otherLayout.setVisibility(internetPackage.otherVisibility);

            rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A receiver must register for this action string; a LocalBroadcastManager
                    // broadcast stays within the app's process.
                    Intent returnIntent = new Intent("internet_package");

                    returnIntent.putExtra("duration", internetPackage.duration);
                    returnIntent.putExtra("price", internetPackage.price);
                    returnIntent.putExtra("day_volume", internetPackage.dayVolume);
                    returnIntent.putExtra("night_volume", internetPackage.nightVolume);
                    returnIntent.putExtra("other", internetPackage.other);
                    returnIntent.putExtra("package_id", internetPackage.packageId);
                    // package_id and ussd_code go out with the broadcast even though the row does
                    // not show them.
                    returnIntent.putExtra("ussd_code", internetPackage.ussdCode);

                    LocalBroadcastManager.getInstance(G.appContext).sendBroadcast(returnIntent);
                }
            });

        }

    }
}
