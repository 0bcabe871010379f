/*
 * Holds the agent's trace settings as public, static, non-final fields and overwrites them from a
 * Configure object each time apply runs; the field initializers are the values in effect before
 * the first call. Most keys are read through private helpers that map a profile-prefixed key to
 * its trace-prefixed spelling and pass the profile-key result as the default of the trace-key
 * lookup. Besides plain copies, apply clamps step counts, derives numeric modes from flag
 * combinations, hashes position lists, shortens names, and records whether the async name prefix
 * changed since the previous call.
 */
package valvadex.agent.conf;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import valvadex.agent.Configure;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * All members are static, so the settings live once per class loader and carry no per-instance
 * state.
 */
public class ConfTrace {

	public static boolean trace_zip_enabled = true;

	public static int trace_zip_queue_size = 1000;
	public static int trace_zip_max_wait_time = 1000;
	/**
	 * Key profile_zip_max_wait2_time is read through getInt, so trace_zip_max_wait2_time is
	 * checked too; the default is 5 * 1000 = 5000.
	 */
	public static int trace_zip_max_wait2_time = 5 * 1000;
	public static int trace_zip_max_buffer_size = 1024 * 1024;
	public static int trace_zip_min_size = 100;
	public static boolean debug_trace_zip_enabled = false;
	public static int debug_trace_zip_interval = 5000;

	public static int trace_txsplit_queue_size = 1000;

	public static boolean trace_http_header_enabled = false;
	/**
	 * Comma-separated default for profile_http_header_ignore_keys; 'Cookie' and 'cookie' are
	 * listed as two separate entries. apply splits this string on commas into
	 * trace_http_header_ignore_keys.
	 */
	private final static String DEFAULT_IGNORE_HEADER = "Cookie,cookie,accept,user-agent,referer";
	/**
	 * Empty until apply runs, so before then the default header list is not in effect.
	 */
	public static StringSet trace_http_header_ignore_keys = new StringSet();
	public static boolean trace_http_header_hash_enabled = false;

	public static boolean trace_http_body_enabled = false;
	public static boolean trace_webflux_http_body_enabled = false;
	public static boolean trace_http_request_body_step_enabled = false;
	public static boolean trace_http_response_body_step_enabled = false;
	public static boolean trace_http_response_header_step_enabled = false;
	public static boolean trace_http_request_body_at_end = false;
	public static int trace_http_body_max_size = 32 * 1024; // 32KB
	/**
	 * apply rebuilds this array on every call from a comma-separated default that lists the same
	 * four types, so both places must change together.
	 */
	public static String[] trace_http_body_content_types = { "application/json", "application/xml", "text/*",
			"application/x-www-form-urlencoded" };
	public static boolean debug_http_body_enabled = false;
	public static boolean debug_grpc_enabled = false;

	public static boolean trace_http_parameter_enabled = false;

	public static String trace_http_parameter_url_prefix = "/";
	/**
	 * Null until apply assigns the comma-split value of profile_http_parameter_keys, which is read
	 * without a default string.
	 */
	public static String[] trace_http_parameter_keys = null;

	public static String trace_http_header_url_prefix = "/";

	public static boolean trace_connection_open_enabled = true;
	/**
	 * After apply, trace_step_normal_count <= trace_step_heavy_count <= trace_step_max_count
	 * holds, because apply clamps them in that order.
	 */
	public static int trace_step_normal_count = 1000;
	public static int trace_step_heavy_count = 1020;
	public static int trace_step_max_count = 1024;
	public static int trace_step_heavy_time = 100;

	public static int trace_batch_main_step_max_count = 2000;

	// basetime
	public final static int DEFAULT_PROFILE_BASETIME = 500;
	/**
	 * apply writes this only when profile_basetime is set to something other than 'auto';
	 * otherwise it keeps its current value.
	 */
	public static int trace_basetime = DEFAULT_PROFILE_BASETIME;
	public static boolean auto_trace_basetime = true;

	public static boolean trace_sql_param_enabled = false;

	public static boolean trace_batch_host_sql_param_enabled = false;

	public static boolean trace_sql_param_javatime_enabled = false;

	public static boolean trace_sql_resource_enabled = false;
	public static boolean trace_method_resource_enabled = false;
	public static boolean trace_httpc_resource_enabled = false;

	public static boolean _trace_prepare_sql = false;
	public static boolean trace_dbc_close = false;

	// sql param dump mode
	public static int _sql_param_dump_mode = 0;
	// collecting mode
	public static boolean circular_trace_enabled = false;
	public static boolean large_trace_enabled = false;
	public static boolean split_trace_enabled = false;
	/**
	 * Starts at 1, the same value apply derives when split, large and circular collecting are all
	 * off.
	 */
	public static int _trace_collecting_mode = 1;

