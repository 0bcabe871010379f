package valvadex.agent.instrumentation.clickhouse;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.jdbc.PsClearParametersMV;
import valvadex.agent.asm.jdbc.PsCloseMV;
import valvadex.agent.asm.jdbc.PsExecute;
import valvadex.agent.asm.jdbc.PsExecuteQuery;
import valvadex.agent.asm.jdbc.PsSetMV;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;

class ClickHousePreparedStatementCV extends ClassVisitor implements Opcodes {

    private final String className;
    private final boolean isAbstract;
    private String owner;

    ClickHousePreparedStatementCV(ClassVisitor cv, String className, boolean isAbstract) {
        super(IASM.API, cv);
        this.className = className;
        this.isAbstract = isAbstract;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
            String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.owner = name;
        // The field is added under the same flag that gates the constructor, setter and
        // clearParameters hooks that read or write it.
        if (!isAbstract && ConfHook.sqlparam_field_enabled) {
            super.visitField(ACC_PUBLIC, "_wsqlparam_",
                    Type.getDescriptor(SqlParameter.class), null, null).visitEnd();
        }
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature,
            String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        if (isAbstract) {
            return visitAbstractMethod(access, name, desc, mv);
        }
        return visitConcreteMethod(access, name, desc, mv);
    }

    private MethodVisitor visitAbstractMethod(int access, String name, String desc, MethodVisitor mv) {
        // executeUpdate / executeLargeUpdate timing
        if ("executeUpdate".equals(name) && "()I".equals(desc)) {
            // The owner is the base class being visited, and the adapter's GETFIELD of parsedStmts
            // is emitted against it.
            return new ClickHouseExecuteUpdateAdapter(mv, access, name, desc, owner);
        }
        if ("executeLargeUpdate".equals(name) && "()J".equals(desc)) {
            return new ClickHouseExecuteUpdateAdapter(mv, access, name, desc, owner);
        }
        return mv;
    }

    private MethodVisitor visitConcreteMethod(int access, String name, String desc, MethodVisitor mv) {
        // Constructor: wrap SQL with TRACESQL
        if ("<init>".equals(name)) {
            // Every constructor overload goes to ClickHousePsInitMV. That visitor only reports SQL
            // when the descriptor has a ClickHouseSqlStatement parameter.
            return new ClickHousePsInitMV(access, desc, mv, owner);
        }

        // clearParameters
        if ("clearParameters".equals(name) && "()V".equals(desc)) {
            if (ConfHook.sqlparam_field_enabled)
                return new PsClearParametersMV(access, desc, mv, owner);
            return mv;
        }

        // close
        if ("close".equals(name) && "()V".equals(desc)) {
            return new PsCloseMV(access, desc, mv, owner);
        }

        // setter methods
        String setterdesc = PsSetMV.getSetSignature(owner, name);
        // getSetSignature yields a descriptor prefix for a known setter name, or null. A known
        // setter name whose descriptor does not match is passed through unchanged rather than
        // checked as an execute method.
        if (setterdesc != null) {
            if (desc.equals(setterdesc) || desc.startsWith(setterdesc)) {
                if (ConfHook.sqlparam_field_enabled)
                    return new PsSetMV(access, name, desc, mv, owner);
            }
            return mv;
        }

        // execute methods
        if (desc.startsWith("()")) {
            if ("execute".equals(name) && desc.endsWith("Z")) {
                return new PsExecute(access, desc, mv, owner, name);
            } else if ("executeQuery".equals(name) && desc.endsWith("Ljava/sql/ResultSet;")) {
                return new PsExecuteQuery(access, desc, mv, owner, name);
            }
        }

        return mv;
    }
}
