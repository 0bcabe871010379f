package valvadex.agent.trace.sql;

import valvadex.agent.Logger;
import valvadex.agent.api.trace.TxTrace;
import valvadex.agent.conf.ConfTrace;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.lang.step.SqlStepX;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.IntKeyLinkedMap;

/**
 * JDBC SQL 실행 추적 관련 재사용 가능 헬퍼 메서드 모음
 */
public class TraceSQLHelper {

    /**
     * Holds up to 100 URL hashes so each connection URL is parsed only once.
     */
    private static IntKeyLinkedMap<String> dbProductCache = new IntKeyLinkedMap<>().setMax(100);

    /**
     * TraceContext가 이미 map에서 제거되었거나 closed 상태인지 확인
     *
     * @param ctx TraceContext
     * @return true이면 context가 분리된 상태
     */
    public static boolean isContextDetached(TraceContext ctx) {
        // A context counts as detached when closed or when its txid no longer finds a context in
        // the manager.
        return ctx.closed || TraceContextManager.getContext(ctx.txid) == null;
    }

    /**
     * Context가 분리된 상태에서 실행된 SQL의 합성 서비스명 생성
     *
     * <p>형식: [product.operation] servicename suffix
     *
     * @param ctx      TraceContext
     * @param dbcHash  DB 커넥션 URL 해시
     * @param sql      SQL 문자열
     * @return 합성된 서비스명 (예: "[mysql.select] userService")
     */
    static String buildDetachedSqlServiceName(TraceContext ctx, int dbcHash, String sql) {
        StringBuilder sb = new StringBuilder(64);
        sb.append("[");
        sb.append(extractDatabaseProduct(dbcHash));
        sb.append(".");
        sb.append(extractSqlOperation(sql).toLowerCase());
        sb.append("]");

        if (ctx.service_name != null && ctx.service_name.length() > 0) {
            sb.append(" ").append(ctx.service_name);
        }
        if (ConfTrace.trace_sql_detached_suffix != null && ConfTrace.trace_sql_detached_suffix.length() > 0) {
            sb.append(ConfTrace.trace_sql_detached_suffix);
        }

        return sb.toString();
    }

    /**
     * DBC URL에서 데이터베이스 제품명 추출
     *
     * <p>예: "jdbc:mysql://..." → "mysql", "jdbc:postgresql://..." → "postgresql"
     *
     * @param dbcHash DB 커넥션 URL 해시
     * @return 데이터베이스 제품명 또는 "db" (URL 파싱 실패 시)
     */
    static String extractDatabaseProduct(int dbcHash) {
        if (dbcHash == 0) {
            return "db";
        }

        String cached = dbProductCache.get(dbcHash);
        if (cached != null) {
            return cached;
        }

        String url = DataTextAgent.DbcUrlMap.get(dbcHash);
        // Anything shorter than "jdbc:" plus one character, or not starting with "jdbc:", yields
        // "db" and is not cached.
        if (url == null || url.length() < 6) {
            return "db";
        }

        // Parse jdbc:database:// format
        if (!url.startsWith("jdbc:")) {
            return "db";
        }

        int start = 5;
        int end = url.indexOf(':', start);
        if (end == -1) {
            // Without a second colon the vendor is read up to 20 characters or the end of the URL.
            end = Math.min(url.length(), start + 20);
        }

        if (end <= start) {
            return "db";
        }

        String vendor = url.substring(start, end);
        String result;

        // Normalize common database products
        if (vendor.startsWith("mysql")) {
            result = "mysql";
        } else if (vendor.startsWith("mariadb")) {
            result = "mariadb";
        } else if (vendor.startsWith("postgres")) {
            result = "postgresql";
        } else if (vendor.startsWith("oracle")) {
            result = "oracle";
        } else if (vendor.startsWith("sqlserver") || vendor.startsWith("microsoft")) {
            result = "sqlserver";
        } else if (vendor.startsWith("db2")) {
            result = "db2";
        } else if (vendor.startsWith("h2")) {
            result = "h2";
        } else if (vendor.startsWith("hsql")) {
            result = "hsqldb";
        } else if (vendor.startsWith("derby")) {
            result = "derby";
        } else if (vendor.startsWith("sqlite")) {
            result = "sqlite";
        } else if (vendor.startsWith("mongo")) {
            result = "mongodb";
        } else if (vendor.startsWith("redis")) {
            result = "redis";
        } else if (vendor.startsWith("tibero")) {
            result = "tibero";
        } else if (vendor.startsWith("altibase")) {
            result = "altibase";
        } else if (vendor.startsWith("cubrid")) {
            result = "cubrid";
        } else if (vendor.startsWith("clickhouse") || vendor.startsWith("ch")) {
            result = "clickhouse";
        } else if (vendor.length() <= 15) {
            result = vendor;
        } else {
            result = "db";
        }

        dbProductCache.put(dbcHash, result);
        return result;
    }

