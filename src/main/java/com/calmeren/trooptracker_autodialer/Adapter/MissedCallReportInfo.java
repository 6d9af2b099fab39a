package com.calmeren.trooptracker_autodialer.Adapter;

/**
 * Model class for one row of the missed call report RecyclerView. "from" is the caller and
 * "channel" the number that was called.
 */
public class MissedCallReportInfo {

    private String from, dateTime, status, channel, circle, operator;

    /**
     * Callers pass the six values by position in this order, so swapping two arguments silently
     * swaps two columns of the row.
     */
    public MissedCallReportInfo(String from, String dateTime, String status, String channel, String circle, String operator) {
        this.from = from;
        this.dateTime = dateTime;
        this.status = status;
        this.channel = channel;
        this.circle = circle;
        this.operator = operator;
    }

    public String getfrom() {
        return from;
    }

    public String getdateTime() {
        return dateTime;
    }

    public String getStatus() {
        return status;
    }

    public String getChannel() {
        return channel;
    }

    public String getCircle() {
        return circle;
    }

    public String getOperator() {
        return operator;
    }
}
