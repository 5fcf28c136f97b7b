package com.raldelio.ondagocommon.model;

import java.io.Serializable;

/**
 * A 2D point in screen, map or tile coordinates. The fields are public because callers read and
 * write them directly.
 */
public class Point implements Serializable {

	private static final long serialVersionUID = 1L;

	public double x;
	public double y;

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * For Kotlin callers passing whole pixel values, which Kotlin does not widen to double.
	 */
	public Point(int x, int y) {
		this((double) x, (double) y);
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	/**
	 * Moves this point in place by dx, dy.
	 */
	public void offset(double dx, double dy) {
		this.x += dx;
		this.y += dy;
	}

	/**
	 * @return a new point p1 + p2; neither argument is changed.
	 */
	public static Point add(Point p1, Point p2) {
		return new Point(p1.x + p2.x, p1.y + p2.y);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(x);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(y);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Point other = (Point) obj;
		if (Double.doubleToLongBits(x) != Double.doubleToLongBits(other.x))
			return false;
		if (Double.doubleToLongBits(y) != Double.doubleToLongBits(other.y))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Point(" + x + ", " + y + ")";
	}

}
