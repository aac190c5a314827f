/*
 * Shows support tickets in a RecyclerView, built from six parallel lists where index i of every
 * list describes the same ticket. Each row shows the ticket's date, type, status, number and
 * title, plus a new-message icon when its unread flag is true. A tap on the row's inner layout
 * opens MessengerActivity with that ticket's number and status. Separately, the holder forwards
 * clicks on the whole item to an optional OnItemClickListener along with the adapter position. The
 * row count comes from titles alone, so every other list needs at least as many entries.
 */
package com.brineno.app.charge.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.activity.MessengerActivity;
import com.elmiyou.app.R;

import java.util.List;

public class TicketAdapter extends RecyclerView.Adapter<TicketAdapter.TicketViewHolder> {

    /**
     * The adapter stores the lists passed in rather than copies, so the caller must keep all six
     * the same length.
     */
    private List<String> dates;
    private List<String> types;
    private List<String> situations;
    private List<String> numbers;
    private List<String> titles;
    private List<Boolean> unreadFlags;

    private LayoutInflater inflater;
    /**
     * Optional; while it is null, the holder ignores clicks on the whole item.
     */
    private OnItemClickListener itemClickListener;

    public TicketAdapter(Context context,
                         List<String> dates,
                         List<String> types,
                         List<String> situations,
                         List<String> numbers,
                         List<String> titles,
                         List<Boolean> unreadFlags)
    {
        inflater = LayoutInflater.from(context);
        this.dates = dates;
        this.types= types;
        this.situations = situations;
        this.numbers = numbers;
        this.titles = titles;
        this.unreadFlags = unreadFlags;
    }

    @Override
    public TicketViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return inflateViewHolder(viewGroup,viewType);
    }

    @Override
    public void onBindViewHolder(TicketViewHolder viewHolder, int position) {
        bindTicket(viewHolder,position);
    }

    public TicketViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        View view = inflater.inflate(R.layout.adapter_ticket, viewGroup, false);
        TicketViewHolder holder = new TicketViewHolder(view);
        return holder;
    }

    public void bindTicket(TicketViewHolder viewHolder, int position) {
        // All six lists are read at the same position; a list shorter than titles throws
        // IndexOutOfBoundsException here.
        final String date = dates.get(position);
        String type = types.get(position);
        final String situation = situations.get(position);
        final String number = numbers.get(position);
        String title = titles.get(position);
        boolean unread = unreadFlags.get(position);

        viewHolder.dateView.setText(date);
        viewHolder.typeView.setText(type);
        viewHolder.situationView.setText(situation);
        viewHolder.numberView.setText(number);
        viewHolder.titleView.setText(title);

        viewHolder.ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // number and situation are final copies, so the listener sends this row's values.
                // The activity is started from G.currentActivity, and the message extra is sent
                // empty.
                Intent intent = new Intent(G.currentActivity,
                        MessengerActivity.class);
                intent.putExtra("ticket_id", number);
                intent.putExtra("ticket_status", situation);
                intent.putExtra("message", "");
                G.currentActivity.startActivity(intent);
                G.isSessionCleared = false;
            }
        });
        // Both branches set visibility because holders are reused; without the else, a recycled
        // row could keep another ticket's icon.
        if (unread)
            viewHolder.newMessageIcon.setVisibility(View.VISIBLE);
        else
            viewHolder.newMessageIcon.setVisibility(View.GONE);
    }
    @Override
    public int getItemCount(){
        // The count comes from titles alone, so the other five lists must be at least this long.
        return titles.size();
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


    public class TicketViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener{

        TextView dateView;
        TextView typeView;
        TextView situationView;
        TextView numberView;
        TextView titleView;
        LinearLayout ticketLayout;
        ImageView newMessageIcon;

        TicketViewHolder(View itemView) {
            super(itemView);
            dateView = (TextView) itemView.findViewById(R.id.txtTicketDate);
            typeView = (TextView) itemView.findViewById(R.id.txtTicketType);
            situationView = (TextView) itemView.findViewById(R.id.txtTicketSituation);
            numberView = (TextView) itemView.findViewById(R.id.txtTicketNumber);
            titleView = (TextView) itemView.findViewById(R.id.txtTicketTitle);
            ticketLayout=(LinearLayout)itemView.findViewById(R.id.layoutTicket);
            newMessageIcon=(ImageView)itemView.findViewById(R.id.imgNewMessage);
            // Clicks on the whole item go to itemClickListener, separate from the ticketLayout
            // listener that bindTicket sets.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION, which is -1, while the adapter
            // is updating, and that value is passed on unchanged.
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Lets the caller react to a click on a row, given the clicked view and its adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }
}
