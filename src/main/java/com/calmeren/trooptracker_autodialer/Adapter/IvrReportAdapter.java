package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

/**
 * RecyclerView adapter that shows the IVR call report.
 * <p>
 * onCreateViewHolder - this sets the resource layout file for each individual items of the
 * RecyclerView.
 * <p>
 * onBindViewHolder - this function is used to do the data mapping for each items of the
 * RecyclerView.
 */

public class IvrReportAdapter extends RecyclerView.Adapter<IvrReportAdapter.IvrReportViewHolder> {

    /* List of objects shown by the RecyclerView. */
    private ArrayList<IvrReportInfo> IvrInfo;
    Context context;

    /**
     * Null until set; recording-button taps are dropped while it is null.
     */
    onRecylerViewItemClickListener mItemClickListener;

    public IvrReportAdapter(ArrayList<IvrReportInfo> list,  Context context) {
        this.IvrInfo = list;
        this.context =context;
    }


    //This is a custom ViewHolder for this adapter to bind the views
    public class IvrReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView vIvrId, vCaller, vDateTime, vDuration,vAgent, vstatus, vExtension, vCredits, vChannel, vCircle, vOperator;
        /**
         * The only clickable view in the row; its visibility depends on the duration.
         */
        protected ImageView ivr_recording_btn;

        public IvrReportViewHolder(View v) {
            super(v);

            vIvrId = v.findViewById(R.id.ivr_id_edit_text);
            vCaller = v.findViewById(R.id.ivr_caller_edit_text);
            vDateTime = v.findViewById(R.id.ivr_datetime_edit_text);

            vDuration = v.findViewById(R.id.ivr_duration_edit_text);
            vAgent = v.findViewById(R.id.ivr_agent_edit_text);
            vstatus = v.findViewById(R.id.ivr_status_edit_text);

            vExtension = v.findViewById(R.id.ivr_extension_edit_text);

            vCredits = v.findViewById(R.id.ivr_credits_edit_text);
            vChannel = v.findViewById(R.id.ivr_channel_edit_text);

            vCircle = v.findViewById(R.id.ivr_circle_edit_text);
            vOperator = v.findViewById(R.id.ivr_operator_edit_text);

            ivr_recording_btn = v.findViewById(R.id.ivr_recording_play);

            // Set once per holder; the same listener serves every row the holder is later bound
            // to.
            ivr_recording_btn.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if(mItemClickListener != null){
                // May pass NO_POSITION (-1) if the row is mid-removal, so receivers should check
                // for it before using the position.
                mItemClickListener.onItemClickListener(view, getAdapterPosition());
            }
        }

    }


    @Override
    public IvrReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Creating a view layout from the resource (model) layout file.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ivr_report_cardview,parent,false);
        //returning our view file to the populating function for the items of the RecyclerView
        return new IvrReportViewHolder(v);
    }

    @Override
    public void onBindViewHolder(IvrReportViewHolder holder, int position) {
        IvrReportInfo ivr_info = IvrInfo.get(position);
        holder.vIvrId.setText(ivr_info.getIvrId());
        holder.vCaller.setText(ivr_info.getCaller());
        holder.vDateTime.setText(ivr_info.getdateTime());
        holder.vDuration.setText(ivr_info.getduration());
        holder.vAgent.setText(ivr_info.getagent());
        holder.vstatus.setText(ivr_info.getStatus());
        holder.vExtension.setText(ivr_info.getextension());
        holder.vCredits.setText(ivr_info.getCredits());
        holder.vChannel.setText(ivr_info.getChannel());
        holder.vCircle.setText(ivr_info.getCircle());
        holder.vOperator.setText(ivr_info.getOperator());

        // Calls with no duration have no recording to play
        if(ivr_info.getduration().equals("0")){
            // Both branches set visibility, because a recycled holder may still be GONE from an
            // earlier zero-duration row.
            holder.ivr_recording_btn.setVisibility(View.GONE);

        }else{
            holder.ivr_recording_btn.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public int getItemCount() {
        // An empty list shows nothing; null throws.
        return IvrInfo.size();
    }



    /* Callback for clicks on the recording button of an item. */
    public interface onRecylerViewItemClickListener {
        /**
         * The view is the recording button; the position indexes this adapter's list.
         */
        void onItemClickListener(View view, int position);
    }
    public void setOnItemClickListener(onRecylerViewItemClickListener mItemClickListener) {
       this.mItemClickListener = mItemClickListener;
    }


}
