package elbelor.geom;

import javafx.geometry.Pos;

import elbelor.cmn.DicomEnums;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * viewport는 항상 화면 크기와 동일한 가로/세로비로 가정한다.
 */
public class Coordinate implements Cloneable {
	protected Logger log = LoggerFactory.getLogger(this.getClass());
	// 표시할 보이지 않는 화면의 크기다. 화면 경계로부터 px,py 위치부터 줌 비율을 적용하여 표시한다.
	protected double ow = 0; // 이미지 크기
	protected double oh = 0; // 이미지 크기
	
	// Viewport : 실제 보여지는 이미지 시작 위치와 크기
	protected double vx = 0; // 이미지의 왼쪽 시작 위치
	protected double vy = 0; // 이미지의 왼쪽 시작 위치
	protected double vw = 0; // 화면에 출력되는 이미지 크기
	protected double vh = 0; // 화면에 출력되는 이미지 크기
	
	// Pan : 이미지의 이동정도를 나타냄
	protected double px = 0;
	protected double py = 0;
	
	// Destination 이미지를 배치할 실제 화면 출력 크기.
	// 배율을 고려하지 않은 순수한 화면 출력에 사용할 너비/높이
	protected double dw = 0; // 출력할 이미지 너비
	protected double dh = 0; // 출력할 이미지 높이
	
	// 팬닝 및 줌 비율을 적용한 이미지의 너비와 높이
	protected double zw = 0; // 줌이 적용된 원본 이미지의 크기
	protected double zh = 0; // 줌이 적용된 원본 이미지의 크기
	
	// 소스와 타깃 이미지의 세로에 놓였을 때의 가로/세로비로 판단하여 가로 fit 인지 세로 fit 인지 구분한다.
	// 아래 두 멤버로 가로나 세로에 최적 배치해야 하는지 판단한다.
	protected double shpw = 0; // source 이미지 세로/가로 비율. 화면에 놓였을 때의 가로/세로자리 최적 판별용
	protected double dhpw = 0; // 화면 가로/세로 비율
	
	protected double MAX_ZOOM = 10.0; // 최대 줌 배율
	protected double MIN_ZOOM = 0.1; // 최소 줌 배율
	// 팬닝 한계. 화면 안에 남아 있어야 하는 이미지의 비율. 0.5면 이미지의 반 이상이 화면 밖으로 나갈 수 없음.
	protected double PANNING_LIMIT = 0.1; 
	
	// Zoom이 Fit mode 보다 작아지지 않도록 강제함
	protected boolean enforceFitMinZoom = false;
	
	protected double z = 1.0; // 1, 1.2, 1.25, 1.5 ..
	
	private DicomEnums.COORD_ANCHOR coordAnchor = DicomEnums.COORD_ANCHOR.None;
	
	public final double getPosX() {
		return this.px;
	}
	public final double getPosY() {
		return this.py;
	}
	public final double getDestWidth() {
		return this.dw;
	}
	public final double getDestHeight() {
		return this.dh;
	}
	public final double getViewportX() {
		return this.vx;
	}
	public final double getViewportY() {
		return this.vy;
	}
	public final double getViewportWidth() {
		return this.vw;
	}
	public final double getViewportHeight() {
		return this.vh;
	}
	public final double getOriginalWidth() {
		return this.ow;
	}
	public final double getOriginalHeight() {
		return this.oh;
	}
	public final double getZoomedWidth() {
		return this.zw;
	}
	public final double getZoomedHeight() {
		return this.zh;
	}
	public final Size getOriginalSize() {
		return new Size(this.ow, this.oh);
	}
	public final Size getDestSize() {
		return new Size(this.dw, this.dh);
	}
	public final Point getViewportPosition() {
		return new Point(this.vx, this.vy);
	}
	public final Size getViewportSize() {
		return new Size(this.vw, this.vh);
	}
	public final double getZoomRate() {
		return this.z;
	}
	
