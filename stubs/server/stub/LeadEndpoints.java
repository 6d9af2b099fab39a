// Stand-in for the app's back-end, for tests and the start command: the lead endpoints of Home and the call popups
// (look-up, add and update of customers and their CRM leads) and the "popup shown" notice.
package stub;

import static stub.BackendServer.answer;
import static stub.BackendServer.table;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Leads belong to the User account (an Agent works on its parent's): table "leads" (id, user_id, name, email, mobile,
 * comment) holds the customers, "crm_leads" (id, basic_lead_id, pipeline_amount, status, priority, category,
 * follow_up, agent_assigned, comment, crm_attribute) their CRM leads, "crm_popups" each popup the app reported.
 * A customer is found by its mobile number; what is added or updated is found again by later look-ups.
 */
final class LeadEndpoints {

    private LeadEndpoints() {}

    static void register() {
        BackendServer.SESSION.put("/api/getLeadDetails", LeadEndpoints::getLeadDetails);
        BackendServer.SESSION.put("/api/addCustomer", LeadEndpoints::addCustomer);
        BackendServer.SESSION.put("/api/addCustomerMasked", LeadEndpoints::addCustomerMasked);
        BackendServer.SESSION.put("/api/addLead", LeadEndpoints::addLead);
        BackendServer.SESSION.put("/api/updateCustomer", LeadEndpoints::updateCustomer);
        BackendServer.SESSION.put("/api/updateLead", LeadEndpoints::updateLead);
        BackendServer.SESSION.put("/api/crmPopupShow", LeadEndpoints::crmPopupShow);
    }

