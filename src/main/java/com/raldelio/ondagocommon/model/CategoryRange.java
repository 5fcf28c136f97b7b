package com.raldelio.ondagocommon.model;

/**
 * A band of latitudes, with the yearly date range it applies to (null for all year).
 */
public class CategoryRange {

	private double startLatitude;
	private double endLatitude;
	private DateRange dateRange;

	public CategoryRange() {}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double endLatitude) {
		this.endLatitude = endLatitude;
	}

	public DateRange getDateRange() {
		return dateRange;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

}
