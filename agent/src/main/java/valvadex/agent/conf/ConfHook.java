/*
 * Holds the agent's bytecode-instrumentation settings as static fields and refreshes them from a
 * Configure object in apply, which later class-transforming code reads directly. apply reads each
 * key with a default and turns some lists into lookup structures: a package-prefix array, a
 * method-prefix array and a class-name set, all in slash-separated internal-name form. The
 * predicates isBciIgnorePackages, isIgnoreMethodPrefix and isIgnoreMethodClass query only those
 * structures, so they reflect configuration only after apply has run. The last step of apply folds
 * a chosen subset of the pattern strings into one integer signature. Every member is static and
 * shared process-wide, with no locking in the shown code.
 */
package valvadex.agent.conf;

import java.io.File;

import valvadex.agent.Configure;
import valvadex.util.StringLinkedSet;
import valvadex.util.StringSet;
import valvadex.util.StringUtil;

/**
 * Never instantiated in the shown code; all settings and helpers are static, so any reader sees
 * whatever the most recent apply call stored.
 */
public class ConfHook {

	/**
	 * Seed for hook_signature; changing it changes the signature even when no pattern string
	 * changes.
	 */
	public static int hook_reset = 0;
	/**
	 * Each of the _enable_asm_* flags is recomputed in apply as conf.enabled AND its own key, so a
	 * disabled configuration forces all of them false regardless of their individual values.
	 */
	public static boolean _enable_asm_http = true;
	public static boolean _enable_asm_nonhttp = true;
	public static boolean _enable_asm_jdbc = true;
	public static boolean _enable_asm_method = true;
	public static boolean _enable_asm_etc = true;
	public static boolean _enable_asm_async = true;
	public static boolean _enable_asm_httpc = true;
	public static boolean _enable_asm_dyna = true;

	public static boolean _enable_emb_httpc = true;
	public static boolean _enable_emb_tools = true;

	/**
	 * Kept in slash form to match JVM internal class names; apply's default uses dots and converts
	 * them, which ends in the same prefixes as this initializer.
	 */
	public static String bci_ignore_packages = "jdk/,sun/reflect/,com/sun/proxy/,io/opentelemetry/javaagent/";
	/**
	 * Tokenized copy of bci_ignore_packages, built by apply; it stays null until then, and
	 * isBciIgnorePackages reads only this array, never the string field.
	 */
	private static String[] _bci_ignore_package_arr = null;
	/**
	 * Cached element count so the prefix loop needs no null check; it is 0 both before apply and
	 * when the tokenizer returns null.
	 */
	private static int _bci_ignore_package_arr_len = 0;

	/**
	 * XOR of the hash codes of selected settings, rebuilt by updateHookSignature at the end of
	 * every apply; 0 until the first apply.
	 */
	private static int hook_signature = 0;

	public static String hook_component = "";

	public static String hook_method_supers = "";
	public static String hook_method_interfaces = "";
	public static String hook_method_patterns = "";
	public static String hook_method_ignore_class_patterns = "";

	/**
	 * This initializer applies only until apply runs; apply's own default also includes the
	 * access$ prefix.
	 */
	public static String hook_method_ignore_prefixes = "get,set";
	public static String hook_method_ignore_classes = "";
	/**
	 * Public set of slash-form class names, rebuilt by apply only under the condition explained
	 * there.
	 */
	public static StringSet hook_ignore_classes = new StringSet();
	/**
	 * Private slash-form set behind isIgnoreMethodClass, replaced with a new instance on every
	 * apply rather than modified in place.
	 */
	private static StringSet _hook_method_ignore_classes = new StringSet();

	public static boolean hook_method_access_public_enabled = true;
	public static boolean hook_method_access_private_enabled = false;
	public static boolean hook_method_access_protected_enabled = true;
	public static boolean hook_method_access_none_enabled = true;

	public static String hook_method_error_supers = "";
	public static String hook_method_error_interfaces = "";
	public static String hook_method_error_patterns = "";

	public static String hook_service_patterns = "";
	public static String hook_service_supers = "";
	public static String hook_service_interfaces = "";

	public static boolean hook_service_background_enabled=false;
	public static String hook_service_background_patterns = "";
	public static String hook_service_background_supers = "";
	public static String hook_service_background_interfaces = "";
	public static String hook_service_background_ignore_patterns = "";

	public static String hook_service_reactor_patterns = "";

	public static String hook_mlog_supers = "";
	public static String hook_mlog_interfaces = "";
	public static String hook_mlog_patterns = "";

	public static String hook_custom_open_patterns = "";
	public static String hook_custom_close_patterns = "";

	public static boolean hook_service_access_public_enabled = true;
	public static boolean hook_service_access_private_enabled = true;
	public static boolean hook_service_access_protected_enabled = true;
	public static boolean hook_service_access_none_enabled = true;
	/**
	 * Filled through getStringSet from a comma-separated value, replacing the previous instance on
	 * each apply.
	 */
	public static StringLinkedSet hook_service_ignore_methods = new StringLinkedSet();
	public static boolean hook_http_default_enabled = true;
	public static String hook_http_filters = "";

