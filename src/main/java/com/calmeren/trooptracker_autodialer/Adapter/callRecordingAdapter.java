/*
 * Shows a list of callRecordingInfo rows as cards inflated from app_recording_cardview, filling
 * type, status, duration, number, date/time and caller name from each entry. Taps on a card or on
 * its play icon are passed, with the row's position, to one optional listener registered through
 * setOnItemClickListener. The constructor keeps the given list itself, so the row count and the
 * bound text both come from that same list.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.calmeren.trooptracker_autodialer.R;

import java.util.ArrayList;

public class callRecordingAdapter extends RecyclerView.Adapter<callRecordingAdapter.CallRecordingViewHolder> {

    Context context;
    /**
     * Indexed by position in onBindViewHolder, and its size is what getItemCount reports.
     */
    private ArrayList<callRecordingInfo> callRecordingInfos;
     /**
      * Null until setOnItemClickListener is called; onClick checks for null, so taps do nothing
      * until a listener is set.
      */
     onRecylerViewItemClickListener  mItemClickListener;

    public  callRecordingAdapter(ArrayList<callRecordingInfo> callRecordingInfos,Context context){

        this.callRecordingInfos = callRecordingInfos;
        this.context = context;
    }



    public void setOnItemClickListener(onRecylerViewItemClickListener itemClickListener){
        mItemClickListener = itemClickListener;
    }


    public class CallRecordingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        protected TextView vcallType,vcallStatus,vcallDuration,vcallNumber, vcallDateTime ,vcallerName;
        protected ImageView recording_btn;
        protected CardView recording_cardview;

        /**
         * Views are looked up once per holder so binding only sets text; the play icon and the
         * card share this holder's onClick, and the tapped View is passed on so the listener can
         * tell them apart.
         */
        public CallRecordingViewHolder(View v){
            super(v);
            vcallType  =  v.findViewById(R.id.type_edit_text);
            vcallStatus  = v.findViewById(R.id.status_txt);
            vcallDuration = v.findViewById(R.id.duration_text);
            vcallNumber = v.findViewById(R.id.numbers_text);
            vcallDateTime = v.findViewById(R.id.date_time_text);
            vcallerName = v.findViewById(R.id.caller_name_text);
            recording_btn = v.findViewById(R.id.recording_play);
            recording_cardview = v.findViewById(R.id.recording_cardview);

            recording_btn.setOnClickListener(this);
            recording_cardview.setOnClickListener(this);


        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null){
                // getAdapterPosition is read at tap time, so it reflects the row's current place
                // in the list rather than the position it was bound at.
                mItemClickListener.onItemClickListener(v,getAdapterPosition());
            }
        }


    }





    @Override
    public CallRecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the returned view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_recording_cardview,parent,false);
        return new CallRecordingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(CallRecordingViewHolder holder, int position) {

        // RecyclerView only asks for positions 0 to getItemCount()-1, so this get stays within the
        // list.
        callRecordingInfo info =  callRecordingInfos.get(position);

        holder.vcallType.setText(info.getCallType());
        holder.vcallStatus.setText(info.getCallStatus());
        holder.vcallDuration.setText(info.getCallDuration());
        holder.vcallNumber.setText(info.getCallNumber());
        holder. vcallDateTime.setText(info.getCallDateTime());
        holder.vcallerName.setText(info.getCallerName());

    }


    @Override
    public int getItemCount() {
        return callRecordingInfos.size();
    }

    public interface onRecylerViewItemClickListener{
        void onItemClickListener(View view,int position);

    }
}
