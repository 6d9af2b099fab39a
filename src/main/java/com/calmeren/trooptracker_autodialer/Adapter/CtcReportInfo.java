/*
 * Holds one click-to-call report row as seven strings. The constructor sets them, and
 * CtcReportAdapter.onBindViewHolder reads each getter into its own TextView.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the click-to-call report RecyclerView.
 */
public class CtcReportInfo {

    private String ctcId, fromNumber, toNumber,fromAnswerTime,  time, status, toAnswerTime;

    /**
     * Parameters run ctcId, fromNumber, toNumber, time, Status, fromAnswerTime, toAnswerTime,
     * which is not the field declaration order. Passing time and an answer time in the wrong slots
     * compiles fine and shows them under the wrong labels.
     */
    public CtcReportInfo(String ctcId, String fromNumber, String toNumber, String time, String Status,
                         String fromAnswerTime, String toAnswerTime) {
        this.ctcId = ctcId;
        this.fromNumber = fromNumber;
        this.toNumber = toNumber;
        this.fromAnswerTime = fromAnswerTime;
        this.time = time;
        // The capitalised parameter Status is stored in status, and getStatus returns it.
        this.status = Status;
        this.toAnswerTime = toAnswerTime;


    }

    /* Getters */
    public String getctcId() {  return ctcId;}

    public String getfromNumber() { return fromNumber;}

    public String gettoNumber() { return toNumber; }

    public String getfromAnswerTime() { return fromAnswerTime; }

    public String gettime() { return time; }

    public String getStatus() { return status; }

     public String gettoAnswerTime() { return toAnswerTime; }




    /*
    Setters - call notifyDataSetChanged() on the adapter after changing an item, otherwise the list is not redrawn.
   */
    public void setctcId(String ctcId) {
        this.ctcId = ctcId;
    }

    public void setfromNumber(String fromNumber) {
        this.fromNumber = fromNumber;
    }

    public void settoNumber(String toNumber) {
        this.toNumber = toNumber;
    }

    public void setfromAnswerTime(String fromAnswerTime) {  this.fromAnswerTime = fromAnswerTime; }

    public void settime(String time) {  this.time = time; }

    public void setStatus(String status) {  this.status = status; }

    public void settoAnswerTime(String toAnswerTime) {  this.toAnswerTime = toAnswerTime; }

}
