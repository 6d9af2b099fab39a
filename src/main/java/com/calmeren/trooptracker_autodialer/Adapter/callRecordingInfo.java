package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the app call history (table app_call_details). The recording URL is
 * not shown by callRecordingAdapter; AppRecordingFragment reads it for the play action.
 */
public class callRecordingInfo {

    private String callType, callStatus, callDuration, callNumber, callDateTime, callerName, recordingUrl;

    /**
     * Arguments are positional in this order. recordingUrl may be null, empty or "Not Available",
     * and AppRecordingFragment treats all three as having no recording.
     */
    public callRecordingInfo(String callType, String callStatus, String callDuration, String callNumber,
                             String callDateTime, String callerName, String recordingUrl) {
        this.callType = callType;
        this.callStatus = callStatus;
        this.callDuration = callDuration;
        this.callNumber = callNumber;
        this.callDateTime = callDateTime;
        this.callerName = callerName;
        this.recordingUrl = recordingUrl;
    }

    public String getCallType() {
        return callType;
    }

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallDuration() {
        return callDuration;
    }

    public String getCallNumber() {
        return callNumber;
    }

    public String getCallDateTime() {
        return callDateTime;
    }

    public String getCallerName() {
        return callerName;
    }

    public String getRecordingUrl() {
        return recordingUrl;
    }
}
