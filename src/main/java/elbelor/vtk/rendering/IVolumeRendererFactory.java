package elbelor.vtk.rendering;

import vtk.vtkAbstractVolumeMapper;
import vtk.vtkImageData;

/**
 * Interface for volume renderer factory.
 * <p>
 * Implementations of this interface are responsible for creating and managing
 * VTK volume mappers and related objects.
 */
public interface IVolumeRendererFactory {

    /**
     * Create an optimal volume mapper based on available capabilities.
     *
     * @param data the volume image data to render
     * @return the created volume mapper
     */
    vtkAbstractVolumeMapper createVolumeMapper(vtkImageData data);

    /**
     * Check if GPU mapper is available in the current build.
     *
     * @return true if GPU mapper is available
     */
    boolean isGPUAvailable();

    /**
     * Release all VTK resources managed by this factory.
     */
    void dispose();

}
