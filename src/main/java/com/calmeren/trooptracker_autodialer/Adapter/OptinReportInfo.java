/*
 * Holds the channel, customer and time strings of one opt-in entry, which the opt-in adapter reads
 * through getOptinChannel, getcustomer and gettime.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class OptinReportInfo {
    private String OptinChannel;
    private String customer;
    private String time;


    /**
     * Arguments are stored in order, channel, customer, then time, exactly as given, nulls
     * included.
     */
    public OptinReportInfo(String OptinChannel, String customer, String time

    ) {
        this.OptinChannel = OptinChannel;
        this.customer = customer;
        this.time=time;

    }

    public String getOptinChannel() {
        return OptinChannel;
    }

    public void setOptinChannel(String OptinChannel) {
        this.OptinChannel = OptinChannel;
    }

    public String getcustomer() {
        return customer;
    }

    public String gettime() {
        return time;
    }

    public void setcustomer(String customer) {
        this.customer = customer;
    }

    public void settime(String time) {
        this.time=time;
    }
}
