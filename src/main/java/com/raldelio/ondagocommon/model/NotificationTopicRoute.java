/*
 * Topic for one route. It adds the route id to the base fields, and equality and hashing include
 * that id.
 */
package com.raldelio.ondagocommon.model;

/**
 * A notification topic for a route of a map.
 */
public class NotificationTopicRoute extends NotificationTopic {

	private String routeId;

	public NotificationTopicRoute(String id) {
		super(id);
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + ((routeId == null) ? 0 : routeId.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		// super.equals checks the class first, and && stops at false, so the cast only sees a
		// NotificationTopicRoute.
		return super.equals(obj) && equal(routeId, ((NotificationTopicRoute) obj).routeId);
	}

}
