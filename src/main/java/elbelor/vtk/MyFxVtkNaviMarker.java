/*
 * Builds a small orientation-marker overlay that shows, for a given view position, a navigation
 * image, a base image slab, a marker image and three coloured outline rectangles marking the
 * current x, y and z position. The constructor wires the VTK pipeline once. updateType then loads
 * the images, sets the slab's z range to ZMIN..ZMAX, places the marker and rebuilds the
 * transforms, which also fills calc_ext. updateMaxFrames and updatePos must follow, since
 * updatePos scales positions by maxframes over calc_ext. attach and detach show and hide the
 * widget through the Swing event thread.
 */
package elbelor.vtk;

import java.awt.Color;
import java.io.File;

import javax.swing.SwingUtilities;

import elbelor.cmn.Enums;
import elbelor.util.system.FileUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkAssembly;
import vtk.vtkImageActor;
import vtk.vtkImageData;
import vtk.vtkImageReslice;
import vtk.vtkMatrix4x4;
import vtk.vtkOrientationMarkerWidget;
import vtk.vtkOutlineFilter;
import vtk.vtkPNGReader;
import vtk.vtkPoints;
import vtk.vtkPolyData;
import vtk.vtkPolyDataMapper;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTransform;

public class MyFxVtkNaviMarker {
	private static final Logger log = LoggerFactory.getLogger(MyFxVtkNaviMarker.class);

	/**
	 * One colour per plane outline, index 0 for x, 1 for y and 2 for z, converted from 0..255 to
	 * 0..1 in makepipeline.
	 */
	final Color colorPlanes[] = { Color.CYAN, Color.MAGENTA, Color.YELLOW };
	// marker range of slice
	final int ZMIN = -19; // image spine
	final int ZMAX = +20; // nipple

	vtkOrientationMarkerWidget widget = new vtkOrientationMarkerWidget();

	vtkAssembly assemble = new vtkAssembly();
	vtkImageActor imageActor = new vtkImageActor();
	vtkImageReslice imageReslice = new vtkImageReslice();
	/**
	 * Shared user transform of the navigation image, its outline and the marker; transbase drives
	 * only the base image.
	 */
	vtkTransform trans = new vtkTransform();
	vtkImageActor markerActor = new vtkImageActor();
	vtkImageActor baseActor = new vtkImageActor();
	vtkImageReslice baseReslice = new vtkImageReslice();
	vtkTransform transbase = new vtkTransform();
	vtkOutlineFilter[] planes = new vtkOutlineFilter[] { new vtkOutlineFilter(), new vtkOutlineFilter(),
			new vtkOutlineFilter() };

	int[] extent = new int[6]; // original size
	int[] calc_ext = new int[6]; // calculated extent

	/**
	 * Frame counts per axis from updateMaxFrames; all zero until that is called.
	 */
	double maxframes[] = new double[3];

	public MyFxVtkNaviMarker() {
		makepipeline();
	}

	/**
	 * Only makepipeline sets this true; updateType only clears it, on an unknown type or when an
	 * image fails to load or is empty.
	 */
	boolean isValid = false;

	public boolean isValid() {
		return this.isValid;
	}

