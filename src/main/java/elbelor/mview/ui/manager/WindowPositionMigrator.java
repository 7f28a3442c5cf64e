/*
 * Deprecated static forwarder that holds no state of its own: the constructor always throws, and
 * migrate and isMigrated pass straight through to elbelor.ui.manager.WindowPositionMigrator.
 */
package elbelor.mview.ui.manager;

/**
 * @deprecated Use elbelor.ui.manager.WindowPositionMigrator instead
 */
@Deprecated
public final class WindowPositionMigrator {
    
    private WindowPositionMigrator() {
        throw new UnsupportedOperationException("Use elbelor.ui.manager.WindowPositionMigrator instead");
    }
    
    @Deprecated
    public static void migrate() {
        elbelor.ui.manager.WindowPositionMigrator.migrate();
    }
    
    @Deprecated
    public static boolean isMigrated() {
        return elbelor.ui.manager.WindowPositionMigrator.isMigrated();
    }
}