    /**
     * SQL 문자열에서 SQL 작업 유형 추출
     *
     * <p>SQL 앞의 공백 문자는 건너뛴다. 6자 미만의 문자열은 "QUERY"로 처리한다.
     *
     * <p>지원되는 SQL 명령어:
     * SELECT, INSERT, UPDATE, DELETE, MERGE, REPLACE, CALL, EXEC, TRUNCATE
     *
     * @param sql SQL 문자열
     * @return 명령어 이름 (예: "SELECT", "INSERT") 또는 "QUERY" (일치하는 명령어 없음)
     */
    static String extractSqlOperation(String sql) {
        if (sql == null) {
            return "QUERY";
        }

        int i = 0;
        int len = sql.length();
        // Strings shorter than 6 characters return "QUERY" before whitespace is skipped, even
        // though "CALL" and "EXEC" are shorter.
        if (len < 6) {
            return "QUERY";
        }

        // 공백 문자 건너뛰기
        while (i < len && Character.isWhitespace(sql.charAt(i))) {
            i++;
        }

        if (i >= len) {
            return "QUERY";
        }

        // SQL 명령어 일치를 위해 처음 최대 10자 확인
        int limit = Math.min(i + 10, len);

        // 첫 문자로 빠른 분기
        char firstChar = Character.toUpperCase(sql.charAt(i));
        String name = null;

        switch (firstChar) {
            case 'U':
                if (matchKeyword(sql, i, limit, "UPDATE")) name = "UPDATE";
                break;
            case 'I':
                if (matchKeyword(sql, i, limit, "INSERT")) name = "INSERT";
                break;
            case 'S':
                if (matchKeyword(sql, i, limit, "SELECT")) name = "SELECT";
                break;
            case 'D':
                if (matchKeyword(sql, i, limit, "DELETE")) name = "DELETE";
                break;
            case 'M':
                if (matchKeyword(sql, i, limit, "MERGE")) name = "MERGE";
                break;
            case 'R':
                if (matchKeyword(sql, i, limit, "REPLACE")) name = "REPLACE";
                break;
            case 'E':
                if (matchKeyword(sql, i, limit, "EXEC")) name = "EXEC";
                break;
            case 'C':
                if (matchKeyword(sql, i, limit, "CALL")) name = "CALL";
                break;
            case 'T':
                if (matchKeyword(sql, i, limit, "TRUNCATE")) name = "TRUNCATE";
                break;
        }

        return name != null ? name : "QUERY";
    }

    /**
     * 특정 위치에서 명령어 키워드의 대소문자 구분 없이 일치
     *
     * @param sql   확인할 SQL 문자열
     * @param start 시작 위치
     * @param limit 범위 제한 (배타)
     * @param kw    일치시킬 키워드 (uppercase)
     * @return keyword가 일치하면 true, 그렇지 않으면 false
     */
    static boolean matchKeyword(String sql, int start, int limit, String kw) {
        int kwLen = kw.length();
        // The keyword must fit within both the limit and the string.
        if (start + kwLen > limit || start + kwLen > sql.length()) {
            return false;
        }

        // 키워드를 대소문자 구분 없이 SQL 문자 그대로 대조
        for (int j = 0; j < kwLen; j++) {
            char sqlChar = Character.toUpperCase(sql.charAt(start + j));
            if (sqlChar != kw.charAt(j)) {
                return false;
            }
        }

        // 키워드 다음 문자가 공백이거나 문자열의 끝인지 확인
        if (start + kwLen < sql.length()) {
            char nextChar = sql.charAt(start + kwLen);
            if (!Character.isWhitespace(nextChar)) {
                return false;
            }
        }

        return true;
    }

    /**
     * SQL step을 프로파일에 추가하고 SQL 트랜잭션을 종료한다.
     *
     * <p>예외가 있으면 SQL 에러로, 실행 시간이 임계값을 넘으면 slow SQL 에러로 기록한다.
     *
     * @param ctx TraceContext
     * @param s   SQL step
     * @param thr SQL 실행 중 발생한 예외 (없으면 null)
     */
    static void addSqlStepAndEnd(TraceContext ctx, SqlStepX s, Throwable thr) {
        try {
            if (thr != null && ConfTrace.trace_sql_exception_enabled) {
                final int sqlErrorCode = TraceSQL.isql.getErrorCode(thr);
                // An error code of 0 is always recorded; non-zero codes in the ignore set are
                // skipped entirely.
                if (sqlErrorCode == 0 || !ConfTrace.ignore_sql_error_code_set.contains(sqlErrorCode)) {
                    ErrorArg e = new ErrorArg();
                    e.exception = thr;
                    e.message = thr.getMessage();
                    e.setTraceCtx(ctx);
                    e.sqlErrorCode = sqlErrorCode;
                    e.appendSql(s.hash);
                    s.error = StatError.getInstance().addError(e);
                    ExceptionAlert.getInstance().jdbc(ctx, ctx.sqlText, e);
                    ctx.handleSqlErrorStack(thr);
                }
            } else if (s.elapsed > ConfTrace.trace_error_sql_time_max) {
                ErrorArg e = new ErrorArg();
                e.exception = VALVADEX_ERROR.slow_sql;
                e.message = VALVADEX_ERROR.slow_sql.getMessage();
                e.setTraceCtx(ctx);
                e.appendSql(s.hash);
                s.error = StatError.getInstance().addError(e);
                ExceptionAlert.getInstance().jdbc(ctx, ctx.sqlText, e);
            }

            ctx.profile.add(s);
            ctx.executed_dbc = s.dbc;
            ctx.executed_sqlhash = s.hash;
            ctx.sql_count++;
            ctx.sql_time += s.elapsed;

            // The SQL transaction ends only after the step and counters are recorded on the
            // context.
            TxTrace.endSqlTx(ctx, thr);

        } catch (Throwable t) {
            Logger.println("TR-SQL-END", 30, "Failed to add SQL step and end trace", t);
        }
    }
}
