/*
 * Creates GPU ray-cast volume mappers in composite blend mode and records each one, so that
 * dispose can remove their inputs, delete them and empty the list. isGPUAvailable reports whether
 * the OpenGL2 volume-rendering native library is loaded.
 */
package elbelor.vtk.rendering;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkAbstractVolumeMapper;
import vtk.vtkGPUVolumeRayCastMapper;
import vtk.vtkImageData;
import vtk.vtkNativeLibrary;

/**
 * GPU ray cast volume mappers (OpenGL; Mesa llvmpipe as well).
 */
public class GpuVolumeRendererFactory implements IVolumeRendererFactory {
	private static final Logger log = LoggerFactory.getLogger(GpuVolumeRendererFactory.class);

	/**
	 * Mappers handed out stay owned here and must not be used after dispose.
	 */
	private final List<vtkGPUVolumeRayCastMapper> mappers = new ArrayList<>();

	@Override
	public vtkAbstractVolumeMapper createVolumeMapper(vtkImageData data) {
		vtkGPUVolumeRayCastMapper mapper = new vtkGPUVolumeRayCastMapper();
		mapper.SetInputData(data);
		mapper.SetBlendModeToComposite();
		mappers.add(mapper);
		log.debug("[3D] GPU volume mapper for {}", java.util.Arrays.toString(data.GetDimensions()));
		return mapper;
	}

	@Override
	public boolean isGPUAvailable() {
		return vtkNativeLibrary.vtkRenderingVolumeOpenGL2.IsLoaded();
	}

	@Override
	public void dispose() {
		for (vtkGPUVolumeRayCastMapper mapper : mappers) {
			mapper.RemoveAllInputs();
			mapper.Delete();
		}
		// After clearing, a second dispose call deletes nothing.
		mappers.clear();
	}
}
