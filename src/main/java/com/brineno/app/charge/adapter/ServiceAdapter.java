/*
 * Lists operator services, each shown with its title on a background drawable chosen by operator.
 * A tap vibrates for 30 ms and starts ServiceDetailsActivity, passing the service's values, title,
 * operator name and service lists as extras. Rows are reused through a holder kept in the view
 * tag.
 */
package com.brineno.app.charge.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.ServiceDetailsActivity;
import com.brineno.app.charge.model.ServiceItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

public class ServiceAdapter extends ArrayAdapter<ServiceItem> {

    public ServiceAdapter(ArrayList<ServiceItem> services) {
        super(G.appContext, R.layout.adapter_operator_services, services);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ServiceItem service = getItem(position);
        ServiceHolder holder = null;

        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_operator_services, parent, false);
            holder = new ServiceHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (ServiceHolder) convertView.getTag();

        holder.bind(this, service, position);
        return convertView;
    }


    private static class ServiceHolder {
        public TextView kind;
        public LinearLayout content;
        /**
         * Each click creates a new intent and overwrites this field.
         */
        Intent intent;

        public ServiceHolder(View v) {
            kind = (TextView) v.findViewById(R.id.txtServiceKind);
            content = (LinearLayout) v.findViewById(R.id.layoutContent);
        }

        public void bind(ArrayAdapter<ServiceItem> adapter, final ServiceItem service, int position) {
            kind.setText(service.title);
            Drawable drawable = null;
            // An operator name other than mci, mtn or rtl leaves drawable null, so the row ends up
            // with no background.
            switch (service.operatorName) {
                case "mci":
                    drawable = G.resources.getDrawable(R.drawable.button_mci_collapse_border);
                    break;
                case "mtn":
                    drawable = G.resources.getDrawable(R.drawable.button_mtn_collapse_border);
                    break;
                case "rtl":
                    drawable = G.resources.getDrawable(R.drawable.button_rtl_collapse_border);
                    break;
            }
            // setBackground exists only from Jelly Bean (API 16) on, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                content.setBackgroundDrawable(drawable);
            else
                content.setBackground(drawable);
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calling vibrate requires the VIBRATE permission.
                    Vibrator vibrator = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(30);
                    // The activity is started from G.baseContext rather than an activity, which is
                    // why NEW_TASK is added below.
                    intent = new Intent(G.baseContext, ServiceDetailsActivity.class);
                    intent.putExtra("values", service.values);
                    intent.putExtra("title", service.title);
                    intent.putExtra("operatorName", service.operatorName);
                    intent.putExtra("operatorServices", service.operatorServices);
                    intent.putExtra("operatorServicesName", service.operatorServicesName);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    G.baseContext.startActivity(intent);
                    G.isSessionCleared = false;
                }
            });
        }
    }
}
