/*
 * Stores one path drawing step as an int type plus up to three points, with value equality over
 * all four fields.
 */
package com.raldelio.ondagocommon.model;

import java.io.Serializable;

public class BezierPathCommand implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * The type codes run from 0 to 4, but the constructors accept any int and never check it
	 * against these codes.
	 */
	public static final int TYPE_MOVE_TO_POINT = 0;
	public static final int TYPE_ADD_LINE_TO_POINT = 1;
	public static final int TYPE_ADD_QUAD_CURVE_TO_POINT = 2;
	public static final int TYPE_ADD_CURVE_TO_POINT = 3;
	public static final int TYPE_CLOSE_PATH = 4;
	private int type;
	private Point point;
	private Point controlPoint1;
	private Point controlPoint2;
	
	/**
	 * Each constructor chains to the one with one fewer argument and then sets one more point, so
	 * any point not passed stays null; for example, new BezierPathCommand(TYPE_CLOSE_PATH) leaves
	 * all three points null.
	 */
	public BezierPathCommand(int type){
		this.type = type;
	}
	public BezierPathCommand(int type, Point point){
		this(type);
		this.point = point;
	}
	
	public BezierPathCommand(int type, Point point, Point controlPoint){
		this(type, point);
		this.controlPoint1 = controlPoint;
	}
	
	public BezierPathCommand(int type, Point point, Point controlPoint1, Point controlPoint2){
		this(type, point, controlPoint1);
		this.controlPoint2 = controlPoint2;
	}
	
	public int getType() {
		return type;
	}
	public Point getPoint() {
		return point;
	}
	public Point getControlPoint1() {
		return controlPoint1;
	}

	public Point getControlPoint2() {
		return controlPoint2;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((controlPoint1 == null) ? 0 : controlPoint1
						.hashCode());
		result = prime
				* result
				+ ((controlPoint2 == null) ? 0 : controlPoint2
						.hashCode());
		result = prime * result
				+ ((point == null) ? 0 : point.hashCode());
		result = prime * result
				+ type;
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
		BezierPathCommand other = (BezierPathCommand) obj;
		if (controlPoint1 == null) {
			if (other.controlPoint1 != null)
				return false;
		} else if (!controlPoint1.equals(other.controlPoint1))
			return false;
		if (controlPoint2 == null) {
			if (other.controlPoint2 != null)
				return false;
		} else if (!controlPoint2.equals(other.controlPoint2))
			return false;
		if (point == null) {
			if (other.point != null)
				return false;
		} else if (!point.equals(other.point))
			return false;
		if (type != other.type)
			return false;
		return true;
	}

	
}
