/*
 * Selects which ClickHouse driver classes the agent rewrites and which class visitor rewrites each
 * one. TARGET_CLASSES is the single list of internal class names: reserved registers every one of
 * them, and transform returns any class outside it unchanged. For a listed class, transform picks
 * a visitor by exact name across two package layouts, com/clickhouse/jdbc/internal and
 * com/clickhouse/jdbc, plus the client builder's Agent class. Adding a class means adding it both
 * to the set and to a branch in transform.
 */
package valvadex.agent.instrumentation.clickhouse;

import java.util.HashSet;

import valvadex.agent.ClassDesc;
import valvadex.agent.Logger;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ReservedSet;
import valvadex.agent.conf.ConfTrace;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

public class ClickHouseInstrumentation extends IASM implements Opcodes {

    /**
     * Names are in internal form, with slashes and with $ for nested classes, matching the
     * className that transform receives.
     */
    private static final HashSet<String> TARGET_CLASSES = new HashSet<>();

    static {
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/ClickHouseConnectionImpl");
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/ClickHouseStatementImpl");
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/AbstractPreparedStatement");
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/SqlBasedPreparedStatement");
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/InputBasedPreparedStatement");
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/TableBasedPreparedStatement");
        TARGET_CLASSES.add("com/clickhouse/jdbc/internal/StreamBasedPreparedStatement");
        TARGET_CLASSES.add("com/clickhouse/jdbc/ClickHouseResultSet");
        TARGET_CLASSES.add("com/clickhouse/jdbc/ConnectionImpl");
        TARGET_CLASSES.add("com/clickhouse/jdbc/StatementImpl");
        TARGET_CLASSES.add("com/clickhouse/jdbc/PreparedStatementImpl");
        TARGET_CLASSES.add("com/clickhouse/jdbc/WriterStatementImpl");
        TARGET_CLASSES.add("com/clickhouse/jdbc/ResultSetImpl");
        TARGET_CLASSES.add("com/clickhouse/client/ClickHouseClientBuilder$Agent");
    }

    @Override
    public void reserved(ReservedSet rset) {
        rset.addClass(TARGET_CLASSES);
    }

    @Override
    public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc cd) {
        // A set lookup comes first, so unlisted classes skip the string comparisons below and come
        // back as the visitor passed in.
        if (!TARGET_CLASSES.contains(className))
            return cv;

        if (ConfTrace.debug_clickhouse_enabled) {
            Logger.println("ClickHouse", "transforming: " + className);
        }

        // Connections, statements and result sets get the same visitor in both layouts. Only
        // prepared statements get a different visitor per layout.
        if ("com/clickhouse/jdbc/internal/ClickHouseConnectionImpl".equals(className)) {
            return new ClickHouseConnectionCV(cv, className);
        }
        if ("com/clickhouse/jdbc/internal/ClickHouseStatementImpl".equals(className)) {
            return new ClickHouseStatementCV(cv, className);
        }
        if ("com/clickhouse/jdbc/internal/AbstractPreparedStatement".equals(className)) {
            // Abstract class: no sqlparam_field injection
            return new ClickHousePreparedStatementCV(cv, className, true);
        }
        // The four concrete prepared statements get isAbstract false, so their visitor may add the
        // parameter field and hook constructors, setters and execute calls.
        if ("com/clickhouse/jdbc/internal/SqlBasedPreparedStatement".equals(className)
                || "com/clickhouse/jdbc/internal/InputBasedPreparedStatement".equals(className)
                || "com/clickhouse/jdbc/internal/TableBasedPreparedStatement".equals(className)
                || "com/clickhouse/jdbc/internal/StreamBasedPreparedStatement".equals(className)) {
            return new ClickHousePreparedStatementCV(cv, className, false);
        }
        if ("com/clickhouse/jdbc/ClickHouseResultSet".equals(className)) {
            return new ClickHouseResultSetCV(cv, className);
        }
        if ("com/clickhouse/jdbc/ConnectionImpl".equals(className)) {
            return new ClickHouseConnectionCV(cv, className);
        }
        if ("com/clickhouse/jdbc/StatementImpl".equals(className)) {
            return new ClickHouseStatementCV(cv, className);
        }
        if ("com/clickhouse/jdbc/PreparedStatementImpl".equals(className)
                || "com/clickhouse/jdbc/WriterStatementImpl".equals(className)) {
            return new ClickHouseV2PreparedStatementCV(cv, className);
        }
        if ("com/clickhouse/jdbc/ResultSetImpl".equals(className)) {
            return new ClickHouseResultSetCV(cv, className);
        }
        if ("com/clickhouse/client/ClickHouseClientBuilder$Agent".equals(className)) {
            return new ClickHouseClientCV(cv, className);
        }

        // Every name in TARGET_CLASSES has a branch above, so this fallback only matters if the
        // set gains a name without one. Such a class would be registered but left unchanged.
        return cv;
    }
}
