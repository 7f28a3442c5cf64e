/*
 * Holds the shared state of a layout screen, meaning its cells, viewports, annotations and stack
 * playback, and routes user input and redraw requests to the current cell. attach() puts the grid
 * pane on the host AnchorPane and wires its mouse and scroll handlers, and each handler forwards
 * to the cell returned by getLcCur(), which subclasses supply. Cells and viewports live in
 * synchronized lists that callers lock while iterating, and detach() tears both down. Annotation
 * edits bump a version counter and set a dirty flag that a save clears only if the version has not
 * moved. Stack playback uses a shared scheduler thread and a token that any pause or restart
 * bumps, so ticks from an older run do nothing.
 */
package elbelor.vm;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.transform.Scale;
import javafx.stage.Stage;
import javafx.util.Duration;

import elbelor.ams.AmGlobal;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.DicomEnums;
import elbelor.cmn.Enums;
import elbelor.cmn.SegKey;
import elbelor.cmn.Viewport;
import elbelor.cmn.ViewportSort;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxController;
import elbelor.geom.Rectangle;
import elbelor.mod.SeriesImageModel;
import elbelor.mod.SeriesImageModelSort;
import elbelor.mod.StudyModel;
import elbelor.ol.OverlayRenderer;
import elbelor.ol.OverlayText;
import elbelor.vtk.Vtk3DUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 레이아웃 viewmodel 기본 클래스. 레이아웃 셀, viewport, 측정/어노테이션, 스택 애니메이션 상태를 보유.
 */
public abstract class LayoutViewModelBase {
    /**
     * Two public integer properties and a volatile flag that outside code can read and set; none
     * of the methods in this class reads them.
     */
    public IntegerProperty loadTotProp = new SimpleIntegerProperty(0);
    public IntegerProperty loadCntProp = new SimpleIntegerProperty(0);
    public volatile boolean cancelFlag = false;
    
	protected Logger log = LoggerFactory.getLogger(this.getClass());
    
    protected LayoutCellMprBase.MPRCELL_TYPE cellType = LayoutCellMprBase.MPRCELL_TYPE.MPR_ORTH;
    protected LayoutCellMprBase.MPRCELL_TYPE cellTypeBeforeFull = null;
    protected AnchorPane apn = null;
    protected StudyModel smo = null;
    protected String wkl = null;
    protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
    /**
     * Both lists are synchronized wrappers, but iterating one still needs a synchronized block on
     * the list, which is why every loop over ivps or lcs here locks it first.
     */
    protected List<IFinalViewport> ivps = Collections.synchronizedList(new ArrayList<IFinalViewport>());
    protected List<IBaseLayoutCell> lcs = Collections.synchronizedList(new ArrayList<IBaseLayoutCell>());
    protected MyFxController ownerCtr = null;
    protected boolean lbClick = false;
    protected boolean lbDragging = false;
    protected double lbclickX = 0;
    protected double lbclickY = 0;
    protected boolean rbClick = false;
    protected boolean rbDragging = false;
    protected double rbclickX = 0;
    protected double rbclickY = 0;

    /**
     * Every annotation/measurement set for this layout, shared between cells and capture; setAms
     * refills this same list rather than replacing it, so references handed out by getAms stay
     * live.
     */
    protected List<AnnMea> ams = Collections.synchronizedList(new ArrayList<AnnMea>());
    
    /** 어노테이션 변경 시 version 증가 후 dirty 설정, 저장 시 버전 일치 시에만 dirty 해제. */
    private final BooleanProperty annotationsDirty = new SimpleBooleanProperty(false);
    /**
     * Counts annotation changes and only ever grows; a save compares it with the value captured at
     * save start to decide whether dirty can be cleared.
     */
    private final AtomicLong annotationsVersion = new AtomicLong();

