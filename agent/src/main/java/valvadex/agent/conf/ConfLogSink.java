/*
 * Holds the log sink and watch log settings as public static fields and refreshes them from a
 * Configure in apply. Most per-source switches take the master logsink_enabled value as their
 * default, so one key turns them on together while a source key can still override it; the zip and
 * response-time switches are instead ANDed with the master switch, so they cannot be on while it
 * is off. The logsink_tags JSON string is parsed into key/value pairs by parseLogSinkTags, which
 * caches the last raw string and replaces the list object rather than mutating it.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.org.json.JSONObject;

/**
 * LogSink / WatchLog / 각종 LogSink 카테고리 설정
 * (watchlog, logsink_*, logsink_rt_*, logsink_trace_*,
 * logsink_http_*, logsink_category_*, logsink_high_secure_enabled,
 * log_append_trace_enabled).
 */
public class ConfLogSink {

    public static boolean watchlog_enabled = false;
    public static long watchlog_check_interval = 2000;
    public static int watchlog_read_count = 8;
    public static int watchlog_send_count = 1;
    public static int watchlog_buffer_size = 1024 * 128;

    public static boolean logsink_enabled = false;
    /**
     * Copies the master value once at class load; apply rereads the master switch first and passes
     * it as this key's default, so the link is re-established on each apply rather than kept live.
     */
    public static boolean logsink_stdout_enabled = logsink_enabled;
    public static boolean logsink_stderr_enabled = logsink_enabled;
    public static boolean logsink_logback_enabled = logsink_enabled;
    public static boolean logsink_log4j_enabled = logsink_enabled;
    public static boolean logsink_tomcat_enabled = logsink_enabled;
    public static boolean logsink_custom_enabled = logsink_enabled;
    public static boolean logsink_logapi_enabled = logsink_enabled;
    public static boolean logsink_logger_util_enabled = false;

    public static int logsink_pack_queue_size = 1000;
    public static int logsink_linelog_queue_size = 1000;
    public static int logsink_stdout_queue_size = 1000;

    public static boolean debug_logsink_enabled = false;
    public static boolean debug_logsink_dropped_enabled = false;
    public static boolean debug_logsink_dropped_detail_enabled = false;

    public static int logsink_line_size = 512;
    public static int logsink_limit_content_log_silent_time = 1000;
    public static int logsink_limit_content_alert_silent_time = 10000;
    public static boolean logsink_limit_content_enabled = false;
    public static boolean logsink_limit_content_alert_enabled = false;
    public static int logsink_limit_content_length = 1 * 1000 * 1000;

    public static boolean debug_logsink_limit_content_enabled = true;
    public static int debug_logsink_limit_content_length = 0;

    public static boolean logsink_zip_enabled = true;
    public static int logsink_max_buffer_size = 1024 * 64;
    public static int logsink_max_wait_time = 2000;
    public static int logsink_zip_min_size = 100;

    public static boolean debug_logsink_zip_enabled = false;

    // JSON 객체 형식 태그의 <key, value> 목록
    public static List<String[]> logsink_tags = new ArrayList<String[]>();
    /**
     * Set from the size of the parsed tag list so callers can test for tags without touching the
     * list.
     */
    public static boolean _has_logsink_tags_ = false;
    /**
     * Last raw logsink_tags string that was parsed; parseLogSinkTags compares against it to skip
     * reparsing unchanged input.
     */
    private static String logsink_tags_str = "";

    public static int logsink_zip_defer_time = 30000;

    public static String  logsink_category_log4j = "AppLog";
    public static String  logsink_category_logback = "AppLog";
    public static String  logsink_category_custom = "AppLog";
    public static String  logsink_category_stderr = "AppStdErr";
    public static String  logsink_category_stdout = "AppStdOut";
    public static String  logsink_category_tomcat = "AppServer";
    public static String  logsink_http_category = "AppLog";
    public static boolean logsink_http_request_header_enabled = false;
    public static boolean logsink_http_request_body_enabled = false;
    public static boolean logsink_http_response_header_enabled = false;
    public static boolean logsink_http_response_body_enabled = false;
    public static boolean logsink_rt_enabled = false;

    /**
     * Like the per-source switches above, these copy logsink_rt_enabled once at class load and are
     * recomputed in apply.
     */
    public static boolean logsink_rt_dbc_ok_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_dbc_error_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_httpc_ok_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_httpc_error_enabled = logsink_rt_enabled;
    public static boolean logsink_rt_socket_enabled = logsink_rt_enabled;

    public static long logsink_rt_error_interval = 5000;

