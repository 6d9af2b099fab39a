/*
 * Holds one IVR call row as twelve strings that never change after construction.
 * AgentIvrReportAdapter shows every value except recording.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class AgentIvrReportInfo {
    private String IvrId,Caller,duration,agent,dateTime,status,extension,credits,channel,circle,operator,recording;
    /**
     * The argument order differs from the field list: dateTime comes third, status fourth and
     * duration fifth, as in (id, caller, time, status, "12 Sec", agent, ...).
     */
    public AgentIvrReportInfo(String ivr_id,String caller,String dateTime,String status,String duration,String agent,String extension,String credits,String channel,String circle,String operator,String recording){
        this.IvrId=ivr_id;
        this.Caller = caller;
        this.duration=duration;
        this.agent=agent;
        this.dateTime=dateTime;
        this.status=status;
        this.extension=extension;
        this.credits=credits;
        this.channel=channel;
        this.circle=circle;
        this.operator=operator;
        this.recording=recording;




    }
    public String getIvrId() {
        return IvrId;
    }

    public String getCaller() {
        return Caller;
    }

    /**
     * The adapter compares this with "0 Sec" to hide the play button, so it must not be null.
     */
    public String getduration() {
        return duration;
    }
    public String getagent() {
        return agent;
    }
    public String getdateTime() {
        return dateTime;
    }
    public String getStatus() {
        return status;
    }
    public String getextension(){ return extension;}
    public String getCredits(){return credits;}
    public String getChannel(){return channel;}
    public String getCircle(){return circle;}
    public String getOperator(){return operator;}
    /**
     * The adapter binds no view to this value; code handling a play-button click can reach it
     * through the row's position.
     */
    public String getRecording(){return recording;}
}
