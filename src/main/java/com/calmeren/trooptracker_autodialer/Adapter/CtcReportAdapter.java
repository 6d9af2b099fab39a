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
 * RecyclerView adapter that shows the click-to-call report.
 * <p>
 * onCreateViewHolder - this sets the resource layout file for each individual items of the
 * RecyclerView.
 * <p>
 * onBindViewHolder - this function is used to do the data mapping for each items of the
 * RecyclerView.
 */

public class CtcReportAdapter extends RecyclerView.Adapter<CtcReportAdapter.CtcReportViewHolder> {

    /* List of objects shown by the RecyclerView. */
    private ArrayList<CtcReportInfo> CtcInfo;
    Context context;

    /**
     * Declared and settable, but no view in this adapter registers a click handler, so the
     * listener is never called.
     */
    onRecylerViewItemClickListener mItemClickListener;

    /**
     * The list is kept by reference, so outside changes need a notify call to appear.
     */
    public CtcReportAdapter(ArrayList<CtcReportInfo> list,  Context context) {
        this.CtcInfo = list;
        this.context =context;
    }


    //This is a custom ViewHolder for this adapter to bind the views
    public class CtcReportViewHolder extends RecyclerView.ViewHolder {

        /**
         * Each field is rewritten on every bind, so recycled rows carry no stale text.
         */
        protected TextView vCtcId, vFromNumber, vToNumber,vTime,  vstatus, vFromAnswerTime, vToAnswerTime;

        public CtcReportViewHolder(View v) {
            super(v);

            vCtcId = v.findViewById(R.id.ctc_id_edit_text);
            vFromNumber = v.findViewById(R.id.ctc_from_number_edit_text);
            vToNumber = v.findViewById(R.id.ctc_to_number_edit_text);

            vFromAnswerTime = v.findViewById(R.id.ctc_from_answer_time_edit_text);
            vTime = v.findViewById(R.id.ctc_time_edit_text);
            vstatus = v.findViewById(R.id.ctc_status_edit_text);
            vToAnswerTime = v.findViewById(R.id.ctc_to_answer_time_edit_text);

        }

    }


    @Override
    public CtcReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        //Creating a view layout from the resource (model) layout file.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ctc_report_cardview,parent,false);
        //returning our view file to the populating function for the items of the RecyclerView
        return new CtcReportViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CtcReportViewHolder holder, int position) {
        // The position is valid only while the list matches what the adapter last reported to
        // RecyclerView.
        CtcReportInfo ctc_info = CtcInfo.get(position);
        holder.vCtcId.setText(ctc_info.getctcId());
        holder.vFromNumber.setText(ctc_info.getfromNumber());
        holder.vToNumber.setText(ctc_info.gettoNumber());
        holder.vTime.setText(ctc_info.gettime());
        holder.vstatus.setText(ctc_info.getStatus());
        holder.vFromAnswerTime.setText(ctc_info.getfromAnswerTime());
        holder.vToAnswerTime.setText(ctc_info.gettoAnswerTime());
    }

    @Override
    public int getItemCount() {
        // Zero rows for an empty list; a null list would throw.
        return CtcInfo.size();
    }

    /* Callback for clicks on an item. */
    public interface onRecylerViewItemClickListener {
        void onItemClickListener(View view, int position);
    }
    public void setOnItemClickListener(onRecylerViewItemClickListener mItemClickListener) {
       this.mItemClickListener = mItemClickListener;
    }


}