	public DicomEnums.COORD_ANCHOR getCoordinateAnchor() {
		return coordAnchor;
	}
	public void setCoordinateAnchor(DicomEnums.COORD_ANCHOR anchor) {
		this.coordAnchor = anchor;
	}
	public boolean isValid() {
		return (this.dw != 0 && this.dh != 0 && this.ow != 0 && this.oh != 0);
	}
	/**
	 * Only stores the screen size and its height/width ratio. Zoom, pan and viewport are not
	 * recomputed here, unlike in resize().
	 */
	public void setDest(double w, double h) {
		this.dw = Math.max(0, w);
		this.dh = Math.max(0, h);
		this.dhpw = (this.dw == 0) ? 0 : this.dh / this.dw;
	}
	/**
	 * Resets pan to 0 and picks the zoom from the current destination size, so setDest or resize
	 * must come first when fit is true. With a destination of 0 the fit zoom falls back to
	 * MIN_ZOOM.
	 */
	public void setSourceDimension(double w, double h, boolean fit) {
		this.ow = Math.max(0, w);
		this.oh = Math.max(0, h);
		this.shpw = (this.ow == 0) ? 0 : this.oh / this.ow;
		// initial focus position & zoom rate
		if (fit == true) {
			this.fit(false);
		}
		else {
			this.original();
		}
	}
	