	public static String hook_httpservlet_classes = "";
	public static String hook_httpservlet_supers = "";

	public static String hook_httpc_patterns = "";
	public static String hook_httpc_supers = "";
	public static String hook_httpc_interfaces = "";
	public static boolean hook_httpc_sap3_enabled = false;
	/**
	 * Numeric mode produced by getNameOpt: 0, 1, 2 or 99 for the words class, method, string and
	 * return, or a raw short number.
	 */
	public static int hook_httpc_default_name_mode = 0;

	public static boolean hook_connection_open_default_enabled = true;
	public static boolean hook_connection_close_default_enabled = true;
	public static boolean hook_connection_native_default_enabled = true;
	public static boolean hook_jdbc_default_enabled = true;
	public static boolean hook_jdbc_stmt_default_enabled = true;
	public static boolean hook_jdbc_pstmt_default_enabled = true;
	public static boolean hook_jdbc_cstmt_default_enabled = true;
	public static boolean hook_jdbc_rs_default_enabled = true;

	public static String hook_connection_open_patterns = "";
	public static String hook_connection_close_patterns = "";
	public static String hook_connection_native_classes = "";

	public static String hook_jdbc_cstmt_classes = "";
	public static String hook_jdbc_pstmt_classes = "";
	public static String hook_jdbc_stmt_classes = "";
	public static String hook_jdbc_rs_classes = "";
	public static String hook_jdbc_pstmt_nofield_classes = "";
	public static boolean hook_jdbc_pstmt_none_sql_enabled = false;

	public static String hook_jsp_patterns = "";

	public static String hook_trace_helper_patterns = "";
	public static String hook_trace_helper_end_patterns = "";
	public static String hook_trace_helper_start_patterns = "";

	public static String hook_args_patterns = "";
	public static String hook_return_patterns = "";
	public static String hook_return_wclient_patterns = "";
	public static String hook_return_login_patterns = "";

	public static String hook_constructor_patterns = "";
	public static String hook_method_debug_patterns = "";
	public static boolean hook_method_debug_enabled = true;
	public static String hook_exception_handler = "";

	/**
	 * Comma-separated set read through getStringSet; it is not part of hook_signature, unlike
	 * hook_exception_handler.
	 */
	public static StringLinkedSet hook_exception_classes = new StringLinkedSet();

	/** HOOK by Service Pattern */
	public static boolean hook_http_enabled = true;
	/**
	 * In apply this flag and most of its siblings read their own key first and, when absent, the
	 * same key with a leading underscore, then true.
	 */
	public static boolean hook_serivce_enabled = true;
	public static boolean hook_dbsql_enabled = true;
	public static boolean hook_dbopen_enabled = true;
	public static boolean hook_drivermanager_enabled=false;
	public static boolean hook_methods_enabled = true;
	public static boolean hook_httpc_enabled = true;
	public static boolean hook_socket_enabled = true;
	public static boolean hook_file_enabled = true;

	public static boolean hook_db_native_enabled = false;

	/**
	 * Tokenized form of hook_method_ignore_prefixes, null until apply runs.
	 */
	private static String[] _hook_method_ignore_prefix = null;
	/**
	 * Cached length of the prefix array; 0 before apply or when split returns null, which makes
	 * isIgnoreMethodPrefix return false.
	 */
	private static int _hook_method_ignore_prefix_len = 0;

	public static boolean hook_reactor_methods_enabled = false;

	public static boolean hook_thread_start_enabled = true;

	/** pool hook */
	public static boolean hook_hikari_pool_enabled = true;
	public static boolean hook_dbcp_pool_enabled = true;
	public static boolean hook_tomcat_pool_enabled = true;
	public static boolean hook_weblogic_pool_enabled = true;
	public static boolean hook_jeus_pool_enabled = true;
	public static boolean hook_jboss_pool_enabled = true;
	public static boolean hook_jboss_datasource_pool_enabled = false;
	public static boolean hook_jedis_pool_enabled = true;
	public static boolean hook_hybris_pool_enabled = true;
	public static boolean hook_c3p0_pool_enabled = true;
	public static boolean hook_druid_pool_enabled = false;
	/**
	 * Raw comma-separated string; apply stores it without tokenizing.
	 */
	public static String custom_pool_classes = "";

	public static boolean hook_default_pool_enabled = true;

	/**
	 * When apply sees this true, it also tries to create the directory returned by getDumpBase.
	 */
	public static boolean hook_dump_enabled = false;

	public static boolean ojdbc6_enabled = false;

	public static boolean hooklog_enabled = true;
	/**
	 * Static initializers run in textual order, so these three copies start as true from
	 * hooklog_enabled; apply later re-reads each with the freshly read hooklog_enabled as
	 * fallback.
	 */
	public static boolean hooklog_logback_enabled = hooklog_enabled;
	public static boolean hooklog_tomcat_enabled = hooklog_enabled;
	public static boolean hooklog_logger_util_enabled=false;
	public static String hooklog_custom_methods = "";
	public static boolean hooklog_log4j_enabled = hooklog_enabled;

