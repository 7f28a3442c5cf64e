/*
 * Hosts a 3D rendering of the series volume inside the MPR cell. attach creates the pane once and
 * installs its input filters, relocate places, sizes and repaints it, and setVolume loads one
 * volume with a grey ramp, a GPU mapper from the factory, an LOD controller and a navigation
 * marker. Mouse press and scroll drop quality to INTERACTIVE, while release and scroll schedule a
 * restore and a delayed repaint. The marker follows slice positions through a listener registered
 * on the ViewportMpr. The expected order is attach, then setVolume (which does nothing without a
 * pane), relocate as the layout changes, and release at the end.
 */
package elbelor.vm;

import javafx.animation.PauseTransition;
import javafx.event.Event;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.util.Duration;

import elbelor.cmn.Config;
import elbelor.geom.Rectangle;
import elbelor.vtk.MyFxVtkNaviMarker;
import elbelor.vtk.MyFxVtkPane;
import elbelor.vtk.rendering.GpuVolumeRendererFactory;
import elbelor.vtk.rendering.IVolumeRendererFactory;
import elbelor.vtk.rendering.RenderQuality;
import elbelor.vtk.rendering.VolumeRenderingLOD;

import vtk.vtkColorTransferFunction;
import vtk.vtkGPUVolumeRayCastMapper;
import vtk.vtkImageData;
import vtk.vtkPiecewiseFunction;
import vtk.vtkVolume;
import vtk.vtkVolumeProperty;

/**
 * MPR 셀의 4번째 슬롯 (threeDPlaneOrder): 시리즈 볼륨의 3D 렌더링 (MyFxVtkPane), 마우스로 회전.
 * 드래그 중에는 LOD 를 INTERACTIVE 로 낮추고, 놓은 뒤 FINAL 로 되돌린다. 왼쪽 아래에 slice 위치 navi marker.
 */
class MprVolumeHandler {
	/**
	 * Used both for the LOD controller and for the config key of the restore delay.
	 */
	private static final String LOD_PREFIX = "abus3d";

	/**
	 * The factory keeps every mapper it creates so that release can delete them through it.
	 */
	private final IVolumeRendererFactory factory = new GpuVolumeRendererFactory();
	private MyFxVtkPane pane = null;
	private VolumeRenderingLOD lod = null;
	private MyFxVtkNaviMarker marker = null;
	/**
	 * Stays non-null once a volume is loaded, which makes setVolume one-shot and lets release
	 * unregister the listener.
	 */
	private ViewportMpr mvp = null;

	MyFxVtkPane getPane() {
		return pane;
	}

