/*
 * Deprecated forwarder that can never be instantiated, because its private constructor always
 * throws; getInstance just returns elbelor.ui.manager.WindowPositionManager's instance.
 */
package elbelor.mview.ui.manager;

/**
 * @deprecated Use elbelor.ui.manager.WindowPositionManager instead
 */
@Deprecated
public final class WindowPositionManager {
    
    private WindowPositionManager() {
        throw new UnsupportedOperationException("Use elbelor.ui.manager.WindowPositionManager instead");
    }
    
    @Deprecated
    public static elbelor.ui.manager.WindowPositionManager getInstance() {
        return elbelor.ui.manager.WindowPositionManager.getInstance();
    }
}