	public void updateType(Enums.MGViewPosition type) {
		String imgpath = "";

		switch (type) {
		case LAP:
			imgpath = "img/navigation-LAP.png";
			break;
		case LCC:
			imgpath = "img/navigation-LCC.png";
			break;
		case LMLO:
			imgpath = "img/navigation-LMLO.png";
			break;
		case RAP:
			imgpath = "img/navigation-RAP.png";
			break;
		case RCC:
			imgpath = "img/navigation-RCC.png";
			break;
		case RMLO:
			imgpath = "img/navigation-RMLO.png";
			break;
		// An unknown type still continues with the base image and the default marker placement and
		// rotation, but isValid is cleared.
		default:
			this.isValid = false;
			imgpath = "img/navigation-Base.png";
			break;
		}

		vtkPNGReader pngReader = new vtkPNGReader();
		try {
			File fileSliceImg = FileUtil.getResourceAsFile(imgpath);
			pngReader.SetFileName(fileSliceImg.getAbsolutePath());
		} catch (Exception e) {
			log.error("[VTK] 네비게이션 이미지 로드 실패 ({})", imgpath, e);

			this.isValid = false;
			return;
		}
			
		pngReader.Update();
		vtkImageData image = pngReader.GetOutput();
		if (image == null || image.GetNumberOfPoints() == 0) {
			this.isValid = false;
			return;
		}


		// The PNG's own x and y extent is kept and z becomes -19..20, so each reslice output is 40
		// slices deep.
		extent = image.GetExtent();
		extent[4] = ZMIN;
		extent[5] = ZMAX;

		imageReslice.SetInputConnection(pngReader.GetOutputPort());
		imageReslice.SetInputData(image);
		imageReslice.SetOutputExtent(extent);
		imageReslice.Modified();
		imageReslice.Update();

		String baseimgpath = "img/navigation-Base.png";
		vtkPNGReader pngBaseReader = new vtkPNGReader();
		try {
			File fileBaseImg = FileUtil.getResourceAsFile(baseimgpath);
			pngBaseReader.SetFileName(fileBaseImg.getAbsolutePath());
		} catch (Exception e) {
			log.error("[VTK] 네비게이션 기본 이미지 로드 실패 ({})", baseimgpath, e);

			this.isValid = false;
			return;
		}
			
		pngBaseReader.Update();
		vtkImageData imageBase = pngBaseReader.GetOutput();
		if (imageBase == null || imageBase.GetNumberOfPoints() == 0) {
			this.isValid = false;
			return;
		}


		baseReslice.SetInputConnection(pngBaseReader.GetOutputPort());
		// The base slab reuses the navigation image's extent, so both outputs cover the same index
		// range.
		baseReslice.SetOutputExtent(extent);
		baseReslice.Modified();
		baseReslice.Update();

		String markimgpath = "img/marker.png";
		vtkPNGReader pngMarkerReader = new vtkPNGReader();
		try {
			File fileMarkImg = FileUtil.getResourceAsFile(markimgpath);
			pngMarkerReader.SetFileName(fileMarkImg.getAbsolutePath());
		} catch (Exception e) {
			log.error("[VTK] 마커 이미지 로드 실패 ({})", markimgpath, e);

			this.isValid = false;
			return;
		}
			
		pngMarkerReader.Update();
		vtkImageData imageMarker = pngMarkerReader.GetOutput();
		if (imageMarker == null || imageMarker.GetNumberOfPoints() == 0) {
			this.isValid = false;
			return;
		}
		
		
		markerActor.GetMapper().SetInputConnection(pngMarkerReader.GetOutputPort());


		// Each case centres the marker on one corner of the extent by subtracting half the
		// marker's width and height; LAP and RAP put it at z 20, the others at z -19.
		double[] markBounds = markerActor.GetBounds();
		double[] pos = new double[3];
		switch (type) {
		case LAP:
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[5];
			break;
		case LCC:
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
			break;
		case LMLO:
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
			break;
		case RAP:
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[3] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[5];
			break;
		case RCC:
			pos[0] = extent[1] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
			break;
		case RMLO:
			pos[0] = extent[1] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
			break;
		default:
			pos[0] = extent[0] - (markBounds[1] - markBounds[0]) * 0.5;
			pos[1] = extent[2] - (markBounds[3] - markBounds[2]) * 0.5;
			pos[2] = extent[4];
			break;
		}
		
		markerActor.SetPosition(pos);
		makeTransform(type);
	}

