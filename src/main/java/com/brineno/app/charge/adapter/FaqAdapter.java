/*
 * Shows FAQ items as rows whose title button opens or closes the description. getView reuses a
 * recycled row's FaqHolder through the view tag. bind restores each row from faq.expanded, so the
 * open state follows the item rather than the recycled view, and the click listener updates both
 * the view and that flag.
 */
package com.brineno.app.charge.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.model.FaqItem;
import com.elmiyou.app.R;

import java.util.ArrayList;

public class FaqAdapter extends ArrayAdapter<FaqItem> {

    public FaqAdapter(ArrayList<FaqItem> faqs) {
        super(G.appContext, R.layout.adapter_frequently_questions, faqs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FaqItem faq = getItem(position);
        FaqHolder holder = null;

        // A new row is inflated only when there is no recycled view, and its holder is stored as
        // the tag so that later calls skip the findViewById lookups.
        if (convertView == null) {
            convertView = G.layoutInflater.inflate(R.layout.adapter_frequently_questions, parent, false);
            holder = new FaqHolder(convertView);
            convertView.setTag(holder);
        } else
            holder = (FaqHolder) convertView.getTag();

        holder.bind(this, faq, position);
        return convertView;
    }


    private static class FaqHolder {
        public TextView description;
        public Button title;

        public FaqHolder(View v) {
            description = (TextView) v.findViewById(R.id.txtDescription);
            title = (Button) v.findViewById(R.id.btnTitle);
        }

        public void bind(ArrayAdapter<FaqItem> adapter, final FaqItem faq, int position) {
            title.setText(faq.title);
            description.setText(faq.description);
            // The state is set from the item on every bind because a recycled row may still show
            // another item's state.
            if (faq.expanded) {
                description.setVisibility(View.VISIBLE);
                title.setBackgroundResource(R.drawable.button_background_expand);
            } else {
                description.setVisibility(View.GONE);
                title.setBackgroundResource(R.drawable.button_background_collapse);
            }
            // A new listener is attached on each bind, so it always refers to the item currently
            // bound to the row.
            title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The toggle decides from the current visibility, not the flag. INVISIBLE is
                    // treated like open, so a tap collapses the row.
                    switch (description.getVisibility()) {
                        case View.GONE:
                            faq.expanded = true;
                            description.setVisibility(View.VISIBLE);
                            title.setBackgroundResource(R.drawable.button_background_expand);
                            break;
                        case View.VISIBLE:
                        case View.INVISIBLE:
                            faq.expanded = false;
                            description.setVisibility(View.GONE);
                            title.setBackgroundResource(R.drawable.button_background_collapse);
                            break;
                    }
                }
            });
        }
    }
}
