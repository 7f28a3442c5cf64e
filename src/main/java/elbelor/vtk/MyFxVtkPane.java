/*
 * Embeds a VTK render canvas in a JavaFX StackPane: the AWT canvas sits in a hidden SwingNode, and
 * each rendered frame is read back and shown in an ImageView. JavaFX mouse, scroll and key events
 * on that view are converted to AWT events, rescaled to canvas pixels and replayed on the canvas
 * from the Swing event thread. A 50 ms Swing Timer reads an atomic flag word: its first tick sets
 * a default camera, later ticks render only when a frame was requested, and a stop bit suppresses
 * rendering. Actor lists and the camera are changed only through tasks queued on the Swing event
 * thread. renderStart must run before input is wired and frames appear; close stops everything.
 */
package elbelor.vtk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.embed.swing.SwingNode;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.StackPane;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vtk.vtkActor;
import vtk.vtkCamera;
import vtk.vtkCanvas;
import vtk.vtkImageData;
import vtk.vtkMath;
import vtk.vtkNativeLibrary;
import vtk.vtkProp;
import vtk.vtkRenderWindowInteractor;
import vtk.vtkTextActor;
import vtk.vtkUnsignedCharArray;
import vtk.vtkVolume;
import vtk.vtkWindowToImageFilter;

public class MyFxVtkPane extends StackPane implements AutoCloseable {
	protected static Logger log = LoggerFactory.getLogger(MyFxVtkPane.class);

	static {
		// Runs once when the class loads, before any canvas exists; a library that fails to load
		// is only logged at trace level, so the failure shows up later at the first VTK call that
		// needs it.
		if (vtkNativeLibrary.LoadAllNativeLibraries() == false) {
			for (vtkNativeLibrary lib : vtkNativeLibrary.values()) {
				if (lib.IsLoaded() == false) {
					log.trace("[VTK] {} 라이브러리 로드 실패", lib.GetLibraryName());	// 예외는 x			
				}
			}

		}
		//왼쪽 상단의 에러메세지 
		vtkNativeLibrary.DisableOutputWindow(null);
	}

	/**
	 * Each constant names the side of the main actors' bounds centre where setCamera(CameraDir)
	 * puts the camera: N is the negative direction of the axis, P the positive, e.g. PX places it
	 * at centre + distance along x.
	 */
	public enum CameraDir {
		NX,// X축에서
		PX, NY,//Y축에서
		PY, NZ,
		PZ
	}

	/**
	 * The single VTK canvas, kept at CANVAS_SIZE inside the hidden Swing node; the timer ticks and
	 * the queued actor and camera tasks all use its renderer on the Swing event thread.
	 */
	private final vtkCanvas canvas3D = new vtkCanvas();
	/**
	 * Its pick result reaches pickedActor through the listener installed in addEvents.
	 */
	private final MouseInteractorHighLightActor style = new MouseInteractorHighLightActor();
	
	/**
	 * The only visible surface: it shows the last rendered frame and receives all mouse, scroll
	 * and key input.
	 */
	private final ImageView iv = new ImageView();
	private final int updateInterval = 50; // 20fps
	/**
	 * Milliseconds during which updateImage_imp refuses to start while check_rendering still holds
	 * the start time of an earlier pass.
	 */
	private final long MAXIMUM_UPDATE_DELAY = 2000;
	private final double DEFAULT_CAMERA_DISTANCE = 20.0;

	// update flags checked by the render timer
	private static final int FLAG_INIT = 0x01;
	/**
	 * Set by updateImage and the input converters to ask the next timer tick for one frame;
	 * FLAG_INIT, set at construction, makes the first tick set up the camera instead.
	 */
	private static final int FLAG_NEED = 0x02;
	/**
	 * While set, ticks return without rendering; renderPause sets it, renderResume and render
	 * clear it, close leaves it as the only bit.
	 */
	private static final int FLAG_NEVER = 0x04;
	/**
	 * Shared by the calling threads, the FX event handlers and the timer on the Swing thread, so
	 * every change is an atomic read-modify-write.
	 */
	private final AtomicInteger updateFlags = new AtomicInteger(FLAG_INIT);

	/**
	 * Volatile because it is written by close and read by queued Swing tasks and FX runLater
	 * tasks; each queued task re-checks it since close may run between queueing and execution.
	 */
	private volatile boolean disposed = false;

	//picking interactor	//listener 
	protected ObjectProperty<vtkActor> pickedActor = new SimpleObjectProperty<>();

	/**
	 * Returns the live property rather than a copy; it holds the actor last reported by the
	 * style's pick listener, and only actors added through addActor are made pickable, since the
	 * main, sub and overlay lists switch picking off.
	 */
	public ObjectProperty<vtkActor> getPickedActor() {
		return pickedActor;
	}

