package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter that shows the IVR queue report.
 * <p>
 * onCreateViewHolder - this sets the resource layout file for each individual items of the
 * RecyclerView.
 * <p>
 * onBindViewHolder - this function is used to do the data mapping for each items of the
 * RecyclerView.
 */

public class IvrQueueReportAdapter extends RecyclerView.Adapter<IvrQueueReportAdapter.IvrQueueReportViewHolder> {

    /* List of objects shown by the RecyclerView. */
    private ArrayList<IvrQueueReportInfo> IvrQueueInfo;
    Context context;

    /**
     * Stored but never invoked, because no view in this holder has a click listener.
     */
    onRecylerViewItemClickListener mItemClickListener;

    /**
     * The list reference is kept, so later edits need an adapter notification.
     */
    public IvrQueueReportAdapter(ArrayList<IvrQueueReportInfo> list, Context context) {
        this.IvrQueueInfo = list;
        this.context =context;
    }


    //This a custom ViewHolder for this adapter to bind the views
    public class IvrQueueReportViewHolder extends RecyclerView.ViewHolder {

        protected TextView  vIvrId;
        protected TextView vChannelId, vType, vNumber, vQueueStatus;

        public IvrQueueReportViewHolder(View v) {
            super(v);
            // No cast is needed, since findViewById is generic in current AndroidX and SDK levels.
            vIvrId = v.findViewById(R.id.iq_id_edit_text);
            vChannelId = v.findViewById(R.id.iq_channel_id_edit_text);
            vType = v.findViewById(R.id.iq_type_edit_text);
            vNumber = v.findViewById(R.id.iq_number_edit_text);
            vQueueStatus = v.findViewById(R.id.iq_status_edit_text);

        }


    }


    @Override
    public IvrQueueReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ivr_queue_report_cardview,parent,false);
        //returning our view file to the populating function for the items of the RecyclerView
        return new IvrQueueReportViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IvrQueueReportViewHolder holder, int position) {
        // The index must be below getItemCount(); changing the list without notification can break
        // this.
        IvrQueueReportInfo ivr_queue_info = IvrQueueInfo.get(position);
        holder.vIvrId.setText(ivr_queue_info.getIvrId());
        holder.vChannelId.setText(ivr_queue_info.getchannelId());
        holder.vType.setText(ivr_queue_info.gettype());
        holder.vNumber.setText(ivr_queue_info.getnumber());
        holder.vQueueStatus.setText(ivr_queue_info.getStatus());

    }

    @Override
    public int getItemCount() {
        // An empty list yields no rows; a null list throws.
        return IvrQueueInfo.size();
    }

    /* Callback for clicks on an item. */
    public interface onRecylerViewItemClickListener {
        void onItemClickListener(View view, int position);
    }
    public void setOnItemClickListener(onRecylerViewItemClickListener mItemClickListener) {
       this.mItemClickListener = mItemClickListener;
    }


}
