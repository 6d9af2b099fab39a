/*
 * Shows IVR call records in a RecyclerView, one card per AgentIvrReportInfo. Each card's text
 * views are filled from the record at that position, and the record's duration decides whether its
 * play button shows. Play-button clicks go through the ViewHolder to the listener set with
 * setOnItemClickListener. That listener receives only the view and the adapter position, so it
 * must look up the record itself.
 */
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

public class AgentIvrReportAdapter extends RecyclerView.Adapter<AgentIvrReportAdapter.AgentIvrReportViewHolder> {
    Context context;
    /**
     * The caller's list is kept by reference, not copied. After changing it, the caller must
     * notify the adapter before rows update.
     */
    private ArrayList<AgentIvrReportInfo> IvrInfo;
    /**
     * Null until setOnItemClickListener is called; clicks before then are ignored.
     */
    onRecylerViewItemClickListener mItemClickListener;


    public AgentIvrReportAdapter(ArrayList<AgentIvrReportInfo> agentIvrReportInfos, Context c) {
        IvrInfo=agentIvrReportInfos;
        context=c;

    }
    public void setOnItemClickListener(AgentIvrReportAdapter.onRecylerViewItemClickListener listener) {
        this.mItemClickListener = listener;
    }
    @Override
    public AgentIvrReportAdapter.AgentIvrReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v;
        // attachToRoot is false because RecyclerView adds the view itself. parent is still passed
        // so the card gets layout params from it.
        v = LayoutInflater.from(parent.getContext()).inflate(R.layout.agent_ivr_report_cardview, parent, false);
        return new AgentIvrReportViewHolder(v);
    }


    @Override
    public void onBindViewHolder(AgentIvrReportAdapter.AgentIvrReportViewHolder holder, int position) {

        AgentIvrReportInfo iCurrent = IvrInfo.get(position);

        holder.vIvrId.setText(iCurrent.getIvrId());
        holder.vCaller.setText(iCurrent.getCaller());
        holder.vDateTime.setText(iCurrent.getdateTime());
        holder.vDuration.setText(iCurrent.getduration());
        holder.vAgent.setText(iCurrent.getagent());
        holder.vstatus.setText(iCurrent.getStatus());
        holder.vExtension.setText(iCurrent.getextension());
        holder.vCredits.setText(iCurrent.getCredits());
        holder.vChannel.setText(iCurrent.getChannel());
        holder.vCircle.setText(iCurrent.getCircle());
        holder.vOperator.setText(iCurrent.getOperator());

        // A row whose duration is exactly "0 Sec" (the fragment appends " Sec") hides its play
        // button. Both branches set the visibility because holders are recycled and may keep an
        // earlier row's state.
        if(iCurrent.getduration().equals("0 Sec")){
            holder.recording_btn.setVisibility(View.GONE);
        }
        else{
            holder.recording_btn.setVisibility(View.VISIBLE);
        }



    }

    @Override
    public int getItemCount() {
        return IvrInfo.size();
    }

    /**
     * Not static, so onClick can read the adapter's mItemClickListener.
     */
    public class AgentIvrReportViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        protected TextView vIvrId,vCaller,vDateTime,vDuration,vAgent,vstatus,vExtension,vCredits,vChannel,vCircle,vOperator;
        protected ImageView recording_btn;

        public  AgentIvrReportViewHolder(View v) {
            super(v);
            vIvrId = v.findViewById(R.id.ivr_id_edit_text);
            vCaller = v.findViewById(R.id.ivr_caller_edit_text);
            vDateTime= v.findViewById(R.id.ivr_datetime_edit_text);
            vDuration = v.findViewById(R.id.ivr_duration_edit_text);
            vAgent = v.findViewById(R.id.ivr_agent_edit_text);
            vstatus = v.findViewById(R.id.ivr_status_edit_text);
            vExtension = v.findViewById(R.id.ivr_extension_edit_text);
            vCredits = v.findViewById(R.id.ivr_credits_edit_text);
            vChannel = v.findViewById(R.id.ivr_channel_edit_text);
            vCircle = v.findViewById(R.id.ivr_circle_edit_text);
            vOperator = v.findViewById(R.id.ivr_operator_edit_text);
            recording_btn = v.findViewById(R.id.ivr_recording_play);
            // Only the play button gets a click handler; the rest of the card has none.
            recording_btn.setOnClickListener(this);

        }
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a data change is
                // pending, and the listener receives that value unchanged.
                mItemClickListener.onItemClickListener(v,getAdapterPosition());
            }

        }


    }
    // Callback for clicks on the recording button
    public interface onRecylerViewItemClickListener {
        /**
         * view is the clicked play button, and position indexes the adapter's list.
         */
        void onItemClickListener(View view , int position);
    }
}