	public static int trace_error_jdbc_fetch_max = 10000;
	public static int trace_error_sql_time_max = 30000;
	public static int trace_error_httpc_time_max = 10000;
	public static int trace_error_tx_time_max = 0;
	public static boolean trace_error_step_enabled = false;

	/**
	 * Each hash is computed from the raw configured string and stays 0 when the matching position
	 * array is empty.
	 */
	public static int _trace_position_sql_hash = 0;
	public static int _trace_position_httpc_hash = 0;
	public static int _trace_position_method_hash = 0;
	/**
	 * Empty arrays rather than null, so length checks work before apply has run.
	 */
	public static String trace_position_sql[] = new String[0];
	public static String trace_position_httpc[] = new String[0];
	public static String trace_position_method[] = new String[0];
	public static int trace_position_depth = 100;

	// sql update count sum
	public static boolean trace_update_count = false;

	public static int trace_sql_param_length = 40;
	public static String trace_sql_param_encoding = "";
	public static boolean trace_sql_param_show_length_enabled = false;
	public static boolean trace_origin_url_enabled = true;
	public static boolean trace_origin_httpc_enabled = true;
	public static boolean trace_concern_error_enabled = true;
	public static boolean trace_custom_leak_enabled = true;

	// Profile FileBody
	public static boolean trace_filebody_enabled = false;
	public static String trace_filebody_postfix = ".json";
	public static int trace_filebody_length = 100;
	public static boolean trace_file_length_enabled = false;
	// from stack
	public static boolean trace_from_stack_enabled = false;

	public static boolean custid_v1_enabled = false;

	public static boolean trace_sql_rs_enabled = true;

	// detached sql
	public static boolean trace_sql_detached_enabled = false;
	public static String trace_sql_detached_suffix = "";
	/**
	 * Static fields initialize in textual order, so at class load start and end take
	 * trace_sql_detached_enabled's initial false.
	 */
	public static int trace_sql_detached_basetime = ConfTrace.DEFAULT_PROFILE_BASETIME;
	public static boolean trace_sql_detached_start_enabled = trace_sql_detached_enabled;
	public static boolean trace_sql_detached_end_enabled = trace_sql_detached_enabled;

	public static boolean trace_clickhouse_enabled = true;
	public static boolean debug_clickhouse_enabled = false;

	public static boolean trace_jdkhttpclient_enabled = true;
	public static boolean debug_jdkhttpclient_enabled = false;

	public static String httpc_driver_name = null;

	// Profile Sampling
	public static boolean trace_sampling_enabled = false;
	public static int trace_sampling_tps = 10000;

	// profile send
	public static boolean trace_send_enabled = true;
	public static boolean debug_trace_sampling = false;

	public static boolean trace_header_only_enabled = false;

	/**
	 * Mirrors ignore_sql_hash_set; apply sets it true only when that set has at least one entry.
	 */
	public static boolean _has_ignore_sql = false;
	public static IntSet ignore_sql_hash_set = new IntSet();

	// profile remote ip6
	public static boolean trace_remote_ip6_enabled = false;
	/**
	 * Each entry is a two-element array built by getTraceExtraByParam from one 'a:b' token.
	 */
	public static List<String[]> trace_http_param_to_field = new ArrayList<>(1);
	// profile javax servlet
	public static boolean trace_javax_servlet_enabled = true;

	public static boolean trace_sql_errorcode_enabled = true;
	public static boolean trace_sql_exception_enabled = true;

	public static boolean trace_exception_overwrite_enabled = true;
	public static boolean trace_exception_handler_overwrite_enabled = true;
	public static boolean trace_jakarta_servlet_enabled = true;

	public static boolean trace_exception_stack = false;
	public static boolean trace_exception_stack_overwrite_enabled = false;
	public static int trace_exception_depth = 50;
	public static int trace_exception_title_len = 128;

	/**
	 * These per-category values copy trace_exception_stack and trace_exception_depth only once, at
	 * class load; apply derives them again from the freshly read values.
	 */
	public static boolean trace_method_error_stack = trace_exception_stack;
	public static boolean trace_component_error_stack = trace_method_error_stack;
	public static int trace_method_error_depth = trace_exception_depth;

	public static boolean trace_sql_error_stack = trace_exception_stack;
	public static int trace_sql_error_depth = trace_exception_depth;
	public static boolean trace_endtx_error_stack = trace_exception_stack;
	public static int trace_endtx_error_depth = trace_exception_depth;

	public static boolean trace_httpc_error_stack = trace_exception_stack;
	public static int trace_httpc_error_depth = trace_exception_depth;
	public static boolean trace_socket_error_stack = trace_exception_stack;
	public static int trace_socket_error_depth = trace_exception_depth;

