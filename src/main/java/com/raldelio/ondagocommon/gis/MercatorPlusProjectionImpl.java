/*
 * Converts between map points and geographic locations by building, on each call, a local Mercator
 * fit from the reference points around the target, then optionally rotating and shifting the
 * result. The base class's getAreaReferences supplies the candidate references for the target.
 * They are sorted by distance, and the nearest one on each side forms the corner pair handed to
 * MercatorProjectionImpl. locationToPoint applies the fit, then rotation about anchor, then the
 * offset; pointToLocation undoes the offset and rotation before choosing references, so references
 * are always picked in unrotated coordinates. No fit is kept between calls.
 */
package com.raldelio.ondagocommon.gis;

import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.Point;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.model.gis.ReferenceArea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MercatorPlusProjectionImpl extends BaseWithReferenceAreaProjectionImpl {

	/**
	 * Degrees of rotation about anchor; zero switches off both rotation and offset.
	 */
	private float rotation;
	/**
	 * Pivot of the rotation; when null, neither rotation nor offset is applied.
	 */
	private Point anchor;
	/**
	 * Shift applied after rotation, with effect only when anchor is set and rotation is non-zero.
	 */
	private Point offset;

	public MercatorPlusProjectionImpl(List<ReferenceArea> referenceAreas, List<Reference> referencePoints, float rotation,
			Point anchor, Point offset) {
		super(referenceAreas, referencePoints);
		this.rotation = rotation;
		// Anchor and offset are copied into new Points, so later changes to the caller's objects
		// do not alter this projection; null stays null.
		this.anchor = anchor != null ? new Point(anchor.x, anchor.y) : null;
		this.offset = offset != null ? new Point(offset.x, offset.y) : null;
	}

	private MapProjectionImpl createProjection(Reference topRef, Reference leftRef, Reference bottomRef,
			Reference rightRef) {

		// Each corner takes x and longitude from the side reference and y and latitude from the
		// top or bottom reference. E.g. topRef at point (50, 10) with latitude 52.1 and leftRef at
		// (5, 40) with longitude 4.3 give a top-left corner of point (5, 10) at location (52.1,
		// 4.3).
		Point projTopLeftPoint = new Point(leftRef.point.x, topRef.point.y);
		Location projTopLeftLocation = new Location(topRef.location.latitude, leftRef.location.longitude);

		Point projBottomRightPoint = new Point(rightRef.point.x, bottomRef.point.y);
		Location projBottomRightLocation = new Location(bottomRef.location.latitude, rightRef.location.longitude);

		// MercatorProjectionImpl fits x from the two longitudes and y from the two latitudes of
		// these corners.
		return new MercatorProjectionImpl(projTopLeftPoint, projTopLeftLocation, projBottomRightPoint,
				projBottomRightLocation);
	}

	private MapProjectionImpl createProjectionForPoint(Point targetPoint) {
		ArrayList<Reference> refs = getReferencesForPoint(targetPoint);
		// The point lookup lists its smaller-y pick first. World y shrinks as latitude grows in
		// MercatorProjectionImpl, so this pick sits on the same side as topRef.
		return createProjection(refs.get(0), refs.get(1), refs.get(2), refs.get(3));
	}

	private MapProjectionImpl createProjectionForLocation(Location targetLocation) {
		ArrayList<Reference> refs = getReferencesForLocation(targetLocation);
		// The location lookup lists its higher-latitude pick first, which matches topRef directly.
		return createProjection(refs.get(0), refs.get(1), refs.get(2), refs.get(3));
	}

	private ArrayList<Reference> getReferencesForPoint(final Point targetPoint) {

		// The candidate list is copied before sorting, so the list returned by the base class is
		// not reordered.
		List<Reference> areaReferences = getAreaReferences(new PointIsInArea(), targetPoint);

		ArrayList<Reference> sortedReferences = new ArrayList<Reference>(areaReferences);
		// Sorts nearest first by straight-line pixel distance; Collections.sort is stable, so
		// equally distant references keep their area order.
		Collections.sort(sortedReferences, new Comparator<Reference>() {
			@Override
			public int compare(Reference r1, Reference r2) {
				double d1 = Math.sqrt(Math.pow(r1.point.x - targetPoint.x, 2) + Math.pow(r1.point.y - targetPoint.y, 2));
				double d2 = Math.sqrt(Math.pow(r2.point.x - targetPoint.x, 2) + Math.pow(r2.point.y - targetPoint.y, 2));
				if (d1 < d2) {
					return -1;
				} else if (d1 > d2) {
					return 1;
				}
				return 0;
			}
		});

		Reference bottomReference = null;
		Reference leftReference = null;
		Reference topReference = null;
		Reference rightReference = null;
		// With no candidates, no loop runs and all four picks stay null.
		int numToSearch = sortedReferences.size();
		// Walks outward from the nearest reference, taking the first at or below the target's y as
		// bottom, otherwise the first at or above as top, and likewise left and right on x. The
		// else-if stops one reference from filling two opposite sides in one pass. E.g. a
		// reference exactly level in y becomes bottom if bottom is still free.
		for (int i = 0 ; i < numToSearch ; i++) {

			Reference reference = sortedReferences.get(i);

			if (bottomReference == null && reference.point.y <= targetPoint.y) {
				bottomReference = reference;
			} else if (topReference == null && reference.point.y >= targetPoint.y) {
				topReference = reference;
			}

			if (leftReference == null && reference.point.x <= targetPoint.x) {
				leftReference = reference;
			} else if (rightReference == null && reference.point.x >= targetPoint.x) {
				rightReference = reference;
			}

			if (bottomReference != null
					&& leftReference != null
					&& topReference != null
					&& rightReference != null) {
				break;
			}
		}

		// A side with no candidate gets the nearest reference that is not the opposite pick, so
		// with two or more candidates each axis still uses two different references.
		if (bottomReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != topReference) {
					bottomReference = reference;
					break;
				}
			}
		}
		if (leftReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != rightReference) {
					leftReference = reference;
					break;
				}
			}
		}
		if (topReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != bottomReference) {
					topReference = reference;
					break;
				}
			}
		}
		if (rightReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != leftReference) {
					rightReference = reference;
					break;
				}
			}
		}

		ArrayList<Reference> refs = new ArrayList<Reference>();
		refs.add(new Reference(bottomReference));
		refs.add(new Reference(leftReference));
		refs.add(new Reference(topReference));
		refs.add(new Reference(rightReference));
		return refs;
	}

	private ArrayList<Reference> getReferencesForLocation(final Location targetLocation) {

		// Same selection as getReferencesForPoint, but on latitude and longitude.
		List<Reference> areaReferences = getAreaReferences(new LocationIsInArea(), targetLocation);

		ArrayList<Reference> sortedReferences = new ArrayList<Reference>(areaReferences);
		Collections.sort(sortedReferences, new Comparator<Reference>() {
			@Override
			public int compare(Reference r1, Reference r2) {
				// Degrees of longitude and latitude are weighted equally, as if planar.
				double d1 = Math.sqrt(Math.pow(r1.location.longitude - targetLocation.longitude, 2) + Math.pow(r1.location.latitude - targetLocation.latitude, 2));
				double d2 = Math.sqrt(Math.pow(r2.location.longitude - targetLocation.longitude, 2) + Math.pow(r2.location.latitude - targetLocation.latitude, 2));
				if (d1 < d2) {
					return -1;
				} else if (d1 > d2) {
					return 1;
				}
				return 0;
			}
		});

		Reference bottomReference = null;
		Reference leftReference = null;
		Reference topReference = null;
		Reference rightReference = null;
		int numToSearch = sortedReferences.size();
		for (int i = 0 ; i < numToSearch ; i++) {

			Reference reference = sortedReferences.get(i);

			// Top is tested before bottom here, so a reference exactly on the target's latitude
			// becomes top.
			if (topReference == null && reference.location.latitude >= targetLocation.latitude) {
				topReference = reference;
			} else if (bottomReference == null && reference.location.latitude <= targetLocation.latitude) {
				bottomReference = reference;
			}

			if (leftReference == null && reference.location.longitude <= targetLocation.longitude) {
				leftReference = reference;
			} else if (rightReference == null && reference.location.longitude >= targetLocation.longitude) {
				rightReference = reference;
			}

			if (topReference != null
					&& leftReference != null
					&& bottomReference != null
					&& rightReference != null) {
				break;
			}
		}

		// Fallbacks mirror the point version: the nearest reference other than the opposite pick.
		if (topReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != bottomReference) {
					topReference = reference;
					break;
				}
			}
		}
		if (leftReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != rightReference) {
					leftReference = reference;
					break;
				}
			}
		}
		if (bottomReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != topReference) {
					bottomReference = reference;
					break;
				}
			}
		}
		if (rightReference == null) {
			for (int i = 0 ; i < numToSearch ; i++) {
				Reference reference = sortedReferences.get(i);
				if (reference != leftReference) {
					rightReference = reference;
					break;
				}
			}
		}

		// Ordered top, left, bottom, right to match createProjection's parameters.
		ArrayList<Reference> refs = new ArrayList<Reference>();
		refs.add(new Reference(topReference));
		refs.add(new Reference(leftReference));
		refs.add(new Reference(bottomReference));
		refs.add(new Reference(rightReference));
		return refs;
	}

	@Override
	public Point locationToPoint(Location location) {
		// The local fit is chosen from the location itself, before any rotation.
		Point pointUntransformed = createProjectionForLocation(location).locationToPoint(location);
		// Rotation and offset act only together; with a null anchor or zero rotation the offset is
		// ignored too.
		if (anchor == null || rotation == 0) {
			return pointUntransformed;
		} else {
			Point rotated = rotatePoint(pointUntransformed, rotation, anchor);
			if (offset != null) {
				// The offset is applied negated after rotation; pointToLocation applies it
				// positively before rotating back, so the two steps are reversed in opposite
				// order.
				rotated.offset(-offset.x, -offset.y);
			}
			return rotated;
		}
	}

	@Override
	public Location pointToLocation(Point point) {
		// Works on a copy so the caller's point is not shifted in place.
		Point untransformedPoint = new Point(point.x, point.y);
		if (anchor != null && rotation != 0) {
			if (offset != null) {
				untransformedPoint.offset(offset.x, offset.y);
			}
			// Rotating by the negated angle about the same anchor inverts locationToPoint's
			// rotation, up to the float rounding of rotatePoint.
			untransformedPoint = rotatePoint(untransformedPoint, -rotation, anchor);
		}
		// References are picked around the unrotated point, the same space locationToPoint picks
		// them in.
		return createProjectionForPoint(untransformedPoint).pointToLocation(untransformedPoint);
	}

	@Override
	public double rotationFromNorthAtLocation(Location location) {
		Point centerPoint = locationToPoint(location);
		// Steps 0.0001 degrees north and sends both locations through the full transform, so the
		// angle includes rotation and each location's own local fit.
		Point northPoint = locationToPoint(new Location(location.getLatitude() + 0.0001, location.getLongitude()));
		double dx = northPoint.x - centerPoint.x;
		double dy = northPoint.y - centerPoint.y;
		// atan2 gives the clockwise angle from screen up in -180..180 and negatives are shifted by 360,
		// so the result lies in 0..360. E.g.
		// dx = 1, dy = -1 gives 45; dx = -1, dy = -1 gives 315. Coincident points give 180.
		double rotation = Math.toDegrees(Math.atan2(dx, -dy));
		if (rotation < 0) {
			rotation += 360.0;
		}
		return rotation;
	}

	private static Point rotatePoint(Point point, float degrees, Point anchor) {
		Point tempAnchor = anchor;
		if (tempAnchor == null) {
			// A null anchor rotates about (0, 0).
			tempAnchor = new Point(0.0, 0.0);
		}

		if (degrees == 0) {
			// Zero degrees returns the caller's own instance rather than a copy.
			return point;
		}

		// Translates to the anchor, applies the 2D rotation matrix and translates back. E.g. point
		// (10, 0) about (0, 0) by 90 degrees gives about (0, 10).
		Point tempPoint = new Point(point.x, point.y);
		tempPoint.x += -tempAnchor.x;
		tempPoint.y += -tempAnchor.y;

		double radians = degrees * (Math.PI / 180.0);
		Double rx = (tempPoint.x * Math.cos(radians)) - (tempPoint.y * Math.sin(radians));
		Double ry = (tempPoint.x * Math.sin(radians)) + (tempPoint.y * Math.cos(radians));
		rx += tempAnchor.x;
		ry += tempAnchor.y;

		// Coordinates are narrowed to float before building the result.
		return new Point(rx.floatValue(), ry.floatValue());
	}

}