	/**
	 * A boolean switch whose name matches the JDK class; it holds no connection object.
	 */
	public static boolean HttpURLConnection = true;
	public static boolean HttpURLConnection_weblogic = true;

	public static boolean hook_HttpURLConnection_startup_enabled = false;
	public static boolean hook_HttpURLConnection_weblogic_startup_enabled = false;

	public static String hook_httpc_name_supers = "";
	public static String hook_httpc_name_interfaces = "";
	public static String hook_httpc_name_patterns = "";
	/**
	 * Filled by getNameOpt, so it is 0 when the key is missing, empty or an unrecognized word.
	 */
	public static int hook_httpc_name_mode = 0;
	public static boolean hook_httpc_name_simple_enabled = true;

	public static String hook_tx_name_supers = "";
	public static String hook_tx_name_interfaces = "";
	public static String hook_tx_name_patterns = "";
	public static int hook_tx_name_mode = 0;

	public static int hook_tx_default_name_mode = 0;

	public static boolean hook_tx_name_simple_enabled = true;

	public static boolean hook_completablefuture_enabled = true;
	public static String hook_completablefuture_patterns = "";

	public static String hook_create_exception_classes = "";
	public static String hook_create_exception_supers = "";
	public static String hook_create_exception_interfaces = "";
	public static boolean hook_oracle_enabled = true;
	/**
	 * The four Oracle sub-flags start equal to hook_oracle_enabled at class load and, in apply,
	 * default to the newly read hook_oracle_enabled when their own keys are absent.
	 */
	public static boolean hook_oracle_stmt_enabled = hook_oracle_enabled;
	public static boolean hook_oracle_pstmt_enabled = hook_oracle_enabled;
	public static boolean hook_oracle_cstmt_enabled = hook_oracle_enabled;
	public static boolean hook_oracle_rs_enabled = hook_oracle_enabled;
	
	public static boolean sqlparam_field_enabled = true;
	public static boolean debug_hook_error_enabled = false;

	public static boolean hook_jakarta_default_enabled = true;
	public static boolean hook_jakarta_http_enabled = true;
	public static String hook_jakarta_filters = "";

	public static String hook_jakarta_servlet_classes = "";
	public static String hook_jakarta_servlet_supers = "";

	public static boolean hook_valve_http_enabled = false;
	public static boolean hook_valve_default_enabled = true;
	public static String hook_valve_classes = "";
	/**
	 * Set by apply only when hook_async_runnable_patterns is non-empty and
	 * hook_async_runnable_point has at least one entry; the other _has_async_* flags follow the
	 * same two-part rule for their own pair.
	 */
	public static boolean _has_async_runnable;
	public static String hook_async_runnable_patterns = "";
	public static StringLinkedSet hook_async_runnable_point = new StringLinkedSet();
	public static boolean _has_async_supplier;
	public static String hook_async_supplier_patterns = "";
	public static StringLinkedSet hook_async_supplier_point = new StringLinkedSet();
	public static boolean _has_async_consumer;
	public static String hook_async_consumer_patterns = "";
	public static StringLinkedSet hook_async_consumer_point = new StringLinkedSet();
	public static boolean _has_async_callable;
	public static String hook_async_callable_patterns = "";
	public static StringLinkedSet hook_async_callable_point = new StringLinkedSet();
	public static boolean _has_async_future;
	public static String hook_async_future_patterns = "";
	public static StringLinkedSet hook_async_future_point = new StringLinkedSet();
	public static boolean _has_async_function;
	public static String hook_async_function_patterns = "";
	public static StringLinkedSet hook_async_function_point = new StringLinkedSet();

	public static String hook_gtid_args_patterns="";
	public static String hook_gtid_return_patterns="";
	public static int hook_tx_guid_mode=0;