	/**
	 * True when the screen is relatively taller than the image, so width is the binding side.
	 * Example: image 1000x500 (0.5) on 800x800 (1.0) fits the width at zoom 0.8, giving height
	 * 400. Fitting the height would need 1.6 and would overflow to 1600 wide.
	 */
	public boolean isSuitableFitHor() {
		// 화면비율과 가로 fit 될때와 세로 fit 될때의 화면비율을 비교하여 어느 쪽으로가 최대 크기로 출력되는지 결정
		return (this.dhpw > this.shpw);
	}
	// 이미지가 화면에 꽉차도록 설정 (가로 혹은 세로 기준으로 설정)
	public void fit(boolean fitVertOnly) {
		// A positive override (for example the MG tissue zoom) replaces the fit zoom.
		double zo = getFitZoomOverride();
		if (zo > 0) {
			this.px = 0;
			this.py = 0;
			this.z = Math.max(this.MIN_ZOOM, Math.min(MAX_ZOOM, zo));
			this.coordinate();
			return;
		}
		// fitVertOnly forces height fitting even when the image then overflows horizontally,
		// unless isFitContainOnOverflow asks to keep the whole image visible.
		if (fitVertOnly && !(isFitContainOnOverflow() && this.dhpw > this.shpw)) {
			this.fitVer();
		}
		// 현재 배치 상태에서 어떤 축 기준으로 배치돼야 더 크게 될 수 있는지 판단
		else if (this.dhpw > this.shpw) {
			// 세로축보다는 가로 기준으로 배치하는게 더 크게 배치할 수 있음.
			this.fitHor();
		}
		else { 
			this.fitVer();
		}
	}
	/** Subclasses return true to fit the whole image when fitVertOnly would overflow it. */
	protected boolean isFitContainOnOverflow() {
		return false;
	}
	/** Subclasses return a zoom above 0 to replace the fit zoom; 0 means no override. */
	protected double getFitZoomOverride() {
		return 0.0;
	}
	public void fitHor() {
		this.px = 0;
		this.py = 0;
		// The fit zoom is clamped to [MIN_ZOOM, MAX_ZOOM], so the width may not be filled exactly.
		// Example: ow 10000 on dw 800 gives 0.08, which is raised to 0.1 and draws 1000 wide. An
		// ow of 0 yields MIN_ZOOM.
		this.z = (this.ow == 0.0) ? 0d : Math.max(0, this.dw) / this.ow;
		this.z = Math.max(this.MIN_ZOOM, Math.min(MAX_ZOOM, z));
		this.coordinate();
	}
	public void fitVer() {
		this.px = 0;
		this.py = 0;
		this.z = (this.oh == 0.0) ? 0d : Math.max(0, this.dh) / this.oh;
		this.z = Math.max(this.MIN_ZOOM, Math.min(MAX_ZOOM, z));
		this.coordinate();
	}
	/**
	 * Equals zh / dh, the zoomed image height as a fraction of the screen height: 400 zoomed on
	 * 800 gives 0.5.
	 */
	public double getRelativeZoomRate() {
		return (this.vh == 0d) ? 0d : this.oh / this.vh;
	}
	public void original() {
		this.px = 0;
		this.py = 0;
		this.z = 1;
		this.coordinate();
	}
	/**
	 * Clamps to [MIN_ZOOM, MAX_ZOOM] first. With enforceFitMinZoom, the fit zoom is then applied
	 * without clamping, so for a small image the result can exceed MAX_ZOOM. Pan is kept and
	 * re-clamped.
	 */
	public void zoom(double z) {
		z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
		if (this.enforceFitMinZoom) {
			double fitZoom = (this.dhpw > this.shpw) ? ((this.ow == 0.0) ? z : this.dw / this.ow) : ((this.oh == 0.0) ? z : this.dh / this.oh);
			// fitZoom is 0 when the destination size is 0, which leaves z as clamped.
			if (fitZoom > 0 && z < fitZoom)
				z = fitZoom;
		}
		this.z = z;
		this.coordinate();
	}
	/**
	 * px moves by the negated delta. coordinate() clamps it afterwards, so dragging past the limit
	 * stops at the edge instead of accumulating.
	 */
	public void pan(double dox, double doy) {// mouse down-xy - curmouse-xy
		this.px -= dox;
		this.py -= doy;
		this.coordinate();
	}
	public void setPan(double dox, double doy) {// mouse down-xy - curmouse-xy
		this.px = dox;
		this.py = doy;
		this.coordinate();
	}
	/**
	 * Offsets assume the centred anchor. TOP_LEFT puts the image's left edge at screen x 0,
	 * because the image's screen left is (dw - zw)/2 - px. BASELINE values act like CENTER. A null
	 * pos throws NullPointerException from the switch.
	 */
	public void setPan(Pos pos) {
		switch(pos) {
		case TOP_LEFT:
			this.px = (this.dw - this.zw) * 0.5;
			this.py = (this.dh - this.zh) * 0.5;
			break;
		case TOP_CENTER:
			this.px = 0;
			this.py = (this.dh - this.zh) * 0.5;
			break;
		case TOP_RIGHT:
			this.px = (this.zw - this.dw) * 0.5;
			this.py = (this.dh - this.zh) * 0.5;
			break;
		case CENTER_LEFT:
		case BASELINE_LEFT:
			this.px = (this.dw - this.zw) * 0.5;
			this.py = 0;
			break;
		case CENTER:
		case BASELINE_CENTER:
			this.px = 0;
			this.py = 0;
			break;
		case CENTER_RIGHT:
		case BASELINE_RIGHT:
			this.px = (this.zw - this.dw) * 0.5;
			this.py = 0;
			break;
		case BOTTOM_LEFT:
			this.px = (this.dw - this.zw) * 0.5;
			this.py = (this.zh - this.dh)  * 0.5;
			break;
		case BOTTOM_CENTER:
			this.px = 0;
			this.py = (this.zh - this.dh)  * 0.5;
			break;
		case BOTTOM_RIGHT:
			this.px = (this.zw - this.dw) * 0.5;
			this.py = (this.zh - this.dh)  * 0.5;
			break;
		default:
			return;
		}
		this.coordinate();
	}
	public double getPanX() {
		return this.px;
	}
	public double getPanY() {
		return this.py;
	}
	/**
	 * With fit, zoom and pan are reset. Otherwise both are kept and the pan is only re-clamped to
	 * the new size.
	 */
	public void resize(double w/** destination width */, double h, /** destination height */
			boolean fit, /* Fit to Coordinate */ 
			boolean fitVertOnly) { /* Always fit vertically */
		this.dw = Math.max(0, w);
		this.dh = Math.max(0, h);
		this.dhpw = (this.dw == 0) ? 0 : this.dh / this.dw;
		if (fit) this.fit(fitVertOnly); else this.coordinate();
	}