	/**
	 * Holds the AWT canvas so VTK can render it, but stays hidden; frames reach the screen only
	 * through iv.
	 */
	SwingNode swingNode = new SwingNode();
	/**
	 * Fixed render resolution; toCanvas scales every input position by it, so a point at the
	 * middle of the shown image maps to canvas x 540.
	 */
	Dimension CANVAS_SIZE = new Dimension(1080, 720);

	/**
	 * Touched only in FX runLater tasks; reused across frames while the frame size matches,
	 * replaced when it changes.
	 */
	private WritableImage renderImage;

	/**
	 * The main actors are the only ones whose bounds setCamera(CameraDir) centres on, and both
	 * setCamera overloads do nothing while this list is empty.
	 */
	List<vtkProp> mainActors = new ArrayList<>();
	List<vtkProp> subActors = new ArrayList<>();
	List<vtkTextActor> overlayActors = new ArrayList<>();

	/**
	 * Actors in this list are made pickable; like the other three lists it is changed only inside
	 * Swing event-thread tasks, and toString reads their sizes.
	 */
	List<vtkProp> actors = new ArrayList<>();

	/**
	 * Used in the trace log of every converted key event.
	 */
	private String name = "";

	/**
	 * Constructor
	 */
	public MyFxVtkPane() {
		// Builds the scene only; event handlers and the render timer are added later by
		// renderStart.
		init();
	}

	private void init() {
		setMinSize(1.0, 1.0);

		canvas3D.GetRenderer().SetAutomaticLightCreation(1);			//3D 쓴다면 꼭 있어야 하는 것 

		// With the gradient on, VTK paints Background at the bottom and Background2 at the top, so
		// the view fades from near black to dark grey.
		canvas3D.GetRenderer().GradientBackgroundOn();
		double[] bkcol = { 0.05, 0.05, 0.05 };
		double[] bkcol2 = { 0.2, 0.2, 0.2 };
		canvas3D.GetRenderer().SetBackground(bkcol);
		canvas3D.GetRenderer().SetBackground2(bkcol2);

		canvas3D.setSize(CANVAS_SIZE);

		// The style is installed only if the canvas already has an interactor; removeMainActor and
		// removeSubActor install it again.
		vtkRenderWindowInteractor interactor = canvas3D.getRenderWindowInteractor();
		if (interactor != null)
			interactor.SetInteractorStyle(style);

		// Alpha bit planes and multisampling switched off are what VTK's depth peeling needs to
		// work on translucent geometry.
		canvas3D.GetRenderWindow().SetAlphaBitPlanes(1);								//3D 쓸 때 설정
		canvas3D.GetRenderWindow().SetMultiSamples(0);

		canvas3D.GetRenderer().SetUseDepthPeeling(1);									//3D 쓸 때 설정
		// Peeling stops after 50 layers, or earlier once fewer than 10 percent of pixels change
		// between peels.
		canvas3D.GetRenderer().SetMaximumNumberOfPeels(50);
		canvas3D.GetRenderer().SetOcclusionRatio(0.1);   //3D 쓸 때 설정
      
		// The interactor no longer renders on its own after camera interaction; every frame comes
		// from updateImage_imp on a timer tick.
		canvas3D.getRenderWindowInteractor().SetEnableRender(false);
		// The Swing node is added before iv, so iv lies above it in the stack and receives the
		// input.
		getChildren().add(swingNode);
		swingNode.setVisible(false);
		swingNode.setFocusTraversable(false);
		getChildren().add(iv);
		iv.setFocusTraversable(false);
		iv.setVisible(true);
		iv.autosize();
		// With fit width and height bound to the pane in renderStart, the 1080x720 frame is scaled
		// to fit without distortion.
		iv.setPreserveRatio(true);

		JPanel jcomp = new JPanel();
		// No layout manager: the canvas keeps CANVAS_SIZE. The hidden Swing node leaves the panel at
		// 0x0, and a 0x0 canvas blocks VTK's first render on X11 (it waits for a resize that never comes).
		jcomp.setLayout(null);
		jcomp.add(canvas3D, BorderLayout.CENTER);
		swingNode.setContent(jcomp);
		jcomp.setMaximumSize(CANVAS_SIZE);
		jcomp.setMinimumSize(CANVAS_SIZE);

		// Keeps iv above the Swing node even if the child order changes.
		iv.toFront();
	}

