// Stand-in for the app's back-end, for tests and the start command: the bulk SMS and voice panels (campaigns, clip upload)
// and the profile's SIM serial.
package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The panels read "msg" and "Campaign_id" (SMS) or "voice_clip_id" (upload) before "status", so they are OPEN and answer
 * "Unauthorized" themselves in their own shape. A sent campaign is appended to "sms_campaigns" / "voice_campaigns" (the
 * reports' rows); an uploaded clip to "voice_clips" (the rows the sync serves as ast_smart_voice_lists).
 */
final class ServiceEndpoints {

    private ServiceEndpoints() {}

    static void register() {
        BackendServer.OPEN.put("/api/SMS", ServiceEndpoints::sms);
        BackendServer.OPEN.put("/api/upload_voice_clip", ServiceEndpoints::uploadVoiceClip);
        BackendServer.OPEN.put("/api/voice_call", ServiceEndpoints::voiceCall);
        BackendServer.SESSION.put("/api/sim_serial_number", ServiceEndpoints::simSerialNumber);
    }

    static Object sms(BackendServer.Req r) {
        if (r.user == null) return panel("Unauthorized", "Unauthorized", "Campaign_id", "");
        String owner = (String) r.user.get("parent_id");
        boolean sender = false;
        for (Map<String, Object> s : BackendServer.table("senderids")) {
            sender |= owner.equals(s.get("uid")) && s.get("name").equals(r.get("senderid"));
        }
        List<String> numbers = numbers(r.get("to"));
        if (!sender) return panel("failed", "Invalid Sender Id", "Campaign_id", "");
        if (numbers.isEmpty() || r.get("message").isEmpty()) return panel("failed", "Numbers and message are required", "Campaign_id", "");
        String now = now(), at = schedule(r.get("schedulled_at"), now);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String n : numbers) rows.add(row("number", n, "status", "Pending", "updated_at", now));
        String id = nextId("sms_campaigns");
        BackendServer.table("sms_campaigns").add(row("id", id, "user_id", owner, "campaign_name", r.get("campaign_name"),
                "campaign_type", r.get("type"), "senderid", r.get("senderid"), "message", r.get("message"), "schedule_time", at,
                "status", at.compareTo(now) > 0 ? "Scheduled" : "Submitted",
                "message_credits", String.valueOf((r.get("message").length() + 159) / 160), "numbers", rows));
        return panel("success", "Campaign Submitted Successfully", "Campaign_id", id);
    }

    static Object uploadVoiceClip(BackendServer.Req r) {
        if (r.user == null) return panel("Unauthorized", "Unauthorized", "voice_clip_id", "");
        byte[] clip;
        try {
            clip = Base64.getMimeDecoder().decode(r.get("voice_clip_path"));
        } catch (IllegalArgumentException e) {
            clip = new byte[0];
        }
        if (clip.length == 0 || r.get("file_name").isEmpty()) return panel("failed", "Empty or unreadable clip", "voice_clip_id", "");
        String id = nextId("voice_clips"), now = now();
        BackendServer.table("voice_clips").add(row("id", id, "name", r.get("file_name"), "user_id", r.user.get("parent_id"),
                "is_smart", "0", "vendor1_upload_id", "", "credit", "1", "duration", "0", "status", "approved",
                "created_at", now, "updated_at", now));
        return panel("success", "Clip Uploaded", "voice_clip_id", id);
    }

    static Object voiceCall(BackendServer.Req r) {
        if (r.user == null) return panel("Unauthorized", "Unauthorized");
        String owner = (String) r.user.get("parent_id");
        boolean clip = false;
        for (Map<String, Object> c : BackendServer.table("voice_clips")) {
            clip |= owner.equals(c.get("user_id")) && c.get("id").equals(r.get("voice_file_id"));
        }
        List<String> numbers = numbers(r.get("numbers"));
        if (!clip) return panel("failed", "Invalid Voice Clip");
        if (numbers.isEmpty()) return panel("failed", "Numbers are required");
        String now = now(), at = schedule(r.get("schedulled_at"), now), type = r.get("credit_type_id");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (String n : numbers) {
            rows.add(row("id", String.valueOf(rows.size() + 1), "number", n, "extension", "", "answer_time", "", "status", "PENDING"));
        }
        String id = nextId("voice_campaigns");
        BackendServer.table("voice_campaigns").add(row("id", id, "user_id", owner, "campaign_name", r.get("campaign_name"),
                "call_type", type.equals("21") || type.equals("23") ? "Trans" : "Promo", "voice_file_id", r.get("voice_file_id"),
                "credit_type_id", type, "created_at", now, "schedulled_at", at,
                "status", at.compareTo(now) > 0 ? "Scheduled" : "Submitted", "refund_credits", "0", "numbers", rows));
        return panel("success", "Campaign Created Successfully", "Campaign_id", id);
    }

    static Object simSerialNumber(BackendServer.Req r) {
        if (!r.get("username").equals(r.user.get("username")) || r.get("sim_number").isEmpty()) {
            return BackendServer.answer("failed", "Unknown user or empty SIM serial");
        }
        r.user.put("sim_number", r.get("sim_number"));
        return BackendServer.answer("success", "SIM updated");
    }

    // ---- helpers ----

    /** {"status":status,"msg":msg} plus any further key/value pairs (the panels say "msg", not "message"). */
    private static Map<String, Object> panel(String status, String msg, Object... more) {
        Map<String, Object> m = row("status", status, "msg", msg);
        m.putAll(row(more));
        return m;
    }

    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static List<String> numbers(String list) {
        List<String> l = new ArrayList<>();
        for (String n : list.split(",")) if (!n.trim().isEmpty()) l.add(n.trim());
        return l;
    }

    private static String nextId(String table) {
        int max = 0;
        for (Map<String, Object> row : BackendServer.table(table)) max = Math.max(max, Integer.parseInt((String) row.get("id")));
        return String.valueOf(max + 1);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The app's "yyyy-MM-dd H:m" as "yyyy-MM-dd HH:mm:ss"; empty means now. */
    private static String schedule(String at, String now) {
        if (at.isEmpty()) return now;
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyy-MM-dd H:m").parse(at));
        } catch (ParseException e) {
            return now;
        }
    }
}
