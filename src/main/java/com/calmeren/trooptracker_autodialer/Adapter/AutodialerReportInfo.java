/*
 * Holds one autodialer report row: five strings set once in the constructor and read by
 * AutodialerReportAdapter.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class AutodialerReportInfo {
    private String autodialerId,campaignName,campaignType,callConfirmation,time;
    /**
     * Arguments map in order to id, campaign name, campaign type, call confirmation and time.
     */
    public AutodialerReportInfo(String ID,String c_name,String c_type,String callConf,String time){
        this.autodialerId=ID;
        this.campaignName = c_name;
        this.campaignType=c_type;
        this.callConfirmation=callConf;
        this.time=time;



    }

    public String getAutodialerId() {
        return autodialerId;
    }

    public String getCampaignName() {
        return campaignName;
    }

    public String getCampaignType() {
        return campaignType;
    }

    public String getCallConfirmation() {
        return callConfirmation;
    }

    public String getTime() {
        return time;
    }
}