    public static long logsink_rt_ok_interval = 30000;
    public static boolean logsink_trace_enabled = false;
    public static boolean logsink_trace_txid_enabled = true;
    public static boolean logsink_trace_mtid_enabled = true;
    public static boolean logsink_trace_custid_enabled = true;
    public static boolean logsink_trace_login_enabled = false;
    public static boolean logsink_trace_httphost_enabled = false;

    public static boolean logsink_high_secure_enabled = false;
    public static boolean log_append_trace_enabled = false;

    /**
     * Order matters: logsink_enabled is read before the per-source and response-time switches that
     * use it as a default or guard, and logsink_rt_enabled is read before the five rt switches
     * that default to it.
     */
    public static void apply(Configure conf) {
        // WatchLog
        watchlog_enabled = conf.getBoolean("watchlog_enabled", false);
        watchlog_check_interval = conf.getLong("watchlog_check_interval", 2000);
        watchlog_read_count = conf.getInt("watchlog_read_count", 8);
        // Clamps to at least one read per check, so a configured 0 or -3 becomes 1; the other
        // watch log values are taken as configured.
        if (watchlog_read_count < 1) watchlog_read_count = 1;
        watchlog_send_count = conf.getInt("watchlog_send_count", 1);
        watchlog_buffer_size = conf.getInt("watchlog_buffer_size", 1024 * 128);

        logsink_enabled = conf.getBoolean("logsink_enabled", false);
        logsink_stdout_enabled = conf.getBoolean("logsink_stdout_enabled", logsink_enabled);
        logsink_stderr_enabled = conf.getBoolean("logsink_stderr_enabled", logsink_enabled);
        logsink_logback_enabled = conf.getBoolean("logsink_logback_enabled", logsink_enabled);
        logsink_log4j_enabled = conf.getBoolean("logsink_log4j_enabled", logsink_enabled);
        logsink_tomcat_enabled = conf.getBoolean("logsink_tomcat_enabled", logsink_enabled);
        logsink_custom_enabled = conf.getBoolean("logsink_custom_enabled", logsink_enabled);
        logsink_logapi_enabled = conf.getBoolean("logsink_logapi_enabled", logsink_enabled);
        logsink_logger_util_enabled = conf.getBoolean("logsink_logger_util_enabled", false);

        logsink_pack_queue_size = conf.getInt("logsink_pack_queue_size", 1000);
        logsink_linelog_queue_size = conf.getInt("logsink_linelog_queue_size", 1000);
        logsink_stdout_queue_size = conf.getInt("logsink_stdout_queue_size", 1000);

        logsink_line_size = conf.getInt("logsink_line_size", 512);
        logsink_limit_content_enabled = conf.getBoolean("logsink_limit_content_enabled", false);
        logsink_limit_content_log_silent_time = conf.getInt("logsink_limit_content_log_silent_time", 1000);
        logsink_limit_content_alert_silent_time = conf.getInt("logsink_limit_content_alert_silent_time", 10000);
        logsink_limit_content_alert_enabled = conf.getBoolean("logsink_limit_content_alert_enabled", false);
        logsink_limit_content_length = conf.getInt("logsink_limit_content_length", 1000000);

        debug_logsink_limit_content_enabled = conf.getBoolean("debug_logsink_limit_content_enabled", true);

        debug_logsink_enabled = conf.getBoolean("debug_logsink_enabled", false);

        debug_logsink_dropped_enabled = conf.getBoolean("debug_logsink_dropped_enabled", false);
        debug_logsink_dropped_detail_enabled = conf.getBoolean("debug_logsink_dropped_detail_enabled", false);

        debug_logsink_limit_content_length = conf.getInt("debug_logsink_limit_content_length", 0);

        // Compression is on only when both the master switch and its own key are true; with
        // logsink_enabled=false the zip key is ignored.
        logsink_zip_enabled = logsink_enabled && conf.getBoolean("logsink_zip_enabled", true);
        logsink_max_buffer_size = conf.getInt("logsink_max_buffer_size", 1024 * 64);
        logsink_max_wait_time = conf.getInt("logsink_max_wait_time", 2000);
        logsink_zip_min_size = conf.getInt("logsink_zip_min_size", 100);
        debug_logsink_zip_enabled = conf.getBoolean("debug_logsink_zip_enabled", false);

        logsink_zip_defer_time = conf.getInt("logsink_zip_defer_time", 30000);

        logsink_category_log4j = conf.getValue("logsink_category_log4j", "AppLog");
        logsink_category_logback = conf.getValue("logsink_category_logback", "AppLog");
        logsink_category_custom = conf.getValue("logsink_category_custom", "AppLog");
        logsink_category_stdout = conf.getValue("logsink_category_stdout", "AppStdOut");
        logsink_category_stderr = conf.getValue("logsink_category_stderr", "AppStdErr");
        logsink_category_tomcat = conf.getValue("logsink_category_tomcat", "AppServer");
        logsink_http_category = conf.getValue("logsink_http_category", "AppLog");
        logsink_http_request_header_enabled = conf.getBoolean("logsink_http_request_header_enabled", false);
        logsink_http_request_body_enabled = conf.getBoolean("logsink_http_request_body_enabled", false);
        logsink_http_response_header_enabled = conf.getBoolean("logsink_http_response_header_enabled", false);
        logsink_http_response_body_enabled = conf.getBoolean("logsink_http_response_body_enabled", false);

        parseLogSinkTags(conf);

        logsink_rt_enabled = logsink_enabled && conf.getBoolean("logsink_rt_enabled", false);

        // Each rt switch requires the master switch and then defaults to logsink_rt_enabled; for
        // example, logsink_enabled=true, logsink_rt_enabled=false and
        // logsink_rt_socket_enabled=true turns on only the socket switch.
        logsink_rt_dbc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_ok_enabled", logsink_rt_enabled);
        logsink_rt_dbc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_dbc_error_enabled", logsink_rt_enabled);
        logsink_rt_httpc_ok_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_ok_enabled", logsink_rt_enabled);
        logsink_rt_httpc_error_enabled = logsink_enabled && conf.getBoolean("logsink_rt_httpc_error_enabled", logsink_rt_enabled);
        logsink_rt_socket_enabled = logsink_enabled && conf.getBoolean("logsink_rt_socket_enabled", logsink_rt_enabled);
        logsink_rt_error_interval = conf.getLong("logsink_rt_error_interval", 5000);

        logsink_rt_ok_interval = conf.getLong("logsink_rt_ok_interval", 30000);
        logsink_trace_txid_enabled = conf.getBoolean("logsink_trace_txid_enabled", true);
        logsink_trace_mtid_enabled = conf.getBoolean("logsink_trace_mtid_enabled", true);
        logsink_trace_custid_enabled = conf.getBoolean("logsink_trace_custid_enabled", true);
        logsink_trace_login_enabled = conf.getBoolean("logsink_trace_login_enabled", false);
        logsink_trace_httphost_enabled = conf.getBoolean("logsink_trace_httphost_enabled", false);

        // 기존에 txid, mtid 수집 설정인 경우 logsink_trace_enabled 설정이 없을 때 기본값을 true 로 사용
        if(conf.getBoolean("logtag_txid_enabled", false) == true) {
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
        } else {
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", false);
        }
        if(conf.getBoolean("logtag_mtid_enabled", false) == true) {
            logsink_trace_enabled = conf.getBoolean("logsink_trace_enabled", true);
        }

        logsink_high_secure_enabled = conf.getBoolean("logsink_high_secure_enabled", false);
        log_append_trace_enabled = conf.getBoolean("log_append_trace_enabled", false);
    }

