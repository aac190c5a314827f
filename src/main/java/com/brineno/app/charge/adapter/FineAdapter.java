/*
 * Lists traffic fines, with each row showing location, kind, type, amount and date. A tap stores
 * the fine's tracking, bill and payment ids in fields of G and opens BillActivity to pay it. Rows
 * are reused through a holder kept in the view tag, the same as in the other adapters.
 */
package com.brineno.app.charge.adapter;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.BillActivity;
import com.brineno.app.charge.model.FineItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

public class FineAdapter extends ArrayAdapter<FineItem> {

    public FineAdapter(ArrayList<FineItem> fines) {
        super(G.appContext, R.layout.adapter_car_fine, fines);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FineItem fine = getItem(position);
        FineHolder holder = null;

        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_car_fine, parent, false);
            holder = new FineHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (FineHolder) convertView.getTag();

        holder.bind(this, fine, position);
        return convertView;
    }


    private static class FineHolder {
        TextView location, kind, amount, dateTime, type;
        LinearLayout layout;

        public FineHolder(View v) {
            location = (TextView) v.findViewById(R.id.txtFineLocation);
            kind = (TextView) v.findViewById(R.id.txtFineKind);
            amount = (TextView) v.findViewById(R.id.txtAmount);
            dateTime = (TextView) v.findViewById(R.id.txtDateTime);
            type = (TextView) v.findViewById(R.id.txtFineType);
            layout = (LinearLayout) v.findViewById(R.id.layoutCarFine);
        }

        public void bind(ArrayAdapter<FineItem> fines, final FineItem fine, int position) {
            // The location text joins city, district and type, so the type appears here and again
            // in its own view.
            location.setText(fine.city + " - " + fine.district + " - " + fine.type);
            kind.setText(fine.kind);
            type.setText(fine.type);
            // The last character of amount is cut off before formatting and the switch to Persian
            // digits. For example, "125000" is formatted as "12500". An empty amount makes
            // substring(0, -1) throw.
            amount.setText(G.toPersianDigits(G.formatAmount(fine.amount.substring(0, fine.amount.length() - 1))));
            dateTime.setText(G.toPersianDigits(fine.dateTime));
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BillActivity receives these ids through fields of G rather than intent
                    // extras, so they are set before the activity is started.
                    G.fineTrackingCode = fine.trackingCode;
                    G.lastBillId = fine.billId;
                    G.lastPaymentId = fine.paymentId;
                    Intent intent = new Intent(G.currentActivity, BillActivity.class);
                    intent.putExtra("activity_name", G.resources.getString(R.string.pay_car_fine));
                    G.currentActivity.startActivity(intent);
                    G.progressDialog.dismiss();
                }
            });
        }
    }
}
