package com.raldelio.ondagocommon.model;

import com.raldelio.ondagocommon.gis.ArtisticProjectionImpl;
import com.raldelio.ondagocommon.gis.CoveredBoundsProjectionImpl;
import com.raldelio.ondagocommon.gis.DeadAreaProjectionImpl;
import com.raldelio.ondagocommon.gis.MapProjectionImpl;
import com.raldelio.ondagocommon.gis.MercatorPlusProjectionImpl;
import com.raldelio.ondagocommon.gis.MercatorProjectionImpl;
import com.raldelio.ondagocommon.model.gis.DeadArea;
import com.raldelio.ondagocommon.model.gis.Reference;
import com.raldelio.ondagocommon.model.gis.ReferenceArea;

import java.util.ArrayList;
import java.util.List;

/**
 * How the image of a map relates to the earth: a projection type ("mercator", fitted to two
 * reference points; "mercator+", fitted per reference area and optionally rotated about the map
 * anchor; "artistic", interpolated between reference points), optional dead areas and covering
 * bounds, and the tiles the map image is cut into.
 */
public class MapProjection {

	private static final String TYPE_MERCATOR = "mercator";
	private static final String TYPE_MERCATOR_PLUS = "mercator+";
	private static final String TYPE_ARTISTIC = "artistic";

	private String type;
	private List<Reference> referencePoints;
	private List<ReferenceArea> refereanceAreas;
	private List<DeadArea> deadAreas;
	private LatLongBounds coveringBounds;
	private Point mapAnchor;
	private Size mapDimension;
	private float mapRotation;
	private MapTileDetail mapTileDetail;

	public MapProjection() {}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<Reference> getReferencePoints() {
		return referencePoints;
	}

	public void setReferencePoints(List<Reference> referencePoints) {
		this.referencePoints = referencePoints;
	}

	public List<ReferenceArea> getRefereanceAreas() {
		return refereanceAreas;
	}

	public void setRefereanceAreas(List<ReferenceArea> refereanceAreas) {
		this.refereanceAreas = refereanceAreas;
	}

	public List<DeadArea> getDeadAreas() {
		return deadAreas;
	}

	public void setDeadAreas(List<DeadArea> deadAreas) {
		this.deadAreas = deadAreas;
	}

	public void setCoveringBounds(LatLongBounds coveringBounds) {
		this.coveringBounds = coveringBounds;
	}

	public Point getMapAnchor() {
		return mapAnchor;
	}

	public void setMapAnchor(Point mapAnchor) {
		this.mapAnchor = mapAnchor;
	}

	public Size getMapDimension() {
		return mapDimension;
	}

	public void setMapDimension(Size mapDimension) {
		this.mapDimension = mapDimension;
	}

	public void setMapRotation(float mapRotation) {
		this.mapRotation = mapRotation;
	}

	public MapTileDetail getMapTileDetail() {
		return mapTileDetail;
	}

	public void setMapTileDetail(MapTileDetail mapTileDetail) {
		this.mapTileDetail = mapTileDetail;
	}

	/**
	 * Builds the projection for the type, then chains the dead areas (points inside them project
	 * to (-1, -1)) and the covering bounds (locations outside project to (-1, -1)) when given.
	 * Returns null for an unknown type, or for "mercator" with fewer than two reference points.
	 */
	public MapProjectionImpl createImplementation() {
		List<ReferenceArea> areas = refereanceAreas != null ? refereanceAreas : new ArrayList<ReferenceArea>();
		List<Reference> points = referencePoints != null ? referencePoints : new ArrayList<Reference>();

		MapProjectionImpl implementation = null;
		if (TYPE_MERCATOR.equals(type)) {
			if (points.size() >= 2) {
				Reference first = points.get(0);
				Reference second = points.get(1);
				implementation = new MercatorProjectionImpl(first.point, first.location, second.point, second.location);
			}
		} else if (TYPE_MERCATOR_PLUS.equals(type)) {
			implementation = new MercatorPlusProjectionImpl(areas, points, mapRotation, mapAnchor, null);
		} else if (TYPE_ARTISTIC.equals(type)) {
			implementation = new ArtisticProjectionImpl(areas, points);
		}

		if (implementation != null && deadAreas != null && !deadAreas.isEmpty()) {
			implementation = new DeadAreaProjectionImpl(new ArrayList<DeadArea>(deadAreas), implementation);
		}
		if (implementation != null && coveringBounds != null) {
			implementation = new CoveredBoundsProjectionImpl(coveringBounds, implementation);
		}
		return implementation;
	}

}