    /** The customer of that mobile with its comment and CRM leads; data "" when the account has none. */
    static Object getLeadDetails(BackendServer.Req r) {
        Map<String, Object> lead = leadByMobile(account(r), r.get("mobile"));
        if (lead == null) return answer("success", "No lead for this number", "data", "");
        Map<String, Object> leads = new LinkedHashMap<>();
        for (String k : new String[]{"id", "name", "email", "mobile"}) leads.put(k, lead.get(k));
        Map<String, Object> basicLead = new LinkedHashMap<>();
        basicLead.put("leads", leads);
        basicLead.put("basic_lead_comments", comment(lead));
        List<Map<String, Object>> crmLead = new ArrayList<>();
        for (Map<String, Object> c : table("crm_leads")) {
            if (!c.get("basic_lead_id").equals(lead.get("id"))) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            for (String k : new String[]{"id", "pipeline_amount", "status", "priority", "follow_up", "agent_assigned", "category"}) {
                m.put(k, c.get(k));
            }
            m.put("leadComments", comment(c));
            crmLead.add(m);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", "success");
        data.put("basicLead", basicLead);
        data.put("crm_lead_count", String.valueOf(crmLead.size()));
        data.put("crmLead", crmLead);
        return answer("success", "Lead found", "data", data);
    }

    static Object addCustomer(BackendServer.Req r) {
        return addOrUpdateCustomer(r, r.get("mobile"), "exists");
    }

    /** Like addCustomer, for a campaign number the agent only saw masked: pre_id names it. */
    static Object addCustomerMasked(BackendServer.Req r) {
        for (Map<String, Object> entry : table("crm_outbound_entries")) {
            if (!entry.get("user_id").equals(account(r))) continue;
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> numbers = (List<Map<String, Object>>) entry.get("numbers");
            for (Map<String, Object> n : numbers) {
                if (n.get("pre_entry_id").equals(r.get("pre_id"))) return addOrUpdateCustomer(r, (String) n.get("number"), "failed");
            }
        }
        return answer("error", "No campaign number with this pre_id");
    }

    static Object addLead(BackendServer.Req r) {
        Map<String, Object> lead = row("leads", r.get("basic_lead_id"));
        if (lead == null || !lead.get("user_id").equals(account(r))) return answer("failed", "Unknown customer");
        String followUp = followUp(r.get("follow_up"));
        if (followUp == null) return answer("failed", "Follow-up must be yyyy-MM-dd H:m");
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", nextId("crm_leads"));
        c.put("basic_lead_id", lead.get("id"));
        c.put("comment", r.get("comment"));
        fill(c, r, followUp);
        table("crm_leads").add(c);
        return answer("success", "Lead added", "id", c.get("id"));
    }

    static Object updateCustomer(BackendServer.Req r) {
        Map<String, Object> lead = row("leads", r.get("basic_lead_id"));
        if (lead == null || !lead.get("user_id").equals(account(r))) return answer("failed", "Unknown customer");
        String mobile = r.get("mobile");
        if (r.get("name").isEmpty() || !mobile.matches("\\d{10,12}")) return answer("failed", "Name and a mobile of 10 to 12 digits are required");
        Map<String, Object> other = leadByMobile(account(r), mobile);
        if (other != null && other != lead) return answer("failed", "Another customer has this mobile");
        lead.put("name", r.get("name"));
        lead.put("email", r.get("email"));
        lead.put("mobile", mobile);
        return answer("success", "Customer updated");
    }

    static Object updateLead(BackendServer.Req r) {
        Map<String, Object> lead = row("leads", r.get("basic_lead_id"));
        Map<String, Object> c = row("crm_leads", r.get("crm_lead_id"));
        if (lead == null || c == null || !lead.get("user_id").equals(account(r)) || !c.get("basic_lead_id").equals(lead.get("id"))) {
            return answer("failed", "Unknown CRM lead");
        }
        String followUp = followUp(r.get("follow_up"));
        if (followUp == null) return answer("failed", "Follow-up must be yyyy-MM-dd H:m");
        if (!r.get("comment").isEmpty()) c.put("comment", r.get("comment"));
        fill(c, r, followUp);
        return answer("success", "Lead updated");
    }

    /** Records that the app showed its lead popup for a number; the answer carries the record's id as call_id. */
    static Object crmPopupShow(BackendServer.Req r) {
        String number = r.get("customer_number");
        if (number.isEmpty()) return answer("failed", "customer_number is required");
        Map<String, Object> lead = leadByMobile(account(r), number);
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", nextId("crm_popups"));
        p.put("user_id", account(r));
        p.put("agent_id", r.user.get("id"));
        p.put("customer_number", number);
        p.put("lead_id", lead == null ? "" : lead.get("id"));
        p.put("created_at", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        table("crm_popups").add(p);
        return answer("success", "Popup recorded", "call_id", p.get("id"));
    }

    // ---- helpers ----

    /** Adds the customer, or with update_if_exists "1" renames the one that has the mobile already. */
    private static Object addOrUpdateCustomer(BackendServer.Req r, String mobile, String existsStatus) {
        String name = r.get("name");
        if (name.isEmpty() || !mobile.matches("\\d{10,12}")) return answer("failed", "Name and a mobile of 10 to 12 digits are required");
        Map<String, Object> lead = leadByMobile(account(r), mobile);
        if (lead != null) {
            if (!r.get("update_if_exists").equals("1")) return answer(existsStatus, "Lead Already Exists");
            lead.put("name", name);
            lead.put("email", r.get("email"));
            return answer("success", "Customer updated", "basic_lead_id", lead.get("id"));
        }
        lead = new LinkedHashMap<>();
        lead.put("id", nextId("leads"));
        lead.put("user_id", account(r));
        lead.put("name", name);
        lead.put("email", r.get("email"));
        lead.put("mobile", mobile);
        lead.put("comment", "");
        table("leads").add(lead);
        return answer("success", "Customer added", "basic_lead_id", lead.get("id"));
    }

    private static void fill(Map<String, Object> c, BackendServer.Req r, String followUp) {
        for (String k : new String[]{"pipeline_amount", "status", "priority", "category", "crm_attribute"}) c.put(k, r.get(k));
        c.put("agent_assigned", r.get("auto_assign_number"));
        c.put("follow_up", followUp);
    }

    /** The app sends "yyyy-MM-dd HH:mm" or, from its picker, "yyyy-MM-dd H:m"; kept as "yyyy-MM-dd HH:mm". */
    private static String followUp(String value) {
        SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd H:m");
        in.setLenient(false);
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(in.parse(value));
        } catch (ParseException e) {
            return null;
        }
    }

    private static Map<String, Object> comment(Map<String, Object> row) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("comment", row.get("comment") == null ? "" : row.get("comment"));
        return m;
    }

    /** The User account whose leads the session works on. */
    private static String account(BackendServer.Req r) {
        return (String) ("Agent".equals(r.user.get("user_type")) ? r.user.get("parent_id") : r.user.get("id"));
    }

    private static Map<String, Object> leadByMobile(String account, String mobile) {
        for (Map<String, Object> l : table("leads")) {
            if (l.get("user_id").equals(account) && l.get("mobile").equals(mobile)) return l;
        }
        return null;
    }

    private static Map<String, Object> row(String name, String id) {
        for (Map<String, Object> m : table(name)) if (m.get("id").equals(id)) return m;
        return null;
    }

    private static String nextId(String name) {
        int max = 0;
        for (Map<String, Object> m : table(name)) max = Math.max(max, Integer.parseInt((String) m.get("id")));
        return String.valueOf(max + 1);
    }
}
