package com.zaltavik.shared.workflow.action

import com.zaltavik.models.gps.Location
import com.zaltavik.models.map.MapObject
import com.zaltavik.models.workflow.WorkflowAction
import com.zaltavik.shared.authentication.AuthenticationManager
import com.zaltavik.shared.config.ApplicationConfiguration
import com.zaltavik.shared.gps.GPSManager
import com.zaltavik.shared.navigation.NavigationManager
import com.zaltavik.shared.resource.ResourceManager
import com.zaltavik.shared.service.MapObjectService
import com.zaltavik.shared.ui.alert.AlertManager

/**
 * Add a new map object to the map
 * @param mapObjectService Map object service used to add map objects to a map
 * @param authenticationManager Authentication manager to get the current user ID and role
 * @param gpsManager GPS manager used to determine the current user's location
 * @param navigationManager Navigation manager used to navigate after adding the new map object
 * @param appConfig Reference to the application configuration
 * @param publisherId ID of the application publisher
 * @param bundleId ID of the application
 * @param mapId ID of the map to add the map object to
 * @param poiType Type of the map object to add
 * @param useCurrentLocation If true, uses the user location otherwise uses the custom location
 * @param customLocation If 'useCurrentLocation' is false, add the map object to this location
 * @param saveBeforeEditing If true, saves the new map object before editing it
 * @param editAddedPoint If true, edits the added point
 * @param alertManager Alert manager to indicate something went wrong
 * @param resourceManager Resource manager
 */
class AddMapObjectWorkflowAction(
    id: String?,
    private val mapObjectService: MapObjectService,
    private val authenticationManager: AuthenticationManager,
    private val gpsManager: GPSManager,
    private val navigationManager: NavigationManager,
    private val appConfig: ApplicationConfiguration,
    private val publisherId: String,
    private val bundleId: String,
    private val mapId: String,
    private val poiType: MapObject.POIType,
    private val useCurrentLocation: Boolean,
    private val customLocation: Location?,
    private val saveBeforeEditing: Boolean,
    private val editAddedPoint: Boolean,
    private val alertManager: AlertManager,
    private val resourceManager: ResourceManager
) : WorkflowAction(id) {

    override fun execute(
        context: Map<String, Any?>?,
        previousWorkflowActionResult: Any?,
        callback: WorkflowAction.WorkflowActionCallback?
    ) = TODO("Not yet implemented")

}
