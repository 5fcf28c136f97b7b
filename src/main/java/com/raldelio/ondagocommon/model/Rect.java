/*
 * Axis-aligned rectangle kept as four mutable double edges, with height taken as bottom minus top.
 * It serves as a BBox by mapping minX, minY, maxX and maxY to left, top, right and bottom. The
 * geometric operations build their results through create(x, y, w, h) and leave this instance
 * unchanged. equals and hashCode compare the exact bit pattern of every edge.
 */
package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.gis.BBox;

import java.io.Serializable;

@Deprecated
public class Rect implements Serializable, BBox {

	private static final long serialVersionUID = 1L;

	private double top;
	private double right;
	private double bottom;
	private double left;
	
	public Rect(){}
	
	/**
	 * Arguments run top, right, bottom, left, unlike create and asBBox, so swapping them silently
	 * yields a different rectangle.
	 */
	public Rect(double top, double right, double bottom, double left) {
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.left = left;
	}
	
	public double getTop() {
		return top;
	}
	public void setTop(double top) {
		this.top = top;
	}
	public double getRight() {
		return right;
	}
	public void setRight(double right) {
		this.right = right;
	}
	public double getBottom() {
		return bottom;
	}
	public void setBottom(double bottom) {
		this.bottom = bottom;
	}
	public double getLeft() {
		return left;
	}
	public void setLeft(double left) {
		this.left = left;
	}
	
	public double getWidth() {
		return right - left;
	}
	
	public double getHeight() {
		return bottom - top;
	}
	
	@Override
	public String toString() {
		// Prints origin and size, not the four edges: left 2, top 3, right 10, bottom 5 prints as
		// Rect(2.0, 3.0, 8.0, 2.0).
		return "Rect(" + left + ", " + top + ", " + getWidth() + ", " + getHeight() + ")";
	}
	
	/**
	 * Clamps each edge of this rectangle to the other's, and other must be non-null. Disjoint
	 * rectangles give a negative width or height rather than null: horizontal spans 0..10 and
	 * 20..30 give left 20, right 10 and width -10.
	 */
	public Rect intersection(Rect other) {
		double l1 = left, r1 = left + getWidth(), t1 = top, b1 = top + getHeight();
		double l2 = other.left, r2 = other.left + other.getWidth(), t2 = other.top, b2 = other.top + other.getHeight();
		
		if(l1 < l2) l1 = l2;
		if(t1 < t2) t1 = t2;
		
		if(r1 > r2) r1 = r2;
		if(b1 > b2) b1 = b2;
		// width and height of the overlap, fractions kept
		double width = r1 - l1;
		double height = b1 - t1;
		// Values below Integer.MIN_VALUE are raised to it.
		if(width < Integer.MIN_VALUE) width = Integer.MIN_VALUE;
		if(height < Integer.MIN_VALUE) height = Integer.MIN_VALUE;
		return Rect.create(l1, t1, width, height);
	}
	
	/**
	 * Edges that only touch count as intersecting, because the tests use strict greater-than: a
	 * right edge of 10 against a left edge of 10 returns true. A null argument yields false.
	 */
	public boolean intersects(Rect other) {
		if(other == null) return false;
		
		if(this.left > other.right || other.left > this.right || this.top > other.bottom || other.top > this.bottom) {
			return false;			
		}
		return true;
	}
	
	/**
	 * A null argument yields a copy of this rectangle; otherwise the result is the smallest
	 * rectangle covering both.
	 */
	public Rect union(Rect other) {
		if(other == null) {
			return Rect.create(left, top, getWidth(), getHeight());
		}
		
		double newleft = Math.min(this.left, other.left);	
		double newtop = Math.min(this.top, other.top);
		double newright = Math.max(this.right, other.right);
		double	newbottom = Math.max(this.bottom, other.bottom);		
		return new Rect(newtop, newright, newbottom, newleft);
	}
	
	/**
	 * Inclusive on every edge, so a rectangle contains itself; a null argument yields false.
	 */
	public boolean contains(Rect other) {
		if(other == null) return false;
		
		if(this.left <= other.left && this.right >= other.right && this.top <= other.top && this.bottom >= other.bottom) {
			return true;
		}
		return false;
	}
	
	public boolean contains(Point pt) {
		if(pt == null) return false;
		
		if(this.left <= pt.x && this.right >= pt.x && this.top <= pt.y && this.bottom >= pt.y) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(bottom);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(left);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(right);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(top);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Rect other = (Rect) obj;
		if (Double.doubleToLongBits(bottom) != Double.doubleToLongBits(other.bottom)) return false;
		if (Double.doubleToLongBits(left) != Double
				.doubleToLongBits(other.left)) return false;
		if (Double.doubleToLongBits(right) != Double
				.doubleToLongBits(other.right)) return false;
		if (Double.doubleToLongBits(top) != Double
				.doubleToLongBits(other.top)) return false;
		return true;
	}

	/**
	 * Scales about (0,0), not about the centre: left 2, top 4, width 3, height 1 with factor 2
	 * gives left 4, top 8, width 6, height 2.
	 */
	public Rect scale(float factor) {
		double newLeft = left * factor;
		double newTop = top * factor;
		double newWidth = getWidth() * factor;
		double newHeight = getHeight() * factor;
		return Rect.create(newLeft, newTop, newWidth, newHeight);
	}

	/**
	 * Grows each side by value, so the width gains 2 * value: edges 0..10 with value 1 become
	 * -1..11. A negative value shrinks the rectangle.
	 */
	public Rect expand(double value) {
		return Rect.create(left - value, top - value, getWidth() + 2 * value, getHeight() + 2 * value);
	}

	/**
	 * The BBox accessors and setters share the edge fields, so setMinX and setLeft change the same
	 * value.
	 */
	@Override
	public double minX() {
		return left;
	}
	@Override
	public double minY() {
		return top;
	}
	@Override
	public double maxX() {
		return right;
	}
	@Override
	public double maxY() {
		return bottom;
	}
	@Override
	public void setMinX(double minX) {
		this.left = minX;
	}
	@Override
	public void setMinY(double minY) {
		this.top = minY;
	}
	@Override
	public void setMaxX(double maxX) {
		this.right = maxX;
	}
	@Override
	public void setMaxY(double maxY) {
		this.bottom = maxY;
	}

	public static Rect asBBox(double minX, double minY, double maxX, double maxY) {
		return new Rect(minY, maxX, maxY, minX);
	}

	/**
	 * pt0 supplies left and top, pt1 supplies right and bottom; their order is not checked.
	 */
	public static Rect create(Point pt0, Point pt1) {
		return new Rect(pt0.y, pt1.x, pt1.y, pt0.x);
	}

	public static Rect create(Point pt, Size sz) {
		return new Rect(pt.y, pt.x + sz.width, pt.y + sz.height, pt.x);
	}

	public static Rect create(double x, double y, double w, double h) {
		Rect r = new Rect();
		r.left = x;
		r.top = y;
		r.right = x + w;
		r.bottom = y + h;
		return r;
	}

}