	public static boolean trace_create_exception_enabled = true;
	public static boolean trace_create_exception_stack = true;
	public static int trace_create_exception_depth = trace_exception_depth;

	public static IntSet ignore_sql_error_code_set = new IntSet();

	public static boolean debug_sql_nested = false;
	public static boolean trace_thread_start_enabled = false;

	public static boolean trace_thread_id_enabled = false;
	public static boolean trace_thread_name_enabled = false;

	public static boolean trace_cap_return_user_enabled = false;

	public static char url_cut_ch1 = ';';
	/**
	 * Char 0 is the default second cut character here and in apply.
	 */
	public static char url_cut_ch2 = 0;

	public static boolean trace_tx_name_with_method_enabled = false;
	public static String trace_tx_name_with_method_delimiter = "+";

	public static boolean trace_newname_safe_enabled = false;
	public static boolean trace_pii_check_enabled = false;

	public static int trace_reactor_count = 100;

	public static boolean txtext_txname_enabled = true;
	public static boolean txtext_error_enabled = true;
	public static int txtext_error_length = 128;

	public static int trace_position_count = 1000000;

	public static boolean trace_spring_scheduled_enabled = false;
	public static boolean trace_spring_scheduled_activetx_list_enabled = true;
	public static boolean trace_spring_scheduled_activetx_counter_enabled = true;
	public static boolean trace_spring_scheduled_counter_enabled = true;

	public static boolean trace_spring_async_annotation_enabled = false;
	public static boolean trace_spring_async_annotation_mtrace_enabled = true;

	public static boolean _has_changed_spring_async_annotation_name_prefix = false;
	/**
	 * Null until the first apply; after each call it holds the prefix that call read, so the next
	 * call can detect a change.
	 */
	public static String _spring_async_annotation_name_prefix;
	public static boolean trace_spring_async_annotation_activetx_list_enabled = true;
	public static boolean trace_spring_async_annotation_activetx_counter_enabled = true;
	public static boolean trace_spring_async_annotation_counter_enabled = true;
	public static String trace_spring_async_annotation_name_prefix = "Async@";

	public static String trace_kafka_name_producer = "Kafka";
	public static String trace_kafka_name_consumer = "kafka";
	public static boolean trace_kafka_group_id_enabled = false;
	public static boolean trace_point_step_message_enabled = false;


	public static boolean trace_service_background_enabled = true;
	public static boolean trace_service_background_error_only_enabled = false;
	public static boolean trace_background_empty_profile_enabled = true;