	/**
	 * Reads every hook setting from conf and rebuilds the derived arrays and sets. Order matters:
	 * hook_jdbc_default_enabled, hooklog_enabled, hook_oracle_enabled, hook_jakarta_http_enabled
	 * and hook_valve_http_enabled are read before the flags that default to or depend on them.
	 * updateHookSignature runs last, so it hashes values that are all current. Calling apply again
	 * replaces values rather than merging, except for hook_ignore_classes, which has its own
	 * condition.
	 */
	public static void apply(Configure conf) {
		hook_reset = conf.getInt("hook_reset", 0);

		// conf.enabled acts as a master switch; with it false, no key can turn these on.
		_enable_asm_http = conf.enabled && conf.getBoolean("_enable_asm_http", true);
		_enable_asm_nonhttp = conf.enabled && conf.getBoolean("_enable_asm_nonhttp", true);
		_enable_asm_jdbc = conf.enabled && conf.getBoolean("_enable_asm_jdbc", true);
		_enable_asm_method = conf.enabled && conf.getBoolean("_enable_asm_method", true);
		_enable_asm_httpc = conf.enabled && conf.getBoolean("_enable_asm_httpc", true);
		_enable_asm_etc = conf.enabled && conf.getBoolean("_enable_asm_etc", true);
		_enable_asm_async = conf.enabled && conf.getBoolean("_enable_asm_async", true);
		_enable_asm_dyna = conf.enabled && conf.getBoolean("_enable_asm_dyna", true);

		// Dots are converted to slashes next, so a configured jdk.,sun.reflect. becomes
		// jdk/,sun/reflect/ and matches internal names like jdk/internal/Foo.
		bci_ignore_packages = conf.getValue("bci_ignore_packages", "jdk.,sun.reflect.,com.sun.proxy.,io.opentelemetry.javaagent.");
		bci_ignore_packages = bci_ignore_packages.replace('.','/');
		// The array and its length are replaced together so isBciIgnorePackages never loops past
		// the array it reads.
		_bci_ignore_package_arr = StringUtil.tokenizer(bci_ignore_packages, ",");
		_bci_ignore_package_arr_len = _bci_ignore_package_arr == null ? 0 : _bci_ignore_package_arr.length;

		_enable_emb_httpc = conf.enabled && conf.getBoolean("_enable_emb_httpc", true);
		_enable_emb_tools = conf.enabled && conf.getBoolean("_enable_emb_tools", true);

		hook_http_default_enabled = conf.getBoolean("hook_http_default_enabled", true);

		hook_component = conf.getValue("hook_component", "");
		hook_method_supers = conf.getValue("hook_method_supers", "");

		hook_method_interfaces = conf.getValue("hook_method_interfaces", "");
		hook_method_patterns = conf.getValue("hook_method_patterns", "");
		hook_method_ignore_class_patterns = conf.getValue("hook_method_ignore_class_patterns", "");

		hook_method_access_public_enabled = conf.getBoolean("hook_method_access_public_enabled", true);
		hook_method_access_protected_enabled = conf.getBoolean("hook_method_access_protected_enabled", true);
		hook_method_access_private_enabled = conf.getBoolean("hook_method_access_private_enabled", false);
		hook_method_access_none_enabled = conf.getBoolean("hook_method_access_none_enabled", true);

		// Whitespace is removed before the comma split, so entries like get, set yield prefixes
		// without leading spaces.
		hook_method_ignore_prefixes = StringUtil.removeWhitespace(conf.getValue("hook_method_ignore_prefixes", "get,set,access$"));
		_hook_method_ignore_prefix = StringUtil.split(hook_method_ignore_prefixes, ",");
		// The length is recomputed from the new array on each apply; a null split result leaves no
		// prefixes active.
		_hook_method_ignore_prefix_len = _hook_method_ignore_prefix == null ? 0 : _hook_method_ignore_prefix.length;

		hook_method_ignore_classes = StringUtil.trimEmpty(StringUtil.removeWhitespace(conf.getValue("hook_method_ignore_classes", "")));
		// Names are stored in slash form, so com.foo.Bar is kept as com/foo/Bar and
		// isIgnoreMethodClass must be given the internal form to match.
		_hook_method_ignore_classes = new StringSet(StringUtil.tokenizer(hook_method_ignore_classes.replace('.','/'),","));

		hook_method_error_supers = conf.getValue("hook_method_error_supers", "");
		hook_method_error_interfaces = conf.getValue("hook_method_error_interfaces", "");
		hook_method_error_patterns = conf.getValue("hook_method_error_patterns", "");

		hook_service_patterns = conf.getValue("hook_service_patterns", "");
		hook_service_supers = conf.getValue("hook_service_supers", "");
		hook_service_interfaces = conf.getValue("hook_service_interfaces", "");

		hook_service_access_public_enabled = conf.getBoolean("hook_service_access_public_enabled", true);
		hook_service_access_protected_enabled = conf.getBoolean("hook_service_access_protected_enabled", true);
		hook_service_access_private_enabled = conf.getBoolean("hook_service_access_private_enabled", true);
		hook_service_access_none_enabled = conf.getBoolean("hook_service_access_none_enabled", true);
		hook_service_ignore_methods = conf.getStringSet("hook_service_ignore_methods","",",");

		hook_service_background_enabled = conf.getBoolean("hook_service_background_enabled", false);
		hook_service_background_patterns = conf.getValue("hook_service_background_patterns", "");
		hook_service_background_supers = conf.getValue("hook_service_background_supers", "");
		hook_service_background_interfaces = conf.getValue("hook_service_background_interfaces", "");
		hook_service_background_ignore_patterns = conf.getValue("hook_service_background_ignore_patterns", "");

		hook_service_reactor_patterns = conf.getValue("hook_service_reactor_patterns", "");

		hook_mlog_patterns = conf.getValue("hook_mlog_patterns", "");
		hook_mlog_supers = conf.getValue("hook_mlog_supers", "");
		hook_mlog_interfaces = conf.getValue("hook_mlog_interfaces", "");

		hook_custom_open_patterns = conf.getValue("hook_custom_open_patterns", "");
		hook_custom_close_patterns = conf.getValue("hook_custom_close_patterns", "");

		hook_http_filters = conf.getValue("hook_http_filters", "");
		hook_httpservlet_classes = conf.getValue("hook_httpservlet_classes", "");
		hook_httpservlet_supers = conf.getValue("hook_httpservlet_supers", "");

		hook_httpc_patterns = conf.getValue("hook_httpc_patterns", "");
		hook_httpc_supers = conf.getValue("hook_httpc_supers", "");
		hook_httpc_interfaces = conf.getValue("hook_httpc_interfaces", "");
		hook_httpc_sap3_enabled = conf.getBoolean("hook_httpc_sap3_enabled", false);

		hook_connection_open_default_enabled = conf.getBoolean("hook_connection_open_default_enabled", true);
		hook_connection_close_default_enabled = conf.getBoolean("hook_connection_close_default_enabled", true);
		hook_connection_native_default_enabled = conf.getBoolean("hook_connection_native_default_enabled", true);
		hook_connection_open_patterns = conf.getValue("hook_connection_open_patterns", "");
		hook_connection_close_patterns = conf.getValue("hook_connection_close_patterns", "");
		hook_connection_native_classes = conf.getValue("hook_connection_native_classes", "");

		hook_jdbc_default_enabled = conf.getBoolean("hook_jdbc_default_enabled", true);
		// Each statement-type flag defaults to hook_jdbc_default_enabled, so setting only that key
		// false turns off all four unless one is explicitly set true.
		hook_jdbc_stmt_default_enabled = conf.getBoolean("hook_jdbc_stmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_pstmt_default_enabled = conf.getBoolean("hook_jdbc_pstmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_cstmt_default_enabled = conf.getBoolean("hook_jdbc_cstmt_default_enabled", hook_jdbc_default_enabled);
		hook_jdbc_rs_default_enabled = conf.getBoolean("hook_jdbc_rs_default_enabled", hook_jdbc_default_enabled);

		hook_jdbc_cstmt_classes = conf.getValue("hook_jdbc_cstmt_classes", "");
		hook_jdbc_pstmt_classes = conf.getValue("hook_jdbc_pstmt_classes", "");
		hook_jdbc_stmt_classes = conf.getValue("hook_jdbc_stmt_classes", "");
		hook_jdbc_rs_classes = conf.getValue("hook_jdbc_rs_classes", "");

		hook_jdbc_pstmt_nofield_classes = conf.getValue("hook_jdbc_pstmt_nofield_classes", "");
		hook_jdbc_pstmt_none_sql_enabled = conf.getBoolean("hook_jdbc_pstmt_none_sql_enabled", false);

		hook_jsp_patterns = conf.getValue("hook_jsp_patterns", "");

		hook_trace_helper_patterns = conf.getValue("hook_trace_helper_patterns", "");
		hook_trace_helper_start_patterns = conf.getValue("hook_trace_helper_start_patterns", "");
		hook_trace_helper_end_patterns = conf.getValue("hook_trace_helper_end_patterns", "");

		hook_args_patterns = conf.getValue("hook_args_patterns", "");

		hook_return_patterns = conf.getValue("hook_return_patterns", "");
		// hook_return_user_patterns is consulted only when hook_return_wclient_patterns is absent,
		// then an empty string.
		hook_return_wclient_patterns = conf.getValue("hook_return_wclient_patterns",conf.getValue("hook_return_user_patterns", ""));
		hook_return_login_patterns = conf.getValue("hook_return_login_patterns", "");

		hook_constructor_patterns = conf.getValue("hook_constructor_patterns", "");

		hook_method_debug_enabled = conf.getBoolean("hook_method_debug_enabled",true);
		hook_method_debug_patterns = conf.getValue("hook_method_debug_patterns", "");

		hook_exception_handler = conf.getValue("hook_exception_handler", "");
		hook_exception_classes = conf.getStringSet("hook_exception_classes", "", ",");

		// The underscore-prefixed key serves only as the fallback; when both keys exist, the
		// unprefixed key wins.
		hook_http_enabled = conf.getBoolean("hook_http_enabled", conf.getBoolean("_hook_http_enabled", true));
		hook_serivce_enabled = conf.getBoolean("hook_serivce_enabled", conf.getBoolean("_hook_serivce_enabled", true));
		hook_dbsql_enabled = conf.getBoolean("hook_dbsql_enabled", conf.getBoolean("_hook_dbsql_enabled", true));
		hook_dbopen_enabled = conf.getBoolean("hook_dbopen_enabled", conf.getBoolean("_hook_dbopen_enabled", true));
		hook_drivermanager_enabled = conf.getBoolean("hook_drivermanager_enabled", false);
		hook_methods_enabled = conf.getBoolean("hook_methods_enabled", conf.getBoolean("_hook_methods_enabled", true));
		hook_socket_enabled = conf.getBoolean("hook_socket_enabled", conf.getBoolean("_hook_socket_enabled", true));
		hook_file_enabled = conf.getBoolean("hook_file_enabled", conf.getBoolean("_hook_file_enabled", true));
		hook_httpc_enabled = conf.getBoolean("hook_httpc_enabled", true);

		hook_reactor_methods_enabled = conf.getBoolean("hook_reactor_methods_enabled", false);

		String ignoreClasses = conf.getValue("hook_ignore_classes", "");
		// The set is rebuilt when the new value is non-empty or the current set already has
		// entries. A reload that empties the key therefore rebuilds the set from empty input
		// instead of keeping old names; empty config with an empty set leaves the instance
		// untouched.
		if (ignoreClasses.length() > 0 || hook_ignore_classes.size() > 0) {
			// Dots become slashes before tokenizing, so entries match internal class names.
			String[] addClz = StringUtil.tokenizer(ignoreClasses.replace('.','/'), ",");
			hook_ignore_classes = new StringSet(addClz);
		}

		hook_thread_start_enabled = conf.getBoolean("hook_thread_start_enabled", true);

		custom_pool_classes = conf.getValue("custom_pool_classes", "");
		// Like the _enable_* flags, the default-pool switch is also gated by conf.enabled; the
		// specific pool flags below are not.
		hook_default_pool_enabled = conf.enabled && conf.getBoolean("hook_default_pool_enabled", true);
		hook_hikari_pool_enabled = conf.getBoolean("hook_hikari_pool_enabled", true);
		hook_tomcat_pool_enabled = conf.getBoolean("hook_tomcat_pool_enabled", true);
		hook_dbcp_pool_enabled = conf.getBoolean("hook_dbcp_pool_enabled", true);
		hook_weblogic_pool_enabled = conf.getBoolean("hook_weblogic_pool_enabled", true);
		hook_jeus_pool_enabled = conf.getBoolean("hook_jeus_pool_enabled", true);
		hook_jboss_pool_enabled = conf.getBoolean("hook_jboss_pool_enabled", true);
		hook_jboss_datasource_pool_enabled = conf.getBoolean("hook_jboss_datasource_pool_enabled", false);
		hook_jedis_pool_enabled = conf.getBoolean("hook_jedis_pool_enabled", true);
		hook_hybris_pool_enabled = conf.getBoolean("hook_hybris_pool_enabled", true);
		hook_c3p0_pool_enabled = conf.getBoolean("hook_c3p0_pool_enabled", true);
		hook_druid_pool_enabled = conf.getBoolean("hook_druid_pool_enabled", false);
		hook_dump_enabled = conf.getBoolean("hook_dump_enabled", false);
		// Directory creation is best effort: any Throwable is swallowed, so dumping can be enabled
		// while the directory does not exist.
		if (hook_dump_enabled) {
			try {
				File dumpDir = getDumpBase();
				if(!dumpDir.exists()){
					dumpDir.mkdirs();
				}
			} catch (Throwable t) {
			}
		}

		ojdbc6_enabled = conf.getBoolean("ojdbc6_enabled", false);

		hooklog_enabled = conf.getBoolean("hooklog_enabled", true);
		hooklog_logback_enabled = conf.getBoolean("hooklog_logback_enabled", hooklog_enabled);
		hooklog_tomcat_enabled = conf.getBoolean("hooklog_tomcat_enabled", hooklog_enabled);
		hooklog_custom_methods = conf.getValue("hooklog_custom_methods", "");
		hooklog_log4j_enabled = conf.getBoolean("hooklog_log4j_enabled", hooklog_enabled);
		hooklog_logger_util_enabled = conf.getBoolean("hooklog_logger_util_enabled", false);

		HttpURLConnection = conf.getBoolean("HttpURLConnection", true);
		HttpURLConnection_weblogic = conf.getBoolean("HttpURLConnection_weblogic", true);
		hook_HttpURLConnection_startup_enabled = conf.getBoolean("hook_HttpURLConnection_startup_enabled", false);
		hook_HttpURLConnection_weblogic_startup_enabled = conf.getBoolean("hook_HttpURLConnection_weblogic_startup_enabled", false);
		hook_db_native_enabled = conf.getBoolean("hook_db_native_enabled", false);

		hook_httpc_name_supers = conf.getValue("hook_httpc_name_supers", "");
		hook_httpc_name_interfaces = conf.getValue("hook_httpc_name_interfaces", "");
		hook_httpc_name_patterns = conf.getValue("hook_httpc_name_patterns", "");

		// getNameOpt accepts either a mode word or a short number for each of these four name-mode
		// keys.
		hook_httpc_name_mode=getNameOpt(conf, "hook_httpc_name_mode");
		hook_httpc_default_name_mode=getNameOpt(conf, "hook_httpc_default_name_mode");
		hook_httpc_name_simple_enabled=conf.getBoolean("hook_httpc_name_simple_enabled",true);

		hook_tx_name_supers = conf.getValue("hook_tx_name_supers", "");
		hook_tx_name_interfaces = conf.getValue("hook_tx_name_interfaces", "");
		hook_tx_name_patterns = conf.getValue("hook_tx_name_patterns", "");
		hook_tx_name_mode=getNameOpt(conf, "hook_tx_name_mode");
		hook_tx_default_name_mode=getNameOpt(conf, "hook_tx_default_name_mode");
		hook_tx_name_simple_enabled=conf.getBoolean("hook_tx_name_simple_enabled",true);

		hook_completablefuture_enabled = conf.getBoolean("hook_completablefuture_enabled", true);
		hook_completablefuture_patterns = conf.getValue("hook_completablefuture_patterns", "");

		hook_create_exception_classes = conf.getValue("hook_create_exception_classes", "");
		hook_create_exception_supers = conf.getValue("hook_create_exception_supers", "");
		hook_create_exception_interfaces = conf.getValue("hook_create_exception_interfaces", "");

		hook_oracle_enabled = conf.getBoolean("hook_oracle_enabled", true);
		hook_oracle_stmt_enabled = conf.getBoolean("hook_oracle_stmt_enabled", hook_oracle_enabled);
		hook_oracle_pstmt_enabled = conf.getBoolean("hook_oracle_pstmt_enabled", hook_oracle_enabled);
		hook_oracle_cstmt_enabled = conf.getBoolean("hook_oracle_cstmt_enabled", hook_oracle_enabled);
		hook_oracle_rs_enabled = conf.getBoolean("hook_oracle_rs_enabled", hook_oracle_enabled);

		sqlparam_field_enabled = conf.getBoolean("sqlparam_field_enabled", true);

		debug_hook_error_enabled = conf.getBoolean("debug_hook_error_enabled", false);

		hook_jakarta_http_enabled = conf.getBoolean("hook_jakarta_http_enabled", true);
		// The default Jakarta hook can be on only if Jakarta HTTP hooking is on; with
		// hook_jakarta_http_enabled false, this ends false whatever its own key says.
		hook_jakarta_default_enabled = hook_jakarta_http_enabled && conf.getBoolean("hook_jakarta_default_enabled", true);
		hook_jakarta_filters = conf.getValue("hook_jakarta_filters", "");

		hook_jakarta_servlet_classes = conf.getValue("hook_jakarta_servlet_classes", "");
		hook_jakarta_servlet_supers = conf.getValue("hook_jakarta_servlet_supers", "");

		hook_valve_http_enabled = conf.getBoolean("hook_valve_http_enabled", false);
		// hook_valve_http_enabled defaults to false, so without explicit configuration this also
		// ends false even though its own default is true.
		hook_valve_default_enabled = hook_valve_http_enabled && conf.getBoolean("hook_valve_default_enabled", true);
		hook_valve_classes = conf.getValue("hook_valve_classes", "");

		hook_async_runnable_patterns = conf.getValue("hook_async_runnable_patterns", "");
		hook_async_runnable_point = conf.getStringSet("hook_async_runnable_point", "", ",");
		// Patterns alone are not enough; at least one point entry is also required, e.g. patterns
		// set but point empty gives false.
		_has_async_runnable = StringUtil.isNotEmpty(hook_async_runnable_patterns) && hook_async_runnable_point.size() > 0;

		hook_async_supplier_patterns = conf.getValue("hook_async_supplier_patterns", "");
		hook_async_supplier_point = conf.getStringSet("hook_async_supplier_point", "", ",");
		_has_async_supplier = StringUtil.isNotEmpty(hook_async_supplier_patterns) && hook_async_supplier_point.size() > 0;

		hook_async_consumer_patterns = conf.getValue("hook_async_consumer_patterns", "");
		hook_async_consumer_point = conf.getStringSet("hook_async_consumer_point", "", ",");
		_has_async_consumer = StringUtil.isNotEmpty(hook_async_consumer_patterns) && hook_async_consumer_point.size() > 0;

		hook_async_callable_patterns = conf.getValue("hook_async_callable_patterns", "");
		hook_async_callable_point = conf.getStringSet("hook_async_callable_point", "", ",");
		_has_async_callable = StringUtil.isNotEmpty(hook_async_callable_patterns) && hook_async_callable_point.size() > 0;

		hook_async_future_patterns = conf.getValue("hook_async_future_patterns", "");
		hook_async_future_point = conf.getStringSet("hook_async_future_point", "", ",");
		_has_async_future = StringUtil.isNotEmpty(hook_async_future_patterns) && hook_async_future_point.size() > 0;

		hook_async_function_patterns = conf.getValue("hook_async_function_patterns", "");
		hook_async_function_point = conf.getStringSet("hook_async_function_point", "", ",");
		_has_async_function = StringUtil.isNotEmpty(hook_async_function_patterns) && hook_async_function_point.size() > 0;

		hook_gtid_args_patterns = conf.getValue("hook_gtid_args_patterns", "");
		hook_gtid_return_patterns = conf.getValue("hook_gtid_return_patterns", "");

		hook_component = conf.getValue("hook_component", "");

		// Must stay the final step so the signature covers every value assigned above.
		updateHookSignature();
	}

	/**
	 * Returns 0 when the key is missing or empty. Values longer than two characters are matched as
	 * words: class 0, method 1, string 2, return 99, and any other word 0. Values of one or two
	 * characters are parsed through getInt, so 1 gives 1 and 99 gives 99, while a longer number
	 * such as 100 takes the word branch and yields 0.
	 */
	private static int getNameOpt(Configure conf, String key) {
		String name_mode = conf.getValue(key);
		if(name_mode==null || name_mode.length()==0)return 0;
		if(name_mode.length()>2){
			if(name_mode.equals("class"))
				return 0;
			else if(name_mode.equals("method"))
				return 1;
			else if(name_mode.equals("string"))
				return 2;
			else if(name_mode.equals("return"))
				return 99; 
		}else{
			return conf.getInt(key, 0);
		}
		return 0;
	}

	/**
	 * Linear prefix match over the slash-form package list; before apply the length is 0 and the
	 * result is always false. With prefix jdk/, jdk/internal/Foo returns true and jdkx/Foo returns
	 * false.
	 */
	public static boolean isBciIgnorePackages(String name) {
		for(int i=0;i<_bci_ignore_package_arr_len;i++){
			if(name.startsWith(_bci_ignore_package_arr[i]))
				return true;
		}
		return false;
	}

	/**
	 * Plain startsWith per prefix, so with the apply default a method named settle matches set and
	 * is reported as ignorable.
	 */
	public static boolean isIgnoreMethodPrefix(String name) {
		for(int i=0;i<_hook_method_ignore_prefix_len;i++){
			if(name.startsWith(_hook_method_ignore_prefix[i]))
				return true;
		}
		return false;
	}

	/**
	 * Exact lookup in the slash-form set built by apply; a dotted name such as com.foo.Bar will
	 * not match an entry stored as com/foo/Bar.
	 */
	public static boolean isIgnoreMethodClass(String classname) {
		return _hook_method_ignore_classes.hasKey(classname);
	}

	/**
	 * Returns the value from the most recent updateHookSignature, or 0 before the first apply.
	 */
	public static int getHookSignature() {
		return hook_signature;
	}

	private static void replace(String[] arr, char a, char b) {
		for (int i = 0; i < arr.length; i++) {
			String s = arr[i];
			arr[i] = s.replace(a, b);
		}
	}

	/**
	 * Combines hash codes with XOR, so the result does not depend on the order of terms, and two
	 * fields holding identical strings cancel each other, e.g. equal hook_args_patterns and
	 * hook_return_patterns leave the signature as if both were omitted. Settings not listed here,
	 * such as the boolean switches other than hooklog_enabled, do not affect it.
	 */
	private static void updateHookSignature() {
		// If any hashed field is null, hashCode throws, the catch swallows it, and the signature
		// keeps only the terms XORed before that field.
		try {

			// Starting from hook_reset means a new hook_reset value alone yields a different
			// signature.
			hook_signature = hook_reset;
			hook_signature ^= hook_service_patterns.hashCode();
			hook_signature ^= hook_httpservlet_classes.hashCode();
			hook_signature ^= hook_jdbc_pstmt_classes.hashCode();
			hook_signature ^= hook_jdbc_stmt_classes.hashCode();
			hook_signature ^= hook_connection_open_patterns.hashCode();
			hook_signature ^= hook_method_patterns.hashCode();
			hook_signature ^= hook_jsp_patterns.hashCode();
			hook_signature ^= hook_httpc_patterns.hashCode();
			hook_signature ^= hook_trace_helper_start_patterns.hashCode();
			hook_signature ^= hook_trace_helper_end_patterns.hashCode();
			hook_signature ^= hook_method_supers.hashCode();
			hook_signature ^= hook_method_interfaces.hashCode();

			hook_signature ^= hook_service_supers.hashCode();
			hook_signature ^= hook_service_interfaces.hashCode();
			hook_signature ^= hook_method_debug_patterns.hashCode();

			hook_signature ^= hook_custom_open_patterns.hashCode();
			hook_signature ^= hook_custom_close_patterns.hashCode();

			hook_signature ^= hook_exception_handler.hashCode();

			hook_signature ^= hooklog_custom_methods.hashCode();


			// This term comes from another configuration class, so its current value at the moment
			// apply runs is what gets hashed.
			hook_signature ^= ConfCollection.collection_nonstatic_holders.hashCode();

			hook_signature ^= hook_httpc_name_patterns.hashCode();
			hook_signature ^= hook_create_exception_classes.hashCode();


			hook_signature ^= hook_args_patterns.hashCode();
			hook_signature ^= hook_return_patterns.hashCode();


			hook_signature ^= hook_async_supplier_patterns.hashCode();
			hook_signature ^= hook_async_runnable_patterns.hashCode();
			hook_signature ^= hook_async_consumer_patterns.hashCode();
			hook_signature ^= hook_async_future_patterns.hashCode();
			hook_signature ^= hook_async_function_patterns.hashCode();

			hook_signature ^= hook_component.hashCode();

			// Adds a fixed constant only when hooklog is enabled, so toggling hooklog_enabled
			// flips the signature even though that flag is a boolean.
			if(hooklog_enabled)
				hook_signature ^= "hooklog_enabled".hashCode();

		} catch (Throwable t) {
		}
	}



	/**
	 * Lazily created cache for getDumpBase; once set, it is never recomputed.
	 */
	private static File dumpbase = null;


	/**
	 * Builds the classes subdirectory under Configure.getHomeDir() on first call and returns the
	 * cached File afterwards, so a later change to the home directory is not reflected. The File
	 * is only a path; creating the directory is left to apply.
	 */
	public static File getDumpBase() {
		if (dumpbase==null) {
			dumpbase = new File(Configure.getHomeDir(), "classes");
		}
		return dumpbase;
	}

}
