/*
 * Fills a MapObjectCell from a SearchableObjectListItem and connects the row's visibility switch
 * back to the model. update takes the item's SearchableObject and picks or builds its icon. It
 * resolves the name and summary in the content display language, shows the distance only when the
 * item asks for it, and sets the switch state from evaluateVisibility. The toggle listener it
 * installs sets the object's visibility and lets MapDataManager propagate it to linked
 * suggestions. It persists the choice through AppStateManager unless that propagation reported a
 * change, then logs the toggle for analytics.
 */
package com.raldelio.ondagocommon.application.map.mapobjectlist;

import com.raldelio.ondagocommon.analytics.AnalyticsManager;
import com.raldelio.ondagocommon.graphics.GenericBitmap;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.map.MapDataManager;
import com.raldelio.ondagocommon.model.MapContext;
import com.raldelio.ondagocommon.model.MultiValue;
import com.raldelio.ondagocommon.model.SearchableObject;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.settings.AppStateManager;
import com.raldelio.ondagocommon.settings.SettingsManager;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.control.ListControl;
import com.raldelio.ondagocommon.ui.control.ThreeStateSwitchControl;

public class MapObjectCellController implements ListControl.ListControlCellController<SearchableObjectListItem, MapObjectCell> {

    private final SettingsManager settingsManager;
    private final ResourceManager resourceManager;
    private final GenericBitmapFactory bitmapFactory;
    private final TokenResolver tokenResolver;
    private final AnalyticsManager analyticsManager;
    private final AppStateManager appStateManager;
    /**
     * May be null; the toggle listener then skips the linked-suggestion step and always persists
     * the visibility itself.
     */
    private final MapDataManager dataManager;

    public MapObjectCellController(final SettingsManager settingsManager, final ResourceManager resourceManager, final GenericBitmapFactory bitmapFactory, final TokenResolver tokenResolver,
                                   final AnalyticsManager analyticsManager, final AppStateManager appStateManager, MapDataManager dataManager) {
        this.settingsManager = settingsManager;
        this.resourceManager = resourceManager;
        this.bitmapFactory = bitmapFactory;
        this.tokenResolver = tokenResolver;
        this.analyticsManager = analyticsManager;
        this.appStateManager = appStateManager;
        this.dataManager = dataManager;
    }