    /**
     * Reads the raw logsink_tags value and turns a JSON object such as {"env":"prod","zone":3}
     * into the pairs ["env","prod"] and ["zone","3"], in the order obj.keys() yields them.
     */
    private static void parseLogSinkTags(Configure conf) {
        String tags = conf.getValue("logsink_tags");
        // Absent or empty input clears the flag and the cache; the list is replaced only when it
        // holds entries, so an already empty list is reused.
        if (tags == null || tags.length() == 0) {
            _has_logsink_tags_ = false;
            logsink_tags_str = "";
            if (logsink_tags.size() > 0) logsink_tags = new ArrayList<String[]>();
            return;
        }
        // Unchanged input returns early and keeps the previous list and flag.
        if (tags.equals(logsink_tags_str))
            return;
        // The cache is updated before parsing, so a string that fails to parse is not retried
        // until the configured value changes.
        logsink_tags_str = tags;

        List<String[]> out = new ArrayList<String[]>();
        try {
            JSONObject obj = new JSONObject(logsink_tags_str);
            Iterator<String> itr = obj.keys();
            while (itr.hasNext()) {
                String key = itr.next();
                Object value = obj.opt(key);
                // Values are stored through toString; keys whose opt result is null are skipped.
                if (value != null) {
                    out.add(new String[]{key, value.toString()});
                }
            }
        } catch (Throwable e) {
        }
        // If parsing throws partway, the exception is swallowed and out keeps whatever pairs were
        // added before it, possibly none. A fresh list is assigned instead of clearing the shared
        // one, so code already iterating the old list is unaffected, and the flag is then set from
        // that same list.
        logsink_tags = out;
        _has_logsink_tags_ = out.size() > 0;
    }
}