    // 스택 애니메이션
    //   - monotonic token + ScheduledFuture로 cancel/restart
    protected volatile boolean bStackAniRun = false;
    protected volatile IBaseLayoutCell stackanilc = null;
    /**
     * Bumped on every run and every pause; a scheduled tick or a queued pause only acts while its
     * captured token still equals this value.
     */
    private volatile long stackAniToken = 0L;
    /**
     * The pending future for the next playback tick, or null when none is scheduled; pause cancels
     * it and uses its presence to decide whether cells need pausing.
     */
    private volatile ScheduledFuture<?> stackAniNext = null;
    /**
     * A single daemon thread shared by every instance only times the ticks; the tick itself always
     * runs on the FX thread through Platform.runLater, and the daemon flag keeps this thread from
     * holding the JVM open.
     */
    private static final ScheduledExecutorService STACK_ANI_SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "StackAni-Scheduler");
                t.setDaemon(true);
                return t;
            });

    private boolean refreshDirty = false;
    /**
     * Coalesces redraw requests: refresh() restarts this 100 ms timer, so ten calls within 100 ms
     * produce one redraw when it finally expires.
     */
    private final PauseTransition debounceTimer = new PauseTransition(Duration.millis(100));

    public LayoutViewModelBase(MyFxController ownerCtr) {
    	this.ownerCtr = ownerCtr;

        
        // Runs on the FX thread when the timer expires; the flag check skips the redraw if nothing
        // requested one since the last run.
        debounceTimer.setOnFinished(event -> {
            if (refreshDirty) {
                refreshDirty();
                refreshDirty = false;
            }
        });
    }
    
    public LayoutCellMprBase.MPRCELL_TYPE getCellType() {
    	return this.cellType;
    }
    public void setCellType(LayoutCellMprBase.MPRCELL_TYPE e) {
    	this.cellType = e;
    }   
	public AnchorPane getApn() {
		return apn;
	}
	public StudyModel getSmo() {
		return smo;
	}
	public String getWkl() {
		return wkl;
	}
	public Stage getStage() {
        return ownerCtr.getStage();
    }

    /**
     * study model 의 이미지를 정리하고 참조를 해제한다.
     */
    public void clearImages() {
        // Releases the model's images and drops the reference, so getSmo() returns null until a
        // new model is set.
        if (smo != null) {
            smo.clearImages();
            smo = null;
        }
    }
	public void setStudyModel(StudyModel smo) {
		this.smo = smo;
	}
    protected void setupMprView(AnchorPane apn, StudyModel smo, String wkl) {
		this.apn = apn;
		this.smo = smo;
		this.wkl = wkl;
	}
    /**
     * Scans under the list lock and returns true on the first viewport with that series number,
     * and false for an empty list.
     */
    public boolean hasSrnVp(int srn) {
    	synchronized(this.ivps) {
	    	for (IFinalViewport ivp : this.ivps) {
	    		if (ivp.getSeriesNumber() == srn) {
	    			return true;
	    		}
	    	}
    	}
    	return false;
    }
    protected void attach() {
        // Guards against attaching twice: once the grid pane is a child, the handlers are already
        // installed. clearLcs removes it, which re-enables a later attach.
        if (this.apn.getChildren().contains(this.gridApn)) {
            return;
        }

    	this.gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {
            @Override
            public void onDraw(List<javafx.scene.Node> listNode, double cw, double ch) {
                onDrawGrid(listNode, cw, ch);
            }
        });
        this.apn.getChildren().add(this.gridApn);

        // Only the host pane receives events; each button's press is dispatched by type, and any
        // other button is ignored.
        this.apn.setOnMousePressed(e -> {
            MouseButton mb = e.getButton();
            if (mb.equals(MouseButton.PRIMARY)) {
                onMouseLbDn(e);
            } else if (mb.equals(MouseButton.MIDDLE)) {
                onMouseMbDn(e);
            } else if (mb.equals(MouseButton.SECONDARY)) {
                onMouseRbDn(e);
            }
        });
        this.apn.setOnMouseDragged(e -> {
            MouseButton mb = e.getButton();
            if (mb.equals(MouseButton.PRIMARY)) {
                onMouseLbDragged(e);
            } else if (mb.equals(MouseButton.SECONDARY)) {
                onMouseRbDragged(e);
            } else if (mb.equals(MouseButton.MIDDLE)) {
                onMouseMbDragged(e);
            }
        });
        this.apn.setOnMouseMoved(e -> onMouseMove(e));
        // The generic onMouseUp hook runs before the button-specific handler, so a subclass
        // override sees the release before the left-button state (lbClick, lbDragging) is reset.
        this.apn.setOnMouseReleased(e -> {
            onMouseUp(e);

            MouseButton mb = e.getButton();
            if (mb.equals(MouseButton.PRIMARY)) {
                onMouseLbUp(e);
            } else if (mb.equals(MouseButton.MIDDLE)) {
                onMouseMbUp(e);
            } else if (mb.equals(MouseButton.SECONDARY)) {
                onMouseRbUp(e);
            }
        });
        // Double clicks are detected by count; a single click does nothing here.
        this.apn.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                onMouseDblClick(e);
            }
        });
        this.apn.setOnScroll(e -> onMouseWheel(e));
    }
    /**
     * Cells are released first, which also removes the grid pane, and then every viewport is
     * closed and the viewport list is emptied.
     */
    public void detach() {
    	this.clearLcs();
        this.clearVps();
    }
    protected void onDrawGrid(List<javafx.scene.Node> listNode, double cw, double ch) {
    	log.warn("LayoutViewModelBase::onDrawGrid : not implemented for interface");
    }
    protected void refresh() {
        // Sets the flag and restarts the debounce timer, so the actual gridApn.redraw() happens
        // only after 100 ms without another call.
        refreshDirty = true;
        debounceTimer.playFromStart();
    }
    protected void refreshDirty() {
    	this.gridApn.redraw();
    }
    
	public void rotateCW() {
		// With no cells or no viewports there is nothing to rotate; otherwise only the current
		// cell rotates.
		if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
			return;
		}
		IBaseLayoutCell lc = this.getLcCur();
		if(lc != null) {
			lc.rotateCW();
		}
	}
	public void rotateCCW() {
		if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
			return;
		}
		IBaseLayoutCell lc = this.getLcCur();
		if(lc!=null) {
			lc.rotateCCW();
		}
	}
    protected void onMouseLbDn(final MouseEvent e) {
    	// The press position is stored before the empty-layout check so that a later drag can
    	// still measure its distance from this point.
    	this.lbClick = true;
    	this.lbclickX = e.getX();
    	this.lbclickY = e.getY();
    	
        // Layout 있는 경우만 이벤트 허용
    	if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
			return;
		}
        IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            lc.onMouseLbDn(e);
        }
    }
    protected void onMouseLbDragged(MouseEvent e) {
        // Minimum distance in pixels, on either axis, before a left drag counts as a drag in modes
        // that need it.
        final int MOUSE_DRAG_THRESHOLD = 20;
        EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
        StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().resolveLbDragMode(
                StageModeMgr.getInstance().getLeftMouseMode(modifier));
        // Pan, zoom and brightness skip both the threshold and the empty-layout check and go
        // straight to the cell.
        if (lbmouseMode == StageModeMgr.MouseMode.PAN
                || lbmouseMode == StageModeMgr.MouseMode.ZOOM
                || lbmouseMode == StageModeMgr.MouseMode.BRT) {
            // 누른 채 바로 드래그 지원 (pan/zoom/brightness)
        } else {
            // 드래그 시작 임계값
            if (!this.lbDragging) {
                // Example: pressed at (100,100), a move to (110,115) is under 20 on both axes and
                // is ignored; a move to (125,100) starts dragging and later moves pass without
                // this test.
                if (Math.abs(e.getX() - this.lbclickX) < MOUSE_DRAG_THRESHOLD
                        && Math.abs(e.getY() - this.lbclickY) < MOUSE_DRAG_THRESHOLD) {
                    return;
                }
                this.lbDragging = true;
            }

            // Layout 있는 경우만 드래깅 허용
            if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
                return;
            }
        }

        IBaseLayoutCell lc = this.getLcCur();
        // The drag is forwarded only while the left button is still recorded as down and the
        // pointer is inside the current cell's display rectangle, so dragging across into another
        // cell stops the drag.
        if (lc != null && this.lbClick) {
            Rectangle rc = lc.getDisplayRectangle();
            if (rc.ptInRc(e.getX(), e.getY()) == true) {
            	lc.onMouseLbDragged(e);
            }
        }
    }
    protected void onMouseUp(MouseEvent e) {
    	
    }
    protected void onMouseLbUp(MouseEvent e) {
    	IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            lc.onMouseLbUp(e);
        }
        this.lbClick = false;
        this.lbDragging = false;
    }
    protected void onMouseMbDn(final MouseEvent e) {
        IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
        	lc.onMouseMbDn(e);
        }
    }
    protected void onMouseMbDragged(MouseEvent e) {
    	// Middle and right drags have no threshold, but need a non-empty layout and a pointer
    	// inside the current cell.
    	if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
			return;
		} 
		IBaseLayoutCell lc = this.getLcCur();
		if(lc != null) {
		    Rectangle rc = lc.getDisplayRectangle();
		    if (rc.ptInRc(e.getX(), e.getY()) == true) {
		    	lc.onMouseMbDragged(e);
		    }
		}
    }
    protected void onMouseMbUp(MouseEvent e) {
    	IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            lc.onMouseMbUp(e);
        }
    }
    /**
     * Mirrors the left-button press: the position is recorded, then forwarded only when cells and
     * viewports both exist.
     */
    protected void onMouseRbDn(final MouseEvent e) {
    	this.rbClick = true;
    	this.rbclickX = e.getX();
    	this.rbclickY = e.getY();
    	
        // Layout 있는 경우만 이벤트 허용
    	if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
			return;
		}
        IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            lc.onMouseRbDn(e);
        }
    }
    protected void onMouseRbDragged(MouseEvent e) {
    	if (this.lcs.isEmpty() || this.ivps.isEmpty()) {
			return;
		}
		IBaseLayoutCell lc = this.getLcCur();
		if(lc!=null) {
		    Rectangle rc = lc.getDisplayRectangle();
		    if (rc.ptInRc(e.getX(), e.getY()) == true) {
		    	lc.onMouseRbDragged(e);
		    }
		}
    }
    protected void onMouseRbUp(MouseEvent e) {
    	IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            lc.onMouseRbUp(e);
        }
    }
    protected void onMouseMove(MouseEvent e) {
    	final IBaseLayoutCell lc = this.getLcCur();
		if(lc!=null) {
			lc.onMouseMove(e);
		}
    }
    protected void onMouseDblClick(MouseEvent e) {
    	final IBaseLayoutCell lc = this.getLcCur();
		if(lc!=null) {
			lc.onMouseDblClick(e);
		}
    }
    /**
     * Wheel events need at least one cell, but unlike drags they do not require any viewport.
     */
    protected void onMouseWheel(ScrollEvent e) {
    	if (lcs.isEmpty()) {
            return;
	    }
        IBaseLayoutCell lc = this.getLcCur();
		if(lc==null) {
			return;
		}else {
			lc.onMouseWheel(e);	
		}
    }
    /**
     * 현재 셀이 sync 셀이고 pan 모드이면 MG 라테랄리티에 맞게 조정하여 sync 셀들의 pan 을 동기화한다.
     */
    public void setPanSyncLayoutCells(MouseEvent e, double x, double y, Enums.MgLaterality laterality) {
    	// The pan mode is checked for all three buttons under the current modifier keys, so a pan
    	// with any button counts.
    	EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
    	StageModeMgr.MouseMode lbmouseMode = StageModeMgr.getInstance().getLeftMouseMode(modifier);
        StageModeMgr.MouseMode rbmouseMode = StageModeMgr.getInstance().getRightMouseMode(modifier);
        StageModeMgr.MouseMode mbmouseMode = StageModeMgr.getInstance().getMiddleMouseMode(modifier);

        IBaseLayoutCell lc = this.getLcCur();
        if(lc == null) {
        	return;
        }
        // Sync panning applies only when the current cell itself is a sync cell; otherwise only
        // that cell moves.
        if (lc.isSyncCell() & (lbmouseMode == StageModeMgr.MouseMode.PAN |rbmouseMode == StageModeMgr.MouseMode.PAN| mbmouseMode == StageModeMgr.MouseMode.PAN )) {
			synchronized (lcs) {
				Iterator<IBaseLayoutCell> itr = lcs.iterator();
				while (itr.hasNext()) {
					IBaseLayoutCell sc = itr.next();
					if (sc.isSyncCell()) {
						// Viewports on the opposite side get the x offset negated. Example:
						// laterality MGLEFT and pan (5,3): a sync cell showing an MGRIGHT view
						// gets (-5,3), and other sync cells get (5,3).
						switch (laterality) {
						case MGLEFT: {
							Viewport vpsc = sc.getViewport();
							if (vpsc != null && vpsc.getMgLaterality() == Enums.MgLaterality.MGRIGHT) {
								sc.setPan(-x, y);
							} else {
								sc.setPan(x, y);
							}
						}
							break;
						case MGRIGHT: {
							Viewport vpsc = sc.getViewport();
							if (vpsc != null && vpsc.getMgLaterality() == Enums.MgLaterality.MGLEFT) {
								sc.setPan(-x, y);
							} else {
								sc.setPan(x, y);
							}
						}
							break;
						default:
							sc.setPan(x, y);
							break;
						}
					}
				}
			}
		} else {
			lc.setPan(x, y);
		}

    }
    /**
     * Moves the current cell and mirrors the horizontal pan onto its neighbour in list order, the
     * next cell for MGRIGHT and the previous one for MGLEFT, if that neighbour is a sync cell.
     */
    public void setMgPan(double x, double y, Enums.MgLaterality laterality) {
    	// 자신의 셀 기준이고 인접 LR셀을 좌우 반전 방향으로 이동
    	IBaseLayoutCell currentCell = this.getLcCur();
    	if (currentCell == null) {return;}
		IBaseLayoutCell reflectCell = null;
		synchronized (lcs) {
			// Example: with four cells, current at index 2 and laterality MGRIGHT, index 3 becomes
			// the reflected cell; at index 3 there is no next cell, so only the current cell
			// moves.
			for (int i = 0; i < lcs.size(); i++) {
				if (lcs.get(i).equals(currentCell)){
					if (laterality ==  Enums.MgLaterality.MGRIGHT) {
						reflectCell = i < lcs.size() - 1 ? lcs.get(i + 1) : null;						
					} else if (laterality ==  Enums.MgLaterality.MGLEFT) {
						reflectCell = i > 0 ? lcs.get(i - 1) : null;
					}
					break;
				}
			}
		}
		currentCell.setPan(x, y);
		
		if (reflectCell != null) {
			if (reflectCell.isSyncCell()) {
				reflectCell.setPan(-x, y);
			}
		}    	
    }
    /**
     * Sorting by image type and then by MG position happens under the viewport lock, so no other
     * thread sees a half-sorted list.
     */
    public void sortViewport(DicomEnums.ImageSortType sorttype, DicomEnums.MGSortType mgsorttype) {
        synchronized(this.ivps) {
        	Collections.sort(ivps, new ViewportSort(sorttype));
        	SeriesImageModelSort.sortViewport_MGPosition(ivps, mgsorttype);
        }
        // After reordering, annotations are detached and rebound by every cell, and then all cells
        // are redrawn with image updates.
        this.resetAm();
        this.drawLcs(true);
    }
    public void onSyncFit() {
    	this.fitLayoutSync();
    }

    /**
     * A sync current cell refits every sync cell; a non-sync cell fits only itself.
     */
    protected void fitLayoutSync() {
    	final IBaseLayoutCell lc = this.getLcCur();
    	if (lc == null) {
    		return;
    	}
    	if(lc.isSyncCell()) {
    		synchronized (lcs) {
        		Iterator<IBaseLayoutCell> itr = lcs.iterator();
    			while (itr.hasNext()) {
    				IBaseLayoutCell sc = itr.next();
    				if (sc.isSyncCell()) {
    					sc.fitCur();
    				}
    			}
        	}
    	}else {
    		lc.fitCur();
    	}
    }
    
    /**
     * Each cell is released before the list is cleared; the lock keeps other threads from adding
     * or iterating meanwhile.
     */
    protected void clearLcs() {
    	synchronized (this.lcs) {
    		final Iterator<IBaseLayoutCell> lcitr = this.lcs.iterator();
            IBaseLayoutCell lc;
            while (lcitr.hasNext()) {
                lc = lcitr.next();
                lc.release();
            }
            this.lcs.clear();
        }
    	// Remove gridApn
    	if (this.apn != null) {
    		this.apn.getChildren().remove(this.gridApn);
		}	
    }
    
    /**
     * Cells drop their viewport references first, and only then are the viewports closed, so no
     * cell still points at a closed viewport.
     */
    public void clearVps() {
    	synchronized (this.lcs) {
    	    final Iterator<IBaseLayoutCell> lcitr = this.lcs.iterator();
	        IBaseLayoutCell lc;
	        while (lcitr.hasNext()) {
	            lc = lcitr.next();
	            lc.removeFinalViewport();
	        }
        }
    	synchronized (this.ivps) {
	        final Iterator<IFinalViewport> vpitr = this.ivps.iterator();
	        IFinalViewport vp;
	        while (vpitr.hasNext()) {
	            vp = vpitr.next();
	            // Viewport 는 close(), 다른 IFinalViewport 구현은 finalImpl_release() 로 정리.
	            if (vp instanceof Viewport v) {
	            	v.close();
	            } else {
	            	vp.finalImpl_release();
	            }
	        }
            this.ivps.clear();
        }
    }

    public IBaseLayoutCell getLc(int ln) {
        IBaseLayoutCell lc = null;
        // Out-of-range indexes, such as -1 or the list size, return null instead of throwing.
        if (ln > -1 && ln < this.lcs.size()) {
            lc = this.lcs.get(ln);
        }
        return lc;
    }

    /** 서브클래스에서 오버라이드 */
    public IBaseLayoutCell getLcCur() {
        log.warn("LayoutViewModelBase::getLcCur : not implemented for interface");
        return null;
    }
    public List<IBaseLayoutCell> getLcs() {
        return this.lcs;
    }    

    public Viewport getVpCur() {
        Viewport vp = null;
        IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            vp = lc.getViewport();
        }
        return vp;
    }
	/**
	 * Builds a new list under the lock, casting each element, so every element of ivps must be a
	 * Viewport; later changes to ivps do not affect the returned list.
	 */
	public List<Viewport> getListVp() {
        // IFinalViewport 를 Viewport 로 캐스트
        List<Viewport> listVp = new ArrayList<>();
        synchronized(this.ivps) {
            for(int i=0; i<this.ivps.size(); i++) {
                listVp.add((Viewport)this.ivps.get(i));
            }
        }
        return listVp;
    }
    public IFinalViewport getIvp(int vn) {
        IFinalViewport ivp = null;
        // Same bounds rule as getLc: an index outside 0 to size-1 gives null.
        if (vn > -1 && vn < this.ivps.size()) {
            ivp = this.ivps.get(vn);
        }
        return ivp;
    }
    public List<IFinalViewport> getListIvp() {
        return this.ivps;
    }   
    public IFinalViewport getIvpCur() {
        log.warn("LayoutViewModelBase::getIvpCur : not implemented for interface");
        return null;
    }   

    public void drawLcs(boolean imgUpdate) {
        synchronized (this.lcs) {
            Iterator<IBaseLayoutCell> itr = this.lcs.iterator();
            while (itr.hasNext()) {
                IBaseLayoutCell lc = itr.next();
                lc.draw(imgUpdate);
            }
        }   
    }
    /**
     * Redraws only the current cell, unlike drawLcs, which redraws every cell.
     */
    public void drawCur(boolean imgUpdate) {
        final IBaseLayoutCell lc = this.getLcCur();
        if (lc != null) {
            lc.draw(imgUpdate);
        }
    } 
    /** 서브클래스 레이아웃별 viewport 크기 재계산 */
    public void resizeVps() {
    	log.warn("LayoutViewModelBase::resizeVps : not implemented for interface");
    }
    
    public List<AnnMea> getAms() {
		return ams;
	}

	public void setAms(List<AnnMea> ams) {
		// A non-empty list replaces the contents in place under the lock; this path does not touch
		// the version or dirty flag.
		if (ams != null && !ams.isEmpty()) {
			synchronized (this.ams) {
				this.ams.clear();
				this.ams.addAll(ams);
			}
		} else {
			// A null or empty argument fully releases the existing annotations and clears the
			// dirty flag.
			this.relaseAms();
		}
	}
    public void deselectAms() {

    	// Iterates without locking the list, so callers must not change ams concurrently.
    	final Iterator<AnnMea> itr = this.ams.iterator();
        AnnMea am;
        while (itr.hasNext()) {
            am = itr.next();
            am.deselect();
        }
    }
    public void relaseAms() {
        final Iterator<AnnMea> itr = this.ams.iterator();
        AnnMea am;
        while (itr.hasNext()) {
            am = itr.next();
            am.delAll();
        }
        // Each annotation deletes its graphics before the list is emptied.
        this.ams.clear();
        // release 시 dirty 는 무조건 해제.
        this.annotationsDirty.set(false);
    }
    public void addAm(AnnMea am) {
		this.ams.add(am);
        markAnnotationsChanged();
    }
    public void delAm(AnnMea am) {
		this.ams.remove(am);
        markAnnotationsChanged();
	}

    /** 어노테이션 변경 시 버전 증가 + dirty 설정. */
    public void markAnnotationsChanged() {
        // The version is bumped before dirty is set, so a save that captured the old version can
        // no longer clear this change.
        this.annotationsVersion.incrementAndGet();
        this.annotationsDirty.set(true);
    }

    /** 저장 직전 캡처용 버전. 저장 시작 시 호출 → 작업 끝나고 clearAnnotationsDirtyIfUnchanged 에 전달. */
    public long getAnnotationsVersion() { return annotationsVersion.get(); }

    /**
     * 저장 작업 완료 후 호출 — 캡처한 버전이 현재와 같으면 dirty 해제.
     * 버전이 그사이 변했으면 저장 중 추가된 변경이 있다는 의미이므로 dirty 유지.
     * @return dirty 가 실제로 해제되었으면 true.
     */
    public boolean clearAnnotationsDirtyIfUnchanged(long versionAtSaveStart) {
        // Example: a save captures version 3; an edit during the save moves it to 4; this returns
        // false and the flag stays set, so the newer edit still counts as unsaved.
        if (annotationsVersion.get() != versionAtSaveStart) return false;
        this.annotationsDirty.set(false);
        return true;
    }

    /**
     * dirty/version 상태를 다른 viewmodel 에서 복사한다.
     */
    public void copyAnnotationsState(LayoutViewModelBase from) {
        if (from == null) return;
        // Copies both the version and the flag, so a save that started on the source viewmodel can
        // still be matched against this one.
        this.annotationsVersion.set(from.annotationsVersion.get());
        this.annotationsDirty.set(from.annotationsDirty.get());
    }

    public boolean isAnnotationsDirty() {
        return annotationsDirty.get();
    }
    public BooleanProperty annotationsDirtyProperty() {
        return annotationsDirty;
    }
    public void clearAnnotationsDirty() {
        annotationsDirty.set(false);
    }

    /**
     * 모든 측정 그래픽의 가시성을 AmGlobal 설정에 맞춰 반영.
     */
    public void refreshMeasureVisibility() {
        // The global setting is read once and applied to every graphic object of every annotation
        // under the list lock.
        boolean visible = AmGlobal.getInstance().isMeasuresVisible();
        synchronized (ams) {
            for (AnnMea am : ams) {
                for (IAmObj obj : am.getAmObjs()) {
                    obj.updateMeasureVisibility(visible);
                }
            }
        }
    }

   	/**
   	 * Every annotation is detached first; the cells then rebind them through amReset, which
   	 * happens only when viewports exist.
   	 */
   	protected void resetAm() {
		log.debug("[ResetAm] resetAm() 시작: ams 크기={}, ivps 크기={}, lcs 크기={}", ams.size(), ivps.size(), lcs.size());

		// 기존 AnnMea를 detach
		for (int i = 0; i < ams.size(); i++) {
			AnnMea am = ams.get(i);
			am.detach();
			log.debug("[ResetAm]   AnnMea[{}] detached: srn={}, iin={}, amObjs={}", i, am.getSeriesNumber(), am.getImageIndex(), am.getAmObjs().size());
		}

		// With no viewports the annotations stay detached and no cell is asked to rebind.
		if (ivps.isEmpty()) {
			log.debug("[ResetAm] ivps가 비어있어 resetAm 종료");
			return;
		}
		int cellIdx = 0;
		synchronized (this.lcs) {
			Iterator<IBaseLayoutCell> lcitr = this.lcs.iterator();
			IBaseLayoutCell lc;
			while (lcitr.hasNext()) {
				lc = lcitr.next();
				lc.amReset();
				log.debug("[ResetAm]   Cell[{}] amReset() 호출 완료", cellIdx++);
			}
		}
		log.debug("[ResetAm] resetAm() 완료");
	}
   	
    public boolean onKeyDn(KeyEvent ke) {
    	final IBaseLayoutCell lc = this.getLcCur();
        if (lc == null) {
            return false;
        }
        return lc.onKeyDn(ke);
    }
    public void stackAniRun(IBaseLayoutCell lc) {
		// Pausing first cancels any pending tick and advances the token, so a previous run cannot
		// keep ticking alongside this one.
		this.stackAniPause(); // bump token + atomic swap future
		this.bStackAniRun = true;
		this.stackanilc = lc;

		lc.stackAniRun();

		// Every sync cell joins the playback; the tick later advances the lead and any cell
		// reporting that it is running.
		synchronized (lcs) {
			final Iterator<IBaseLayoutCell> lcitr = this.lcs.iterator();
			IBaseLayoutCell tmp;
			while (lcitr.hasNext()) {
				tmp = lcitr.next();
				if(tmp.isSyncCell()) {
					tmp.stackAniRun();
				}
			}
		}

		// The token is advanced again after pausing, and the first tick captures this new value,
		// so only this run's chain of ticks stays valid.
		final long token = ++stackAniToken;
		scheduleStackAniTick(token, lc.getStackAniSpeed());
	}

	public void stackAniPause() {
		bStackAniRun = false;

		// The new token invalidates any tick already queued on the FX thread, since ticks compare
		// their captured token with this field.
		final long token = ++stackAniToken;
		// The future is read and cleared before cancelling, and cells are paused only if a tick
		// was pending; cancel(false) does not interrupt a tick already running.
		final ScheduledFuture<?> next = stackAniNext;
		stackAniNext = null;
		if (next != null) {
			next.cancel(false);

			// 스냅샷을 뜬 후, FX thread에서 순회 (ConcurrentModificationException 방지)
			final List<IBaseLayoutCell> cells;
			synchronized (lcs) {
				cells = new ArrayList<>(lcs);
			}
			// On the FX thread the cells are paused and redrawn directly; from another thread each
			// cell is queued separately.
			if (Platform.isFxApplicationThread()) {
				for (IBaseLayoutCell lc : cells) {
					lc.stackAniPause();
					lc.draw(false);
				}
			} else {
				for (IBaseLayoutCell lc : cells) {
					Platform.runLater(() -> {
						// Skips a queued pause if a new run started after it was queued, so a
						// stale pause does not stop the new playback.
						if (token != stackAniToken) {
							return;
						}
						lc.stackAniPause();
						lc.draw(false);
					});
				}
			}
		}

		// Clearing the lead makes any tick that still passes the token check return early.
		stackanilc = null;
	}

	/** 다음 틱을 token + msec 기준으로 스케줄 (Platform.runLater로 FX thread 디스패치) */
	private void scheduleStackAniTick(final long token, final int msec) {
        // The scheduler thread only waits; the tick is handed to the FX thread. A delay of 0 or
        // less is raised to 1 ms.
        stackAniNext = STACK_ANI_SCHEDULER.schedule(() -> {
            Platform.runLater(() -> stackAniTick(token, msec));
		}, Math.max(1, msec), TimeUnit.MILLISECONDS);
	}

	/** FX thread에서 호출. token mismatch(=stop 이후)이면 no-op. 한 틱 진행 후 다음 스케줄. */
	private void stackAniTick(final long token, final int msec) {
		// A tick from an older run, or one that runs after a pause, ends here without
		// rescheduling, which ends that chain.
		if (token != stackAniToken || !bStackAniRun) return;
		final IBaseLayoutCell lead = stackanilc;
		if (lead == null) return;
		boolean ok = false;
		try {
			// The lead alone decides the wrap. Example: 5 images with the lead at index 4 means
			// every running cell goes to its first image; at index 2 they all step forward.
			boolean rewind = lead.getStackImgPos() >= lead.getStackImgCnt() - 1;
			// 스냅샷 순회 — 애니메이션 중 셀 삭제/변경 시 ConcurrentModificationException 방지
			final List<IBaseLayoutCell> cells;
			synchronized (lcs) {
				cells = new ArrayList<>(lcs);
			}
			// A snapshot is iterated so that cells added or removed during a tick cannot break the
			// loop; cells that are neither the lead nor running are skipped.
			for (IBaseLayoutCell lc : cells) {
				if (!lc.equals(lead) && !lc.isStackAniRun()) {
					continue;
				}

				if (rewind) {
					lc.first();
				} else {
					lc.next();
				}
			}
			ok = true;
		} catch (RuntimeException e) {
			// A failed frame step stops the whole playback instead of retrying on every tick; a
			// failure while stopping is only logged.
			log.warn("[Stack] 스택 재생 프레임 이동 실패 — 재생 중단: {}", e.getMessage(), e);
			try {
				stackAniPause();
			} catch (RuntimeException pauseEx) {
				log.warn("[Stack] 재생 중단 후 정지 처리 실패: {}", pauseEx.getMessage(), pauseEx);
			}
		} finally {
			// The next tick is scheduled only after a successful step and only if no pause or
			// restart happened during this one, so each run has at most one pending tick.
			if (ok && token == stackAniToken && bStackAniRun) {
				scheduleStackAniTick(token, msec);
			}
		}
	}
   	
   	public void stackAniFirst(IBaseLayoutCell lc) {
		if (lc == null) {
			return;
		}
		// When this cell leads the playback, the shared tick schedule is paused as well;
		// otherwise only this cell's own pause is called.
		if (lc == this.stackanilc) {
			this.stackAniPause();
		}
		lc.stackAniPause();
		lc.first();
		lc.draw(true);
	}

	/**
	 * Same steps as stackAniFirst but moves to the last image: the shared playback stops only if
	 * this cell leads it, then the cell pauses, jumps and redraws with image update.
	 */
	public void stackAniLast(IBaseLayoutCell lc) {
		if (lc == null) {
			return;
		}
		if (lc == this.stackanilc) {
			this.stackAniPause();
		}
		lc.stackAniPause();
		lc.last();
		lc.draw(true);
	}

	/** 슬라이스 위치를 비율(0~1)로 직접 세팅 */
	public void stackPos(IBaseLayoutCell lc, double percent, int planeOrder) {
		assert lc != null;
		if (lc == null) {
			return;
		}
		// The ratio is clamped first. Example: 1.3 becomes 1.0 and -0.2 becomes 0.0; any running
		// playback stops before the cell moves.
		percent = Math.min(1.0, Math.max(0.0, percent));
		this.stackAniPause();
		lc.pos(percent, planeOrder);
		lc.draw(true);
	}

	/**
	 * MG 모달리티인 경우 데이터셋에서 mgViewPosition 값을 읽어 SeriesImageModel 업데이트.
	 * 비MG인 경우 아무것도 하지 않음.
	 */
	private void setMGViewPosition(List<SeriesImageModel> listSi) {
		// smo must be set before this runs, since its modality is read before anything else.
		if (!Config.getInstance().dicom().isMgModality(smo.getModality())) {
			return;
		}
		if (listSi == null || listSi.isEmpty()) {
			return;
		}
		for (SeriesImageModel si : listSi) {
			Enums.MGViewPosition mgViewPosition = Vtk3DUtil.getmgViewPosition(si.getDataSet());
			si.setmgViewPosition(mgViewPosition);
		}
	}

	// SeriesImageModel 리스트 정렬 (MG 인 경우 mgViewPosition 설정 후 위치 정렬).
	public void sortStudyModelList(List<SeriesImageModel> listSi, DicomEnums.ImageSortType sorttype, DicomEnums.MGSortType mgsorttype) {
		if (listSi == null || listSi.isEmpty()) {
			return;
		}
		setMGViewPosition(listSi);
		listSi.sort(new SeriesImageModelSort(sorttype));
		// The MG position pass runs only when an MG sort type is given; it follows the general
		// sort.
		if (mgsorttype != DicomEnums.MGSortType.none) {
			SeriesImageModelSort.sortSeriesImageModel_MGPosition(listSi, mgsorttype);
		}
		// DEBUG: MG 정렬 후 srn/ins/pos 시퀀스 추적
		if (smo != null
				&& elbelor.cmn.Config.getInstance().dicom().isMgModality(smo.getModality())
				&& log.isDebugEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("[MG-SORT] sorttype=").append(sorttype)
			  .append(", mgsorttype=").append(mgsorttype).append(" -> ");
			// Only the first eight entries are logged, to keep the debug line short for large
			// lists.
			int limit = Math.min(listSi.size(), 8);
			for (int i = 0; i < limit; i++) {
				SeriesImageModel si = listSi.get(i);
				sb.append("[").append(i).append("]")
				  .append("srn=").append(si.getSeriesNumber())
				  .append("/ins=").append(si.getInstanceNumber())
				  .append("/pos=").append(si.getmgViewPosition())
				  .append(" ");
			}
			log.debug(sb.toString());
		}
	}

	public abstract AnnMea findAm(int srn, int instanceuid, ViewportMpr.MPRPLANE plane_order, SegKey segKey, String refSeriesInsUid);

	/**
	 * Renders the viewport's current image, plus optional annotations, overlay text and ruler,
	 * into an off-screen pane at image pixel size and returns its snapshot. It returns null if the
	 * viewport or its image is missing.
	 */
	public BufferedImage capture(EnumSet<DicomEnums.CaptureInclude> include, Viewport vp) {
		if(vp == null) {
			return null;
		}
		// 1. 소스 이미지 준비
		BufferedImage bi = null;
		if (vp.getCurrentImage() != null) {
			bi = vp.getCurrentImage().getBufferedImage();
		}
		if (bi == null) {
			return null;
		}

		// 2. 화면 줌률에 따라 논리 크기를 축소하고 capture 용 viewport 를 논리 크기에 fit.
		int srn = vp.getSeriesNumber();
		int iin = vp.getImageIndex();
		SegKey segKey = vp.getSegKey();
    	javafx.scene.shape.Rectangle rect = new javafx.scene.shape.Rectangle(
    			0, 0, bi.getWidth(), bi.getHeight());

    	// Example: a 512x512 image shown at zoom 0.5 gives s = 2, so the logical size is 256x256;
    	// overlays and measurements laid out in that space are scaled back up to fill 512 pixels.
    	double s = captureScale(vp.getZoomRate());
    	double lw = bi.getWidth() / s;
    	double lh = bi.getHeight() / s;
    	Rectangle rc = new Rectangle(0.0, 0.0, (int) Math.round(lw), (int) Math.round(lh));
    	// A separate viewport fitted to the logical size gives measurements and the ruler the
    	// geometry of the capture instead of the on-screen cell, while keeping the source spacing
    	// and rotation.
    	Viewport captureVp = new Viewport(vp.getStudyModel(), lw, lh);
    	captureVp.setPixelSpacingX(vp.getPixelSpacingX());
    	captureVp.setPixelSpacingY(vp.getPixelSpacingY());
    	captureVp.setRotate90Count(vp.getRotate90Count());
    	captureVp.setSourceDimension(bi.getWidth(), bi.getHeight(), false);
    	captureVp.setDest(lw, lh);
    	captureVp.fit(false);

    	// 3. AnchorPane 생성 (이미지 픽셀 크기). Scene 에 부착하지 않고 snapshot 한다.
    	AnchorPane apn = new AnchorPane();
    	apn.setPrefWidth(bi.getWidth());
    	apn.setPrefHeight(bi.getHeight());

    	// 3-1. ImageView는 이미지 픽셀 크기로 배치
    	ImageView iv = new ImageView();
    	iv.setLayoutX(0);	iv.setLayoutY(0);
    	iv.setFitWidth(bi.getWidth());
    	iv.setFitHeight(bi.getHeight());
    	iv.setImage(SwingFXUtils.toFXImage(bi, null));
    	apn.getChildren().add(iv);

    	// 3-2. 논리 좌표 전용 Pane. scale transform 으로 논리 좌표를 픽셀 크기로 확대
    	Pane uiLayer = new Pane();
    	uiLayer.setPrefSize(lw, lh);
    	// Scaling about the origin by s maps logical coordinates 0 to lw onto pixels 0 to the
    	// image width.
    	uiLayer.getTransforms().add(new Scale(s, s, 0, 0));
    	apn.getChildren().add(uiLayer);

    	// 4. 측정 라인 — 기존 부착을 떼고 capture viewport 기준으로 uiLayer 에 부착 (8 단계에서 원상복구).
    	AnnMea am = this.findAm(srn, iin, ViewportMpr.MPRPLANE.Undefined, segKey, vp.getSeriesInstanceUID());
    	Pane     prevAttachedPane = null;
    	Viewport prev_vp          = null;
    	if(include.contains(DicomEnums.CaptureInclude.annotation) && am != null) {
			prevAttachedPane = am.getAttachedPane();
			prev_vp          = am.getViewport();
			// The annotation is detached from its on-screen pane before being attached to the
			// capture layer; its previous pane and viewport are kept for the restore step.
			if (prevAttachedPane != null) {
				am.detach();
			}
			am.setViewport(captureVp);
			am.attach(uiLayer, vp.getImageNumber());
    	}
		// 5. overlay(텍스트 설명) 설정 및 렌더
		if(include.contains(DicomEnums.CaptureInclude.overlay)) {
	    	Font textFont		   = Config.getInstance().ui().getOverlayFont();
	    	Color textColor        = Config.getInstance().getColor("mView/overlay/textcolor", Color.WHITE);
	    	Color backColor        = Color.BLACK;
	    	OverlayText overlayText = new OverlayText();
	    	overlayText.fromJsonString(Config.getInstance().getString("mView/overlay/save"));
	    	String modality = (vp.getStudyModel() != null) ? vp.getStudyModel().getModality() : "Default";
	    	Map<String, String> overlays = overlayText.getOverlayString(modality, vp, ViewportMpr.MPRPLANE.Undefined);
	    	OverlayRenderer.render(uiLayer.getChildren(), textFont, textColor, backColor, overlays, rc);
		}
		// 6. ruler 설정 및 렌더
		if(include.contains(DicomEnums.CaptureInclude.ruler)) {
			Ruler ruler = new Ruler();
	   		ruler.setPixelSpace(vp.getDisplayPixelSpacingX(), vp.getDisplayPixelSpacingY());
			ruler.resize(lw, lh);
			ruler.zoom(captureVp.getZoomRate());
	    	ruler.draw(uiLayer.getChildren(), false);
		}

    	// 7. snapshot — 이미지 크기로 clip
    	apn.setClip(rect);
        WritableImage wi = apn.snapshot(null, null);

        // 8. am 의 viewport/Pane 을 이전 값으로 되돌리기
        if(include.contains(DicomEnums.CaptureInclude.annotation) && am != null) {
			// Restoring iterates the cells, so the cell list is locked for that step.
			synchronized (lcs) {
				restoreAnnotationAfterCapture(am, prevAttachedPane, prev_vp, vp, vp.getImageNumber(), lcs);
	    	}
		}
		// The FX snapshot is converted back to an AWT image for the caller.
		return SwingFXUtils.fromFXImage(wi, null);
	}

	/** capture 후 측정 라인을 이전 viewport/Pane 으로 되돌리고, Pane 이 Scene 에 없으면 해당 셀에서 amReset 한다. */
	static void restoreAnnotationAfterCapture(AnnMea am, Pane prevPane, Viewport prevVp, Viewport vp, double z, Iterable<IBaseLayoutCell> cells) {
		// Detaches from the capture layer and reinstates the previous viewport and pane, with z
		// passed through as the attach argument.
		am.detach();
		if (prevVp != null) {
			am.setViewport(prevVp);
		}
		if (prevPane != null) {
			am.attach(prevPane, z);
			// If the previous pane is still in a Scene the annotation is visible again and nothing
			// more is needed.
			if (prevPane.getScene() != null) {
				return;
			}
		}
		// Otherwise every cell showing either the captured viewport or the previous one rebinds
		// its annotations, so the on-screen display is rebuilt.
		for (IBaseLayoutCell lc : cells) {
			Viewport cellVp = lc.getViewport();
			if (cellVp != null && (cellVp == vp || cellVp == prevVp)) {
				lc.amReset();
			}
		}
	}

	/** capture 스케일 상한 (8배). */
	static final double CAPTURE_SCALE_MAX = 8.0;

	/**
	 * capture 용 스케일 계산: s = 1 / screenZoom 을 1 ~ {@link #CAPTURE_SCALE_MAX} 로 제한.
	 * 0 이하, 무한대, NaN 이면 1.
	 */
	static double captureScale(double screenZoom) {
		// A zoom of zero or less, NaN (which fails the > 0 test) or infinity gives 1.
		if (!(screenZoom > 0) || Double.isInfinite(screenZoom)) return 1.0;
		// Examples: zoom 0.25 gives 4; zoom 0.1 gives 10, capped to 8; zoom 2 gives 0.5, raised to
		// 1, so a capture never uses fewer pixels than the image.
		return Math.max(1.0, Math.min(CAPTURE_SCALE_MAX, 1.0 / screenZoom));
	}
}