	/**
	 * Each handler converts the JavaFX event on the FX thread, where its coordinates and iv's
	 * layout bounds are valid, and queues delivery to the canvas on the Swing event thread; called
	 * once, from renderStart, because a second call would add a second set of handlers.
	 */
	private void addEvents() {
		log.trace("3d pane - add event handler");
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_PRESSED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.mousePressed(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.mouseDragged(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_RELEASED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.mouseReleased(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_MOVED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.mouseMoved(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_ENTERED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.mouseEntered(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_EXITED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.mouseExited(ae);
				});
			}
		});
		// The button is read on the FX thread, and picking runs only after the canvas has handled
		// the primary click in the same Swing task.
		iv.addEventHandler(javafx.scene.input.MouseEvent.MOUSE_CLICKED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.MouseEvent ae = convertMouseEvent(e);
				boolean isPrimary = (e.getButton() == MouseButton.PRIMARY);
				SwingUtilities.invokeLater(() -> {
					if (disposed)
						return;

					canvas3D.mouseClicked(ae);
					if (isPrimary) {
						style.pickActorOnEDT();
					}
				});
			}
		});
		// Scrolls need an AWT wheel event plus a release, so they take their own path through
		// mouseWheelEvent.
		iv.addEventHandler(ScrollEvent.SCROLL, e -> {
			if (disposed)
				return;
			this.mouseWheelEvent(e);
		});

		//키보드 이벤트 추가 
		iv.addEventHandler(javafx.scene.input.KeyEvent.KEY_TYPED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.KeyEvent ae = convertKeyEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.keyTyped(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.KeyEvent.KEY_PRESSED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.KeyEvent ae = convertKeyEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.keyPressed(ae);
				});
			}
		});
		iv.addEventHandler(javafx.scene.input.KeyEvent.KEY_RELEASED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.KeyEvent ae = convertKeyEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.keyReleased(ae);
				});
			}
		});
		swingNode.addEventHandler(javafx.scene.input.KeyEvent.KEY_TYPED, e -> {
			if (disposed)
				return;
			{
				java.awt.event.KeyEvent ae = convertKeyEvent(e);
				SwingUtilities.invokeLater(() -> {
					if (disposed == false)
						canvas3D.keyTyped(ae);
				});
			}
		});

		// picking 부분
		style.setLsnrGetPickedActor(new MouseInteractorHighLightActor.GetPickedActorListener() {

			@Override
			public void setPickedActor(vtkActor picked) {
				log.trace("[VTK] style.listener setPickedActor - {}", picked);

				// Setting the property notifies its listeners on whatever thread the style calls
				// this from.
				MyFxVtkPane.this.pickedActor.set(picked);
			}
		});

	}

	/**
	 * mark update-need(function thread safe)
	 */
	public void updateImage() {
		// A request made while FLAG_NEVER is set is dropped by the next tick, which keeps only
		// FLAG_NEVER; renderResume requests a frame again.
		updateFlags.getAndUpdate(v -> v | FLAG_NEED);
	}

	/**
	 * Start time of the pass in progress, 0 when idle; e.g. a pass started at 1000 ms makes a call
	 * at 1500 ms return, and that skipped request is not queued again.
	 */
	private long check_rendering = 0;

	protected void updateImage_imp() {
		if (disposed)
			return;

		if (check_rendering > 0) {
			if ((System.currentTimeMillis() - check_rendering) < MAXIMUM_UPDATE_DELAY) {
				return;
			}
		}
		check_rendering = System.currentTimeMillis();

		// Before the pane is laid out it has no size, so the start time is cleared and a new
		// request queued, and the next tick tries again 50 ms later.
		if (getWidth() <= 0.0 || getHeight() <= 0.0) {
			check_rendering = 0;
			updateFlags.getAndUpdate(v -> v | FLAG_NEED);
			return;
		}
		try {
			canvas3D.Render();
			vtkWindowToImageFilter w2if = new vtkWindowToImageFilter();

			try {
				w2if.SetInput(canvas3D.GetRenderWindow());
				// RGBA readback gives four bytes per pixel, the stride the copy loop below
				// assumes.
				w2if.SetInputBufferTypeToRGBA();
				w2if.Update();
				vtkImageData imageData = w2if.GetOutput();
				int[] dims = imageData.GetDimensions();
				int width = dims[0];
				int height = dims[1];
				// An empty readback is retried on the next tick in the same way as a zero-sized
				// pane.
				if (width <= 0 || height <= 0) {
					check_rendering = 0;
					updateFlags.getAndUpdate(v -> v | FLAG_NEED);
					return;
				}
				// The cast assumes the RGBA readback is stored as unsigned chars.
				vtkUnsignedCharArray scalars = (vtkUnsignedCharArray) imageData.GetPointData().GetScalars();
				if (scalars == null) {
					check_rendering = 0;
					updateFlags.getAndUpdate(v -> v | FLAG_NEED);
					return;
				}
				byte[] pixels = scalars.GetJavaArray();

				int[] argbPixels = new int[width * height];
				// VTK uses bottom-left origin; JavaFX uses top-left origin → flip y
				for (int y = 0; y < height; y++) {
					// For a 720-row frame, destination row 0 reads source row 719 and row 719
					// reads source row 0.
					int srcRow = (height - 1 - y) * width;
					int dstRow = y * width;
					for (int x = 0; x < width; x++) {
						int idx = (srcRow + x) * 4;
						int r = pixels[idx] & 0xFF;
						int g = pixels[idx + 1] & 0xFF;
						int b = pixels[idx + 2] & 0xFF;
						int a = pixels[idx + 3] & 0xFF;
						// Packs into the int ARGB layout JavaFX expects, e.g. r 255, g 128, b 0, a
						// 255 gives 0xFFFF8000.
						argbPixels[dstRow + x] = (a << 24) | (r << 16) | (g << 8) | b;
					}
				}

				final int fw = width;
				final int fh = height;
				final int[] fPixels = argbPixels;
				// The pixel array is built on the Swing thread and handed to the FX thread, which
				// alone touches renderImage and iv.
				Platform.runLater(() -> {
					if (disposed)
						return;
					if (renderImage == null || (int) renderImage.getWidth() != fw
							|| (int) renderImage.getHeight() != fh) {
						renderImage = new WritableImage(fw, fh);
					}
					renderImage.getPixelWriter().setPixels(0, 0, fw, fh, PixelFormat.getIntArgbInstance(), fPixels, 0,
							fw);
					iv.setImage(renderImage);
				});
			} finally {
				// The native filter is freed on every pass, including the early returns above.
				w2if.Delete();
			}
		} catch (Throwable e) {
			// Catches both Exception and Error
			String msg = e.getMessage();
			// Only a message that differs from the previous error is logged, so a failure that
			// repeats on every tick is reported once.
			if (!Objects.equals(msg, lastRenderErrorMsg)) {
				lastRenderErrorMsg = msg;
				log.error("VTK rendering error: {}", msg, e);
			}
		}
		// Clearing the start time here is what lets the next requested tick render.
		check_rendering = 0;
	}

	private String lastRenderErrorMsg = null;

	public boolean isResizable() {
		return true;
	}

	/**
	 * Does nothing; the canvas keeps CANVAS_SIZE and iv scales the frame to the pane.
	 */
	public void setSize(int w, int h) {
	}

	public vtkCanvas getCanvas3D() {
		return canvas3D;

	}

	/**
	 * Non-null once renderStart has run; close stops the timer but leaves it set, so renderStart
	 * does nothing after close.
	 */
	private Timer timerUpdate = null;

	public Timer getTimer() {
		return timerUpdate;
	}

	/**
	 * The null check runs only with assertions on; a duplicate is ignored, and no frame is
	 * requested, so callers follow with updateImage or render.
	 */
	public void addMainActor(vtkProp actor) {
		assert (actor != null);

		SwingUtilities.invokeLater(() -> {

			if (mainActors.contains(actor) == false) {
				canvas3D.GetRenderer().AddActor(actor);
				actor.PickableOff();

				mainActors.add(actor);
			}
		});
	}

	/**
	 * Unlike adding, removing calls render, which also clears a pause set by renderPause.
	 */
	public void removeMainActor(vtkProp actor) {
		SwingUtilities.invokeLater(() -> {
			if (mainActors.contains(actor)) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
				mainActors.remove(actor);

				vtkRenderWindowInteractor interactor = canvas3D.getRenderWindowInteractor();
				if (interactor != null)
					interactor.SetInteractorStyle(style);

				render();
			}
		});
	}

	/**
	 * Removes every main actor from the renderer and empties the list in one Swing task, without
	 * requesting a frame.
	 */
	private void clearMainActor() {
		SwingUtilities.invokeLater(() -> {
			if (mainActors.isEmpty()) {
				return;
			}

			for (vtkProp actor : mainActors) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
			}
			mainActors.clear();
		});
	}

	/**
	 * Same rules as addMainActor: duplicates ignored, picking off, no frame requested.
	 */
	public void addSubActor(vtkProp actor) {
		assert (actor != null);

		SwingUtilities.invokeLater(() -> {

			if (subActors.contains(actor) == false) {
				canvas3D.GetRenderer().AddActor(actor);
				actor.PickableOff();
				subActors.add(actor);
			}
		});
	}

	public void removeSubActor(vtkProp actor) {
		SwingUtilities.invokeLater(() -> {
			if (subActors.contains(actor)) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
				subActors.remove(actor);

				vtkRenderWindowInteractor interactor = canvas3D.getRenderWindowInteractor();
				if (interactor != null)
					interactor.SetInteractorStyle(style);

				render();
			}
		});
	}

	public void clearSubActor() {
		SwingUtilities.invokeLater(() -> {
			if (subActors.isEmpty()) {
				return;
			}

			for (vtkProp actor : subActors) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
			}
			subActors.clear();
		});
	}

	/**
	 * Text overlays go into their own list; only clearOverlayTextActor and close remove them.
	 */
	public void addOverlayTextActor(vtkTextActor actor) {
		assert (actor != null);

		SwingUtilities.invokeLater(() -> {

			if (overlayActors.contains(actor) == false) {
				canvas3D.GetRenderer().AddActor(actor);
				actor.PickableOff();

				overlayActors.add(actor);
			}
		});
	}

	public void clearOverlayTextActor() {
		SwingUtilities.invokeLater(() -> {
			if (overlayActors.isEmpty()) {
				return;
			}

			for (vtkTextActor actor : overlayActors) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
			}
			overlayActors.clear();
		});
	}

	/**
	 * The only add method that makes the actor pickable; it has no null check and requests no
	 * frame.
	 */
	public void addActor(vtkProp actor) {
		SwingUtilities.invokeLater(() -> {
			if (actors.contains(actor) == false) {
				canvas3D.GetRenderer().AddActor(actor);
				actor.PickableOn();
				actors.add(actor);
			}
		});
	}

	/**
	 * Unlike removeMainActor, it neither reinstalls the style nor requests a frame.
	 */
	public void removeActor(vtkProp actor) {
		SwingUtilities.invokeLater(() -> {
			if (actors.contains(actor)) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
				actors.remove(actor);
			}
		});
	}

	public void clearAllActor() {
		SwingUtilities.invokeLater(() -> {
			if (actors.isEmpty()) {
				return;
			}

			for (vtkProp actor : actors) {
				if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
					canvas3D.GetRenderer().RemoveActor(actor);
			}
			actors.clear();
		});
	}

	/**
	 * Does nothing until at least one main actor exists; the camera keeps its current distance and
	 * focal point, so only its position and up vector change before the reset.
	 */
	public void setCamera(CameraDir dir) {
		SwingUtilities.invokeLater(() -> {
			if (disposed)
				return;
			if (canvas3D.GetRenderer() == null)
				return;
			vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
			if (cam == null)
				return;

			if (mainActors.isEmpty()) {
				return;
			}

			// Starting from the widest possible inverted range makes the first actor's bounds
			// replace every entry.
			double[] bounds = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE,
					-Double.MAX_VALUE };

			for (vtkProp mainactor : mainActors) {
				double[] bnds = mainactor.GetBounds();
				bounds[0] = Math.min(bounds[0], bnds[0]);
				bounds[1] = Math.max(bounds[1], bnds[1]);
				bounds[2] = Math.min(bounds[2], bnds[2]);
				bounds[3] = Math.max(bounds[3], bnds[3]);
				bounds[4] = Math.min(bounds[4], bnds[4]);
				bounds[5] = Math.max(bounds[5], bnds[5]);

			}
			// E.g. union bounds x 0 to 10, y -4 to 4, z 2 to 6 give centre (5, 0, 4); with
			// distance 20, PX puts the camera at (25, 0, 4).
			double[] center = new double[] { (bounds[1] + bounds[0]) / 2, (bounds[3] + bounds[2]) / 2,
					(bounds[5] + bounds[4]) / 2 };
			double distance = cam.GetDistance();
			switch (dir) {
			case NX:
				cam.SetPosition(center[0] - distance, center[1], center[2]);
				cam.SetViewUp(0, -distance, 0);
				break;
			case PX:
				cam.SetPosition(center[0] + distance, center[1], center[2]);
				cam.SetViewUp(0, -distance, 0);
				break;
			case NY:
				cam.SetPosition(center[0], center[1] - distance, center[2]);
				cam.SetViewUp(0, 0, distance);
				break;
			case PY:
				cam.SetPosition(center[0], center[1] + distance, center[2]);
				cam.SetViewUp(0, 0, distance);
				break;
			case NZ:
				cam.SetPosition(center[0], center[1], center[2] - distance);
				cam.SetViewUp(0, -distance, 0);
				break;
			case PZ:
				cam.SetPosition(center[0], center[1], center[2] + distance);
				cam.SetViewUp(0, -distance, 0);
				break;
			}

			// Refits the view after the move and sets zoomFactor back to 1.
			resetCameraImpl();

		});
	}

	public void setCamera(double[] pos, double[] up) {
		if (pos == null || pos.length != 3)
			return;

		// The arrays are copied on the calling thread, so later changes by the caller cannot reach
		// the queued task.
		double[] posCopy = new double[] { pos[0], pos[1], pos[2] };
		double[] upCopy;
		if (up != null && up.length == 3)
			upCopy = new double[] { up[0], up[1], up[2] };
		else
			upCopy = new double[] { 0, -1, 0 };

		SwingUtilities.invokeLater(() -> {
			if (disposed)
				return;
			double[] position = new double[] { posCopy[0], posCopy[1], posCopy[2] };
			double[] upvector = new double[] { upCopy[0], upCopy[1], upCopy[2] };

			if (canvas3D.GetRenderer() == null)
				return;
			vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
			if (cam == null)
				return;

			if (mainActors.isEmpty()) {
				return;
			}
			vtkMath vtkmath = new vtkMath();
			// The camera ends up at the normalised direction around focal point (0,0,0), and the
			// up vector is rebuilt perpendicular to it: for pos (0,0,5) and up (0,-1,0), the first
			// cross gives (-1,0,0) and the second gives (0,-5,0).
			vtkmath.Normalize(position);
			double[] tempAxis = new double[3];
			vtkmath.Cross(upvector, position, tempAxis);
			vtkmath.Cross(posCopy, tempAxis, upvector);

			cam.SetFocalPoint(0, 0, 0);
			cam.SetPosition(position);
			cam.SetViewUp(upvector);

			resetCameraImpl();
		});
	}

	public void setDefaultCameraPos() {
		// Queues two tasks in order; the zoom runs after setCamera's reset, so zoomFactor ends at
		// 2, and the zoom is applied even when setCamera returns early without main actors.
		setCamera(new double[] { 50.6, -147.7, -181.5 }, new double[] { -0.0, -0.9, 0.4 });
		zoomCamera(2);
	}

	/**
	 * Holds the last factor passed since a reset; cam.Zoom applies to the current view, so two
	 * calls with 2 zoom by 4 in total while this reads 2.
	 */
	private double zoomFactor = 1;

	private void resetCameraImpl() {
		canvas3D.resetCamera();

		zoomFactor = 1.0;
	}

	public void resetCamera() {
		log.trace("3D resetCamera");
		SwingUtilities.invokeLater(() -> {
			if (disposed)
				return;
			resetCameraImpl();
		});
	}

	/**
	 * camera의 zoom level. default 1.0
	 * 
	 * @param factor
	 */
	public void zoomCamera(double factor) {
		SwingUtilities.invokeLater(() -> {
			if (disposed)
				return;
			if (canvas3D.GetRenderer() == null)
				return;
			vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();
			if (cam == null)
				return;
			zoomFactor = factor;
			cam.Zoom(factor);
		});
	}

	public double getZoomCameraFactor() {
		return zoomFactor;
	}

	/**
	 * Correct position of the camera to secure the length with the focal point.
	 * 
	 * @param length
	 */
	public void setCameraDistance(double length) {
		// E.g. focal point (0,0,0), position (0,0,10) and length 20 give direction (0,0,-1) and
		// new position (0,0,20); no frame is requested.
		if (length <= 0.0)
			length = DEFAULT_CAMERA_DISTANCE;
		final double finalLength = length;
		SwingUtilities.invokeLater(() -> {
			if (disposed)
				return;
			if (canvas3D.GetRenderer() == null)
				return;
			vtkCamera cam = canvas3D.GetRenderer().GetActiveCamera();

			double[] camFocal = cam.GetFocalPoint();
			double[] camPos = cam.GetPosition();
			double[] vec = { camFocal[0] - camPos[0], camFocal[1] - camPos[1], camFocal[2] - camPos[2] };
			vtkMath vtkmath = new vtkMath();
			vtkmath.Normalize(vec);
			double[] newCamPos = new double[] { camFocal[0], camFocal[1], camFocal[2] };
			for (int n = 0; n < 3; n++)
				newCamPos[n] -= (finalLength * vec[n]);
			cam.SetPosition(newCamPos);

		});
	}
	
	public void setFocus() {
		if (! iv.focusedProperty().get()) {
			iv.requestFocus();
		}
	}

	public boolean isRenderStarted() {
		return (timerUpdate != null);
	}

	public void renderStart() {
		if (timerUpdate != null) {
			log.trace("already render started!!!");
			return;
		}

		log.trace("3d pane - render start");

		// Binding the fit size to the pane scales the fixed-size frame with the layout.
		iv.fitWidthProperty().bind(widthProperty());
		iv.fitHeightProperty().bind(heightProperty());

		addEvents();

		// The callback runs on the Swing event thread, the same thread as every queued actor and
		// camera task, so a render never overlaps one of them.
		timerUpdate = new Timer(updateInterval, new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Returns the old flags and keeps only FLAG_NEVER, so each request is used once;
				// e.g. 0x03 (init and need) returns 0x03, stores 0 and takes the init branch.
				int flags = updateFlags.getAndUpdate(v -> v & FLAG_NEVER);// refresh
				if ((flags & FLAG_NEVER) != 0)
					return; // rendering stop
				// The init branch wins over a pending request; the frame it asks for is rendered
				// one tick later.
				if ((flags & FLAG_INIT) != 0) {
					// The camera is set by tasks queued on the EDT; the frame is rendered on the
					// next tick, after them.
					setDefaultCameraPos();
					updateImage();
				} else if ((flags & FLAG_NEED) != 0) {
					updateImage_imp();
				}
			}
		});

		timerUpdate.setInitialDelay(updateInterval);
		timerUpdate.start();
	}

	public void render() {
		renderResume();
	}

	public void setDesiredUpdateRate(double rate) {
		canvas3D.GetRenderWindow().SetDesiredUpdateRate(rate);
	}

	/**
	 * Before renderStart there is no timer, so nothing is set; after it, ticks keep firing but
	 * return at once.
	 */
	public void renderPause() {
		if (timerUpdate == null)
			return;

		updateFlags.getAndUpdate(v -> v | FLAG_NEVER);
	}

	public void renderResume() {
		// Clears the stop bit and requests a frame in one atomic step, so a tick cannot see one
		// change without the other.
		updateFlags.getAndUpdate(v -> ((v & ~FLAG_NEVER) | FLAG_NEED));
	}

	public BufferedImage capture() {
		// Snapshots the image as shown, at the view's scaled size rather than canvas resolution,
		// and like any JavaFX snapshot must run on the FX thread.
		WritableImage wi = iv.snapshot(new SnapshotParameters(), null);
		return SwingFXUtils.fromFXImage(wi, null);
	}

	@Override
	public void close() {
		// disposed is set first so that every task already queued returns; input then stops
		// reaching the view, and the timer and renderer are cleaned up on the Swing thread.
		disposed = true;
		updateFlags.set(FLAG_NEVER);
		iv.setMouseTransparent(true);
		SwingUtilities.invokeLater(() -> {
			try {
				if (timerUpdate != null && timerUpdate.isRunning())
					timerUpdate.stop();

				clearAllActorOnEDT();
				clearMainActorOnEDT();
				clearSubActorOnEDT();
				clearOverlayTextActorOnEDT();
			} catch (Throwable e) {
				// Catches both Exception and Error
				log.warn("VTK cleanup failed during close: {}", e.getMessage(), e);
			}
		});
	}

	private void clearAllActorOnEDT() {
		for (vtkProp actor : actors) {
			if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
				canvas3D.GetRenderer().RemoveActor(actor);
		}
		actors.clear();
	}

	private void clearMainActorOnEDT() {
		for (vtkProp actor : mainActors) {
			if (canvas3D.GetRenderer().HasViewProp(actor) != 0) {
				// Only the main list may hold volumes, and they are removed with RemoveVolume.
				if (actor instanceof vtkVolume)
					canvas3D.GetRenderer().RemoveVolume((vtkVolume) actor);
				else
					canvas3D.GetRenderer().RemoveActor(actor);
			}
		}
		mainActors.clear();
	}

	private void clearSubActorOnEDT() {
		for (vtkProp actor : subActors) {
			if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
				canvas3D.GetRenderer().RemoveActor(actor);
		}
		subActors.clear();
	}

	private void clearOverlayTextActorOnEDT() {
		for (vtkTextActor actor : overlayActors) {
			if (canvas3D.GetRenderer().HasViewProp(actor) != 0)
				canvas3D.GetRenderer().RemoveActor(actor);
		}
		overlayActors.clear();
	}

	@Override
	public String toString() {
		String fmt = "%s - geo %dx%dx%dx%d  visible %s  canvas size %d x %d (MainActor %d, SubActor %d, overlay %d, actor %d)";
		return String.format(fmt, super.toString(), (int) getLayoutX(), (int) getLayoutY(), (int) getPrefWidth(),
				(int) getPrefHeight(), (isVisible() ? "T" : "F"), canvas3D.getSize().width, canvas3D.getSize().height,
				mainActors.size(), subActors.size(), overlayActors.size(), actors.size());
	}

	private void mouseWheelEvent(ScrollEvent e) {
		int modifiers = 0;
		int scrollType = 0;
		int scrollAmount = e.getTouchCount();
		// The delta is truncated to an int before being negated into AWT's sign for the wheel,
		// e.g. deltaY 40 becomes rotation -40.
		int wheelRotation = (int) e.getDeltaY() * -1;

		if (e.isShiftDown())
			modifiers += 64; // InputEvent.SHIFT_DOWN_MASK
		if (e.isAltDown())
			modifiers += 512; // InputEvent.ALT_DOWN_MASK
		if (e.isControlDown())
			modifiers += 128; // InputEvent.CTRL_DOWN_MASK

		MouseWheelEvent mwe = new MouseWheelEvent(canvas3D, java.awt.event.MouseEvent.NOBUTTON, System.currentTimeMillis(), modifiers,
				toCanvas(e.getX(), true), toCanvas(e.getY(), false), e.getTouchCount(), false, scrollType, scrollAmount, wheelRotation);

		// After each wheel event a synthetic release at (0,0) with no button is delivered to the
		// canvas.
		java.awt.event.MouseEvent dummy = new java.awt.event.MouseEvent(canvas3D, java.awt.event.MouseEvent.NOBUTTON,
				System.currentTimeMillis(), modifiers, 0, 0, 1, false);

		SwingUtilities.invokeLater(() -> {
			if (disposed) {
				return;
			}
			canvas3D.mouseWheelMoved(mwe);
			canvas3D.mouseReleased(dummy);
		});
		// Every scroll requests a frame, whatever modifiers are held.
		updateFlags.getAndUpdate(v -> v | FLAG_NEED);
	}

	private java.awt.event.MouseEvent convertMouseEvent(javafx.scene.input.MouseEvent e) {
		int modifiers = 0;
		// Primary, middle and secondary map to 0, 1 and 2, anything else to -1; the same index is
		// passed as the event id and, plus one, as the AWT button, so left is 1 and no button is
		// 0.
		int button = -1;
		if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY)
			button = 0;
		if (e.getButton() == javafx.scene.input.MouseButton.MIDDLE)
			button = 1;
		if (e.getButton() == javafx.scene.input.MouseButton.SECONDARY)
			button = 2;

		if (e.isShiftDown())
			modifiers += java.awt.event.InputEvent.SHIFT_DOWN_MASK;// 64
		if (e.isAltDown())
			modifiers += java.awt.event.InputEvent.ALT_DOWN_MASK;// 512
		if (e.isControlDown())
			modifiers += java.awt.event.InputEvent.CTRL_DOWN_MASK;// 128
		if (e.getButton() == javafx.scene.input.MouseButton.PRIMARY)
			modifiers += java.awt.event.InputEvent.BUTTON1_DOWN_MASK;// 1024
		if (e.getButton() == javafx.scene.input.MouseButton.MIDDLE)
			modifiers += java.awt.event.InputEvent.BUTTON2_DOWN_MASK;// 2048
		if (e.getButton() == javafx.scene.input.MouseButton.SECONDARY)
			modifiers += java.awt.event.InputEvent.BUTTON3_DOWN_MASK;// 4096

		java.awt.event.MouseEvent event = new java.awt.event.MouseEvent(canvas3D, button, System.currentTimeMillis(),
				modifiers, toCanvas(e.getX(), true), toCanvas(e.getY(), false), e.getClickCount(), false, button + 1);

		// Events with no button, such as plain moves, do not request a frame.
		if (button != -1)
			updateFlags.getAndUpdate(v -> v | FLAG_NEED);
		return event;
	}

	/** Image view position to canvas pixels: the view shows the fixed-size canvas scaled to the pane. */
	private int toCanvas(double v, boolean horizontal) {
		double shown = horizontal ? iv.getLayoutBounds().getWidth() : iv.getLayoutBounds().getHeight();
		int size = horizontal ? CANVAS_SIZE.width : CANVAS_SIZE.height;
		// E.g. an image shown 540 wide maps view x 270 to 270 * 1080 / 540 = 540; when the view
		// has no size yet the position passes through unscaled.
		return (int) (shown > 0 ? v * size / shown : v);
	}

	//키보드 이벤트  처리
	private java.awt.event.KeyEvent convertKeyEvent(javafx.scene.input.KeyEvent e) {
		int id = 0;
		//KEY_TYPED: 키보드에서 유니코드를 입력할 때 둘 다 발생
		//KEY_PRESSED: 일단 키를 누를 때
		//KEY_RELEASED: 키를 떼는 순간
		long when = System.currentTimeMillis();
		int modifiers = 0;

		if (e.isShiftDown())
			modifiers += java.awt.event.InputEvent.SHIFT_DOWN_MASK;// 64
		if (e.isControlDown())
			modifiers += java.awt.event.InputEvent.CTRL_DOWN_MASK;// 128
		if (e.isAltDown())
			modifiers += java.awt.event.InputEvent.ALT_DOWN_MASK;// 512
		
		// Typed events carry their text in getCharacter, pressed and released events in getText.
		String keytext = (e.getEventType() == KeyEvent.KEY_TYPED) ? e.getCharacter() : e.getText();
		char keychar = keytext.isEmpty() ? java.awt.event.KeyEvent.CHAR_UNDEFINED : keytext.charAt(0);
		// The key code is the character's numeric value, not an AWT virtual key code: 'a' gives
		// 97, and empty text gives CHAR_UNDEFINED, 65535.
		int keycode=Integer.valueOf(keychar);
		
		log.trace("[VTK] 3dpane {} key event {}", getName(), keycode);

		java.awt.event.KeyEvent event = new java.awt.event.KeyEvent(canvas3D, id, when, modifiers, keycode,keychar);
		// Every converted key event requests a frame.
		updateFlags.getAndUpdate(v -> v | FLAG_NEED);
		return event;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