	/** 3D pane 을 ownerPane 에 붙인다 (처음 한 번 만든다). 3D pane 의 마우스/휠은 셀로 가지 않는다. */
	void attach(Pane ownerPane) {
		if (pane == null) {
			pane = new MyFxVtkPane();
			pane.setName("mpr3d");
			// Event filters run before the consuming handlers below, so the LOD switch still sees
			// each event.
			pane.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
				if (lod != null) lod.setQuality(RenderQuality.INTERACTIVE);
			});
			pane.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> restoreQuality());
			// A scroll has no matching release event, so it lowers the quality and schedules the
			// restore at once.
			pane.addEventFilter(ScrollEvent.SCROLL, e -> {
				if (lod != null) lod.setQuality(RenderQuality.INTERACTIVE);
				restoreQuality();
			});
			pane.addEventHandler(MouseEvent.ANY, Event::consume);
			pane.addEventHandler(ScrollEvent.ANY, Event::consume);
		}
		// JavaFX rejects the same node added twice to one child list, so a repeated attach only
		// re-adds the pane after a detach.
		if (!ownerPane.getChildren().contains(pane))
			ownerPane.getChildren().add(pane);
	}

	void detach(Pane ownerPane) {
		if (pane != null && ownerPane != null)
			ownerPane.getChildren().remove(pane);
	}

	void relocate(Rectangle rc, boolean visible) {
		if (pane == null)
			return;
		pane.setVisible(visible);
		pane.setLayoutX(rc.x);
		pane.setLayoutY(rc.y);
		pane.setPrefSize(rc.w, rc.h);
		// Setting the size directly as well as the preferred size lets the render that follows
		// draw at the new size.
		pane.resize(rc.w, rc.h);
		pane.render();
	}

	/** 시리즈 볼륨 (ViewportMpr.getVolume) 을 3D pane 에 올린다 (셀마다 한 번). */
	void setVolume(ViewportMpr mvp) {
		// A second call, even with another viewport, is ignored until release clears this.mvp.
		if (pane == null || mvp == null || this.mvp != null)
			return;
		vtkImageData data = mvp.getVolume();
		if (data == null)
			return;
		this.mvp = mvp;

		double[] range = data.GetScalarRange();
		// Keeps the ramp width above zero: a constant volume with range [100, 100] gives lo 100
		// and hi 101.
		double lo = range[0], hi = Math.max(range[1], range[0] + 1);
		vtkPiecewiseFunction opacity = new vtkPiecewiseFunction();
		opacity.AddPoint(lo, 0.0);
		// Voxels stay transparent over the lowest quarter of the range, so for a range of 0..1000
		// opacity is 0 up to 250, then rises to 0.8 at 1000.
		opacity.AddPoint(lo + (hi - lo) * 0.25, 0.0);
		opacity.AddPoint(hi, 0.8);
		vtkColorTransferFunction color = new vtkColorTransferFunction();
		color.AddRGBPoint(lo, 0.0, 0.0, 0.0);
		color.AddRGBPoint(hi, 1.0, 1.0, 1.0);
		vtkVolumeProperty property = new vtkVolumeProperty();
		property.SetScalarOpacity(opacity);
		property.SetColor(color);
		property.SetInterpolationTypeToLinear();
		property.ShadeOn();

		// The cast holds because the factory is a GpuVolumeRendererFactory.
		vtkGPUVolumeRayCastMapper mapper = (vtkGPUVolumeRayCastMapper) factory.createVolumeMapper(data);
		vtkVolume volume = new vtkVolume();
		volume.SetMapper(mapper);
		volume.SetProperty(property);
		lod = new VolumeRenderingLOD(mapper, property, LOD_PREFIX);

		pane.addMainActor(volume);
		pane.renderStart();

		marker = new MyFxVtkNaviMarker();
		marker.updateType(mvp.getSegKey() != null ? mvp.getSegKey().getType() : elbelor.cmn.Enums.MGViewPosition.Undefined);
		marker.updateMaxFrames(mvp.getXlen(), mvp.getYlen(), mvp.getZlen());
		marker.updatePos(mvp.getXpos(), mvp.getYpos(), mvp.getZpos());
		marker.attach(pane.getCanvas3D().getRenderWindowInteractor());
		// The lambda captures these locals rather than the fields, so it is not affected when
		// release later nulls the fields.
		MyFxVtkNaviMarker mk = marker;
		MyFxVtkPane p = pane;
		// Position updates are passed on to the Swing event thread before the marker is moved and
		// the pane is repainted.
		mvp.setVolumeViewListener((x, y, z) -> javax.swing.SwingUtilities.invokeLater(() -> {
			mk.updatePos(x, y, z);
			p.render();
		}));
		pane.render();
	}

	/** 드래그/휠이 끝나면 지연 후 FINAL 품질로 되돌리고 그 프레임을 다시 그린다. */
	private void restoreQuality() {
		if (lod == null)
			return;
		lod.scheduleQualityRestore();
		// The delay is the configured restore delay plus 100 ms. With the default of 500 ms, the
		// repaint comes 600 ms after the event.
		PauseTransition pt = new PauseTransition(Duration.millis(Config.getInstance().getInt(LOD_PREFIX + "/lod/quality_restore_delay", 500) + 100));
		MyFxVtkPane p = pane;
		pt.setOnFinished(e -> p.render());
		pt.play();
	}

	/** 셀을 놓을 때: LOD 타이머, marker, 렌더 타이머와 VTK 객체를 놓는다. */
	void release() {
		// The listener is removed first, so no new marker updates get queued while the objects are
		// torn down.
		if (mvp != null)
			mvp.setVolumeViewListener(null);
		mvp = null;
		if (lod != null)
			lod.dispose();
		lod = null;
		if (marker != null)
			marker.detach();
		marker = null;
		if (pane != null) {
			// This removes the pane from whichever Pane holds it, without the caller having to
			// pass the owner.
			if (pane.getParent() instanceof Pane owner)
				owner.getChildren().remove(pane);
			pane.close();
		}
		pane = null;
		// after the pane's own clean-up on the EDT
		javax.swing.SwingUtilities.invokeLater(factory::dispose);
	}
}
