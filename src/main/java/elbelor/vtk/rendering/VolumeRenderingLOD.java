package elbelor.vtk.rendering;

import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;

import elbelor.cmn.Config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkGPUVolumeRayCastMapper;
import vtk.vtkVolumeProperty;

/**
 * Level of Detail (LOD) manager for 3D volume rendering optimization.
 * <p>
 * This class manages quality levels for {@code vtkGPUVolumeRayCastMapper}
 * to balance between interactive performance and final image quality.
 * <p>
 * Quality levels:
 * <ul>
 *   <li>{@link RenderQuality#INTERACTIVE} - Low quality for smooth interaction</li>
 *   <li>{@link RenderQuality#PREVIEW} - Medium quality for parameter adjustment</li>
 *   <li>{@link RenderQuality#FINAL} - High quality for final output</li>
 * </ul>
 */
public class VolumeRenderingLOD {

    private static final Logger log = LoggerFactory.getLogger(VolumeRenderingLOD.class);

    /**
     * The GPU volume ray cast mapper to manage
     */
    private vtkGPUVolumeRayCastMapper mapper;

    /**
     * The volume property, marked as modified along with the mapper
     */
    private vtkVolumeProperty volumeProperty;

    /**
     * Current quality level
     */
    private RenderQuality currentQuality = RenderQuality.FINAL;

    /**
     * Timer for restoring quality after interaction ends
     */
    private Timer qualityRestoreTimer;

    /**
     * Delay in milliseconds before restoring FINAL quality after interaction
     */
    private final int qualityRestoreDelay;

    /**
     * Whether the LOD manager has been disposed
     */
    private volatile boolean disposed = false;

    /**
     * Create a new VolumeRenderingLOD manager.
     *
     * @param mapper the GPU volume ray cast mapper to manage
     */
    public VolumeRenderingLOD(vtkGPUVolumeRayCastMapper mapper) {
        this(mapper, null, "abus3d");
    }

    /**
     * Create a new VolumeRenderingLOD manager with volume property.
     *
     * @param mapper the GPU volume ray cast mapper to manage
     * @param volumeProperty the volume property
     */
    public VolumeRenderingLOD(vtkGPUVolumeRayCastMapper mapper, vtkVolumeProperty volumeProperty) {
        this(mapper, volumeProperty, "abus3d");
    }

    /**
     * Create a new VolumeRenderingLOD manager with volume property and config prefix.
     *
     * @param mapper the GPU volume ray cast mapper to manage
     * @param volumeProperty the volume property
     * @param configPrefix the config key prefix (e.g., "abus3d")
     */
    public VolumeRenderingLOD(vtkGPUVolumeRayCastMapper mapper, vtkVolumeProperty volumeProperty, String configPrefix) {
        this.mapper = mapper;
        this.volumeProperty = volumeProperty;

        // Load configuration with prefix
        this.qualityRestoreDelay = Config.getInstance().getInt(configPrefix + "/lod/quality_restore_delay", 500);

        log.debug("[3D LOD] LOD Manager initialized - configPrefix: {}, Restore delay: {}ms", configPrefix, qualityRestoreDelay);
    }

    /**
     * Set the rendering quality level.
     *
     * @param quality the quality level to apply
     */
    public void setQuality(RenderQuality quality) {
        // Skipping an unchanged level avoids calling Modified() again, which would force a
        // needless re-render.
        if (currentQuality == quality) {
            return;  // Already at this quality
        }

        // The new level is recorded before it is applied. If the mapper is null or applying
        // throws, getCurrentQuality still reports the new level.
        RenderQuality previousQuality = currentQuality;
        currentQuality = quality;

        applyQualityToMapper(quality);

        log.debug("[3D LOD] Quality changed from {} to {}", previousQuality, quality);
    }

    /**
     * Apply the quality settings to the GPU mapper.
     *
     * @param quality the quality level to apply
     */
    private void applyQualityToMapper(RenderQuality quality) {
        if (mapper == null) {
            log.warn("[3D LOD] Mapper is null, cannot apply quality settings");
            return;
        }

        try {
            // Set image sample distance
            // Lower value = higher quality (more samples per pixel)
            mapper.SetImageSampleDistance((float) quality.getImageSampleDistance());

            // Set ray sample distance
            // Lower value = higher quality (more samples along ray)
            mapper.SetSampleDistance((float) quality.getSampleDistance());

            // Auto-adjust sample distances for interactive performance
            if (quality == RenderQuality.INTERACTIVE) {
                // Only INTERACTIVE lets VTK adjust the distances to hold frame rate. The other
                // levels keep exactly the distances set above.
                mapper.SetAutoAdjustSampleDistances(1);
            } else {
                mapper.SetAutoAdjustSampleDistances(0);
            }

            // Mark as modified to trigger re-render
            mapper.Modified();

            // Mark the volume property as modified as well
            if (volumeProperty != null) {
                volumeProperty.Modified();
            }

            log.trace("[3D LOD] Mapper settings applied - Quality: {}", quality);

        } catch (Exception e) {
            // Failures are only logged, so callers never see an exception from a quality change.
            log.error("[3D LOD] Failed to apply quality settings", e);
        }
    }

    /**
     * Schedule restoring FINAL quality after interaction delay.
     * This prevents quality from flickering during continuous interaction.
     */
    public void scheduleQualityRestore() {
        // Cancel any existing timer
        if (qualityRestoreTimer != null) {
            qualityRestoreTimer.cancel();
        }

        // Each call replaces the earlier timer, so only the latest request fires. Continuous
        // interaction keeps pushing the restore back by the full delay. The thread is a daemon so
        // it never keeps the JVM alive.
        qualityRestoreTimer = new Timer("3D-LOD-QualityRestore", true);
        qualityRestoreTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the change is posted to the JavaFX
                // application thread. The disposed check sits inside the posted task because
                // cancelling the timer cannot withdraw a task that is already queued.
                Platform.runLater(() -> {
                    if (disposed) {
                        return;
                    }
                    setQuality(RenderQuality.FINAL);
                    log.trace("[3D LOD] Quality restored to FINAL");
                });
            }
        }, qualityRestoreDelay);

        log.trace("[3D LOD] Quality restore scheduled in {}ms", qualityRestoreDelay);
    }

    /**
     * Get the current quality level.
     *
     * @return the current quality level
     */
    public RenderQuality getCurrentQuality() {
        return currentQuality;
    }

    /**
     * Set the volume property.
     *
     * @param volumeProperty the volume property to use
     */
    public void setVolumeProperty(vtkVolumeProperty volumeProperty) {
        this.volumeProperty = volumeProperty;
    }

    /**
     * Dispose the LOD manager and cancel any pending timers.
     */
    public void dispose() {
        // Set before cancelling so that a restore already posted to the FX queue sees it and skips
        // the change.
        disposed = true;

        if (qualityRestoreTimer != null) {
            qualityRestoreTimer.cancel();
            qualityRestoreTimer = null;
        }

        log.debug("[3D LOD] LOD Manager disposed");
    }

}