	/**
	 * <pre>
	 * 배율과 이미지 크기로 뷰포트(드로잉 영역) 계산
	 * </pre> 
	 */
	private void coordinate() {
		// Must run after every change of zoom, pan, source or destination size. It derives zw/zh
		// and vw/vh, clamps the pan, then computes vx/vy from the clamped pan. vw/vh are the
		// source pixels visible on screen: dw 800 at zoom 0.8 shows 1000.
		this.zw = this.z * this.ow;
		this.zh = this.z * this.oh;
		// z is 0 only when MIN_ZOOM is set to 0 or less.
		if (this.z != 0) {
			this.vw = Math.max(0, this.dw / this.z);
			this.vh = Math.max(0, this.dh / this.z);
		}
		else {
			this.vw =  0;
			this.vh =  0;
		}
		
		final double L = Math.max(0, Math.min(1, this.PANNING_LIMIT)); // 0 부터 1 사이로 한곗값 제한
		// Caps the required visible fraction at dw/zw. For an image 20 screens wide, only 5% (one
		// full screen) must stay visible, so the pan range does not become empty.
		final double Lx = this.zw > 0 ? Math.min(L, dw / this.zw) : 0; // 가로 한곗값 계산
		final double Ly = this.zh > 0 ? Math.min(L, dh / this.zh) : 0; // 세로 한곗값 계산
	
		// Bounds of the image's left and top screen edge. Example: zw 800, dw 800, L 0.1 keep the
		// left edge in [-720, 720], so at least 80 px stay visible.
		final double xLmin = -(1 - Lx) * this.zw;
		final double xLmax = this.dw - Lx * this.zw;
		final double yTopMin = -(1 - Ly) * this.zh;
		final double yTopMax = this.dh - Ly * this.zh;
		
		double pxA, pxB;
		// Turns edge bounds into pan bounds per anchor. The screen left edge is dw - zw - px for
		// Right, -px for Left and (dw - zw)/2 - px otherwise, matching the vx formulas below. In
		// the example the centred anchor gives px in [-720, 720].
		if (coordAnchor == DicomEnums.COORD_ANCHOR.Right) {
			 pxA = dw - this.zw - xLmin;
			 pxB = dw - this.zw - xLmax;
		}
		else if (coordAnchor == DicomEnums.COORD_ANCHOR.Left) {
			pxA = - xLmin;
			pxB = - xLmax;
		}
		else {
			 pxA = (dw - this.zw) / 2 - xLmin;
			 pxB = (dw - this.zw) / 2 - xLmax;
		}
		double minPx = Math.min(pxA, pxB);
		double maxPx = Math.max(pxA, pxB);
		
		double pyA = (dh - this.zh) / 2 - yTopMin;
		double pyB = (dh - this.zh) / 2 - yTopMax;
		double minPy = Math.min(pyA, pyB);
		double maxPy = Math.max(pyA, pyB);
		
		// Clamping before vx/vy are computed keeps the viewport consistent with the stored pan.
		if(this.px < minPx) this.px = minPx;
		if(this.px > maxPx) this.px = maxPx;
		
		if(this.py < minPy) this.py = minPy;
		if(this.py > maxPy) this.py = maxPy;
		
		// 팬 위치를 반영한 뷰포트 시작 위치
		if (coordAnchor == DicomEnums.COORD_ANCHOR.Right) {
			vx = ((this.zw - this.dw + this.px) / this.z);
		}
		else if (coordAnchor == DicomEnums.COORD_ANCHOR.Left) {
			vx = (this.px / this.z);
		}
		else {
			vx = (((this.zw - this.dw) / 2 + this.px) / this.z);
		}
		// The anchor affects only the horizontal axis. Example: zh 400, dh 800, z 0.8, py 0 gives
		// vy -250, so the image is drawn 200 px below the screen top.
		vy = (((this.zh - this.dh) / 2 + this.py) / this.z);
	}

	// dRotateDeg : 완성된 이미지를 회전할 때는 1같은건에서 시작지점의 반시계방향이므로 부호가 반대가 된다.
	private static Point rotateAroundPt(Point ptCenter, Point ptSource, double dRotateDeg) {
		// Returns null for a null argument. Rotation assumes y pointing down, so a positive angle
		// turns clockwise on screen: (1,0) about the origin by 90 degrees becomes about (0,1).
		if (ptCenter == null || ptSource == null) return null;

		// process the point for testing
		double dRotateRad = Math.toRadians(dRotateDeg);
		
		double x1 = ptSource.x - ptCenter.x;
		double y1 = ptSource.y - ptCenter.y;

		// Rotate the point to compensate for the rotation of the rectangle           
		double x2 = x1 * Math.cos(dRotateRad) - y1 * Math.sin(dRotateRad);
		double y2 = x1 * Math.sin(dRotateRad) + y1 * Math.cos(dRotateRad);
		
		// Translate back
		x2 += ptCenter.x;
		y2 += ptCenter.y; 
		
		return new Point(x2, y2);
	}
	
