/*
 * Supplies BaseSQLConverter with the id column and two row mappers for notifications.
 * convertCurrentRow builds a new NotificationForSQL from one main row.
 * convertCurrentMultilingualRow adds one locale's texts to a notification that already exists.
 * Both read columns by the names declared below.
 */
package com.raldelio.ondagocommon.datasource.sqlconverter;

import com.raldelio.ondagocommon.database.sql.SQLiteSystem;
import com.raldelio.ondagocommon.database.sql.converter.BaseSQLConverter;
import com.raldelio.ondagocommon.model.notification.NotificationForSQL;

public class NotificationSQLConverter extends BaseSQLConverter<NotificationForSQL> {

	/**
	 * Columns of a main notification row, read by convertCurrentRow.
	 */
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_MAP_BUNDLE_ID = "mapBundleId";
	public static final String COLUMN_MAP_ID = "mapId";
	public static final String COLUMN_MAP_OBJECT_ID = "mapObjectId";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_FREQUENCY = "frequency";
	public static final String COLUMN_WHEN = "when";
	public static final String COLUMN_LINK_TO = "linkTo";
	public static final String COLUMN_START_TIME = "startTime";
	public static final String COLUMN_END_TIME = "endTime";
	public static final String COLUMN_NEAR_RADIUS = "nearRadius";
	public static final String COLUMN_CENTER_POINT_LATITUDE = "centerPointLatitude";
	public static final String COLUMN_CENTER_POINT_LONGITUDE = "centerPointLongitude";
	public static final String COLUMN_LOG_VISIT_FOR_USER = "logVisitForUser";

	/**
	 * Columns of a multilingual row, where each row carries the bundle name, title and message for
	 * the one locale given in its locale column.
	 */
	public static final String COLUMN_ML_LOCALE = "locale";
	public static final String COLUMN_ML_MAP_BUNDLE_NAME = "mapBundleName";
	public static final String COLUMN_ML_TITLE = "title";
	public static final String COLUMN_ML_MESSAGE = "message";

	@Override
	protected String getIdColumnName() {
		return COLUMN_ID;
	}
	
	@Override
	protected NotificationForSQL convertCurrentRow(SQLiteSystem.ResultSet rs) {
		NotificationForSQL result = new NotificationForSQL();
		
		result.setId(rs.getString(COLUMN_ID));
		result.setMapBundleId(rs.getString(COLUMN_MAP_BUNDLE_ID));
		result.setMapId(rs.getString(COLUMN_MAP_ID));
		result.setMapObjectId(rs.getString(COLUMN_MAP_OBJECT_ID));

		// Type, frequency and when are stored as strings and turned into enum values by each
		// enum's fromString.
		result.setType(NotificationForSQL.Type.fromString(rs.getString(COLUMN_TYPE)));
		result.setFrequency(NotificationForSQL.Frequency.fromString(rs.getString(COLUMN_FREQUENCY)));
		result.setWhen(NotificationForSQL.When.fromString(rs.getString(COLUMN_WHEN)));

		result.setLinkTo(rs.getString(COLUMN_LINK_TO));

		// Dates and the boolean flag go through the base-class helpers getDate and getBoolean
		// instead of being read straight from the result set.
		result.setStartTime(getDate(COLUMN_START_TIME, rs));
		result.setEndTime(getDate(COLUMN_END_TIME, rs));

		result.setNearRadius(rs.getInt(COLUMN_NEAR_RADIUS));
		result.setCenterPointLatitude(rs.getDouble(COLUMN_CENTER_POINT_LATITUDE));
		result.setCenterPointLongitude(rs.getDouble(COLUMN_CENTER_POINT_LONGITUDE));

		result.setLogVisitForUser(getBoolean(COLUMN_LOG_VISIT_FOR_USER, rs));
		
		return result;
	}

	@Override
	protected void convertCurrentMultilingualRow(NotificationForSQL obj, SQLiteSystem.ResultSet rs) {
		String locale = rs.getString(COLUMN_ML_LOCALE);
		
		// The current value, this row's locale and this row's text go to setStringToMultiValue,
		// and its result replaces the field, so each locale row builds on what earlier rows left.
		obj.setMapBundleName(setStringToMultiValue(obj.getMapBundleName(), locale, rs.getString(COLUMN_ML_MAP_BUNDLE_NAME)));
		obj.setTitle(setStringToMultiValue(obj.getTitle(), locale, rs.getString(COLUMN_ML_TITLE)));
		obj.setMessage(setStringToMultiValue(obj.getMessage(), locale, rs.getString(COLUMN_ML_MESSAGE)));
	}

}