	public static boolean trace_rmi_enabled = true;
	public static boolean trace_rmi_header_enabled = false;
	public static boolean trace_rmi_server_method_enabled = false;
	public static StringSet trace_rmi_header_ignore_keys = new StringSet();
	public static boolean trace_weblogic_rmi_enabled = true;
	public static boolean trace_weblogic_rmi_header_enabled = false;
	public static StringSet trace_weblogic_rmi_header_ignore_keys = new StringSet();
	public static boolean trace_weblogic_ejb_enabled = true;
	public static boolean trace_executor_enabled = true;
	public static boolean trace_executor_background_enabled = false;
	/**
	 * Reads every setting from conf and assigns the static fields in one pass. Being static
	 * synchronized, two apply calls cannot interleave their writes. The order matters where a
	 * later read uses an earlier field as its default, as the exception stack and detached SQL
	 * settings do.
	 */
	public static synchronized void apply(Configure conf) {

		trace_zip_enabled = getBoolean(conf, "profile_zip_enabled", true);
		trace_zip_queue_size = getInt(conf, "profile_zip_queue_size", 1000);
		trace_zip_max_wait_time = getInt(conf, "profile_zip_max_wait_time", 1000);
		trace_zip_max_wait2_time = getInt(conf, "profile_zip_max_wait2_time", 5 * 1000);
		trace_zip_max_buffer_size = getInt(conf, "profile_zip_max_buffer_size", 1024 * 1024);
		trace_zip_min_size = getInt(conf, "profile_zip_min_size", 100);
		debug_trace_zip_enabled = getBoolean(conf, "debug_profile_zip_enabled", false);
		debug_trace_zip_interval = getInt(conf, "debug_profile_zip_interval", 5000);

		trace_txsplit_queue_size = getInt(conf, "trace_txsplit_queue_size", 1000);

		trace_http_header_enabled = getBoolean(conf, "profile_http_header_enabled", false);
		// The header ignore set is rebuilt on every call, so a removed key stops being ignored
		// after the next apply.
		trace_http_header_ignore_keys = new StringSet(
				StringUtil.tokenizer(getValue(conf, "profile_http_header_ignore_keys", DEFAULT_IGNORE_HEADER), ","));
		trace_http_header_hash_enabled = getBoolean(conf, "profile_http_header_hash_enabled", false);
		trace_http_body_enabled = getBoolean(conf, "trace_http_body_enabled", false);
		trace_webflux_http_body_enabled = getBoolean(conf, "trace_webflux_http_body_enabled", false);
		trace_http_request_body_step_enabled = getBoolean(conf, "trace_http_request_body_step_enabled", false);
		trace_http_response_body_step_enabled = getBoolean(conf, "trace_http_response_body_step_enabled", false);
		trace_http_response_header_step_enabled = getBoolean(conf, "trace_http_response_header_step_enabled", false);
		trace_http_request_body_at_end = getBoolean(conf, "trace_http_request_body_at_end", false);
		trace_http_body_max_size = getInt(conf, "trace_http_body_max_size", 32 * 1024); // 32KB
		// When neither key is set, the comma-separated default splits back into the same four
		// content types as the field initializer.
		trace_http_body_content_types = StringUtil.tokenizer(
				getValue(conf, "trace_http_body_content_types", "application/json,application/xml,text/*,application/x-www-form-urlencoded"),
				",");
		debug_http_body_enabled = getBoolean(conf, "debug_http_body_enabled", false);
		debug_grpc_enabled = getBoolean(conf, "debug_grpc_enabled", false);

		trace_http_parameter_enabled = getBoolean(conf, "profile_http_parameter_enabled", false);
		// Read without a default, so the tokenizer receives whatever getValue returns for an
		// absent key.
		trace_http_parameter_keys = StringUtil.tokenizer(getValue(conf, "profile_http_parameter_keys"), ",");
		trace_http_parameter_url_prefix = getValue(conf, "profile_http_parameter_url_prefix", "/");

		trace_http_header_url_prefix = getValue(conf, "profile_http_header_url_prefix", "/");

		trace_connection_open_enabled = getBoolean(conf, "profile_connection_open_enabled", true);

		trace_sql_param_enabled = getBoolean(conf, "profile_sql_param_enabled", false);
		trace_batch_host_sql_param_enabled = getBoolean(conf, "trace_batch_host_sql_param_enabled", false);
		trace_sql_param_javatime_enabled = getBoolean(conf, "trace_sql_param_javatime_enabled", false);

		trace_sql_resource_enabled = getBoolean(conf, "profile_sql_resource_enabled", false);
		trace_method_resource_enabled = getBoolean(conf, "profile_method_resource_enabled", false);
		trace_httpc_resource_enabled = getBoolean(conf, "profile_httpc_resource_enabled", false);

		trace_step_normal_count = getInt(conf, "profile_step_normal_count", 1000);
		trace_step_heavy_count = getInt(conf, "profile_step_heavy_count", 1020);
		trace_step_max_count = getInt(conf, "profile_step_max_count", 1024);
		trace_step_heavy_time = getInt(conf, "profile_step_heavy_time", 100);
		trace_batch_main_step_max_count = getInt(conf, "trace_batch_main_step_max_count", 2000);

		// The heavy count is clamped to max before normal is clamped to heavy; e.g. normal 1050,
		// heavy 1100, max 1024 gives heavy 1024 and then normal 1024. Reversing the two checks
		// would let normal exceed the clamped heavy.
		if (trace_step_heavy_count > trace_step_max_count)
			trace_step_heavy_count = trace_step_max_count;
		if (trace_step_normal_count > trace_step_heavy_count)
			trace_step_normal_count = trace_step_heavy_count;

		// An absent key defaults to 'auto', and matching ignores case, so 'AUTO' also turns auto
		// mode on and leaves trace_basetime unchanged.
		if ("auto".equalsIgnoreCase(getValue(conf, "profile_basetime", "auto"))) {
			auto_trace_basetime = true;
		} else {
			// A numeric basetime can still run with auto enabled if auto_profile_basetime (or
			// auto_trace_basetime) says so; that flag's default is true only when neither
			// profile_basetime nor trace_basetime is present.
			auto_trace_basetime = getBoolean(conf, "auto_profile_basetime", hasNotKey(conf, "profile_basetime"));
			trace_basetime = getInt(conf, "profile_basetime", DEFAULT_PROFILE_BASETIME);
		}

		trace_error_jdbc_fetch_max = getIntMustUpZero(conf, "profile_error_jdbc_fetch_max", 10000);
		trace_error_sql_time_max = getIntMustUpZero(conf, "profile_error_sql_time_max", 30000);
		trace_error_httpc_time_max = getIntMustUpZero(conf, "profile_error_httpc_time_max", 10000);
		trace_error_tx_time_max = getInt(conf, "profile_error_tx_time_max", 0);
		trace_error_step_enabled = getBoolean(conf, "profile_error_step_enabled", false);
		_trace_prepare_sql = getBoolean(conf, "_profile_prepare_sql", false);

		trace_dbc_close = getBoolean(conf, "profile_dbc_close", false);
		// If any lookup in this block throws, the catch swallows it, and the position arrays and
		// hashes not yet reached keep their earlier values.
		try {
		trace_position_httpc = getStringSet(conf, "profile_position_httpc", "", ",").getArray();
		if (trace_position_httpc.length > 0) {
			// The hash is taken over the whole configured string rather than the parsed set, so a
			// value with the same entries in a different order gives a different hash.
			_trace_position_httpc_hash = HashUtil.hash(getValue(conf,"profile_position_httpc", ""));
		} else {
			_trace_position_httpc_hash = 0;
		}

		trace_position_sql = getStringSet(conf,"profile_position_sql", "", ",").getArray();
		if (trace_position_sql.length > 0) {
			_trace_position_sql_hash = HashUtil.hash(getValue(conf,"profile_position_sql", ""));
		} else {
			_trace_position_sql_hash = 0;
		}

		trace_position_method = getStringSet(conf,"profile_position_method", "", ",").getArray();
		if (trace_position_method.length > 0) {
			_trace_position_method_hash = HashUtil.hash(getValue(conf,"profile_position_method", ""));
		} else {
			_trace_position_method_hash = 0;
		}
		} catch (Throwable e) {
			
		}

		trace_position_depth = getInt(conf, "profile_position_depth", 100);

		trace_update_count = getBoolean(conf, "profile_update_count", false);

		circular_trace_enabled = getBoolean(conf, "circular_profile_enabled", false);
		large_trace_enabled = getBoolean(conf, "large_profile_enabled", false);
		split_trace_enabled = getBoolean(conf, "split_profile_enabled", false);
		// Precedence is split over large over circular; e.g. large and circular both true gives
		// mode 3, and all false gives mode 1.
		if (split_trace_enabled == true) {
			_trace_collecting_mode = 4;
		} else if (large_trace_enabled == true) {
			_trace_collecting_mode = 3;
		} else if (circular_trace_enabled == true) {
			_trace_collecting_mode = 2;
		} else {
			_trace_collecting_mode = 1;
		}

		trace_sql_param_length = getInt(conf, "profile_sql_param_length", 40);

		trace_sql_param_encoding = getValue(conf, "profile_sql_param_encoding", "");
		trace_sql_param_show_length_enabled = getBoolean(conf, "profile_sql_param_show_length_enabled", false);

		{
			// Four modes from two flags: encoding plus dump is 4, encoding only is 3, dump only is
			// 2, and neither is 1. Encoding counts as present only when the configured string is
			// non-empty.
			boolean hasEncoding = StringUtil.isNotEmpty(trace_sql_param_encoding);
			boolean dumpEnabled = getBoolean(conf, "profile_sql_param_dump_enabled", false);
			if (hasEncoding && dumpEnabled) {
				_sql_param_dump_mode = 4;
			} else if (hasEncoding) {
				_sql_param_dump_mode = 3;
			} else if (dumpEnabled) {
				_sql_param_dump_mode = 2;
			} else {
				_sql_param_dump_mode = 1;
			}
		}

		trace_custom_leak_enabled = getBoolean(conf, "profile_custom_leak_enabled", true);
		trace_from_stack_enabled = getBoolean(conf, "profile_from_stack_enabled", false);
		trace_origin_url_enabled = getBoolean(conf, "profile_origin_url_enabled", true);

		trace_concern_error_enabled = getBoolean(conf, "profile_concern_error_enabled", true);

		trace_filebody_enabled = getBoolean(conf, "profile_filebody_enabled", false);
		trace_filebody_postfix = getValue(conf, "profile_filebody_postfix", ".json");
		trace_filebody_length = getInt(conf, "profile_filebody_length", 100);
		trace_file_length_enabled = getBoolean(conf, "trace_file_length_enabled", false);

		trace_origin_httpc_enabled = getBoolean(conf, "profile_origin_httpc_enabled", true);

		// From here on most keys go straight to conf, so no profile-prefixed alias is consulted
		// for them.
		custid_v1_enabled = conf.getBoolean("custid_v1_enabled", false);

		trace_sql_rs_enabled = conf.getBoolean("trace_sql_rs_enabled", true);

		// detached step
		trace_sql_detached_enabled = conf.getBoolean("trace_sql_detached_enabled", false);
		trace_sql_detached_suffix = conf.getValue("trace_sql_detached_suffix", "");
		trace_sql_detached_basetime = conf.getInt("trace_sql_detached_basetime", DEFAULT_PROFILE_BASETIME);
		// Start and end default to the trace_sql_detached_enabled value read just above, so that
		// flag must be assigned first.
		trace_sql_detached_start_enabled = conf.getBoolean("trace_sql_detached_start_enabled",
				trace_sql_detached_enabled);
		trace_sql_detached_end_enabled = conf.getBoolean("trace_sql_detached_end_enabled", trace_sql_detached_enabled);

		trace_clickhouse_enabled = conf.getBoolean("trace_clickhouse_enabled", true);
		debug_clickhouse_enabled = conf.getBoolean("debug_clickhouse_enabled", false);

		trace_jdkhttpclient_enabled = conf.getBoolean("trace_jdkhttpclient_enabled", true);
		debug_jdkhttpclient_enabled = conf.getBoolean("debug_jdkhttpclient_enabled", false);
		httpc_driver_name = conf.getValue("httpc_driver_name");

		trace_send_enabled = conf.getBoolean("trace_send_enabled", true);
		debug_trace_sampling = conf.getBoolean("debug_trace_sampling", false);
		trace_header_only_enabled = conf.getBoolean("trace_header_only_enabled", false);

		// The set and its non-empty flag are assigned together, so _has_ignore_sql always reflects
		// the current set.
		ignore_sql_hash_set = conf.getIntSet("ignore_sql_hash_set", "", ",");
		_has_ignore_sql = ignore_sql_hash_set.size() > 0;

		trace_remote_ip6_enabled = conf.getBoolean("trace_remote_ip6_enabled", false);
		// The current list is passed in, but when the key is unset the result is still an empty
		// list, so earlier mappings do not survive.
		trace_http_param_to_field = getTraceExtraByParam(conf, "trace_http_param_to_field", trace_http_param_to_field);

		// Servlet tracing is on only when conf.transaction_enabled is true; the key alone cannot
		// enable it.
		trace_javax_servlet_enabled = conf.transaction_enabled && conf.getBoolean("trace_javax_servlet_enabled", true);

		trace_sql_errorcode_enabled = conf.getBoolean("trace_sql_errorcode_enabled", true);
		trace_sql_exception_enabled = conf.getBoolean("trace_sql_exception_enabled", true);
		trace_exception_overwrite_enabled = conf.getBoolean("trace_exception_overwrite_enabled", true);
		trace_exception_handler_overwrite_enabled = conf.getBoolean("trace_exception_handler_overwrite_enabled", true);
		trace_jakarta_servlet_enabled = conf.transaction_enabled
				&& conf.getBoolean("trace_jakarta_servlet_enabled", true);

		// Read through getBoolean, so both profile_exception_stack and trace_exception_stack are
		// checked. The per-category stack and depth settings below use this value and
		// trace_exception_depth as defaults, so these two lines must come first.
		trace_exception_stack = getBoolean(conf, "profile_exception_stack", false);
		trace_exception_stack_overwrite_enabled = conf.getBoolean("trace_exception_stack_overwrite_enabled", false);
		trace_exception_depth = conf.getInt("trace_exception_depth", 50);

		trace_sql_error_stack = conf.getBoolean("trace_sql_error_stack", trace_exception_stack);
		trace_sql_error_depth = conf.getInt("trace_sql_error_depth", trace_exception_depth);
		trace_httpc_error_stack = conf.getBoolean("trace_httpc_error_stack", trace_exception_stack);
		trace_httpc_error_depth = getInt(conf, "trace_httpc_error_depth", trace_exception_depth);
		trace_socket_error_stack = conf.getBoolean("trace_socket_error_stack", trace_exception_stack);
		trace_socket_error_depth = getInt(conf, "trace_socket_error_depth", trace_exception_depth);

		trace_method_error_stack = conf.getBoolean("trace_method_error_stack", trace_exception_stack);
		// Defaults to the method setting just read, which in turn defaults to
		// trace_exception_stack.
		trace_component_error_stack = conf.getBoolean("trace_component_error_stack", trace_method_error_stack);
		trace_method_error_depth = conf.getInt("trace_method_error_depth", trace_exception_depth);
		trace_endtx_error_stack = conf.getBoolean("trace_endtx_error_stack", trace_exception_stack);
		trace_endtx_error_depth = conf.getInt("trace_endtx_error_depth", trace_exception_depth);

		trace_create_exception_enabled = conf.getBoolean("trace_create_exception_enabled", true);
		trace_create_exception_stack = conf.getBoolean("trace_create_exception_stack", true);
		trace_create_exception_depth = conf.getInt("trace_create_exception_depth", trace_exception_depth);
		trace_exception_title_len = conf.getInt("trace_exception_title_len", 128);

		ignore_sql_error_code_set = conf.getIntSet("ignore_sql_error_code_set", "", ",");

		debug_sql_nested = conf.getBoolean("debug_sql_nasted", false);

		trace_thread_start_enabled = conf.getBoolean("trace_thread_start_enabled", false);
		trace_thread_id_enabled = conf.getBoolean("trace_thread_id_enabled", false);
		trace_thread_name_enabled = conf.getBoolean("trace_thread_name_enabled", false);
		trace_cap_return_user_enabled = conf.getBoolean("trace_cap_return_user_enabled", false);

		url_cut_ch1 = conf.getChar("url_cut_ch1", ';');
		url_cut_ch2 = conf.getChar("url_cut_ch2", (char) 0);

		trace_tx_name_with_method_enabled = conf.getBoolean("trace_tx_name_with_method_enabled", false);

		trace_tx_name_with_method_delimiter = conf.getValue("trace_tx_name_with_method_delimiter", "+");
		// An empty delimiter falls back to '+', and any other value is passed to
		// StringUtil.truncate with a limit of 2.
		trace_tx_name_with_method_delimiter = StringUtil.isEmpty(trace_tx_name_with_method_delimiter) ? "+"
				: StringUtil.truncate(trace_tx_name_with_method_delimiter, 2);

		trace_newname_safe_enabled = conf.getBoolean("trace_newname_safe_enabled", false);

		trace_pii_check_enabled = conf.getBoolean("trace_pii_check_enabled", false);

		trace_reactor_count = conf.getInt("trace_reactor_count", 100);
		txtext_txname_enabled = conf.getBoolean("txtext_txname_enabled", true);
		txtext_error_enabled = conf.getBoolean("txtext_error_enabled", true);
		txtext_error_length = conf.getInt("txtext_error_length", 128);
		// A length below 1 forces txtext_error_enabled off, whatever its key says.
		if (txtext_error_length < 1)
			txtext_error_enabled = false;

		trace_position_count = conf.getInt("trace_position_count", 1000000);

		trace_spring_scheduled_enabled = conf.getBoolean("trace_spring_scheduled_enabled", false);
		trace_spring_scheduled_activetx_list_enabled = conf.getBoolean("trace_spring_scheduled_activetx_list_enabled",
				true);
		trace_spring_scheduled_activetx_counter_enabled = conf
				.getBoolean("trace_spring_scheduled_activetx_counter_enabled", true);
		trace_spring_scheduled_counter_enabled = conf.getBoolean("trace_spring_scheduled_counter_enabled", true);

		trace_spring_async_annotation_enabled = conf.getBoolean("trace_spring_async_annotation_enabled", true);
		trace_spring_async_annotation_mtrace_enabled = conf.getBoolean("trace_spring_async_annotation_mtrace_enabled",
				true);

		trace_spring_async_annotation_activetx_list_enabled = conf
				.getBoolean("trace_spring_async_annotation_activetx_list_enabled", true);
		trace_spring_async_annotation_activetx_counter_enabled = conf
				.getBoolean("trace_spring_async_annotation_activetx_counter_enabled", true);
		trace_spring_async_annotation_counter_enabled = conf
				.getBoolean("trace_spring_async_annotation_counter_enabled", true);

		trace_spring_async_annotation_name_prefix = conf.getValue("trace_spring_async_annotation_name_prefix",
				"Async@");
		// Compares the previous call's prefix with the new one before overwriting it. On the first
		// call the stored prefix is null, so the result is false; e.g. 'Async@' followed later by
		// 'Job@' gives true, and the same prefix again gives false.
		_has_changed_spring_async_annotation_name_prefix = _spring_async_annotation_name_prefix != null
				&& !_spring_async_annotation_name_prefix.equals(trace_spring_async_annotation_name_prefix);
		_spring_async_annotation_name_prefix = trace_spring_async_annotation_name_prefix;

		trace_kafka_name_producer = conf.getValue("trace_kafka_name_producer", "Kafka");
		// Names longer than 20 characters are cut to their first 20; shorter names are kept as
		// they are.
		trace_kafka_name_producer = trace_kafka_name_producer.length() > 20 ? trace_kafka_name_producer.substring(0, 20) : trace_kafka_name_producer;
		trace_kafka_name_consumer = conf.getValue("trace_kafka_name_consumer", "kafka");
		trace_kafka_name_consumer = trace_kafka_name_consumer.length() > 20 ? trace_kafka_name_consumer.substring(0, 20) : trace_kafka_name_consumer;
		trace_kafka_group_id_enabled = conf.getBoolean("trace_kafka_group_id_enabled", false);
		trace_point_step_message_enabled = conf.getBoolean("trace_point_step_message_enabled", false);

		trace_service_background_enabled = conf.getBoolean("trace_service_background_enabled", true);
		trace_service_background_error_only_enabled = conf.getBoolean("trace_service_background_error_only_enabled", false);
		trace_background_empty_profile_enabled = conf.getBoolean("trace_background_empty_profile_enabled", true);

		trace_rmi_enabled = conf.getBoolean("trace_rmi_enabled", true);
		trace_rmi_header_enabled = conf.getBoolean("trace_rmi_header_enabled", false);
		trace_rmi_server_method_enabled = conf.getBoolean("trace_rmi_server_method_enabled", false);
		// Default "" for both RMI ignore sets, so when the key is unset the set is built from the
		// tokenizer's result for an empty string.
		trace_rmi_header_ignore_keys = new StringSet(StringUtil.tokenizer(getValue(conf, "trace_rmi_header_ignore_keys", ""), ","));
		trace_weblogic_rmi_enabled = conf.getBoolean("trace_weblogic_rmi_enabled", true);
		trace_weblogic_rmi_header_enabled = conf.getBoolean("trace_weblogic_rmi_header_enabled", false);
		trace_weblogic_rmi_header_ignore_keys = new StringSet(StringUtil.tokenizer(getValue(conf, "trace_weblogic_rmi_header_ignore_keys", ""), ","));
		trace_weblogic_ejb_enabled = conf.getBoolean("trace_weblogic_ejb_enabled", true);
		trace_executor_enabled = conf.getBoolean("trace_executor_enabled",true);
		trace_executor_background_enabled = conf.getBoolean("trace_executor_background_enabled",false);
	}

