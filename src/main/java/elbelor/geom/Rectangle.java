package elbelor.geom;

import java.io.Serializable;

import elbelor.util.core.NumberUtil;

public class Rectangle implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	public double x = 0;
	public double y = 0;
	public double w = 0;
	public double h = 0;
	
	public Rectangle(double x, double y, double w, double h) {
		this.resize(x, y, w, h);
	}
	
	public Rectangle(Rectangle ref) {
		this.resize(ref.x, ref.y, ref.w, ref.h);
	}
	
	/** 
	 * <pre>
	 * 입력된 사각형을 이웃한 가로/세로 거리만큼의 간격만큼 확대한 사각형을 반환한다.
	 * 
	 * dGapX, dGapY : 사방을 확대할 크기. 0이면 크기의 변화가 없고 1이면 사방 1픽셀 크기 확대
	 * </pre>
	 * */
	public static Rectangle Inflate(Rectangle rc, double dGapX, double dGapY) {
		// Returns a new rectangle and leaves rc unchanged. A negative gap shrinks it and can make
		// w or h negative. Example: (10,10,4,4) with gaps 1,2 gives (9,8,6,8).
		final double dX = rc.x-dGapX;
		final double dY = rc.y-dGapY;
		final double dW = rc.w+(dGapX * 2);
		final double dH = rc.h+(dGapY * 2); 
		return new Rectangle(dX, dY, dW, dH);
	}
	
	// Drawing 시 입력 크기값이 음수일 수 있는 상태의 사각형을 실제 이미지 처리할 때 사용하는 다른 사각형의 형태로 수정한다.
	public static Rectangle getRcCorrection(Rectangle rc) {
		// 사각형이 정상인 상태
		// x,y가 항상 좌상단
		// w,h가 항상 사각형의 너비/높이
		double dX = rc.x;
		// Example: (10,10,-4,6) becomes (6,10,4,6); the covered area is unchanged.
		double dY = rc.y;
		double dW = rc.w;
		double dH = rc.h;
		// 가로 벡터가 음의 방향일 때
		if (dW < 0) {
			dX += dW;
			dW *= -1;
		}
		// 세로 벡터가 음의 방향일 때
		if (dH < 0) {
			dY += dH;
			dH *= -1;
		}
		return new Rectangle(dX, dY, dW, dH);
	}
	
	/**
	 * 입력 사각형이 cropArea 사각형 영역에 맞춰 잘려진 사각형을 구한다.
	 * @param sourceRc 자르려는 기준 영역
	 * @param cropArea 적용할 크롭 영역
	 * @return 크롭 영역 안으로 제한된 사각형
	 */
	public static Rectangle getCroppedRC(final Rectangle sourceRc, final Rectangle cropArea) {
		double l = sourceRc.x;					// 자를 대상 사각형 왼쪽 변
		double r = sourceRc.x + sourceRc.w;	// 자를 대상 사각형 오른쪽 변
		double t = sourceRc.y;					// 자를 대상 사각형 윗쪽 변
		double b = sourceRc.y + sourceRc.h;	// 자를 대상 사각형 아래쪽 변
		final double cropl = cropArea.x;				// 자르는 기준 사각형 왼쪽 변
		final double cropr = cropArea.x + cropArea.w;	// 자르는 기준 사각형 오른쪽 변
		final double cropt = cropArea.y;				// 자르는 기준 사각형 윗쪽 변
		final double cropb = cropArea.y + cropArea.h;	// 자르는 기준 사각형 아래쪽 변
		
		// Each edge is limited to the crop range on its own. A source lying outside the crop
		// collapses to zero width or height on the crop border.
		l = NumberUtil.clamp(cropl, l, cropr);
		r = NumberUtil.clamp(cropl, r, cropr);
		t = NumberUtil.clamp(cropt, t, cropb);
		b = NumberUtil.clamp(cropt, b, cropb);
	
		// The correction handles a source with negative width or height, whose edges arrive
		// swapped.
		return getRcCorrection(new Rectangle(l, t, r-l, b-t));
	}
	
	/**
	 * Right before left gives a negative width; no correction is applied.
	 */
	public static Rectangle fromCorners(double left, double top, double right, double bottom) {
		return new Rectangle(left, top, right - left, bottom - top);
	}
	
	public void resize(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	//주어진 디스플레이 좌표가 사각형 안에 있는지 검사한다. 
	public boolean ptInRc(double dx, double dy) {
		// Half-open like Point.ptInRc; with negative w or h no point is inside.
		return (dx >= this.x && dx < this.x + this.w && dy >= this.y && dy < this.y + this.h);
	}
	/**
	 * ptToOut and ptToIn are inverses: with x=5, relative (2,3) maps out to (7, y+3) and back.
	 */
	public Point ptToOut(double px, double py) {// input is relative
		return new Point(this.x + px, this.y + py);
	}
	public Point ptToIn(double px, double py) {// input is absolute
		return new Point(px - this.x, py - this.y);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public String toString() {
		// The casts truncate toward zero, so 2.9 prints as 2 and -2.9 as -2.
		return String.format("(%d,%d) w=%d, h=%d", (int)this.x, (int)this.y, (int)this.w, (int)this.h);
	}
	
	@Override
	public boolean equals(Object obj) {
		// 같다<->다르다 판단을 위한 minute 판단 기준
		final double epsilon = 0.000001;
		// Each of the four fields must match within 1e-6. Any non-Rectangle, including null, is
		// unequal.
		if (obj instanceof Rectangle) {
			Rectangle otherRc = (Rectangle) obj;
			if (NumberUtil.doubleEquals(this.x, otherRc.x, epsilon) == false) {
				return false;
			}
			if (NumberUtil.doubleEquals(this.y, otherRc.y, epsilon) == false) {
				return false;
			}
			if (NumberUtil.doubleEquals(this.w, otherRc.w, epsilon) == false) {
				return false;
			}
			if (NumberUtil.doubleEquals(this.h, otherRc.h, epsilon) == false) {
				return false;
			}
			return true;
		}
		return false;
	}
	
	/** 
	 * <pre>
	 * 사각형을 이웃한 가로/세로 거리만큼의 간격만큼 확대한다.
	 * 사각형의 중심 위치는 그대로 유지된다.
	 * 
	 * dGapX, dGapY : 사방을 확대할 크기. 0이면 크기의 변화가 없고 1이면 사방 1픽셀 크기 확대
	 * </pre>
	 * */
	public void Inflate(double dGapX, double dGapY) {
		// Changes this rectangle in place, unlike the static Inflate.
		this.x -= dGapX;
		this.y -= dGapY;
		this.w += (dGapX * 2);
		this.h += (dGapY * 2); 
	}
}
