/*
 * Converts between a geofence record's JSON and a Notification. Reading takes its fields from the
 * nested properties map, builds an id scoped by server or domain and by application, adds a deep
 * link to the application and fills in defaults for type, trigger and frequency. Writing puts the
 * set fields at the top level of the returned map. The configuration, authentication manager and
 * application id given to the constructor are used only on the reading side.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.authentication.AuthenticatedUser;
import com.raldelio.ondagocommon.authentication.AuthenticationManager;
import com.raldelio.ondagocommon.config.ApplicationConfiguration;
import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.Location;
import com.raldelio.ondagocommon.model.notification.Notification;
import com.raldelio.ondagocommon.navigation.DeepLinkingBuilder;

public class EvoualaGeofenceConverter extends BaseConverter<Notification> {

	public static final String FIELD_ID = "notification_id";
	public static final String FIELD_WHEN = "when";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_BUFFER = "buffer";
	public static final String FIELD_FREQUENCY = "frequency";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_TITLE = "title";

	private ApplicationConfiguration applicationConfiguration;
	private AuthenticationManager authenticationManager;
	/**
	 * Boxed so toString can build the deep link; it is set from the int constructor argument, so
	 * it is never null.
	 */
	private Integer applicationId;
	
	public EvoualaGeofenceConverter(ApplicationConfiguration applicationConfiguration, AuthenticationManager authenticationManager, int applicationId) {
		this.applicationId = applicationId;
		this.applicationConfiguration = applicationConfiguration;
		this.authenticationManager = authenticationManager;
	}

	@Override
	public Notification convert(JSONMap data) {
		// Stays null when data or its properties map is absent, so callers must handle a null
		// result.
		Notification notification = null;
		if (data != null) {
			JSONMap properties = data.getMap("properties");
			if (properties != null) {
				notification = new Notification();
				// The id prefix depends on whether a user is signed in: server name srv,
				// application 7 and notification id 12 give srv_7_12. Without a user, the base app
				// domain takes the place of srv.
				AuthenticatedUser authenticatedUser = authenticationManager.getAuthenticatedUser();
				if(authenticatedUser != null){
					notification.setId(authenticatedUser.getEvoualaServerName() + "_" + applicationId + "_" +properties.getString(FIELD_ID));	
				}else{
					notification.setId(applicationConfiguration.getBaseAppDomain() + "_" + applicationId + "_" +properties.getString(FIELD_ID));
				}
				notification.setApplicationId(applicationId);
				notification.setNearRadius(properties.getInt(FIELD_BUFFER));
				
				notification.setMessage(getStringMultiValue(properties, FIELD_MESSAGE, null));
				notification.setTitle(getStringMultiValue(properties, FIELD_TITLE, null));
				
				Location centerPoint = new Location(properties.getDouble("latitude"), properties.getDouble("longitude"));
				notification.setCenterPoint(centerPoint);
				
				// The link always points at this converter's application under the base app
				// domain, whatever the record says.
				notification.setLinkTo(DeepLinkingBuilder.create(applicationConfiguration.getBaseAppDomain()).forApplication(applicationId.toString()).build());
				
				// Missing values default to push, enterGeofence and always.
				notification.setType(getString(properties, FIELD_TYPE, "push"));
				notification.setWhen(getString(properties, FIELD_WHEN, "enterGeofence"));
				notification.setFrequency(getString(properties, FIELD_FREQUENCY, "always"));
			}
		}
		
		return notification;
	}

	@Override
	public JSONMap convert(Notification unit) {
		// The result holds the fields directly, not wrapped under the properties key that the
		// reading side looks for.
		SimpleJSONMap properties = new SimpleJSONMap();

		if (unit.getId() != null)
			properties.set(FIELD_ID, unit.getId());
		if (unit.getMessage() != null)
			properties.set(FIELD_MESSAGE, unit.getMessage());
		if (unit.getTitle() != null)
			properties.set(FIELD_TITLE, unit.getTitle());
		// A radius of 0 is treated as unset and left out.
		if(unit.getNearRadius() != 0)
			properties.set(FIELD_BUFFER, unit.getNearRadius());
		if (unit.getType() != null)
			properties.set(FIELD_TYPE, unit.getType());
		if (unit.getWhen() != null)
			properties.set(FIELD_WHEN, unit.getWhen());
		if (unit.getFrequency() != null)
			properties.set(FIELD_FREQUENCY, unit.getFrequency());
		if (unit.getCenterPoint() != null) {
			properties.set("latitude", unit.getCenterPoint().getLatitude());
			properties.set("longitude", unit.getCenterPoint().getLongitude());
		}
		
		return properties;
	}
}