	/**
	 * Parses a comma-separated list of 'a:b' pairs into two-element arrays. Each token is trimmed
	 * and split on ':'; only tokens that split into exactly two parts are kept, so a token split
	 * into one or three parts is dropped. When the key is unset or empty, an empty org is returned
	 * as is, and otherwise a fresh empty list.
	 */
	protected static List<String[]> getTraceExtraByParam(Configure conf, String key, List<String[]> org) {

		String v = conf.getValue(key);

		// An empty string is treated like an absent key and falls through to the empty-list
		// branches.
		if (v != null && v.length() > 0) {
			StringTokenizer tokenizer = new StringTokenizer(v, ",");
			ArrayList<String[]> arr = new ArrayList<String[]>();

			String s;
			while (tokenizer.hasMoreTokens()) {
				s = StringUtil.trimEmpty(tokenizer.nextToken());
				String[] pair = StringUtil.tokenizer(s, ":");
				// A null split result is also skipped, so the returned list never holds null
				// entries.
				if (pair != null && pair.length == 2) {
					arr.add(pair);
				}
			}
			return arr;
		} else if (org != null && org.size() <= 0) {
			return org;
		} else
			return new ArrayList<String[]>(1);

	}


	// Utils
	private static String getValue(Configure conf, String profileKey) {
		// String.replace changes every occurrence, so 'debug_profile_zip_enabled' maps to
		// 'debug_trace_zip_enabled', and a key with no 'profile' maps to itself and is read twice.
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getValue(traceKey, conf.getValue(profileKey));
	}