	/**
	 * 
	 * markerActor가 회전한 이후 bounds 사용할 수 없기 때문에 직접 계산함
	 * 
	 * @param type
	 */
	protected void makeTransform(Enums.MGViewPosition type) {
		// center holds half of each span, which is the midpoint only when the minimum index is 0;
		// with z -19..20, center[2] is 19.5.
		double[] center = new double[3];
		center[0] = (extent[1] - extent[0]) / (double) (2);
		center[1] = (extent[3] - extent[2]) / (double) (2);
		center[2] = (extent[5] - extent[4]) / (double) (2);

		// imagereslice 적용
		trans.Identity();
		// PostMultiply makes each later call apply after the earlier ones, so the steps run in
		// written order: shift, rotate, shift back. Identity first keeps repeated updateType calls
		// from stacking rotations.
		trans.PostMultiply();
		// The z shift is -19.5 + 19 = -0.5 while the later shift adds 19.5, so in the default case
		// with no rotation a point moves by +19 along z.
		trans.Translate(-center[0], -center[1], -center[2] - ZMIN);
		
		switch (type) {
		case LAP:
			trans.RotateX(90);
			break;
		case LCC:
			trans.RotateX(90);
			break;
		case LMLO:
			trans.RotateX(-90);
			break;
		case RAP:
			trans.RotateX(90);
			break;
		case RCC:
			trans.RotateX(90);
			trans.RotateY(180);
			break;
		case RMLO:
			trans.RotateX(-90);
			trans.RotateY(180);
			break;
		default:
			break;

		}
		
		trans.Translate(center[0], center[1], center[2]);
		trans.Modified();
		trans.Update();

		// basereslice 적용
		transbase.SetMatrix(trans.GetMatrix());
		if (type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RAP || type == Enums.MGViewPosition.LAP) {
			// Shifts by minus half the z span, -19.5 here; MLO views shift by +19.5 instead.
			transbase.Translate(0.0, 0.0, -center[2]);
		} else if (type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.LMLO) {
			transbase.Translate(0.0, 0.0, center[2]);
		} else {
			transbase.Translate(0.0, 0.0, -center[2]);
		}

		transbase.Modified();
		transbase.Update();

		// plane 표시를 위해 변환된 extent 계산
		vtkMatrix4x4 mat = trans.GetMatrix();
		
		// Maps the min and max corners of the extent through trans and rounds them, giving an
		// axis-aligned box in rotated coordinates for the plane outlines.
		double[] org = { extent[0], extent[2], extent[4], 1 };
		double[] trg = mat.MultiplyPoint(org);
		calc_ext[0] = (int) Math.round(trg[0]);
		calc_ext[2] = (int) Math.round(trg[1]);
		calc_ext[4] = (int) Math.round(trg[2]);

		org = new double[] { extent[1], extent[3], extent[5], 1 };
		trg = mat.MultiplyPoint(org);
		calc_ext[1] = (int) Math.round(trg[0]);
		calc_ext[3] = (int) Math.round(trg[1]);
		calc_ext[5] = (int) Math.round(trg[2]);

		// Rotation can reverse an axis, e.g. RotateY(180) for RCC negates x, so the min corner
		// lands to the right of the max corner; swapping restores min <= max on each axis.
		if (calc_ext[1] < calc_ext[0]) {
			int temp = calc_ext[0];
			calc_ext[0] = calc_ext[1];
			calc_ext[1] = temp;
		}
		if (calc_ext[3] < calc_ext[2]) {
			int temp = calc_ext[2];
			calc_ext[2] = calc_ext[3];
			calc_ext[3] = temp;
		}
		if (calc_ext[5] < calc_ext[4]) {
			int temp = calc_ext[4];
			calc_ext[4] = calc_ext[5];
			calc_ext[5] = temp;
		}
	}

	protected void makepipeline() {
		imageActor.GetMapper().SetInputConnection(imageReslice.GetOutputPort());
		// trans is set as the user transform here and updateType later changes it in place, so
		// these actors follow without being rewired.
		imageActor.SetUserTransform(trans);
		markerActor.SetUserTransform(trans);
		baseActor.GetMapper().SetInputConnection(baseReslice.GetOutputPort());
		baseActor.SetUserTransform(transbase);
		
		vtkOutlineFilter outline = new vtkOutlineFilter();
		outline.SetInputConnection(imageReslice.GetOutputPort());
		vtkPolyDataMapper outlineMapper = new vtkPolyDataMapper();
		outlineMapper.SetInputConnection(outline.GetOutputPort());
		vtkActor outlineActor = new vtkActor();
		outlineActor.SetMapper(outlineMapper);
		outlineActor.GetProperty().SetColor(0.5, 0.5, 0.5);
		outlineActor.SetUserTransform(trans);
		outlineActor.Modified();

		assemble.AddPart(baseActor);
		assemble.AddPart(imageActor);
		assemble.AddPart(outlineActor);
		assemble.AddPart(markerActor);

		// Each plane actor draws the bounding box of whatever polydata updatePos later feeds its
		// outline filter; for four coplanar points that box is a flat rectangle.
		for (int n = 0; n < planes.length; ++n) {
			vtkPolyDataMapper planeMapper = new vtkPolyDataMapper();
			planeMapper.SetInputConnection(planes[n].GetOutputPort());
			vtkActor planeActor = new vtkActor();
			planeActor.SetMapper(planeMapper);
			planeActor.GetProperty().SetColor(colorPlanes[n].getRed() / 255.0, colorPlanes[n].getGreen() / 255.0,
					colorPlanes[n].getBlue() / 255.0);
			planeActor.GetProperty().SetLineWidth((float) 1.2);
			planeActor.Modified();
			assemble.AddPart(planeActor);
		}

		widget.SetOrientationMarker(assemble);
		// Places the overlay in the lower-left part of the window, x 0..0.25 and y 0.02..0.25 of
		// the viewport.
		widget.SetViewport(0.0, 0.02, 0.25, 0.25);
		widget.SetOutlineColor(0.0, 0.0, 0.0);

		// The widget gets its interactor in attach, so this only matters if one is already set.
		if (null != widget.GetInteractor()) {
			widget.SetEnabled(0);
			widget.InteractiveOff();
		}

		this.isValid = true;
	}

