/*
 * Lists campaign report entries as cards in a RecyclerView and lets the host react to a tap on a
 * card's details control. Each view holder finds thirteen text views plus the details view once,
 * and registers itself as that view's click listener. onBindViewHolder copies thirteen string
 * fields of the report at that position into the text views. A click is passed, with the card's
 * current adapter position, to the listener last set through setOnItemClickListener. With none
 * set, clicks do nothing.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

public class ObdIvrReportAdapter extends RecyclerView.Adapter<ObdIvrReportAdapter.ObdIvrReportViewHolder> {

    /**
     * Every view holder reads this at click time, since the holders are inner classes. Setting or
     * replacing it later takes effect on the next click without rebinding.
     */
    onRecylerViewItemClickListener mItemClickListener;
    private ArrayList<ObdIvrReportInfo> ObdIvrInfo;
    Context context;

    public ObdIvrReportAdapter(ArrayList<ObdIvrReportInfo> ObdIvrInfo, Context context) {
        this.ObdIvrInfo = ObdIvrInfo;
        this.context = context;
    }

    public void setOnItemClickListener(ObdIvrReportAdapter.onRecylerViewItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public ObdIvrReportAdapter.ObdIvrReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the card to itself. Parent is still
        // passed so the card's layout params come from it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.obd_ivr_report_cardview, parent, false);

        return new ObdIvrReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ObdIvrReportAdapter.ObdIvrReportViewHolder holder, int position) {

        ObdIvrReportInfo info = ObdIvrInfo.get(position);
        holder.vIvrId.setText(info.getIvrId());
        holder.vCampaignType.setText(info.getCampaign_type());
        holder.vDatetime.setText(info.getDatetime());
        holder.vstatus.setText(info.getStatus());
        holder.vanswered.setText(info.getAnswered());
        holder.vnot_answered.setText(info.getNot_answered());
        holder.vdnd.setText(info.getDnd());
        holder.vinvalid.setText(info.getInvalid());
        holder.vTotalNumbers.setText(info.getTotal_numbers());
        holder.vcampaign_name.setText(info.getCampaign_name());
        holder.vIvrName.setText(info.getIvr_name());
        holder.vScheduleTime.setText(info.getSchedule_time());
        holder.vParallelCalls.setText(info.getParallel_calls());

    }

    @Override
    public int getItemCount() {
        return ObdIvrInfo.size();
    }

    /**
     * Inner rather than static, so onClick can reach the adapter's listener field.
     */
    protected class ObdIvrReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        protected TextView vIvrId;
        protected TextView vCampaignType;
        protected TextView vDatetime;
        protected TextView vstatus;
        protected TextView vanswered;
        protected TextView vnot_answered;
        protected TextView vdnd;
        protected TextView vinvalid;
        protected TextView vTotalNumbers;
        protected TextView vcampaign_name;
        protected TextView vScheduleTime;
        protected TextView vParallelCalls;
        protected TextView vIvrName;
        protected TextView detailsButton;

        public ObdIvrReportViewHolder(View itemView) {
            super(itemView);

            vIvrId = itemView.findViewById(R.id.obd_ivr_id_edit_text);
            vCampaignType = itemView.findViewById(R.id.obd_ivr_campaign_type_edit_text);
            vDatetime = itemView.findViewById(R.id.obd_ivr_datetime_edit_text);
            vstatus = itemView.findViewById(R.id.obd_ivr_status_edit_text);
            vanswered = itemView.findViewById(R.id.obd_ivr_answered_edit_text);
            vnot_answered = itemView.findViewById(R.id.obd_ivr_not_answered_edit_text);
            vdnd = itemView.findViewById(R.id.obd_ivr_dnd_edit_text);
            vinvalid = itemView.findViewById(R.id.obd_ivr_invalid_edit_text);
            vTotalNumbers = itemView.findViewById(R.id.obd_ivr_total_numbers_edit_text);
            vcampaign_name = itemView.findViewById(R.id.obd_ivr_campaign_name_edit_text);
            vScheduleTime = itemView.findViewById(R.id.obd_ivr_scheduled_time_edit_text);
            vParallelCalls = itemView.findViewById(R.id.obd_ivr_parallel_calls_edit_text);
            vIvrName = itemView.findViewById(R.id.obd_ivr_ivrname_edit_text);
            detailsButton = itemView.findViewById(R.id.obd_ivr_details);
            // One listener per holder, registered once at creation. The row is worked out at click
            // time, so a recycled holder reports its new row.
            detailsButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION (-1) when the data has
                // changed and layout has not caught up, so the listener must check the position
                // before indexing its list. The view passed is the details view, not the whole
                // card.
                mItemClickListener.onItemClickListener(v, getAdapterPosition());
            }
        }
    }

    public interface onRecylerViewItemClickListener {

        public void onItemClickListener(View view, int position);
    }
}
