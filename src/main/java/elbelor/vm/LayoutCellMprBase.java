/*
 * Base for a JavaFX layout cell that shows one volume as several 2D planes (XY, YZ, ZX) plus a
 * reserved 3D slot, each in its own rectangle of the owner pane. attach asks the grid handler for
 * the plane rectangles and builds an ImageView, AnchorPane, Pane and caption for each 2D plane. It
 * then stacks an overlay pane (gridApn) and a mouse-transparent ruler caret pane on top.
 * setFinalViewport binds the three Viewports of a ViewportMpr to the image views by plane order.
 * Mouse, wheel, key and caption handlers act on the viewport of the selected plane (planeSel),
 * rescale that plane's annotations, call the subclass's updateSegEdit and queue a redraw through
 * draw. draw stores per-plane image-update flags that gridApn's callback passes to onDraw on the
 * FX thread, and drawing, section-line and annotation work is forwarded to helper handlers that
 * receive this cell.
 */
package elbelor.vm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

import elbelor.ams.AmGlobal;
import elbelor.ams.AmText;
import elbelor.ams.AnnMea;
import elbelor.ams.IAmObj;
import elbelor.cmn.Config;
import elbelor.cmn.Enums;
import elbelor.cmn.Viewport;
import elbelor.etc.Pair;
import elbelor.fx.MyFxAnchorPane;
import elbelor.fx.MyFxResizingTracker;
import elbelor.geom.Point;
import elbelor.geom.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LayoutCellMprBase implements IBaseLayoutCell {
	//divide region gap
	final double GAP = 2d;
	/**
	 * Gets the cell's GAP, which spaces the plane rectangles that genRcs returns.
	 */
	private final MprGridLayoutHandler gridLayoutHandler = new MprGridLayoutHandler(GAP);
	/**
	 * Gets this cell during field initialization, which runs before the constructor body assigns
	 * cellType, vm and the cell number.
	 */
	private final MprSectionLineHandler sectionLineHandler = new MprSectionLineHandler(this);
	// logger
	protected Logger		log						= LoggerFactory.getLogger(this.getClass());
	/**
	 * Stays null until setFinalViewport. Every reader casts it to ViewportMpr, and getters fall
	 * back to null, -1 or 0 while it is unset.
	 */
	protected IFinalViewport finalViewport = null;
	/**
	 * order of XY plane
	 */
	protected int xyPlaneOrder = 0;//xy plane first
	/**
	 * order of YZ plane
	 */
	protected int yzPlaneOrder = 2;//yz plane third
	/**
	 * order of ZX plane
	 */
	protected int zxPlaneOrder = 1;//zx plane second
	/**
	 * order of 3D
	 */
	protected int threeDPlaneOrder= 3;//three D plane forth
	
	// view edit model.
	protected LayoutViewModelBase vm = null;
	
	/* property */
	// cell parent pane
	protected Pane ownerPane = null;
	// cell index
	protected int layoutCellNumber = 0;
	// cell pos/size.
	protected Rectangle displayRectangle = null;
	/**
	 * Set by setAlign and returned by getAlign. Plane layout uses cellAlignRight instead.
	 */
	protected boolean bRightAlign = false;	
    /**
     * The only node attach uses to detect a repeat attach. pnRszTracker watches its size to call
     * onResize, and chageMprCellType reads its position and size to rebuild.
     */
    protected Pane sizepn = new Pane();
    /**
     * Indexed by plane order and grown one entry at a time by updateCaptionLocation. In MPR_FULL
     * it can hold null placeholders.
     */
    protected List<LayoutCellCaption> captions = new ArrayList<>();
    protected MyFxResizingTracker pnRszTracker = new MyFxResizingTracker(sizepn);
    	
	/**
	 * Filled in rectangle order with the 3D slot skipped, so an index equals a plane order only
	 * for orders before threeDPlaneOrder. With the default orders 0..2 and 3D at 3 they coincide,
	 * and setFinalViewport and scrollFrame index this list by plane order.
	 */
	protected List<ImageView>	imageViews	= new ArrayList<ImageView>();
	protected List<AnchorPane>	anchorPanes	= new ArrayList<AnchorPane>();
	protected List<Pane>	    planePanes	= new ArrayList<Pane>();
	/**
	 * Overlay whose react callback runs onDraw with the current bImgUpdate flags whenever draw
	 * schedules gridApn.redraw.
	 */
	protected MyFxAnchorPane gridApn = new MyFxAnchorPane();
	
	/**
	 * ruler for each plane
	 */
	protected Ruler rulerXy = new Ruler();
	/**
	 * rulerForPlaneIndex picks one of these three from a plane index, and setFinalViewport gives
	 * all three the same pixel spacing.
	 */
	protected Ruler rulerYz = new Ruler();
	protected Ruler rulerZx = new Ruler();

	/**
	 * Chooses the rectangle grid through genRcs. Only chageMprCellType changes it after
	 * construction, and it rebuilds the plane widgets when it does.
	 */
	protected MPRCELL_TYPE		cellType		= MPRCELL_TYPE.MPR_ORTH;
	/**
	 * Passed unchanged to genRcs on every layout rebuild.
	 */
	protected boolean	cellAlignRight	= false;
	
	
	/**
	 * One rectangle per slot, the 3D slot included, in owner-pane coordinates. Hit tests such as
	 * getPlaneIndexAt, pos2PlaneNo and IsPosOnCell scan it in order and take the first match.
	 */
	protected List<Rectangle> planeRcs	= new ArrayList<Rectangle>();
	public static final Color	BORDER_COLOR_SELECTED_AND_HOVER	= Color.web("#A0522D");
	public static final Color	BORDER_COLOR_HOVER_ONLY				= Color.WHITE;
	public static final Color	BORDER_COLOR_SELECTED_ONLY			= Color.web("#9ACD32");
	public static final Color	BORDER_COLOR_NORMAL					= Color.rgb(100, 100, 100);
	static final double MPR_BORDER_WIDTH_ACTIVE = 1d;
	static final double MPR_BORDER_WIDTH_NORMAL = 0.5d;
	
	/**
	 * Plane order every viewport action targets. It is compared with xyPlaneOrder, yzPlaneOrder
	 * and zxPlaneOrder, and pos() reassigns it.
	 */
	protected int				planeSel		= 0;
	protected int               mouseOverPlaneIndex = -1;
	/**
	 * Added above all other cell nodes in attach and made mouse-transparent. It only ever holds
	 * the caret lines from updateRulerCaret.
	 */
	protected Pane              rulerCaretPane = new Pane();
	protected ContextMenu amCtxMenu = new ContextMenu();
	
	/**
	 * One flag per plane order slot, saying whether that plane's image is reloaded on the next
	 * redraw. draw writes the flags now, but gridApn reads them only when the deferred redraw
	 * runs, so two draw calls before that run leave only the second call's flags.
	 */
	protected boolean[] bImgUpdate = new boolean[]{false,false,false,false};
	/**
	 * Press point per plane order in plane-local coordinates, used as the origin of a brightness
	 * drag. The constructor fills every slot so the array never holds null.
	 */
	protected Point[] mouseclkpt = new Point[4];
	protected SectionLine			selectedSectionLine						= SectionLine.NONE;
	/**
	 * Press position in owner-pane coordinates. Pan and zoom drags measure their distance from it.
	 */
	protected double mouseclickX = 0;
	protected double mouseclickY = 0;
	/**
	 * Zoom rate and pan of the selected viewport captured at the press, so a drag applies its
	 * offset to these values rather than compounding per event.
	 */
	protected double				dZoomRateDn						= 0;
	protected double				dPanX							= 0;
	protected double				dPanY							= 0;
	/**
	 * Holds the per-plane annotation objects (amXy, amYz, amZx) and the reset and drag flags that
	 * the wrappers below read and write.
	 */
	private final MprAnnotationHandler annotationHandler = new MprAnnotationHandler(this);
	private final MprDrawHandler drawHandler = new MprDrawHandler(this);
	/**
	 * Only a flag. isStackAniRun reads it, and the caption play button, SPACE key and overlay run
	 * button use it to choose between vm.stackAniPause and vm.stackAniRun.
	 */
	protected boolean         bStackAniRun            = false;
	
	/* declaration */
	public enum MPRCELL_TYPE {
		/**
		 * Passed to genRcs to pick the rectangle grid. MPR_FULL also makes IsPosOnCell skip hit
		 * testing, and chageMprCellType builds widgets only for the selected plane.
		 */
		MPR_QUAD, MPR_ORTH, MPR_LADV, MPR_LADH, MPR_FULL
	}
	/**
	 * Result of checkSelectSectLn; NONE means no section line was hit.
	 */
	static protected enum SectionLine {
		NONE, XY_X, XY_Y, YZ_Y, YZ_Z, ZX_Z, ZX_X
	}

	/**
	 * MPR VrView layout cell
	 * 
	 * @param layoutCellNumber
	 */
	public LayoutCellMprBase(LayoutViewModelBase vm, int layoutCellNumber, MPRCELL_TYPE cellType, boolean cellAlignRight) {
		this.layoutCellNumber = layoutCellNumber;
		this.cellType		= cellType;
		this.cellAlignRight	= cellAlignRight;
		this.vm				= vm;
		// Fills all four slots with an off-image point so onMouseDraggedBrightness can read
		// mouseclkpt[planeSel] before any press has been recorded on that plane.
		for (int i=0; i<4; i++) {
			mouseclkpt[i] = new Point(-10d, -10d);
		}
		// Standard JavaFX popup settings: the menu is moved to stay within screen bounds and hides
		// when focus leaves it.
		amCtxMenu.setAutoFix(true);
		amCtxMenu.setAutoHide(true);
	}
	

	/**
	 * Static passthrough to MprDrawHandler, which does the line computation.
	 */
	protected static Line lineJumpGenerator(Line line, double pt01, double pt02, double pt11, double jumpDist) {
		return MprDrawHandler.lineJumpGenerator(line, pt01, pt02, pt11, jumpDist);
	}
	public IFinalViewport getFinalViewport() {
		
		return finalViewport;
	}
	/**
	 * Maps planeSel to the matching viewport of the ViewportMpr. When planeSel is the 3D order or
	 * any other value, vp stays null. If two plane orders were set equal, the later test wins.
	 */
	public  Viewport getViewport()
	{
		Viewport vp = null;
		
		if(this.finalViewport != null)
		{
			ViewportMpr mvp = (ViewportMpr)this.finalViewport;
			if ( planeSel == xyPlaneOrder)	vp = mvp.getVpXy();
			if ( planeSel == yzPlaneOrder)	vp = mvp.getVpYz();
			if ( planeSel == zxPlaneOrder)	vp = mvp.getVpZx();
		}

		return vp;
	}

	/**
	 * Plane order getters. setPlaneOrder can change the orders, and every lookup that uses them
	 * (getViewport, planeType, plane-indexed lists) follows the new values.
	 */
	public int getPlaneOrderXy() {
        return this.xyPlaneOrder;
    }

	public int getPlaneOrderYz() {
        return this.yzPlaneOrder;
    }
	public int getPlaneOrderZx() {
        return this.zxPlaneOrder;
    }
	public int getPlaneOrder3D() {
        return this.threeDPlaneOrder;
    }

	public void setPlaneOrder(int xyOrder, int yzOrder, int zxOrder, int threeDOrder) {
        this.xyPlaneOrder = xyOrder;
        this.yzPlaneOrder = yzOrder;
        this.zxPlaneOrder = zxOrder;
        this.threeDPlaneOrder = threeDOrder;
    }
	
	/**
	 * Plane type 0 maps to XY, 1 to ZY (the YZ plane) and 2 to XZ (the ZX plane), matching the
	 * numbering planeType and planeOrder use. Any other type maps to Undefined.
	 */
	public ViewportMpr.MPRPLANE plane(int planetype)
	{
		if (planetype == 0)
		{
			return ViewportMpr.MPRPLANE.XY;
		}
		else if (planetype == 1)
		{
			return ViewportMpr.MPRPLANE.ZY;
		}
		else if (planetype == 2)
		{
			return ViewportMpr.MPRPLANE.XZ;
		}
		else
		{
			return ViewportMpr.MPRPLANE.Undefined;
		}
	}
	
	/**
	 * Inverse of planeOrder: returns the plane type whose order equals the argument, testing XY,
	 * YZ and ZX in that order. The 3D order and unknown orders give -1.
	 */
	public int planeType(int planeorder)
	{
		if (planeorder == getPlaneOrderXy())
		{
			return 0;
		}
		else if (planeorder == getPlaneOrderYz())
		{
			return 1;
		}
		else if (planeorder == getPlaneOrderZx())
		{
			return 2;
		}
		else
		{
			return -1;
		}
	}
	
	/**
	 * Returns the order for plane type 0, 1 or 2, and -1 for anything else, so
	 * planeType(planeOrder(t)) == t for the three 2D types.
	 */
	public int planeOrder(int planetype)
	{
		if (planetype == 0)
		{
			return getPlaneOrderXy();
		}
		else if (planetype == 1)
		{
			return getPlaneOrderYz();
		}
		else if (planetype == 2)
		{
			return getPlaneOrderZx();
		}
		else
		{
			return -1;
		}
	}

	@Override
	public Rectangle getDisplayRectangle()
	{
		return displayRectangle;
	}
	@Override
	public int getLayoutCellNumber()
	{
		return layoutCellNumber;
	}

	@Override
	public void setAlign(boolean bRight)
	{
		this.bRightAlign = bRight;
	}
	@Override
	public boolean getAlign(boolean bRight)
	{
		return this.bRightAlign;
	}	
	/**
	 * Returns null when plane is at or past the list size. An entry can itself be null after
	 * chageMprCellType in MPR_FULL.
	 */
	public ImageView getIv(int plane)
	{
		return (plane < imageViews.size()) ? imageViews.get(plane) : null;
	}	
	public AnchorPane getApn(int plane)
	{
		return (plane < anchorPanes.size()) ? anchorPanes.get(plane) : null;
	}	
	public Pane getPn(int plane)
	{
		return (plane < planePanes.size()) ? planePanes.get(plane) : null;
	}	
	
	public List<Rectangle> getPlaneRcs()
	{
		return planeRcs;
	}
	public int getPlaneSel()
	{
		return planeSel;
	}
    /**
     * Index of the first plane rectangle containing the owner-pane point, or -1. The 3D slot's
     * rectangle counts too, so callers that index widget lists must check the range.
     */
    protected int getPlaneIndexAt(double x, double y)
    {
        int n = 0;
        for (Rectangle rc : planeRcs)
        {
            if (rc.ptInRc(x, y))    return n;
            n++;
        }
        return -1;
    }

    /** 주어진 plane index에 해당하는 ruler 반환. 범위 밖이면 null. */
    protected Ruler rulerForPlaneIndex(int planeIndex)
    {
        // Chains planeType and plane. An index that is not a 2D plane order gives type -1, which
        // maps to Undefined and so to null.
        switch (plane(planeType(planeIndex)))
        {
            case XY: return rulerXy;
            case XZ: return rulerZx;
            case ZY: return rulerYz;
            default: return null;
        }
    }

    /**
     * 호버 위치를 기반으로 ruler caret 갱신.
     * 조건: showruler=true && indicator=true.
     * ruler hover가 active일 때만 caret 표시.
     */
    public void updateRulerCaret(double ownerX, double ownerY)
    {
        // The caret needs showruler (default true) and ruler/indicator (default false) to be on.
        // Turning either off clears any caret still shown.
        Config cfg = Config.getInstance();
        if (!cfg.getBoolean("mView/mpr/cell/showruler", true)
            || !cfg.getBoolean("mView/mpr/cell/ruler/indicator", false))
        {
            hideRulerCaret();
            return;
        }

        // The index comes from planeRcs, which include the 3D slot, so it is also checked against
        // anchorPanes before indexing.
        int planeIdx = getPlaneIndexAt(ownerX, ownerY);
        if (planeIdx < 0 || planeIdx >= anchorPanes.size())
        {
            hideRulerCaret();
            return;
        }

        Ruler r = rulerForPlaneIndex(planeIdx);
        // A ruler without hover geometry (getHoverXAxisY and the rest) gives nothing to place a
        // caret against.
        if (r == null || !r.hasHoverGeometry())
        {
            hideRulerCaret();
            return;
        }

        AnchorPane apn = anchorPanes.get(planeIdx);
        if (apn == null)
        {
            hideRulerCaret();
            return;
        }

        // Converts the owner-pane point into the anchor pane's local space, where the ruler hover
        // values live. With the pane at (200, 30), a pointer at (250, 80) becomes (50, 50). The
        // caret coordinates returned are shifted back by the same offset because rulerCaretPane
        // sits in owner-pane space.
        double offX = apn.getLayoutX();
        double offY = apn.getLayoutY();
        double lx = ownerX - offX;
        double ly = ownerY - offY;

        double[] xc = RulerHover.xAxisCaret(lx, r.getHoverXAxisY(), r.getHoverXStart(), r.getHoverXEnd());
        double[] yc = RulerHover.yAxisCaret(ly, r.getHoverYAxisX(), r.getHoverYStart(), r.getHoverYEnd());

        // Clears before adding so only the caret for the current pointer position remains. A null
        // result from xAxisCaret or yAxisCaret draws no line for that axis.
        rulerCaretPane.getChildren().clear();
        if (xc != null)
            RulerHover.addCaretLine(rulerCaretPane.getChildren(),
                xc[0] + offX, xc[1] + offY, xc[2] + offX, xc[3] + offY);
        if (yc != null)
            RulerHover.addCaretLine(rulerCaretPane.getChildren(),
                yc[0] + offX, yc[1] + offY, yc[2] + offX, yc[3] + offY);
    }

    /** 캐럿 제거 */
    public void hideRulerCaret()
    {
        // Clears only when something is shown, so repeated hides on mouse moves do not touch the
        // children list.
        if (rulerCaretPane != null && !rulerCaretPane.getChildren().isEmpty())
            rulerCaretPane.getChildren().clear();
    }

	/**
	 * Builds the widgets into ownerPane and returns false when already attached. The first test
	 * catches the same pane. The second catches sizepn already being a child, but by then
	 * this.ownerPane has been reassigned.
	 */
	public boolean attach(Pane ownerPane, double x, double y, double w, double h) {
		
		if (this.ownerPane == ownerPane) {
			log.trace("[Render] LayoutCellMprBase.attach - 이미 attach됨");
			return false;
		}

		this.ownerPane = ownerPane;

		if (ownerPane.getChildren().contains(sizepn)) {
			log.trace("[Render] LayoutCellMprBase.attach - 이미 attach됨");
			return false;
		}
		// sizepn joins ownerPane first so the repeat-attach test above sees it on any later call.
		ownerPane.getChildren().add(sizepn);
		
		displayRectangle = new Rectangle(x, y, w, h);

		// overlay display rectangle. and each plane image rectangle.
		planeRcs = genRcs(cellType, displayRectangle.x, displayRectangle.y, displayRectangle.w, displayRectangle.h, cellAlignRight);
		// image view. overlay anchor pane. one per each plane.
		for (int n=0; n<planeRcs.size(); n++) {
			// The 3D slot gets no widgets, so the three widget lists have one entry fewer than
			// planeRcs.
			if (n==threeDPlaneOrder)
				continue;
			// create and init imageview.
			ImageView     iv = new ImageView();
			AnchorPane   apn = new AnchorPane();
			Pane          pn = new Pane();
			// Each plane's nodes go into ownerPane in the order image view, anchor pane, pane,
			// caption. Later children paint above earlier ones, and gridApn and rulerCaretPane,
			// added after the loop, paint above all of them.
			imageViews.add(iv);
			anchorPanes.add(apn);
			planePanes.add(pn);
			// add imageview to pane.
			ownerPane.getChildren().add(iv);
			ownerPane.getChildren().add(apn);
			ownerPane.getChildren().add(pn);

			Rectangle rc = planeRcs.get(n);

			// Creates the caption on first use or repositions the existing one at the plane
			// rectangle's top.
			LayoutCellCaption caption = updateCaptionLocation(n, rc);
			caption.setLayout4MPR();			
			ownerPane.getChildren().add(caption);
            // The flag keeps one filter per caption, even though attach and chageMprCellType both
            // reach this code with the same caption object.
            if (!caption.isSetEventFilter())
            {
    			// forward mouse events over the caption (or during slider drag) to the caption
    			ownerPane.addEventFilter(MouseEvent.ANY, e-> {
    				// An event filter on ownerPane runs before its children see the event. A press
    				// or move inside the caption's parent bounds, or any mouse event during a
    				// slider drag, is copied with the caption as target, fired there and consumed,
    				// so cell handlers beneath never see it. The target test lets the refired
    				// event, which passes through this filter again, go through unchanged instead
    				// of looping.
    				boolean sliderDragging = caption.getSliderStatus() == LayoutCellCaption.SliderStatus.sliderMouseEvent;
    				if (e.getTarget() != caption)
    				{
    					if (caption.boundsInParentProperty().get().contains(e.getX(), e.getY()) || sliderDragging)
    					{
    						MouseEvent event = e.copyFor(e.getSource(), caption);
    						caption.fireEvent(event);
    						e.consume();
    					}
    				}
    			});
    			caption.setEventFilter(true);		
            }
		}
		
		// Inside the anonymous classes below, this would mean the anonymous instance, so the cell
		// is captured in lc.
		LayoutCellMprBase lc = this;
		// Each size change of sizepn is passed to the subclass's onResize.
		pnRszTracker.tracking(new MyFxResizingTracker.IResizingTracker() {
			@Override
			public void onResizing(double w, double h) {
				lc.onResize(w, h);
			}
		});
		
		// annotation pane
		gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {
			@Override
			public void onDraw(List<Node> listNode, double cw, double ch) {
				// Reads the flags when the redraw runs, not when it was requested.
				lc.onDraw(bImgUpdate[0],bImgUpdate[1],bImgUpdate[2],bImgUpdate[3]);
			}
		});
		// Added after all plane widgets so the overlay paints over the images.
		ownerPane.getChildren().add(gridApn);
		
		// ruler indicator caret pane (최상단, 마우스 비활성)
		rulerCaretPane.setMouseTransparent(true);
		ownerPane.getChildren().add(rulerCaretPane);

		// The subclass builds the context menu and then places every widget for the given bounds.
		createContextMenu();

		resizeRelocate(x, y, w, h);
		
		return true;
	}

	/**
	 * The rectangles depend only on the cell type, bounds, alignment and the GAP given to
	 * gridLayoutHandler.
	 */
	protected List<Rectangle> genRcs(MPRCELL_TYPE celltype, double dx, double dy, double dw, double dh, boolean cellright) {
		return gridLayoutHandler.genRcs(celltype, dx, dy, dw, dh, cellright);
	}

	/**
	 * Returns -1 as a sentinel when no viewport is set.
	 */
	protected double getSliceThickness()
	{
	    if (finalViewport == null) return -1d;
	    ViewportMpr vpMpr = (ViewportMpr) finalViewport;
        return vpMpr.getSliceThickness();
	}
	
	/**
	 * A null viewport is stored and nothing else happens: no binding and no redraw.
	 */
	public void setFinalViewport(IFinalViewport ivp, boolean imgUpdate) {
		finalViewport = ivp;
		if (finalViewport == null)
			return;
		ViewportMpr mvp = (ViewportMpr)finalViewport;
		Viewport vpxy = mvp.getVpXy();
		Viewport vpzx = mvp.getVpZx();
		Viewport vpyz = mvp.getVpYz();
		
		// setImg runs only when imgUpdate is true, while setVp always runs for every plane that
		// has an image view. The size checks skip planes whose view was not created.
		if (imgUpdate)
		{
			if (imageViews.size() > xyPlaneOrder)	vpxy.setImg(imageViews.get(xyPlaneOrder));
			if (imageViews.size() > zxPlaneOrder)	vpzx.setImg(imageViews.get(zxPlaneOrder));
			if (imageViews.size() > yzPlaneOrder)	vpyz.setImg(imageViews.get(yzPlaneOrder));			
		}
		
		if (imageViews.size() > xyPlaneOrder)	vpxy.setVp(imageViews.get(xyPlaneOrder));
		if (imageViews.size() > zxPlaneOrder)	vpzx.setVp(imageViews.get(zxPlaneOrder));			
		if (imageViews.size() > yzPlaneOrder)	vpyz.setVp(imageViews.get(yzPlaneOrder));

		// 현재 실제 resample 결과 mm/pixel scale로 ruler 픽셀 스페이스 설정
		double resampleScale = mvp.getResampleScaleCompat();
		// Rulers measure in mm per displayed pixel, the inverse of the resample scale. A resample
		// scale of 2 gives a spacing of 0.5 on both axes.
		double pixelSpacingScale = 1.0 / resampleScale;
		rulerXy.setPixelSpace(pixelSpacingScale, pixelSpacingScale);
		rulerYz.setPixelSpace(pixelSpacingScale, pixelSpacingScale);
		rulerZx.setPixelSpace(pixelSpacingScale, pixelSpacingScale);

		// redraw
		draw(true);
	}

	/**
	 * Only drops the reference. It does not release the viewport or redraw, unlike release.
	 */
	public void removeFinalViewport() {
		finalViewport = null;
	}

	/**
	 * Releases the viewport while it is still reachable, then has the subclass detach the widgets,
	 * and only then clears the references.
	 */
	public void release() {
		if (finalViewport != null) {
			finalViewport.finalImpl_release();
		}

		detach();

		vm = null;
		finalViewport = null;
	}	
	/**
	 * Null entries from MPR_FULL placeholders are skipped.
	 */
	public void clearEffect()
	{
		for (ImageView iv : imageViews)
		{
			if (iv == null)
				continue;
			iv.setEffect(null);
		}
	}
	/**
	 * Drops both effect and image on each view, skipping null placeholders.
	 */
	public void clearImage()
	{
		for(ImageView iv : imageViews)
		{
			if (iv == null)
				continue;
			iv.setEffect(null);
			iv.setImage(null);
		}
	}
	/**
	 * Sets the same image-update flag for all four slots. Platform.runLater defers the redraw to
	 * the JavaFX application thread, so callers on other threads can request it.
	 */
	@Override
    public void draw(boolean imgUpdate)  {
	    Arrays.fill(bImgUpdate, imgUpdate);
        Platform.runLater(()->gridApn.redraw());
    }
	/**
	 * Per-plane form used after a slice change, so only the plane whose position moved reloads its
	 * image.
	 */
	protected void draw(boolean imgUpdate0, boolean imgUpdate1, boolean imgUpdate2, boolean imgUpdate3)  {
	    bImgUpdate[0] = imgUpdate0;
	    bImgUpdate[1] = imgUpdate1;
	    bImgUpdate[2] = imgUpdate2;
	    bImgUpdate[3] = imgUpdate3;
	    Platform.runLater(()->gridApn.redraw());
    }
	/**
	 * The node-based draw entry point only logs; MPR cells redraw through gridApn and the
	 * four-flag onDraw.
	 */
	public void onDraw(Node node, boolean imgUpdate)  {
		log.trace("LayoutCellMpr.onDraw() not used on MPR cell...");
	}

	protected void drawIndicator() {
		drawHandler.drawIndicator();
	}

	protected void drawRuler(int planeOrder, List<Node> listChildren, Rectangle rect)
	{
		drawHandler.drawRuler(planeOrder, listChildren, rect);
	}

	protected void drawOverlayControl(int planeOrder, List<Node> listChildren, Rectangle rect) {
		drawHandler.drawOverlayControl(planeOrder, listChildren, rect);
	}
	/**
	 * Empty in this class; a subclass may override it to add text.
	 */
	protected void drawOverlayText(int planeOrder, List<Node> listChildren, Rectangle rect) {

	}
	/**
	 * Runs on the FX thread from gridApn's callback and forwards the flags to the draw handler.
	 */
	protected void onDraw(boolean imgUpdate0, boolean imgUpdate1, boolean imgUpdate2, boolean imgUpdate3)  {
		drawHandler.onDraw(imgUpdate0, imgUpdate1, imgUpdate2, imgUpdate3);
	}

	
	/**
	 * grid 그리기.
	 *
	 */
	public void drawMprGrid() {
		drawHandler.drawMprGrid();
	}

	/**
	 * Returns which section line, if any, lies under the point for the given viewport.
	 */
	protected SectionLine checkSelectSectLn(ViewportMpr mvp, double x, double y) {
		return sectionLineHandler.checkSelectSectLn(mvp, x, y);
	}	
	
	/**
	 * Same first-match scan as getPlaneIndexAt.
	 */
	protected int pos2PlaneNo(double x, double y) {
		int  n = -1;
		for (int i=0; i<planeRcs.size(); i++) {
			Rectangle rc = planeRcs.get(i);
			if (rc.ptInRc(x, y)) {
				n = i;
				break;
			}
		}
		return n;
	}
	/**
	 * Needs displayRectangle, so it can only be used after attach.
	 */
	protected Point posVpDst2Ly(double x, double y) {
		Point pt = null;

		// pos in a-pane
		Rectangle drc = getDisplayRectangle();
		pt = drc.ptToOut(x, y);

		return pt;
	}
	/**
	 * Converts owner-pane coordinates to image-area coordinates of one plane. The image sits
	 * CAPTION_HEIGHT below the rectangle's top. With the rectangle at (100, 0) and a caption
	 * height of 20, (150, 70) becomes (50, 50). Returns null for an index outside planeRcs.
	 */
	protected Point posLy2VpDst(int lyn, double x, double y) {
		Point pt = null;
		if (lyn < 0 || lyn >= planeRcs.size())
			return null;
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		pt = new Point();
		Rectangle rc = planeRcs.get(lyn);
		pt.x = x - rc.x;
		pt.y = y - rc.y - CAPTION_HEIGHT;
		return pt;
	}
	/**
	 * Clamps a destination point to the box spanned by the mapped first and last source pixels,
	 * then raises negative coordinates to 0. With limits x 10..500, dx = -5 becomes 10 and dx =
	 * 600 becomes 500.
	 */
	protected Point posInSrcLim(Viewport vp, double dx, double dy) {
		Point limlt = vp.src2dst(0, 0, 0);
		Point limrb = vp.src2dst(vp.getOriginalWidth() - 1, vp.getOriginalHeight() - 1, 0);
		dx			= (dx < limlt.x) ? limlt.x : (dx > limrb.x) ? limrb.x : dx;
		dy			= (dy < limlt.y) ? limlt.y : (dy > limrb.y) ? limrb.y : dy;

		dx = (dx<0) ? 0 : dx;
		dy = (dy<0) ? 0 : dy;

		return new Point(dx, dy);
	}
	/**
	 * Inclusive test against the same corner box that posInSrcLim clamps to.
	 */
	protected boolean isPosInSrcLim(Viewport vp, double dx, double dy) {
		Point limlt = vp.src2dst(0, 0, 0);
		Point limrb = vp.src2dst(vp.getOriginalWidth() - 1, vp.getOriginalHeight() - 1, 0);
		boolean rv = (dx >= limlt.x) && (dx <= limrb.x)
		&& (dy >= limlt.y) && (dy <= limrb.y);
		return rv;
	}

	/**
	 * The right-button drag action comes from the mode configured for the current modifier keys.
	 * Modes other than PAN, ZOOM and BRT do nothing here.
	 */
	@Override
	public void onMouseRbDragged(MouseEvent e){
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode rbmouseMode      = StageModeMgr.getInstance().getRightMouseMode(modifier);

		if (rbmouseMode == StageModeMgr.MouseMode.PAN) {
			onMouseDraggedPan(e);
		} else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM) {
			onMouseDraggedZoom(e);
		} else if (rbmouseMode == StageModeMgr.MouseMode.BRT) {
			onMouseDraggedBrightness(e);
		}
	}
	
	/**
	 * Saves brightness and contrast at the press so each drag event can restore them and apply the
	 * whole offset from the press.
	 */
	protected void onMouseDnBrightness(MouseEvent e) {
		Viewport vp = this.getViewport();
		if (vp != null)
			vp.backupBrightnessContrast();
	}
	public void setSectionPos(double xPos, double yPos, double zPos) {
		sectionLineHandler.setSectionPos(xPos, yPos, zPos);
	}
	protected boolean setSectionPos(double x, double y, boolean clickEnable) {
		return sectionLineHandler.setSectionPos(x, y, clickEnable);
	}
	/**
	 * Pan drag on the selected plane. It stops when there is no viewport, no selected viewport, or
	 * planeSel is outside planeRcs.
	 */
	protected void onMouseDraggedPan(MouseEvent e) {
		ViewportMpr mvp = (ViewportMpr)finalViewport;
		if (mvp == null)
			return;	
		Viewport vp = this.getViewport();
		if (vp == null) {
			return;
		}
		if (planeSel < 0 || planeSel >= planeRcs.size()) {
			return;
		}

		Point pt = posLy2VpDst(planeSel, e.getX(), e.getY());
		if (pt == null)
			return;

	    // New pan is the pan at press plus the press point minus the current point. With dPanX 0,
	    // a press at x 100 and the pointer now at 130, panX becomes -30.
	    double panX = (dPanX + (mouseclickX - e.getX()));
	    double panY = (dPanY + (mouseclickY - e.getY()));
	    vp.setPan(panX, panY);

		// pan된 위치로 text를 다시 만들어야 한다.
		updateSegEdit();

		draw(true);
		// update annotation
		double resampleScale = mvp.getResampleScaleCompat();
		// Annotations on the dragged plane are rescaled with 1/resampleScale on both axes. Zoom
		// instead uses the viewport's own pixel spacing.
		double  pixelSpacing = 1/resampleScale;
        if (planeSel == xyPlaneOrder)
        {
            if (annotationHandler.amXy != null)
                annotationHandler.amXy.resetDestByZoomPan(pixelSpacing, pixelSpacing);
        }
        else if (planeSel == yzPlaneOrder)
        {
            if (annotationHandler.amYz != null)
                annotationHandler.amYz.resetDestByZoomPan(pixelSpacing, pixelSpacing);
        }
        else if (planeSel == zxPlaneOrder)
        {
            if (annotationHandler.amZx != null)
                annotationHandler.amZx.resetDestByZoomPan(pixelSpacing, pixelSpacing);
        }
	}
	protected void onMouseDraggedZoom(MouseEvent e) {
		ViewportMpr mvp = (ViewportMpr)finalViewport;
		if (mvp == null)
			return;	
		Viewport vp = this.getViewport();
		if (vp == null) {
			return;
		}
		
		// Each pixel dragged upward adds 0.005 to the zoom rate captured at the press. A 100-pixel
		// upward drag from 1.0 gives 1.5, and the press point stays the zoom anchor.
		double dist = (mouseclickY-e.getY());
		double dZoomRate = dZoomRateDn+(dist*0.005);
		
		Point ptDn = posLy2VpDst(planeSel, mouseclickX, mouseclickY);
		vp.setZoomRate(dZoomRate, ptDn.x, ptDn.y);

		// update annotation
		if (planeSel == xyPlaneOrder) {
			if(annotationHandler.amXy != null) annotationHandler.amXy.resetDestByZoomPan(mvp.getVpXy().getPixelSpacingX(), mvp.getVpXy().getPixelSpacingY());
		} else if (planeSel == yzPlaneOrder) {
			if(annotationHandler.amYz != null) annotationHandler.amYz.resetDestByZoomPan(mvp.getVpYz().getPixelSpacingX(), mvp.getVpYz().getPixelSpacingY());
		} else if (planeSel == zxPlaneOrder) {
			if(annotationHandler.amZx != null) annotationHandler.amZx.resetDestByZoomPan(mvp.getVpZx().getPixelSpacingX(), mvp.getVpZx().getPixelSpacingY());
		}
		
		updateSegEdit();
		
		draw(false);
	}
	/**
	 * 프로젝션 이미지의 세그먼트 속성을 업데이트 해야 한다.
	 */
	protected abstract void updateSegEdit();
	/**
	 * 밝기/콘트라스트 조정
	 * @param e
	 */
	protected void onMouseDraggedBrightness(MouseEvent e) {
		Viewport vp = this.getViewport();
		if (vp != null) {
			Point pt = posLy2VpDst(planeSel, e.getX(), e.getY());
			if (pt == null)
				return;

			// dy is press minus current, so moving up raises brightness and moving right raises
			// contrast, by 0.00125 per pixel. An 80-pixel upward drag adds 0.1 to the brightness
			// saved at the press.
			double dx = pt.x - mouseclkpt[planeSel].x;
			double dy = mouseclkpt[planeSel].y - pt.y;

			// Restores the press-time values before adding the offset, so the adjustment does not
			// accumulate across drag events.
			vp.restoreBrightnessContrast();		

			double dorg = vp.getBrightness();
			double d = (dy * 0.00125) + dorg;
			vp.setBrightness(d);

			dorg = vp.getContrast();
			d = (dx * 0.00125) + dorg;
			vp.setContrast(d);

			// update
			vp.setVp(imageViews.get(planeSel));

			// redraw
			draw(false);
		}
	}

	/**
	 * Outside MPR_FULL, returns the first non-3D plane rectangle containing the point, or -1. In
	 * MPR_FULL it returns planeSel without any hit test.
	 */
	protected int IsPosOnCell(double x, double y) {
		if (cellType != MPRCELL_TYPE.MPR_FULL) {
			for (int i=0; i<planeRcs.size(); i++) {
				if (i==threeDPlaneOrder)
					continue;
				Rectangle rc = planeRcs.get(i);
				if (rc.ptInRc(x, y)) {
					return i;
				}
			}

			return -1;
			
		} else {
			return planeSel;
		}
	}
	@Override
	public void onMouseMove(MouseEvent e) {
	    // Only reacts when the left button is in annotation mode. The point comes from
	    // setCurPlane, and null aborts.
	    if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS))
	    {
	        AmGlobal amg = AmGlobal.getInstance();
	        AmGlobal.AM_SHAPE annShape = amg.getAmShape();
	        Point pt = setCurPlane(e.getX(), e.getY());
	        if (pt == null)		return;
	        // An angle shape being pre-created follows the pointer through preCreateObjDrawing2.
	        // Other shapes follow through amMove, except during a polygon drag.
	        if (annShape.equals(AmGlobal.AM_SHAPE.ANG))
	        {
	            if (amg.isDrawingPreCreateObj())
	            {
	                amg.preCreateObjDrawing2(pt.x, pt.y);
	            }	            
	        }
	        else
	        {
	            if (amg.isDrawingPreCreateObj() && !amg.isDrawPolygonDrag())
	                amMove(pt.x, pt.y);
	        }
	    }
	}
	/**
	 * The annotation-mode test comes first, so a double click there finishes the annotation
	 * (unless a polygon drag is active) whatever the left-button mouse mode is.
	 */
	public void onMouseDblClick(MouseEvent e){
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode lbmouseMode      = StageModeMgr.getInstance().getLeftMouseMode(modifier);
	    if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.AMS))
	    {
	        if (!AmGlobal.getInstance().isDrawPolygonDrag()) {
	            amUnclick();
	        }
	    }
	    else if (lbmouseMode == StageModeMgr.MouseMode.PAN || lbmouseMode == StageModeMgr.MouseMode.ZOOM)
	    {
	        Viewport vp = this.getViewport();
            if (vp != null) {
                // In PAN or ZOOM mode a double click refits the selected plane, then rescales its
                // annotations with 1/resampleScale like the pan drag does.
                vp.fit(false);

                // update annotation
                ViewportMpr mvp = (ViewportMpr)finalViewport;
                double resampleScale = mvp.getResampleScaleCompat();
                double  pixelSpacing = 1/resampleScale;
                
                if (planeSel == xyPlaneOrder)
                {
                    if (annotationHandler.amXy != null)
                        annotationHandler.amXy.resetDestByZoomPan(pixelSpacing, pixelSpacing);
                }
                else if (planeSel == yzPlaneOrder)
                {
                    if (annotationHandler.amYz != null)
                        annotationHandler.amYz.resetDestByZoomPan(pixelSpacing, pixelSpacing);
                }
                else if (planeSel == zxPlaneOrder)
                {
                    if (annotationHandler.amZx != null)
                        annotationHandler.amZx.resetDestByZoomPan(pixelSpacing, pixelSpacing);
                }
                updateSegEdit();
                draw(false);
            }
	    }
	    else if (StageModeMgr.getInstance().IsLeftMouseDefault(StageModeMgr.StageMode.SEL))
        {
        }
	}
	/**
	 * ZOOM wheel mode zooms the selected plane. Every other wheel mode steps slices. Without a
	 * viewport nothing is handled and false is returned.
	 */
	@Override
	public boolean onMouseWheel(ScrollEvent e){
		if (this.finalViewport == null)
			return false;
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.WheelMode wheelmode        = StageModeMgr.getInstance().getWheelMode(modifier);
		switch( wheelmode) {
		case ZOOM:
			return onMouseWheelZoom(e);
		default:
			return onMouseWheelScroll(e);
		}
	}
	protected boolean onMouseWheelZoom(ScrollEvent e){
		ViewportMpr mvp = (ViewportMpr)finalViewport;
		if (mvp == null)
			return false;
		Viewport vp = this.getViewport();
		if (vp == null) {
			return false;
		}
		double x     = e.getX();
		double y     = e.getY();
		// Averages the vertical and horizontal deltas and scales by 0.0025. A deltaY of 40 with
		// deltaX 0 gives 20 and adds 0.05 to the zoom rate, anchored at the pointer.
		double delta = (e.getDeltaY()+e.getDeltaX())*0.5;
		double dZoomRate = vp.getZoomRate() + (delta * 0.0025);
		
		Point ptDn = posLy2VpDst(planeSel, x, y);
		vp.setZoomRate(dZoomRate, ptDn.x, ptDn.y);

		// update annotation
		if (planeSel == xyPlaneOrder) {
			if(annotationHandler.amXy != null) annotationHandler.amXy.resetDestByZoomPan(mvp.getVpXy().getPixelSpacingX(), mvp.getVpXy().getPixelSpacingY());
		} else if (planeSel == yzPlaneOrder) {
			if(annotationHandler.amYz != null) annotationHandler.amYz.resetDestByZoomPan(mvp.getVpYz().getPixelSpacingX(), mvp.getVpYz().getPixelSpacingY());
		} else if (planeSel == zxPlaneOrder) {
			if(annotationHandler.amZx != null) annotationHandler.amZx.resetDestByZoomPan(mvp.getVpZx().getPixelSpacingX(), mvp.getVpZx().getPixelSpacingY());
		}
		updateSegEdit();
		
		draw(false);

		return true;
	}
	/**
	 * A zero vertical delta is ignored. A negative delta steps one slice forward, a positive one
	 * steps back.
	 */
	protected boolean onMouseWheelScroll(ScrollEvent e){
		double delta = e.getDeltaY();
		if (delta == 0.0)
			return false;
		return scrollFrame(delta < 0,  1);
	}
	/**
	 * Moves the selected plane's slice index by gap: z for the XY plane, y for ZX, x for YZ. No
	 * bounds check is made here, unlike updateSliderValue. The zoom and pan read before the move
	 * are re-applied before the image reloads, and only that plane's update flag is set. Returns
	 * true whenever a viewport exists, even if planeSel matched no plane.
	 */
	protected boolean scrollFrame(boolean bNext, int gap){
		ViewportMpr mvp = (ViewportMpr)finalViewport;
		if (mvp == null)
			return false;
		// bupdate
		boolean[] bupd = new boolean[4];
		for (int i=0; i<3; i++) {
			bupd[i] = false;
		}
		double zoomrate = 1d;
		double panx		= 0d;
		double pany		= 0d;
		Viewport vp		= this.getViewport();
		if (vp != null) {
			zoomrate	= vp.getZoomRate();
			panx		= vp.getPanX();
			pany		= vp.getPanY();
		}
		if (planeSel == xyPlaneOrder) {
			int zpos = mvp.getZpos();
			if (!bNext) {
				zpos -= gap;
			} else if (bNext) {
				zpos += gap;
			}
			// 업데이트.
			mvp.setZpos(zpos);

			// 디스플레이 업데이트.
			Viewport vpxy = mvp.getVpXy();
			vpxy.setZoomRate(zoomrate);
			vpxy.setPan(panx, pany);
			vpxy.setImg(imageViews.get(xyPlaneOrder));
			vpxy.setVp(imageViews.get(xyPlaneOrder));
			bupd[xyPlaneOrder] = true;
		} else if (planeSel == zxPlaneOrder) {
			int ypos = mvp.getYpos();
			if (!bNext) {
				ypos -= gap;
			} else if (bNext) {
				ypos += gap;
			}
			// 업데이트.
			mvp.setYpos(ypos);

			// 디스플레이 업데이트.
			Viewport vpzx = mvp.getVpZx();
			vpzx.setZoomRate(zoomrate);
			vpzx.setPan(panx, pany);
			vpzx.setImg(imageViews.get(zxPlaneOrder));
			vpzx.setVp(imageViews.get(zxPlaneOrder));
			bupd[zxPlaneOrder] = true;
		} else if (planeSel == yzPlaneOrder) {
			int xpos = mvp.getXpos();
			if (!bNext) {
				xpos -= gap;
			} else if (bNext) {
				xpos += gap;
			}
			// 업데이트.
			mvp.setXpos(xpos);

			// 디스플레이 업데이트.
			Viewport vpyz = mvp.getVpYz();
			vpyz.setZoomRate(zoomrate);
			vpyz.setPan(panx, pany);
			vpyz.setImg(imageViews.get(yzPlaneOrder));
			vpyz.setVp(imageViews.get(yzPlaneOrder));
			bupd[yzPlaneOrder] = true;
		}
		updateSegEdit();
		
		// Redraws only the stepped plane's image, then resets annotations.
		draw(bupd[0], bupd[1], bupd[2], bupd[3]);

		amReset();
		return true;
	}
	/**
	 * The press point is stored before the viewport check, so later drags always measure from this
	 * press.
	 */
	public void onMouseMbDn(MouseEvent e){

		mouseclickX = e.getX();
		mouseclickY = e.getY();

		Viewport vp = this.getViewport();
		if (vp == null) {
			return;
		}

		// pos in every plane
		Point pt = setCurPlane(e.getX(), e.getY());
		if (pt == null)
			return;
		// Stores the plane-local press point for the plane that planeSel names after setCurPlane.
		mouseclkpt[planeSel].x = pt.x;
		mouseclkpt[planeSel].y = pt.y;

		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode mbmouseMode      = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
		// Captures the starting value the configured middle-button drag mode will adjust.
		if (mbmouseMode == StageModeMgr.MouseMode.BRT) {
			onMouseDnBrightness(e);
		} else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM) {
			dZoomRateDn = vp.getZoomRate();
		} else if (mbmouseMode == StageModeMgr.MouseMode.PAN) {
			dPanX = vp.getPanX();
			dPanY = vp.getPanY();
		}
	}
	
	/**
	 * Same dispatch as the right-button drag, using the middle-button mode.
	 */
	@Override
	public void onMouseMbDragged(MouseEvent e) {
		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode mbmouseMode      = StageModeMgr.getInstance().getMiddleMouseMode(modifier);
		
		if (mbmouseMode == StageModeMgr.MouseMode.PAN) {
			onMouseDraggedPan(e);
		} else if (mbmouseMode == StageModeMgr.MouseMode.ZOOM) {
			onMouseDraggedZoom(e);
		} else if (mbmouseMode == StageModeMgr.MouseMode.BRT) {
			onMouseDraggedBrightness(e);
		}
	}
	public abstract void onMouseMbUp(MouseEvent e);
	/**
	 * Same bookkeeping as onMouseMbDn, using the right-button mode.
	 */
	@Override
	public void onMouseRbDn(MouseEvent e){

		mouseclickX = e.getX();
		mouseclickY = e.getY();

		Viewport vp = this.getViewport();
		if (vp == null) {
			return;
		}

		// pos in every plane
		Point pt = setCurPlane(e.getX(), e.getY());
		if (pt == null)
			return;
		mouseclkpt[planeSel].x = pt.x;
		mouseclkpt[planeSel].y = pt.y;

		EnumSet<StageModeMgr.Modifier> modifier = StageModeMgr.Modifier(e);
		StageModeMgr.MouseMode rbmouseMode      = StageModeMgr.getInstance().getRightMouseMode(modifier);
		if (rbmouseMode == StageModeMgr.MouseMode.BRT) {
			onMouseDnBrightness(e);
		} else if (rbmouseMode == StageModeMgr.MouseMode.ZOOM) {
			dZoomRateDn = vp.getZoomRate();
		} else if (rbmouseMode == StageModeMgr.MouseMode.PAN) {
			dPanX = vp.getPanX();
			dPanY = vp.getPanY();
		}				
	}
	public abstract void onMouseLbDn(MouseEvent e);
	public abstract void onMouseLbUp(MouseEvent e);
	public abstract void onMouseRbUp(MouseEvent e);
	public abstract void onMouseLbDragged(MouseEvent e);
	/**
	 * Both always return -1; pan is kept per plane in the viewports.
	 */
	@Override public double getPanX(){ return -1f;}
	@Override public double getPanY(){ return -1f;}

	/**
	 * Rotates only the selected plane's viewport. When the annotation reset flag is set, all
	 * annotations are reset. Otherwise all three planes' annotations are rescaled from their
	 * viewports' pixel spacing. A full redraw follows.
	 */
	@Override
	public void rotateCW() {
		if (this.finalViewport == null)
			return;
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		if (planeSel == yzPlaneOrder) {
			Viewport vp = mvp.getVpYz();
			vp.rotateCW();
		} else if (planeSel == zxPlaneOrder) {
			Viewport vp = mvp.getVpZx();
			vp.rotateCW();
		} else if (planeSel == xyPlaneOrder) {
			Viewport vp = mvp.getVpXy();
			vp.rotateCW();
		}

		// update
		if (annotationHandler.bAmReset) {
			amReset();
		} else {
			if (annotationHandler.amXy != null) annotationHandler.amXy.resetDestByZoomPan(mvp.getVpXy().getPixelSpacingX(), mvp.getVpXy().getPixelSpacingY());
			if (annotationHandler.amYz != null) annotationHandler.amYz.resetDestByZoomPan(mvp.getVpYz().getPixelSpacingX(), mvp.getVpYz().getPixelSpacingY());
			if (annotationHandler.amZx != null) annotationHandler.amZx.resetDestByZoomPan(mvp.getVpZx().getPixelSpacingX(), mvp.getVpZx().getPixelSpacingY());
		}

		updateSegEdit();

		draw(true);
	}
	/**
	 * Mirror of rotateCW with counter-clockwise rotation.
	 */
	@Override public void rotateCCW() {
		if (this.finalViewport == null)
			return;
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		if (planeSel == yzPlaneOrder) {
			Viewport vp = mvp.getVpYz();
			vp.rotateCCW();
		} else if (planeSel == zxPlaneOrder) {
			Viewport vp = mvp.getVpZx();
			vp.rotateCCW();
		} else if (planeSel == xyPlaneOrder) {
			Viewport vp = mvp.getVpXy();
			vp.rotateCCW();
		}

		// update
		if (annotationHandler.bAmReset) {
			amReset();
		} else {
			if (annotationHandler.amXy != null) annotationHandler.amXy.resetDestByZoomPan(mvp.getVpXy().getPixelSpacingX(), mvp.getVpXy().getPixelSpacingY());
			if (annotationHandler.amYz != null) annotationHandler.amYz.resetDestByZoomPan(mvp.getVpYz().getPixelSpacingX(), mvp.getVpYz().getPixelSpacingY());
			if (annotationHandler.amZx != null) annotationHandler.amZx.resetDestByZoomPan(mvp.getVpZx().getPixelSpacingX(), mvp.getVpZx().getPixelSpacingY());
		}

		updateSegEdit();

		draw(true);
	}
	/**
	 * Jumps to slice 0 of the selected plane, or does nothing if there is no viewport.
	 */
	@Override public void first()
	{
	    updateSliderValue(0);
	}
	/**
	 * Passes the length, and updateSliderValue clamps it to the last valid index, length minus 1.
	 */
	@Override public void last()
	{
		if (finalViewport == null)
			return;
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		if (planeSel == xyPlaneOrder) {
		    updateSliderValue(mvp.getZlen());
		} else if (planeSel == zxPlaneOrder) {
            updateSliderValue(mvp.getYlen());
		} else if (planeSel == yzPlaneOrder) {
            updateSliderValue(mvp.getXlen());
		}
	}
	/**
	 * Steps one slice back. At the first slice the clamp keeps the position, and true is still
	 * returned when a viewport exists.
	 */
	@Override public Boolean prev()
	{
		if (finalViewport == null)
			return false;
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		if (planeSel == xyPlaneOrder) {
		    return updateSliderValue(mvp.getZpos()-1);
		} else if (planeSel == zxPlaneOrder) {
		    return updateSliderValue(mvp.getYpos()-1);
		} else if (planeSel == yzPlaneOrder) {
		    return updateSliderValue(mvp.getXpos()-1);
		}
		return false;
	}
	/**
	 * Steps one slice forward, with the same clamping and return value as prev.
	 */
	@Override public Boolean next()
	{
		if (finalViewport == null)
			return false;
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		if (planeSel == xyPlaneOrder) {
		    return updateSliderValue(mvp.getZpos()+1);
		} else if (planeSel == zxPlaneOrder) {
		    return updateSliderValue(mvp.getYpos()+1);
		} else if (planeSel == yzPlaneOrder) {
		    return updateSliderValue(mvp.getXpos()+1);
		}
		return false;
		
	}
	/**
	 * Converts a fraction of the selected plane's length to a slice index. With zlen 60, percent
	 * 0.5 gives 30, and 1.0 gives 60, which the clamp lowers to 59.
	 */
	@Override public Boolean pos(double percent, int planeOrder) 
	{
		if (finalViewport == null)
			return false;
		// The given plane (e.g. the one whose caption slider moved) becomes the selected plane.
		if (planeType(planeOrder) >= 0) planeSel = planeOrder;
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		if (planeSel == xyPlaneOrder) {
			int zpos = (int)Math.round(mvp.getZlen() * percent);
		    return updateSliderValue(zpos);
		} else if (planeSel == zxPlaneOrder) {
			int ypos = (int)Math.round(mvp.getYlen() * percent);
            return updateSliderValue(ypos);
		} else if (planeSel == yzPlaneOrder) {
			int xpos = (int)Math.round(mvp.getXlen() * percent);
            return updateSliderValue(xpos);
		}
		return false;
	}
	/**
	 * Zooms the selected plane about the current section crossing. It maps the selected plane's
	 * coordinate pair (z,y for YZ, x,z for ZX, x,y for XY) through src2dst with that viewport's
	 * rotation count. Reads finalViewport without a null check.
	 */
	public void setZoomRateWithPosition(double z){
		ViewportMpr mvp = (ViewportMpr)this.finalViewport;
		double xlen = mvp.getXlen();
		mvp.getYlen();
		double zlen = mvp.getZlen();
		double xposCur = mvp.getXpos();
		double yposCur = mvp.getYpos();
		double zposCur = mvp.getZpos();
		Enums.MGViewPosition type = mvp.getSegKey().getType();
		if(planeSel == yzPlaneOrder) {
			// For some view positions an axis is mirrored before mapping. With zlen 60, z = 10
			// becomes 50.
			if(type == Enums.MGViewPosition.RAP){
				zposCur = zlen-zposCur;
			}
			Point ptDst = mvp.getVpYz().src2dst(zposCur,yposCur,mvp.getVpYz().getRotate90Count());
			this.setZoomRate(z,ptDst.x, ptDst.y);
		} else if(planeSel == zxPlaneOrder) {
			if(type == Enums.MGViewPosition.LCC || type == Enums.MGViewPosition.RAP){
				zposCur = zlen-zposCur;
			}
			if(type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.RAP){
				xposCur = xlen-xposCur;
			}
			Point ptDst = mvp.getVpZx().src2dst(xposCur,zposCur,mvp.getVpZx().getRotate90Count());
			this.setZoomRate(z,ptDst.x, ptDst.y);
		} else if(planeSel == xyPlaneOrder) {
			if(type == Enums.MGViewPosition.RCC || type == Enums.MGViewPosition.RMLO || type == Enums.MGViewPosition.RAP){
				xposCur = xlen-xposCur;
			}
			Point ptDst = mvp.getVpXy().src2dst(xposCur,yposCur,mvp.getVpXy().getRotate90Count());
			this.setZoomRate(z,ptDst.x, ptDst.y);
		} else {
			this.setZoomRate(z);
		}
	}
	/**
	 * Clamps pos to [0, length-1] of the selected plane's axis. With a length of 60, -3 becomes 0
	 * and 75 becomes 59, and a length of 0 yields -1. The plane is only refreshed when the index
	 * actually changes. updateSegEdit, the redraw request and amReset run in every case, and true
	 * is returned whenever a viewport exists.
	 */
	protected boolean updateSliderValue(int pos) {
	    if (finalViewport == null)
            return false;
        ViewportMpr mvp = (ViewportMpr)this.finalViewport;
        boolean[] bupd = new boolean[4];
        for (int i=0; i<3; i++) {
            bupd[i] = false;
        }
        double zoomrate = 1d;
        double panx        = 0d;
        double pany        = 0d;
        Viewport vp        = this.getViewport();
        if (vp != null) {
            zoomrate    = vp.getZoomRate();
            panx        = vp.getPanX();
            pany        = vp.getPanY();
        }
	    if (planeSel == xyPlaneOrder) {
	        int zpos = Math.min(mvp.getZlen()-1, Math.max(0,pos));
	        if (mvp.getZpos() != zpos) {
	            // 업데이트.
	            mvp.setZpos(zpos);
	            // 디스플레이 업데이트.
	            Viewport vpxy = mvp.getVpXy();
	            vpxy.setZoomRate(zoomrate);
	            vpxy.setPan(panx, pany);
	            vpxy.setImg(imageViews.get(xyPlaneOrder));
	            vpxy.setVp(imageViews.get(xyPlaneOrder));
	            bupd[xyPlaneOrder] = true;
	        }
	    } else if (planeSel == zxPlaneOrder) {
	        int ypos = Math.min(mvp.getYlen()-1, Math.max(0,pos));
            if (mvp.getYpos() != ypos) {
                // 업데이트.
                mvp.setYpos(ypos);
                // 디스플레이 업데이트.
                Viewport vpzx = mvp.getVpZx();
                vpzx.setZoomRate(zoomrate);
                vpzx.setPan(panx, pany);
                vpzx.setImg(imageViews.get(zxPlaneOrder));
                vpzx.setVp(imageViews.get(zxPlaneOrder));
                bupd[zxPlaneOrder] = true;
            }
	    } else if (planeSel == yzPlaneOrder) {
	        int xpos = Math.min(mvp.getXlen()-1, Math.max(0,pos));
            if (mvp.getXpos() != xpos) {
                // 업데이트.
                mvp.setXpos(xpos);
                // 디스플레이 업데이트.
                Viewport vpyz = mvp.getVpYz();
                vpyz.setZoomRate(zoomrate);
                vpyz.setPan(panx, pany);
                vpyz.setImg(imageViews.get(yzPlaneOrder));
                vpyz.setVp(imageViews.get(yzPlaneOrder));
                bupd[yzPlaneOrder] = true;
            }
	    }
        updateSegEdit();
        
        draw(bupd[0], bupd[1], bupd[2], bupd[3]);

        amReset();
        
        return true;
    }
	
	/**
	 * Appends at most one caption per call, so a new caption's nOrder must equal captions.size().
	 * attach and chageMprCellType call it with rising orders. A null entry is returned as is
	 * without repositioning.
	 */
	protected LayoutCellCaption updateCaptionLocation(int nOrder, Rectangle rc) {
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		
		if (captions.size() <= nOrder) {
			LayoutCellCaption caption = new LayoutCellCaption();
			// caption event register
			registerLayoutCellCaptionEvents(nOrder, caption);
			
			caption.setLayoutX(rc.x);
			caption.setLayoutY(rc.y);
			caption.setPrefWidth(rc.w);
			caption.setMinHeight( CAPTION_HEIGHT);
			caption.setPrefHeight(CAPTION_HEIGHT);
			caption.setMaxHeight( CAPTION_HEIGHT);

			captions.add(caption);
		}

		LayoutCellCaption caption = captions.get(nOrder);
		if (caption != null) {
			caption.setLayoutX(rc.x);
			caption.setLayoutY(rc.y);
			caption.setPrefWidth(rc.w);
			caption.setMinHeight( CAPTION_HEIGHT);
			caption.setPrefHeight(CAPTION_HEIGHT);
			caption.setMaxHeight( CAPTION_HEIGHT);
		}

		return caption;
	}
    /**
     * Sync and cell-check controls are hidden. Each button forwards to vm with this cell, and
     * nothing happens while vm is null.
     */
    protected void registerLayoutCellCaptionEvents(int nOrder, LayoutCellCaption caption) {
		caption.setCellCheckVisible(false);
		caption.setSyncVisible(false);

		caption.getFirstBtn().setOnAction(e -> {
            if (vm != null) {
                vm.stackAniFirst(this);
            }
		});
		caption.getLastBtn().setOnAction(e -> {
            if (vm != null) {
                vm.stackAniLast(this);
            }
        });
		caption.getPlayPauseBtn().setOnAction(e -> {
			if (vm != null) {
			    if (isStackAniRun())
			        vm.stackAniPause();
			    else
			        vm.stackAniRun(this);
			}
		});

		caption.getStackSlider().valueProperty().addListener(e->{
            // Slider changes are ignored while the caption reports status none.
            if (caption.getSliderStatus() == LayoutCellCaption.SliderStatus.none)
                return;
			// The fraction is value divided by range. With min 0 and max 100, a value of 25 gives
			// 0.25, which vm.stackPos receives with this caption's plane order.
			double percent = caption.getStackSlider().getValue()/(caption.getStackSlider().getMax()-caption.getStackSlider().getMin());
			if (vm != null) {
				log.trace("MPR caption slider percent = {}, order = {}", percent, nOrder);
                vm.stackPos(this, percent, nOrder);
				// Redraws all planes directly. The listener already runs on the FX thread, so it
				// does not go through draw's runLater.
				onDraw(true,true,true,true);
			}
		});
	}

    

	/**
	 * Per-plane annotation objects and flags live in annotationHandler. These accessors and the am
	 * wrappers below read and write its state directly.
	 */
	protected AnnMea getAmXy() { return annotationHandler.amXy;}
	protected AnnMea getAmYz() { return annotationHandler.amYz;}
	protected AnnMea getAmZx() { return annotationHandler.amZx;}
	
	protected void setAmXy(AnnMea am) { annotationHandler.amXy = am;}
	protected void setAmYz(AnnMea am) { annotationHandler.amYz = am;}
	protected void setAmZx(AnnMea am) { annotationHandler.amZx = am;}
	protected boolean isAmReset() { return annotationHandler.bAmReset;}
	protected void setAmReset(boolean val) { annotationHandler.bAmReset = val;}
	protected boolean isAmDragging() { return annotationHandler.amDragging;}
	protected void setAmDragging(boolean val) { annotationHandler.amDragging = val;}
	protected void amClear() {
		annotationHandler.amClear();
	}
	protected void amClick(double x, double y) {
		annotationHandler.amClick(x, y);
	}
	protected void amDrag(double x, double y) {
		annotationHandler.amDrag(x, y);
	}
	protected void amMove(double x, double y) {
		annotationHandler.amMove(x, y);
	}
	protected void amUnclick() {
		annotationHandler.amUnclick();
	}
	protected void amTextAreaClick(String text, double x, double y) {
		annotationHandler.amTextAreaClick(text, x, y);
	}
	protected void amTextAreaEdit(AmText amText, Runnable onDone, double x, double y) {
		annotationHandler.amTextAreaEdit(amText, onDone, x, y);
	}
	protected String amTextAreaUnclick(String text) {
		return annotationHandler.amTextAreaUnclick(text);
	}

	/**
	 * MPR cells never take part in sync; the setter ignores its argument.
	 */
	public boolean isSyncCell()
	{
		return false;
	}
	public void setSyncCell(boolean b)
	{
		// nothing to do
	}
	
    /**
     * These only flip bStackAniRun. The timing comes from outside, through vm and
     * getStackAniSpeed.
     */
    @Override
    public boolean isStackAniRun() {
        return this.bStackAniRun;
    }

    @Override
    public void stackAniRun() {
        this.bStackAniRun = true;
    }

    @Override
    public void stackAniPause() {
        this.bStackAniRun = false;
    }
    
	/**
	 * Slice count along the selected plane's axis: z for XY, x for YZ, y for ZX. It is 0 without a
	 * viewport or for the 3D slot.
	 */
	@Override
	public int getStackImgCnt() {
		if (this.finalViewport != null) {
			ViewportMpr mvp = (ViewportMpr)finalViewport;
			if (planeSel == xyPlaneOrder)
				return mvp.getZlen();
			else if (planeSel == yzPlaneOrder)
				return mvp.getXlen();
			else if (planeSel == zxPlaneOrder)
				return mvp.getYlen();			
		}
		return 0;
	}
	/**
	 * Current slice index on the same axis choice as getStackImgCnt, 0 when none applies.
	 */
	@Override
	public int getStackImgPos() {
		if (this.finalViewport != null) {
			ViewportMpr mvp = (ViewportMpr)finalViewport;
			if (planeSel == xyPlaneOrder)
				return mvp.getZpos();
			else if (planeSel == yzPlaneOrder)
				return mvp.getXpos();
			else if (planeSel == zxPlaneOrder)
				return mvp.getYpos();			
		}
		return 0;
	}

	protected abstract Point setCurPlane(double x, double y);
	@Override public abstract void detach();
	@Override public abstract void createContextMenu();
	@Override public abstract void resizeRelocate(double x, double y, double w, double h);
	@Override public abstract void onResize(double w, double h);

	@Override
	public boolean onKeyDn(KeyEvent e) {
		// Only KEY_PRESSED events are handled. Returning false lets other handlers see the key.
		if (e.getEventType().equals(KeyEvent.KEY_PRESSED)) {
			switch (e.getCode()) {
			// SPACE toggles playback through vm, and is not consumed when vm is null.
			case SPACE:
				log.trace("LayoutViewModel3d - onKeyDn {}", e.getCode());
				if (vm != null) {
					if (isStackAniRun())
						vm.stackAniPause();
					else
						vm.stackAniRun(this);
					return true;
				}
				break;
			// frame step: shift = 10, ctrl = 100, otherwise 1
			case LEFT:
			case UP:
				log.trace("LayoutViewModel3d - onKeyDn {}", e.getCode());
				// Shift is tested before Ctrl, so Shift+Ctrl steps 10.
				scrollFrame(false, e.isShiftDown() ? 10 : (e.isControlDown() ? 100 : 1));
				return true;
			case RIGHT:
			case DOWN:
				log.trace("LayoutViewModel3d - onKeyDn {}", e.getCode());
				scrollFrame(true, e.isShiftDown() ? 10 : (e.isControlDown() ? 100 : 1));
				return true;
			case DELETE:
				// The annotation handler's result decides whether DELETE counts as handled.
				return annotationHandler.amDelete();
			case HOME:
				log.trace("LayoutViewModel3d - onKeyDn {}", e.getCode());
				if (vm != null) {
					vm.stackAniFirst(this);
					return true;
				}
				break;
			case END:
				log.trace("LayoutViewModel3d - onKeyDn {}", e.getCode());
				if (vm != null) {
					vm.stackAniLast(this);
					return true;
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	@Override public abstract void click(double x, double y);
	@Override public abstract void pan(double x, double y);
	@Override public abstract void zoom(double delta);
	@Override public abstract void setZoomRate(double z, double x, double y);
	@Override public abstract double getZoomRate();
	@Override public abstract void setZoomRate(double z);
	@Override public abstract void setPan(double x, double y); 
	@Override public abstract void fitCur(); 
	@Override
	public abstract int getStackAniSpeed();
    @Override
	public void amReset() {
		annotationHandler.amReset();
	}
	/**
	 * Hit boxes are in plane-local coordinates and built as x, y, width, height. First covers x
	 * 10..30, run x 30..50 and last x 50..70, each y 18..46. They are tested in that order, so a
	 * point on a shared edge goes to the earlier box.
	 */
	protected boolean onMouseLbDnOverlayControl(Point pt) {
		Rectangle firstbt = new Rectangle(  10, 18, 20, 28);
		Rectangle runbt   = new Rectangle(  30, 18, 20, 28);
		Rectangle lastbt  = new Rectangle(  50, 18, 20, 28);

		if (firstbt.ptInRc(pt.x, pt.y)) {
			vm.stackAniFirst(this);
			return true;
		} else if (runbt.ptInRc(pt.x, pt.y)){
			if (bStackAniRun)
				vm.stackAniPause();
			else
				vm.stackAniRun(this);
			return true;
		} else if (lastbt.ptInRc(pt.x, pt.y)){
			vm.stackAniLast(this);
			return true;
		}
		return false;
	}
	/**
	 * Returns the annotation and object pair that the handler reports as selected.
	 */
	protected Pair<AnnMea, IAmObj> getSelectedAmObj() {
		return annotationHandler.getSelectedAmObj();
	}
	
	/**
	 * Rebuilds every plane widget for a new cell type and does nothing when the type is unchanged.
	 * The subclass's detach runs first. The appends below assume the three widget lists are empty
	 * afterwards, so indices again match plane orders.
	 */
	public void chageMprCellType(MPRCELL_TYPE celltype) {
		if (cellType.equals(celltype))
			return;
		final double CAPTION_HEIGHT = LayoutCellCaption.getCaptionHeight();
		
		cellType = celltype;
		
		detach();
		
		// The new layout uses sizepn's current position and size, not the values given to attach.
		double x = sizepn.getLayoutX();
		double y = sizepn.getLayoutY();
		double w = sizepn.getWidth();
		double h = sizepn.getHeight();

		// overlay display rectangle. and each plane image rectangle.
		displayRectangle.resize(x, y, w, h);		
		sizepn.setLayoutX(x);
		sizepn.setLayoutY(y);

		planeRcs = genRcs(cellType, displayRectangle.x, displayRectangle.y, displayRectangle.w, displayRectangle.h, cellAlignRight);
		// image view. overlay anchor pane. one per each plane.
		for (int i=0; i<planeRcs.size(); i++) {
			Rectangle rc = planeRcs.get(i);
			if (i==threeDPlaneOrder)
				continue;
			
			// In MPR_FULL only the selected plane gets widgets. The others get null in every list
			// so later planes keep their plane-order index. The getters and clear methods skip
			// such nulls.
			if (cellType == MPRCELL_TYPE.MPR_FULL && getPlaneSel() != i)
			{
				// add null to prevent empty
				imageViews.add(null);
				anchorPanes.add(null);
				planePanes.add(null);
				captions.add(null);
			}
			else
			{
	            // create and init imageview.
	            ImageView     iv = new ImageView();
	            AnchorPane   apn = new AnchorPane();
	            Pane          pn = new Pane();
	            imageViews.add(iv);
	            anchorPanes.add(apn);
	            planePanes.add(pn);
	            // add imageview to pane.
	            ownerPane.getChildren().add(iv);
	            ownerPane.getChildren().add(apn);
	            ownerPane.getChildren().add(pn);
	
	            // Image view, anchor pane and pane sit directly below the caption and fill the
	            // rest of the rectangle.
	            iv.setLayoutX(rc.x);
	            iv.setLayoutY(rc.y+CAPTION_HEIGHT);
	            iv.setFitWidth(rc.w);
	            iv.setFitHeight(rc.h - CAPTION_HEIGHT);
	
	            apn.setLayoutX(rc.x);
	            apn.setLayoutY(rc.y+CAPTION_HEIGHT);
	            apn.setPrefWidth(rc.w);
	            apn.setPrefHeight(rc.h - CAPTION_HEIGHT);

	            pn.setLayoutX(rc.x);
	            pn.setLayoutY(rc.y+CAPTION_HEIGHT);
	            pn.setPrefWidth(rc.w);
	            pn.setPrefHeight(rc.h - CAPTION_HEIGHT);
	            // Clips the pane to its own area, so drawing cannot spill into neighbouring planes
	            // or the caption. A 300-high rectangle with a 20-high caption clips to 0, 0, w,
	            // 280.
	            javafx.scene.shape.Rectangle clippingSurface = new javafx.scene.shape.Rectangle(0, 0, rc.w, rc.h - CAPTION_HEIGHT);
	            pn.setClip(clippingSurface);
	
	            LayoutCellCaption caption = updateCaptionLocation(i, rc);
	            ownerPane.getChildren().add(caption);
	            if (!caption.isSetEventFilter())
	            {
	                // forward mouse events over the caption (or during slider drag) to the caption
	                ownerPane.addEventFilter(MouseEvent.ANY, e-> {
	                    boolean sliderDragging = caption.getSliderStatus() == LayoutCellCaption.SliderStatus.sliderMouseEvent;
	                    if (e.getTarget() != caption)
	                    {
	                        if (caption.boundsInParentProperty().get().contains(e.getX(), e.getY()) || sliderDragging)
	                        {
	                            MouseEvent event = e.copyFor(e.getSource(), caption);
	                            caption.fireEvent(event);
	                            e.consume();
	                        }
	                    }
	                });
	                caption.setEventFilter(true);
	            }
			}
		}

		// annotation pane
		ownerPane.getChildren().add(gridApn);		
		LayoutCellMprBase lc = this;
		gridApn.react(new MyFxAnchorPane.IAnchorPaneReact() {
			@Override
			public void onDraw(List<Node> listNode, double cw, double ch) {
				lc.onDraw(bImgUpdate[0],bImgUpdate[1],bImgUpdate[2],bImgUpdate[3]);
			}
		});
		gridApn.setLayoutX(x);
		gridApn.setLayoutY(y);
		gridApn.setPrefWidth(w);
		gridApn.setPrefHeight(h);

		// Rebinds the current viewport's planes to the new image views and reloads their images. A
		// null viewport returns without this.
		this.setFinalViewport(this.finalViewport, true);
		
		// Lets the size tracker pick up sizepn's state again, then queues a full redraw.
		pnRszTracker.refresh();		
		draw(true);
	}
}
