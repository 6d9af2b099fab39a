/*
 * Holds the thirteen display strings of one campaign report row. All are passed to the constructor
 * and read back through getters by the report adapter. Counts such as answered or invalid are kept
 * as text, so nothing here adds or checks them.
 */
package com.calmeren.trooptracker_autodialer.Adapter;

public class ObdIvrReportInfo {
    private String ivrId;
    private String campaign_type;
    private String datetime;
    private String status;
    private String answered;
    private String not_answered;
    private String dnd;
    private String invalid;
    private String total_numbers;
    private String campaign_name;
    private String schedule_time;
    private String parallel_calls;
    private String ivr_name;

    /**
     * Argument order differs from field order: total_numbers comes fifth, before answered,
     * not_answered, dnd and invalid, and ivrName comes before schedule_time and parallel_calls.
     * For example, the arguments ("7", "t", "d", "done", "100", "60", "30", "5", "5", "c", "v",
     * "s", "2") give total_numbers "100", answered "60", not_answered "30", dnd "5", invalid "5",
     * ivr_name "v", schedule_time "s" and parallel_calls "2". Since every parameter is a String, a
     * misordered call still compiles and shows values under the wrong labels.
     */
    public ObdIvrReportInfo(String ivrId, String campaign_type, String datetime,
                            String status, String total_numbers, String answered, String not_answered, String dnd,
                            String invalid, String campaign_name,String ivrName,String schedule_time,String parallel_calls
    ) {
        this.ivrId = ivrId;
        this.campaign_type = campaign_type;
        this.datetime = datetime;
        this.answered = answered;
        this.dnd = dnd;
        this.status = status;
        this.not_answered = not_answered;
        this.invalid = invalid;
        this.total_numbers = total_numbers;
        this.campaign_name = campaign_name;
        // The parameter ivrName fills the field ivr_name, which getIvr_name reads.
        this.ivr_name=ivrName;
        this.schedule_time=schedule_time;
        this.parallel_calls=parallel_calls;

    }

    public String getIvrId() {
        return ivrId;
    }

    /**
     * Setters change only this object. A card already on screen keeps its old text until its row
     * is bound again.
     */
    public void setIvrId(String ivrId) {
        this.ivrId = ivrId;
    }

    public String getCampaign_type() {
        return campaign_type;
    }

    public void setCampaign_type(String campaign_type) {
        this.campaign_type = campaign_type;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAnswered() {
        return answered;
    }

    public void setAnswered(String answered) {
        this.answered = answered;
    }

    public String getDnd() {
        return dnd;
    }

    public void setDnd(String dnd) {
        this.dnd = dnd;
    }

    public String getNot_answered() {
        return not_answered;
    }

    public void setNot_answered(String not_answered) {
        this.not_answered = not_answered;
    }

    public String getInvalid() {
        return invalid;
    }

    public void setInvalid(String invalid) {
        this.invalid = invalid;
    }

    public String getTotal_numbers() {
        return total_numbers;
    }

    public void setTotal_numbers(String total_numbers) {
        this.total_numbers = total_numbers;
    }

    public String getCampaign_name() {
        return campaign_name;
    }

    public void setCampaign_name(String campaign_name) {
        this.campaign_name = campaign_name;
    }

    public String getSchedule_time() {
        return schedule_time;
    }

    public void setSchedule_time(String schedule_time) {
        this.schedule_time = schedule_time;
    }

    public String getParallel_calls() {
        return parallel_calls;
    }

    public void setParallel_calls(String parallel_calls) {
        this.parallel_calls = parallel_calls;
    }

    public String getIvr_name() {
        return ivr_name;
    }

    public void setIvr_name(String ivr_name) {
        this.ivr_name = ivr_name;
    }

}
