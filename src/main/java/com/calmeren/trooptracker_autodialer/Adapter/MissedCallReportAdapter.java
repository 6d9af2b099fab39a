/*
 * Feeds a RecyclerView with one card per entry of a list of missed-call records. The item count is
 * the list's size. Each view holder inflates a card once and caches its six text views, so binding
 * a recycled card only copies the record's six strings into them.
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

public class MissedCallReportAdapter extends RecyclerView.Adapter<MissedCallReportAdapter.MissedCallReportViewHolder> {

    onRecylerViewItemClickListener mItemClickListener;
    /**
     * The caller's own list, held without copying. Edits to it show only after the RecyclerView is
     * told the data changed, and shrinking it without that notice makes get(position) throw.
     */
    private ArrayList<MissedCallReportInfo> MissedInfo;
    Context context;

    public MissedCallReportAdapter(ArrayList<MissedCallReportInfo> MissedInfo, Context context) {
        this.MissedInfo = MissedInfo;
        this.context = context;
    }

    public void setOnItemClickListener(MissedCallReportAdapter.onRecylerViewItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    @Override
    public MissedCallReportAdapter.MissedCallReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView attaches the card itself and rejects a view
        // that already has a parent. Passing parent still gives the card its layout params.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.missedcall_report_cardview, parent, false);

        return new MissedCallReportAdapter.MissedCallReportViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MissedCallReportAdapter.MissedCallReportViewHolder holder, int position) {

        MissedCallReportInfo info = MissedInfo.get(position);
        // Each value goes to the text view found for the matching id in the view holder, so a new
        // column needs a field there and a setText here.
        holder.vFrom.setText(info.getfrom());
        holder.vDateTime.setText(info.getdateTime());
        holder.vstatus.setText(info.getStatus());
        holder.vChannel.setText(info.getChannel());
        holder.vCircle.setText(info.getCircle());
        holder.vOperator.setText(info.getOperator());



    }

    @Override
    public int getItemCount() {
        return MissedInfo.size();
    }

    public class MissedCallReportViewHolder extends RecyclerView.ViewHolder {

        protected TextView vFrom;
        protected TextView vDateTime;
        protected TextView vstatus;
        protected TextView vChannel;
        protected TextView vCircle;
        protected TextView vOperator;



        public MissedCallReportViewHolder(View itemView) {
            super(itemView);

            vFrom =  itemView.findViewById(R.id.missedcall_caller_edit_text);
            vDateTime =  itemView.findViewById(R.id.missedcall_datetime_edit_text);
            vstatus = itemView.findViewById(R.id.missedcall_status_edit_text);
            vChannel = itemView.findViewById(R.id.missedcall_channel_edit_text);
            vCircle = itemView.findViewById(R.id.missedcall_circle_edit_text);
            vOperator = itemView.findViewById(R.id.missedcall_operator_edit_text);

        }


    }

    public interface onRecylerViewItemClickListener {

        public void onItemClickListener(View view, int position);
    }
}
