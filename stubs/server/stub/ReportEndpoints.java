// Stand-in for the app's back-end: the report endpoints of the Reports/ screens, each computing its page of rows from
// the seed's telephony records, campaigns and uploaded auto-dialer reports.
package stub;

import static stub.BackendServer.SESSION;
import static stub.BackendServer.answer;
import static stub.BackendServer.table;

import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * List reports take from_date/till_date ("yyyy-MM-dd H:m"; empty or unreadable means no bound, till counts to the end
 * of its minute) and give the rows of the session's user (its user_id, or its agent_id for an Agent) whose date lies in
 * the period. Detail reports take the entry id of one campaign and give its numbers. Answers are pages of {@link #PAGE}
 * rows, {"status":"success","data":{"data":[..],"prev_page_url":..,"next_page_url":..}}, whose page URLs are absolute
 * (the request's host) and carry the page, the filter and the entry id, since the app sends them empty on later pages.
 * <p>
 * Seed tables: ivr_calls, ivr_queue, missed_calls, click_to_call, optins, obd_campaigns (with "calls"), sms_campaigns,
 * voice_campaigns and whatsapp_campaigns (with "numbers"), and for the Auto Dialer report the campaigns of
 * crm_outbound_entries that have rows in autodialer_reports (one row per reported number: obd_entry_id, the campaign's
 * id, with number, status and duration).
 */
final class ReportEndpoints {

    static final int PAGE = 10;

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd H:m[:s]");

    private ReportEndpoints() {}

    static void register() {
        list("/api/ivr_report", "ivr_calls", "created_at", c -> with(c, "name", userName(c.get("agent_id"))));
        list("/api/missed_call_report", "missed_calls", "created_at", c -> c);
        list("/api/click_to_call_report", "click_to_call", "time", c -> c);
        list("/api/ivr_queue_report", "ivr_queue", "created_at", c -> c);
        list("/api/optin_report", "optins", "time", c -> c);
        list("/api/autodialer_report", "crm_outbound_entries", "scheduled_at", ReportEndpoints::autodialerRow);
        list("/api/sms_report", "sms_campaigns", "schedule_time", c -> {
            List<Map<String, Object>> n = numbers(c, "numbers");
            Map<String, Object> row = with(c, "count", String.valueOf(n.size()));
            row.put("delivered", count(n, "Delivered"));
            row.put("failed", count(n, "Failed"));
            row.put("invalid", count(n, "Invalid"));
            row.put("dnd", count(n, "DND"));
            return row;
        });
        list("/api/voice_call_report", "voice_campaigns", "created_at", c -> callCounts(c, "numbers"));
        list("/api/obd_ivr_report", "obd_campaigns", "created_at", c -> callCounts(c, "calls"));
        list("/api/bulk_whatsapp_report", "whatsapp_campaigns", "schedule_time", c -> {
            Map<String, Object> row = with(c, "count", String.valueOf(numbers(c, "numbers").size()));
            row.put("name", userName(c.get("agent_id")));
            return row;
        });

        details("/api/sms_report_details", "entry_id", "sms_campaigns", "numbers");
        details("/api/voice_call_report_details", "entry_id", "voice_campaigns", "numbers");
        details("/api/bulk_whatsapp_report_details", "obd_entry_id", "whatsapp_campaigns", "numbers");
        details("/api/obd_ivr_report_details", "obd_entry_id", "obd_campaigns", "calls");
        SESSION.put("/api/autodialer_report_details", r -> {
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> c : table("crm_outbound_entries")) {
                if (!c.get("id").equals(r.get("entry_id")) || !owned(c, r.user)) continue;
                for (Map<String, Object> a : table("autodialer_reports")) {
                    if (c.get("id").equals(a.get("obd_entry_id"))) rows.add(a);
                }
            }
            return page(r, "/api/autodialer_report_details", rows, "entry_id");
        });
    }

    /** A date-filtered list of the user's rows of a table, each shaped by row (null leaves it out). */
    private static void list(String path, String table, String dateKey,
                             Function<Map<String, Object>, Map<String, Object>> row) {
        SESSION.put(path, r -> {
            LocalDateTime from = time(r.get("from_date")), till = time(r.get("till_date"));
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> c : table(table)) {
                LocalDateTime t = time((String) c.get(dateKey));
                boolean in = (from == null || t != null && !t.isBefore(from))
                        && (till == null || t != null && t.isBefore(till.plusMinutes(1)));
                Map<String, Object> shaped = in && owned(c, r.user) ? row.apply(c) : null;
                if (shaped != null) rows.add(shaped);
            }
            return page(r, path, rows, "from_date", "till_date");
        });
    }

    /** The numbers (listKey) of the user's campaign whose id the app sent under idKey. */
    private static void details(String path, String idKey, String table, String listKey) {
        SESSION.put(path, r -> {
            List<Object> rows = new ArrayList<>();
            for (Map<String, Object> c : table(table)) {
                if (c.get("id").equals(r.get(idKey)) && owned(c, r.user)) rows.addAll(numbers(c, listKey));
            }
            return page(r, path, rows, idKey);
        });
    }

    private static Object page(BackendServer.Req r, String path, List<Object> rows, String... carried) {
        int page = r.get("page").isEmpty() ? 1 : Integer.parseInt(r.get("page"));
        int from = Math.min((page - 1) * PAGE, rows.size()), to = Math.min(from + PAGE, rows.size());
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("data", new ArrayList<>(rows.subList(from, to)));
        d.put("prev_page_url", page > 1 ? url(r, path, page - 1, carried) : JSONObject.NULL);
        d.put("next_page_url", to < rows.size() ? url(r, path, page + 1, carried) : JSONObject.NULL);
        return answer("success", "Report", "data", d);
    }

    private static String url(BackendServer.Req r, String path, int page, String... carried) {
        StringBuilder u = new StringBuilder("https://").append(r.host).append(path).append("?page=").append(page);
        for (String k : carried) {
            u.append('&').append(k).append('=').append(URLEncoder.encode(r.get(k), StandardCharsets.UTF_8));
        }
        return u.toString();
    }

    /** A campaign of crm_outbound_entries that has uploaded auto-dialer reports; null when it has none. */
    private static Map<String, Object> autodialerRow(Map<String, Object> c) {
        for (Map<String, Object> a : table("autodialer_reports")) {
            if (c.get("id").equals(a.get("obd_entry_id"))) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (String k : new String[]{"id", "campaign_name", "campaign_type", "confirmation", "scheduled_at"}) {
                    row.put(k, c.get(k));
                }
                return row;
            }
        }
        return null;
    }

    /** A voice or OBD campaign with the counts of its calls by status. */
    private static Map<String, Object> callCounts(Map<String, Object> c, String listKey) {
        List<Map<String, Object>> n = numbers(c, listKey);
        Map<String, Object> row = with(c, "total", String.valueOf(n.size()));
        row.put("answered", count(n, "ANSWERED"));
        row.put("not_answered", count(n, "NO ANSWER"));
        row.put("dnd", count(n, "DND"));
        row.put("invalid", count(n, "INVALID"));
        return row;
    }

    /** A copy of a row without its number list, with one more key. */
    private static Map<String, Object> with(Map<String, Object> c, String key, Object value) {
        Map<String, Object> row = new LinkedHashMap<>(c);
        row.remove("numbers");
        row.remove("calls");
        row.put(key, value);
        return row;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> numbers(Map<String, Object> c, String listKey) {
        return (List<Map<String, Object>>) c.get(listKey);
    }

    private static String count(List<Map<String, Object>> numbers, String status) {
        int n = 0;
        for (Map<String, Object> m : numbers) if (status.equalsIgnoreCase((String) m.get("status"))) n++;
        return String.valueOf(n);
    }

    private static boolean owned(Map<String, Object> row, Map<String, Object> user) {
        Object id = user.get("id");
        return id.equals(row.get(user.get("user_type").equals("Agent") ? "agent_id" : "user_id"));
    }

    private static String userName(Object id) {
        for (Map<String, Object> u : table("users")) if (u.get("id").equals(id)) return (String) u.get("user_name");
        return "";
    }

    private static LocalDateTime time(String text) {
        try {
            return LocalDateTime.parse(text.trim(), TIME);
        } catch (Exception e) {
            return null;
        }
    }
}
