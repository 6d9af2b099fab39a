/*
 * Holds one IVR call report row as twelve strings, all set once by the constructor because the
 * class has no setters. IvrReportAdapter binds eleven of them to TextViews and also uses duration
 * to decide whether the recording button shows.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the IVR call report RecyclerView.
 */
public class IvrReportInfo {

    private String IvrId, Caller, duration,agent,  dateTime, status, extension, credits, channel, circle, operator, recording;

    public IvrReportInfo(String IvrId, String Caller, String dateTime, String Status, String duration,
                         String agent, String extension, String credits,String channel,
                         String circle, String operator, String recording) {
        this.IvrId = IvrId;
        this.Caller = Caller;
        this.duration = duration;
        this.agent = agent;
        this.dateTime = dateTime;
        this.status = Status;
        this.extension = extension;
        this.credits = credits;
        this.channel = channel;
        this.circle = circle;
        this.operator = operator;
        this.recording = recording;


    }

    /* Getters */
    public String getIvrId() {  return IvrId;}

    public String getCaller() { return Caller;}

    /**
     * IvrReportAdapter compares this value with "0" using equals. Only that exact text hides the
     * recording button, so a value such as "0.0" still shows it.
     */
    public String getduration() { return duration; }

    public String getagent() { return agent; }

    public String getdateTime() { return dateTime; }

    public String getStatus() { return status; }

    public String getextension() { return extension; }

    public String getCredits() { return credits; }

    public String getChannel() { return channel; }

    public String getCircle() { return circle; }

    public String getOperator() { return operator; }

    /**
     * IvrReportAdapter binds no view to recording. Its click callback passes only the row
     * position, which a listener can use to reach this item in the list.
     */
    public String getRecording() { return recording; }

}