	// first argument : x or slice, second argument : y or line order from left or
	// right, order
	// third argument : z or frame order from spine or nipple
	public void updateMaxFrames(double mx, double my, double mz) {
		maxframes[0] = mx;
		maxframes[1] = my;
		maxframes[2] = mz;
	}

	public void updatePos(double x, double y, double z) {
		// Extents are inclusive, so calc_ext 0..99 gives a width of 100.
		int width = calc_ext[1] - calc_ext[0] + 1;
		int height = calc_ext[3] - calc_ext[2] + 1;
		int depth = calc_ext[5] - calc_ext[4] + 1;
		
		if (width <= 0 || height <= 0 || depth <= 0)
			return;
		
		// This is frames per voxel on each axis. With maxframes 200 and width 100, step is 2, so x
		// = 50 gives calc_ext[0] + 25, which is then clamped to calc_ext[0]..calc_ext[1].
		double[] step = { maxframes[0] / width, maxframes[1] / height, maxframes[2] / depth };

		// Clamping keeps the plane inside the box; if maxframes[0] is still 0, step is 0, so any
		// positive x divides to infinity and clamps to calc_ext[1].
		int sliceIndex = (int)Math.min(calc_ext[1], Math.max(calc_ext[0], calc_ext[0] + (x / step[0])));
		// Four corners of the x = sliceIndex rectangle spanning the box's y and z range; a fresh
		// polydata replaces the filter's input on each call.
		vtkPoints point = new vtkPoints();
		point.InsertNextPoint(sliceIndex, calc_ext[2], calc_ext[4]);
		point.InsertNextPoint(sliceIndex, calc_ext[3], calc_ext[4]);
		point.InsertNextPoint(sliceIndex, calc_ext[3], calc_ext[5]);
		point.InsertNextPoint(sliceIndex, calc_ext[2], calc_ext[5]);
		vtkPolyData polyData = new vtkPolyData();
		polyData.SetPoints(point);
		planes[0].SetInputData(polyData);
		planes[0].Update();

		// Same scaling for y, giving a plane across x and z.
		int sliceIndex1 = (int)Math.min(calc_ext[3], Math.max(calc_ext[2], calc_ext[2] + (y / step[1])));
		vtkPoints point1 = new vtkPoints();
		point1.InsertNextPoint(calc_ext[0], sliceIndex1, calc_ext[4]);
		point1.InsertNextPoint(calc_ext[1], sliceIndex1, calc_ext[4]);
		point1.InsertNextPoint(calc_ext[1], sliceIndex1, calc_ext[5]);
		point1.InsertNextPoint(calc_ext[0], sliceIndex1, calc_ext[5]);
		vtkPolyData polyData1 = new vtkPolyData();
		polyData1.SetPoints(point1);
		planes[1].SetInputData(polyData1);
		planes[1].Update();

		int sliceIndex2 = (int)Math.min(calc_ext[5], Math.max(calc_ext[4], calc_ext[4] + (z / step[2])));
		vtkPoints point2 = new vtkPoints();
		point2.InsertNextPoint(calc_ext[0], calc_ext[2], sliceIndex2);
		point2.InsertNextPoint(calc_ext[1], calc_ext[2], sliceIndex2);
		point2.InsertNextPoint(calc_ext[1], calc_ext[3], sliceIndex2);
		point2.InsertNextPoint(calc_ext[0], calc_ext[3], sliceIndex2);
		vtkPolyData polyData2 = new vtkPolyData();
		polyData2.SetPoints(point2);
		planes[2].SetInputData(polyData2);
		planes[2].Update();
	}

	public void attach(vtkRenderWindowInteractor iren) {
		// Widget changes are queued onto the Swing event thread, so they take effect after this
		// method returns.
		SwingUtilities.invokeLater( () -> {
			widget.SetInteractor(iren);
			widget.SetEnabled(1);
			widget.InteractiveOff();
		} );
	}

	public void detach() {
		SwingUtilities.invokeLater( () -> {
			// Only disables the widget; the interactor stays set, so a later attach replaces it.
			widget.SetEnabled(0);
		} );
	}
}
