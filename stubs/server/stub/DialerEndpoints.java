// Stand-in for the app's back-end: the auto dialer's endpoints (api/reportAndFetch, api/app_notification), answered
// from the seed's campaigns (crm_outbound_entries with their numbers) and from the call reports the app uploads.
package stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A campaign serves the agents in its agent_list (",2,5,"). Its numbers start "Pending"; a number handed to the app
 * becomes "Dialing" and, once reported, takes the reported status. Each report is kept in the table
 * "autodialer_reports" (obd_entry_id: the campaign, pre_entry_id, number, status, duration, filePath, customer_lead_data, created_at,
 * user_id of the campaign's owner, agent_id), which the Auto Dialer report reads.
 * <p>
 * A fetch answers, in this order: "Not Ready" while the campaign's scheduled_at lies ahead; "Retry" (scheduled_time =
 * the campaign's app_retry_time) while that lies ahead; "No Pending Number" when no number is Pending; otherwise the
 * next {@link #BATCH} numbers. A campaign that is missing or not this agent's is refused ("failed") and nothing of
 * the request is kept.
 */
final class DialerEndpoints {

    /** Numbers handed out per fetch. */
    static final int BATCH = 3;

    private DialerEndpoints() {}

    static void register() {
        BackendServer.SESSION.put("/api/reportAndFetch", r -> json(() -> reportAndFetch(r)));
        BackendServer.SESSION.put("/api/app_notification", r -> json(() -> appNotification(r)));
    }

    interface Answer { Object get() throws Exception; }

    /** org.json throws checked exceptions here; the server answers a request that throws with HTTP 500. */
    private static Object json(Answer a) {
        try {
            return a.get();
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * data = [{obd_entry_id, action:"start"}] or [{obd_entry_id, value:{status, pre_entry_id, duration, filePath, mask},
     * customer_lead_data}, ...].
     */
    static Object reportAndFetch(BackendServer.Req r) throws Exception {
        JSONArray items = new JSONArray(r.get("data"));
        // the app handles the answer as the campaign of the last entry
        Map<String, Object> campaign = campaign(items.getJSONObject(items.length() - 1).optString("obd_entry_id"), r.user);
        if (campaign == null) return BackendServer.answer("failed", "No such campaign", "msg", "No such campaign");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.has("value")) {
                Map<String, Object> c = campaign(item.optString("obd_entry_id"), r.user);
                if (c != null) keep(c, r.user, item.getJSONObject("value"), item.optString("customer_lead_data"));
            }
        }
        String now = now();
        if (now.compareTo(str(campaign.get("scheduled_at"))) < 0) return success("Not Ready");
        List<Map<String, Object>> pending = pending(campaign);
        String retry = str(campaign.get("app_retry_time"));
        if (now.compareTo(retry) < 0) {
            return success("Retry", "scheduled_time", retry, "pending", String.valueOf(pending.size()));
        }
        if (pending.isEmpty()) return success("No Pending Number");

        List<Object> callers = new ArrayList<>();
        for (Map<String, Object> n : pending.subList(0, Math.min(BATCH, pending.size()))) {
            n.put("status", "Dialing");
            Map<String, Object> caller = new LinkedHashMap<>();
            caller.put("calling_details", callingDetails(campaign, n));
            caller.put("lead_details", leadDetails(str(campaign.get("user_id")), str(n.get("number"))));
            callers.add(caller);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("pending_count", String.valueOf(pending.size()));
        data.put("caller_data", callers);
        return success("Numbers Fetched", "data", data);
    }

    /**
     * purpose=report, obd_entry_id, value = {"status":"start"} or {status, pre_entry_id, duration, filePath}: keeps the
     * report, answers the next number ([] for none).
     */
    static Object appNotification(BackendServer.Req r) throws Exception {
        Map<String, Object> campaign = campaign(r.get("obd_entry_id"), r.user);
        if (campaign == null) return BackendServer.answer("failed", "No such campaign", "data", "No such campaign");
        JSONObject value = new JSONObject(r.get("value"));
        if (!value.optString("status").equals("start")) keep(campaign, r.user, value, "");

        List<Map<String, Object>> pending = pending(campaign);
        Object next = new JSONArray();
        if (!pending.isEmpty()) {
            Map<String, Object> n = pending.get(0);
            n.put("status", "Dialing");
            Map<String, String> d = callingDetails(campaign, n);
            List<Object> row = new ArrayList<>();
            for (String k : new String[]{"pre_entry_id", "number", "mask_number", "confirmation", "detail", "customer_name",
                    "customer_email", "customer_mobile"}) {
                row.add(d.get(k));
            }
            row.add(String.valueOf(pending.size()));
            Map<String, Object> byId = new LinkedHashMap<>();
            byId.put(d.get("pre_entry_id"), row);
            next = byId;
        }
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("value", next);
        Map<String, Object> outer = new LinkedHashMap<>();
        outer.put("data", inner);
        return BackendServer.answer("success", "Reported", "data", outer);
    }

    // ---- helpers ----

    private static Map<String, Object> success(String msg, Object... more) {
        Map<String, Object> m = BackendServer.answer("success", msg, more);
        m.put("msg", msg);
        return m;
    }

    /** The campaign of that id whose agent_list holds this user, else null. */
    private static Map<String, Object> campaign(String id, Map<String, Object> user) {
        for (Map<String, Object> c : BackendServer.table("crm_outbound_entries")) {
            if (c.get("id").equals(id) && str(c.get("agent_list")).contains("," + user.get("id") + ",")) return c;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> numbers(Map<String, Object> campaign) {
        return (List<Map<String, Object>>) campaign.get("numbers");
    }

    private static List<Map<String, Object>> pending(Map<String, Object> campaign) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : numbers(campaign)) if ("Pending".equals(n.get("status"))) l.add(n);
        return l;
    }

    /** One call's report: the number takes its status, the report is kept. */
    private static void keep(Map<String, Object> campaign, Map<String, Object> user, JSONObject value, String leadData) {
        String pre = value.optString("pre_entry_id");
        String number = "";
        for (Map<String, Object> n : numbers(campaign)) {
            if (pre.equals(n.get("pre_entry_id"))) {
                n.put("status", value.optString("status"));
                number = str(n.get("number"));
            }
        }
        List<Map<String, Object>> reports = BackendServer.table("autodialer_reports");
        int id = 0;
        for (Map<String, Object> k : reports) id = Math.max(id, Integer.parseInt(str(k.get("id"))));
        Map<String, Object> k = new LinkedHashMap<>();
        k.put("id", String.valueOf(id + 1));
        k.put("user_id", campaign.get("user_id"));
        k.put("agent_id", user.get("id"));
        k.put("obd_entry_id", campaign.get("id"));
        k.put("pre_entry_id", pre);
        k.put("number", number);
        k.put("status", value.optString("status"));
        k.put("duration", value.optString("duration"));
        k.put("filePath", value.optString("filePath"));
        k.put("customer_lead_data", leadData);
        k.put("created_at", now());
        reports.add(k);
    }

    /** What the app stores for a number; confirmation "yes" asks the agent first, "0" dials at once. */
    private static Map<String, String> callingDetails(Map<String, Object> campaign, Map<String, Object> n) {
        boolean masked = "1".equals(campaign.get("mask"));
        String shown = masked ? str(n.get("mask_number")) : str(n.get("number"));
        String detail = "Name: " + str(n.get("customer_name")) + ", Mobile: " + shown;
        if (!str(n.get("detail")).isEmpty()) detail += ", Note: " + n.get("detail");
        Map<String, String> d = new LinkedHashMap<>();
        d.put("number", str(n.get("number")));
        d.put("pre_entry_id", str(n.get("pre_entry_id")));
        d.put("mask_number", str(n.get("mask_number")));
        d.put("confirmation", "yes".equals(campaign.get("confirmation")) ? "yes" : "0");
        d.put("detail", detail);
        d.put("customer_name", str(n.get("customer_name")));
        d.put("customer_email", str(n.get("customer_email")));
        d.put("customer_mobile", shown);
        return d;
    }

    /** The owner's lead with this mobile and its CRM leads, as the auto-dialer popup reads them; "{}" for none. */
    private static Object leadDetails(String owner, String mobile) {
        for (Map<String, Object> lead : BackendServer.table("leads")) {
            if (!owner.equals(lead.get("user_id")) || !mobile.equals(lead.get("mobile"))) continue;
            Map<String, Object> basic = new LinkedHashMap<>();
            for (String k : new String[]{"id", "name", "email", "mobile"}) basic.put(k, lead.get(k));
            List<Object> crm = new ArrayList<>();
            for (Map<String, Object> c : BackendServer.table("crm_leads")) {
                if (!lead.get("id").equals(c.get("basic_lead_id"))) continue;
                Map<String, Object> m = new LinkedHashMap<>();
                for (String k : new String[]{"id", "pipeline_amount", "status", "priority", "follow_up", "agent_assigned", "category"}) {
                    m.put(k, c.get(k));
                }
                m.put("crm_lead_comments", Map.of("comment", str(c.get("comment"))));
                crm.add(m);
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("basicLead", basic);
            d.put("basic_lead_comments", str(lead.get("comment")).isEmpty() ? "{}" : List.of(Map.of("comment", lead.get("comment"))));
            d.put("crmLead", crm);
            return d;
        }
        return "{}";
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }
}
