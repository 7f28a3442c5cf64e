package elbelor.geom;

import java.io.Serializable;

public class Size implements Serializable {
	private static final long serialVersionUID = 1L;

	public double width = 0;
	public double height = 0;

	public Size(double w, double h) {
		this.width = w;
		this.height = h;
	}

	@Override
	public String toString() {
		return String.format("%.1fx%.1f", width, height);
	}
}