	/**
	 * Screen to source: undo zoom and viewport offset, then rotate back by -90 per step around the
	 * source centre. Example: 1000x500 at zoom 0.8 on 800x800, with no pan and no rotation, maps
	 * screen (400,400) to (500,250).
	 */
	public Point dst2src(double x, double y, int iRotate90Count) {
		// 전제조건 : '화면 특정 위치의 픽셀 좌표를 원본 이미지 기준의 픽셀 좌표로 변환하기'를 원한다'
		double sx = x / this.z + this.vx;
		double sy = y / this.z + this.vy;
		double dRotateDeg = -(iRotate90Count * 90.0);
		return rotateAroundPt(new Point(this.ow/2, this.oh/2), new Point(sx, sy), dRotateDeg);
	}
	public Point src2dst(double x, double y, int iRotate90Count) {
		// 전제조건 : '원본 이미지 기준의 픽셀 좌표를 화면 특정 위치의 픽셀 좌표로 변환하기'를 원한다'
		double dRotateDeg = iRotate90Count * 90.0;
		// Inverse of dst2src: rotate first, then apply the viewport offset and zoom. Both points
		// passed are non-null, so sr is never null.
		Point sr = rotateAroundPt(new Point(ow/2, oh/2), new Point(x, y), dRotateDeg);
		double dx = (sr.x - this.vx) * this.z;
		double dy = (sr.y - this.vy) * this.z;
		return new Point(dx, dy);
	}
	/**
	 * Equals vx + vw when the anchor is neither Left nor Right, capped at ow.
	 */
	public double getSrcRight() {
		double w = ((zw + dw)/2 + px) / z;
		return Math.min(w, this.ow);
	}
	public double getSrcBottom() {
		double h = ((zh + dh)/2 + py) / z;
		return Math.min(h, this.oh);
	}
	public boolean isEnforceFitMinZoom() {
		return enforceFitMinZoom;
	}
	public void setEnforceFitMinZoom(boolean enforceFitMinZoom) {
		this.enforceFitMinZoom = enforceFitMinZoom;
	}
	public double getMaxZoom() {
		return MAX_ZOOM;
	}
	/**
	 * The new limit applies from the next zoom or fit call; the current zoom is not re-clamped.
	 */
	public void setMaxZoom(double maxZoom) {
		this.MAX_ZOOM = maxZoom;
	}
	public double getMinZoom() {
		return MIN_ZOOM;
	}
	public void setMinZoom(double minZoom) {
		this.MIN_ZOOM = minZoom;
	}
	public double getPanningLimit() {
		return this.PANNING_LIMIT;
	}
	/**
	 * 팬닝 시 컨텐츠가 화면 안에 어느정도 남아 있어야 하는지 지정
	 * @param panningLimit 0~1, 0은 전부 나갈 수 있음, 1은 전혀 못나감.
	 */
	public void setPanningLimit(double panningLimit) {
		// Stored as given and limited to 0..1 only inside coordinate(); the pan is re-clamped on
		// the next recomputation.
		this.PANNING_LIMIT = panningLimit;
	}
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Shallow copy. All state is primitive or enum except the logger, which the copies share.
		return super.clone();
	}
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("org(").append(this.ow).append(":").append(this.oh).append(")");
		sb.append(", viewport(").append(this.vx).append(",").append(this.vy).append(",").append(this.vw).append(":").append(this.vh).append(")");
		sb.append(", pan(").append(this.px).append(",").append(this.py).append(")");
		sb.append(", zoom(").append(this.z).append(")");
		sb.append(", dest(").append(this.dw).append(":").append(this.dh).append(")");
		sb.append(this.isSuitableFitHor() ? ", hor" : ", ver");
		return sb.toString();
	}
}
