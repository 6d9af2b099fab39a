/*
 * Shows a list of campaign entries as cards in a RecyclerView and reports taps on each card's play
 * button to a listener set by the host. Binding writes five strings from the entry into the card.
 * It shows the play button only for a queued entry whose total pending is not "0". Clicks go
 * through the view holder, which looks up the adapter's listener and the card's position when
 * tapped.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ClientInfoViewHolder> {

    onRecylerViewItemClickListener mItemClickListener;
    private ArrayList<ClientInfo> clientInfo;
    Context context;

    public RecyclerViewAdapter(ArrayList<ClientInfo> clientInfo, Context context) {
        this.clientInfo = clientInfo;
        this.context = context;
    }

    public void setOnItemClickListener(onRecylerViewItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public int getItemCount() {
        return clientInfo.size();
    }

    @Override
    public void onBindViewHolder(ClientInfoViewHolder holder, int position) {
        ClientInfo info = clientInfo.get(position);
        holder.vcampaignname.setText(info.getcampaignname());
        holder.vstatus.setText(info.getStatus());
        holder.vpending.setText(info.getPending());
        holder.vcreated_at.setText(info.getCreatedAt());
        holder.vtotalpending.setText(info.getTotalPending());
        // Both branches set visibility because holders are recycled, and a button left visible
        // from an earlier row would otherwise stay. Example: status "queued" with total pending
        // "12" shows the button, while "queued" with "0", or any other status, hides it. The test
        // is an exact text match, so "00" still counts as pending, and a null status or total
        // pending throws here.
        if (info.getStatus().equals("queued") && !info.getTotalPending().equals("0")) {
            holder.vplayButton.setVisibility(View.VISIBLE);
        } else
            holder.vplayButton.setVisibility(View.GONE);
        
    }

    @Override
    public ClientInfoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_layout, parent, false);

        return new ClientInfoViewHolder(view);
    }

    public class ClientInfoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView vcampaignname;
        protected TextView vstatus;
        protected TextView vpending;
        protected TextView vtotalpending;
        protected Button vplayButton;
        protected TextView vcreated_at;

        public ClientInfoViewHolder(View itemView) {
            super(itemView);

            vcampaignname = itemView.findViewById(R.id.campaign_edit_text);
            vstatus = itemView.findViewById(R.id.status_edit_text);
            vpending = itemView.findViewById(R.id.pending_text);
            vtotalpending = itemView.findViewById(R.id.ad_total_pending_text);
            vplayButton = itemView.findViewById(R.id.play_button);
            vcreated_at = itemView.findViewById(R.id.ad_created_at_text);
            vplayButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            if (mItemClickListener != null) {
                // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while an update awaits
                // layout, so the listener should check it before indexing the list. The view
                // passed is the play button.
                mItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        }
    }

    public interface onRecylerViewItemClickListener {

        public void onItemClickListener(View view, int position);
    }
}