	/**
	 * Splits the value read under the trace key on deli, with the profile-key value or
	 * defaultValue as its default.
	 */
	private static StringLinkedSet getStringSet(Configure conf, String profileKey, String defaultValue, String deli) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getStringSet(traceKey, conf.getValue(profileKey, defaultValue), deli);
	}

	/**
	 * The profile key is read first with def, and that result becomes the default of the trace-key
	 * read.
	 */
	private static int getIntMustUpZero(Configure conf, String profileKey, int def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getIntMustUpZero(traceKey, conf.getIntMustUpZero(profileKey, def));
	}

	/**
	 * True only when both spellings are absent, e.g. neither 'profile_basetime' nor
	 * 'trace_basetime'.
	 */
	private static boolean hasNotKey(Configure conf, String profileKey) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.hasNotKey(traceKey) && conf.hasNotKey(profileKey);
	}

	/**
	 * Same lookup as the two-argument getValue, but def is passed to the profile-key read, so it
	 * also applies when neither key is set.
	 */
	private static String getValue(Configure conf, String profileKey, String def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getValue(traceKey, conf.getValue(profileKey, def));
	}

	/**
	 * e.g. 'profile_step_max_count' is read as 'trace_step_max_count', with the value under
	 * 'profile_step_max_count' or def as its default.
	 */
	private static int getInt(Configure conf, String profileKey, int def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getInt(traceKey, conf.getInt(profileKey, def));
	}

	/**
	 * 'auto_profile_basetime' is read as 'auto_trace_basetime', with the profile spelling or def
	 * as the default.
	 */
	private static boolean getBoolean(Configure conf, String profileKey, boolean def) {
		String traceKey = profileKey.replace("profile", "trace");
		return conf.getBoolean(traceKey, conf.getBoolean(profileKey, def));
	}
}