    @Override
    public void update(final MapObjectCell cell, final SearchableObjectListItem data) {
        final SearchableObject object = data.getSearchableObject();
        if (object != null) {
            GenericBitmap iconBitmap;
            // A bitmap carried by the object takes precedence; otherwise the factory draws one,
            // and the size check below tolerates a null bitmap or a null size.
            if (object.getIconBitmap() != null) {
                iconBitmap = object.getIconBitmap();
            } else {
                iconBitmap = bitmapFactory.createIconForSearchableObject(object);
            }

            GenericBitmap iconBitmapCut = iconBitmap;
            // icons wider than 600 are scaled down to a width of 600
            if (iconBitmapCut != null && iconBitmapCut.getSize() != null && iconBitmapCut.getSize().width > 600) {
                iconBitmapCut = bitmapFactory.resizeImage(iconBitmapCut, 600);
            }

            cell.iconImage().setSource(iconBitmapCut);

            final MultiValue<String> nameObj = object.getName();
            if (nameObj != null) {
                // MultiValue holds text per language; get picks the variant for the current
                // content display language.
                final String name = nameObj.get(settingsManager.getContentDisplayLanguage());
                cell.nameLabel().setText(name);
            } else {
                cell.nameLabel().setText(null);
            }

            if (data.isDistanceVisible()) {
                // The label is shown first and hidden again if the formatted text is empty, so the
                // row ends up with a visible distance only when there is text for it.
                cell.distanceLabel().show(false);
                // The formatted distance fills the %s of the DISTANCE template, e.g. if
                // formatDistance returns "2 km", the English text becomes "At 2 km (as crow
                // flies)".
                String distanceText = resourceManager.getFormattedString(MapObjectCellResources.DISTANCE, resourceManager.formatDistance(data.getDistance()));
                if (distanceText != null && !distanceText.isEmpty()) {
                    cell.distanceLabel().setText(distanceText);
                } else {
                    cell.distanceLabel().hide(false);
                }
            } else {
                cell.distanceLabel().hide(false);
            }

            final MultiValue<String> summaryObj = object.getSummary();
            if (summaryObj != null) {
                cell.summaryLabel().show(false);
                // Tokens in the summary are resolved against the object before display; an empty
                // result hides the label instead of leaving blank text.
                final String summary = tokenResolver.resolveTextTokens(object, summaryObj.get(settingsManager.getContentDisplayLanguage()));
                if (summary != null && !summary.isEmpty()) {
                    cell.summaryLabel().setText(summary);
                } else {
                    cell.summaryLabel().hide(false);
                }
            } else {
                cell.summaryLabel().hide(false);
                cell.summaryLabel().setText(null);
            }

            cell.mapObjectStatusController().setup(object.getStatus());

            // Only hideable objects show the switch, yet its status, text and listener below are
            // set for every object.
            if (object.isHideable()) {
                cell.visibleSwitch().show(false);
            } else {
                cell.visibleSwitch().hide(false);
            }

            cell.visibleSwitch().setStatus(evaluateVisibility(object));

            cell.visibleSwitch().setText(null, resourceManager.getString(MapObjectCellResources.MIDDLE_SWITCH), null);
            cell.visibleSwitch().setOnToggleListener(new ThreeStateSwitchControl.OnToggleChangedListener() {
                @Override
                public void onToggle(ThreeStateSwitchControl control, ThreeStateSwitchControl.ToggleStatus toggleStatus, boolean activated) {

                    boolean visibilityChanged = false;
                    if (dataManager != null) {
                        // A true result means the data manager changed visibility itself; the
                        // explicit persistence below is then skipped.
                        visibilityChanged = dataManager.changeVisibilityForLinkedSuggestions(data.getSearchableObject(), activated);
                    }

                    // The object's own flag is updated on every toggle, and the persisted and
                    // logged values are read back from it.
                    data.getSearchableObject().setVisible(activated);
                    if (!visibilityChanged) {
                        // Items tied to no map bundle and no map are keyed by the application id
                        // as text with an empty map id, e.g. application 42 is stored under ("42",
                        // "").
                        if (data.getMapBundleId() == null && data.getMapId() == null) {
                            appStateManager.setFeatureActivated(String.valueOf(data.getApplicationId()), "",  data.getSearchableObject().getId(), data.getSearchableObject().isVisible());
                        } else {
                            appStateManager.setFeatureActivated(data.getMapBundleId(),data.getMapId(), data.getSearchableObject().getId(), data.getSearchableObject().isVisible());
                        }
                    }


                    // Logging runs on every toggle, even when persistence was skipped; when
                    // MapContext is absent, its two ids are sent as null.
                    analyticsManager.logMapSearchObject("mapSearchObjectVisibilityToggled", data.getMapBundleId(),
                            data.getMapId(),
                            MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaApplicationId() : null,
                            MapContext.sharedInstance() != null ? MapContext.sharedInstance().getEvoualaServerName() : null,
                            data.getSearchableObject().getId(),
                            data.getSearchableObject().isVisible());
                }
            });

            // Only layers show the arrow image.
            if (data.getSearchableObject().isLayer()) {
                cell.arrowImage().show(true);
            } else {
                cell.arrowImage().hide(false);
            }

        } else {
            // Without an object, texts and icon are cleared and the switch and arrow are hidden;
            // the distance and summary labels only lose their text and keep their visibility.
            cell.nameLabel().setText(null);
            cell.distanceLabel().setText(null);
            cell.iconImage().setSource((GenericBitmap)null);
            cell.summaryLabel().setText(null);
            cell.visibleSwitch().hide(false);
            cell.arrowImage().hide(false);
        }
    }

    /**
     * A leaf object reports its own flag. A parent is On if every child is visible, Off if none
     * is, and Mid as soon as both kinds are seen, stopping there. E.g. children [visible, visible,
     * hidden] go On, On, then Mid; [hidden, hidden] stay Off; a parent whose child list is empty
     * stays Off.
     */
    private ThreeStateSwitchControl.ToggleStatus evaluateVisibility(SearchableObject object) {
        ThreeStateSwitchControl.ToggleStatus visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Off;
        if (object.hasSearchableChildren()) {
            int count = 0;
            for (SearchableObject child : object.getSearchableChildren()) {
                if (child.isVisible()) {
                    // The first child sets the starting state: visible gives On, hidden leaves
                    // Off.
                    if (count == 0) {
                        visibilityStatus = ThreeStateSwitchControl.ToggleStatus.On;
                    } else {
                        // A visible child after hidden ones means a mix.
                        if (visibilityStatus == ThreeStateSwitchControl.ToggleStatus.Off) {
                            visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Mid;
                            break;
                        }
                    }
                } else if (!child.isVisible() && visibilityStatus == ThreeStateSwitchControl.ToggleStatus.On) {
                    // A hidden child after visible ones means a mix as well.
                    visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Mid;
                    break;
                }
                count++;
            }
        } else {
            if (object.isVisible()) {
                visibilityStatus = ThreeStateSwitchControl.ToggleStatus.On;
            } else {
                visibilityStatus = ThreeStateSwitchControl.ToggleStatus.Off;
            }
        }

        return visibilityStatus;
    }
}
