package valvadex.agent.conf;

import valvadex.agent.Configure;
import valvadex.util.SystemUtil;

/**
 * Infra / Host Meta 관련 설정 (infra_meta_*).
 */
public class ConfInfra {

    private static final String DEFAULT_READ_DIR_LINUX = "/var/run/valvadex/agent/infra/";
    private static final String DEFAULT_WRITE_DIR_LINUX = "/var/run/valvadex/agent/apm/";
    private static final String DEFAULT_READ_DIR_WINDOWS = "C:\\ProgramData\\WhaTap\\Agent\\run\\infra\\";
    private static final String DEFAULT_WRITE_DIR_WINDOWS = "C:\\ProgramData\\WhaTap\\Agent\\run\\apm\\";

    // Host Meta 활성화 여부 (기본: true)
    public static volatile boolean infra_meta_enabled = true;

    // 읽기 경로 (기본: infra 전용 경로)
    public static volatile String infra_meta_read_dir = resolveDefaultReadDir();

    // 쓰기 경로 (기본: apm 전용 경로)
    public static volatile String infra_meta_write_dir = resolveDefaultWriteDir();

    // 파일 쓰기 재시도 간격 (초). 기본: 300초(5분)
    public static volatile int infra_meta_write_retry_interval_sec = 300;

    // shutdown 시 파일 정리 여부 (기본: false)
    public static volatile boolean infra_meta_cleanup_shutdown_enabled = false;

    /** 스냅샷 유효 여부 */
    public static volatile boolean infra_snapshot_valid = false;
    /** 동기화를 위한 infra blob */
    public static volatile String infra_blob = null;

    public static volatile boolean debug_infra_meta_enabled = false;
    /**
     * Every default is recomputed on each call, so a key removed from the config falls back to the
     * platform default. Snapshot and blob fields are never touched here and survive a reload.
     */
    public static void apply(Configure conf) {
        infra_meta_enabled = conf.getBoolean("infra_meta_enabled", true);
        infra_meta_read_dir = conf.getValue("infra_meta_read_dir", resolveDefaultReadDir());
        infra_meta_write_dir = conf.getValue("infra_meta_write_dir", resolveDefaultWriteDir());
        infra_meta_write_retry_interval_sec = conf.getInt("infra_meta_write_retry_interval_sec", 300);
        infra_meta_cleanup_shutdown_enabled = conf.getBoolean("infra_meta_cleanup_shutdown_enabled", false);
        debug_infra_meta_enabled = conf.getBoolean("debug_infra_meta_enabled", false);
    }

    /**
     * The platform check picks the Windows or Linux default. Both defaults end in a path
     * separator.
     */
    private static String resolveDefaultReadDir() {
        return SystemUtil.IS_WINDOWS ? DEFAULT_READ_DIR_WINDOWS : DEFAULT_READ_DIR_LINUX;
    }

    private static String resolveDefaultWriteDir() {
        return SystemUtil.IS_WINDOWS ? DEFAULT_WRITE_DIR_WINDOWS : DEFAULT_WRITE_DIR_LINUX;
    }
}
