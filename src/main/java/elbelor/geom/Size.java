/*
 * Mutable width and height pair of doubles, serializable, printed with one decimal, for example
 * 12.0x3.5.
 */
package elbelor.geom;

import java.io.Serializable;

public class Size implements Serializable {
	private static final long serialVersionUID = 1L;

	public double w = 0;
	public double h = 0;

	public Size(double w, double h) {
		this.w = w;
		this.h = h;
	}

	@Override
	public String toString() {
		return String.format("%.1fx%.1f", w, h);
	}
}
