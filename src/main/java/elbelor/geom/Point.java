/*
 * A plain mutable 2D point with public coordinates, a static Euclidean distance helper and a
 * half-open rectangle containment test; it clones and serializes by the default shallow
 * mechanisms.
 */
package elbelor.geom;

import java.io.Serializable;

public class Point implements Cloneable, Serializable {
	private static final long serialVersionUID = 1L;
	
	public double x = 0;
	public double y = 0;
	
	public Point() {}
	public Point(double a, double b) {
		this.x = a;
		this.y = b;
	}
	
	//두점 사이의 거리를 계산해준다.
	public static double distance(Point pt1, Point pt2) {
		double dx = Math.abs(pt1.x-pt2.x);
		double dy = Math.abs(pt1.y-pt2.y);
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	//주어진 디스플레이 좌표가 사각형 안에 있는지 검사한다. 
	public boolean ptInRc(double dx, double dy, double dw, double dh) {
		// Left and top edges count as inside, but right and bottom edges do not: with dx=0 and
		// dw=10, x=10 is outside.
		return (this.x >= dx && this.x < dx+dw && this.y >= dy && this.y < dy+dh);
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
	
	@Override
	public String toString() {
		return String.format("%.1f,%.1f", x, y);
    }
}
