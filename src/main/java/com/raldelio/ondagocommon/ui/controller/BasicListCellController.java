/*
 * Fills one list row from a data object each time update is called. A data provider supplies the
 * texts, images, badge and action button, and a listener handles navigation, deletion and the
 * network check. Three flags set at construction choose the layout: whether rows can sync, whether
 * deletion is allowed and whether icon images are shown. The steps run in a fixed order, so when
 * deletion is allowed the delete setup, which comes after the sync step, decides the action
 * button's title, click listener and visibility.
 */
package com.raldelio.ondagocommon.ui.controller;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.graphics.GenericBitmapFactory;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.ui.control.AlertWithYesNoButtonControl;
import com.raldelio.ondagocommon.ui.control.ButtonControl;
import com.raldelio.ondagocommon.ui.control.ListControl;

public class BasicListCellController<DATA> implements ListControl.ListControlCellController<DATA, BasicListCell> {

    /**
     * Supplies the content of a row. The image, open-icon, badge and action-button methods write
     * into the cell themselves instead of returning a value.
     */
    public interface BaseListCellDataProvider<DATA> {
        String getTitle(DATA data);
        String getSummary(DATA data);
        void getDisplayImage(DATA data, BasicListCell cell);
        void getOpenIcon(DATA data, BasicListCell cell);
        void getBadge(DATA data, BasicListCell cell);
        void setupActionButton(BasicListCell cell, DATA data);
        Boolean isAvailableOffline(DATA data);
    }

    /**
     * Receives row actions, namely detail navigation and confirmed deletion, and also provides the
     * network check and the UI freeze used before navigation.
     */
    public interface BaseListCellListener<DATA> {
        void handleModifyData(DATA data);
        void handleDeleteData(DATA data);
        Boolean isNetworkAvailable();
        void freezeUI(long duration, BasicListCell cell);
    }

    private final ResourceManager resourceManager;
    private final AssetManager assetManager;
    private final GenericBitmapFactory bitmapFactory;
    private final BaseListCellDataProvider<DATA> dataProvider;
    private final BaseListCellListener<DATA> listener;
    /**
     * The same title is used on every row's detail button.
     */
    private final String navigateToDetailButtonTitle;
    private final boolean canDeleteData;
    private final boolean showIconImages;
    /**
     * When false, the badge and action button are hidden and no sync action is offered.
     */
    private final boolean canSyncData;

    public BasicListCellController(ResourceManager resourceManager,
                                   AssetManager assetManager,
                                   GenericBitmapFactory bitmapFactory,
                                   BaseListCellDataProvider<DATA> dataProvider,
                                   BaseListCellListener<DATA> listener,
                                   String navigateToDetailButtonTitle,
                                   boolean canDeleteData,
                                   boolean showIconImages,
                                   boolean canSyncData) {
        this.resourceManager = resourceManager;
        this.assetManager = assetManager;
        this.bitmapFactory = bitmapFactory;
        this.dataProvider = dataProvider;
        this.listener = listener;
        this.navigateToDetailButtonTitle = navigateToDetailButtonTitle;
        this.canDeleteData = canDeleteData;
        this.showIconImages = showIconImages;
        this.canSyncData = canSyncData;
    }


    /**
     * Each listener set here captures this row's data object, so a click acts on the data passed
     * to the latest update that set that listener.
     */
    @Override
    public void update(BasicListCell cell, DATA data) {
        cell.titleLabel().setText(dataProvider.getTitle(data));
        cell.summaryLabel().setText(dataProvider.getSummary(data));

        cell.navigateToDetailButton().setTitle(navigateToDetailButtonTitle);
        cell.navigateToDetailButton().setClickListener(new ButtonControl.OnClickListener() {
            @Override
            public void onClick(ButtonControl control) {
                // Freezes the UI on this cell for a duration of 1000, then asks the listener to
                // open the data.
                listener.freezeUI(1000, cell);
                listener.handleModifyData(data);
            }
        });

        // Setup fix buttons (synchro status and delete)
        if( canSyncData ) {
            dataProvider.getBadge(data, cell);
            // The action is offered only when the network is available and the data is available
            // offline. Both Boolean results are unboxed, so neither may be null. Otherwise the
            // button is hidden, although the delete setup below can show it again.
            if (listener.isNetworkAvailable() && dataProvider.isAvailableOffline(data)) {
                dataProvider.setupActionButton(cell, data);
            } else {
                cell.actionButton().hide(false);
            }
        } else {
            // Without sync there is neither a badge nor a sync action.
            cell.iconBadge().hide(false);
            cell.actionButton().hide(false);
        }
        if( canDeleteData ) {
                // Wired after the sync step, so with deletion allowed the button ends up with the
                // delete text and visible on every row, whatever the sync branch chose.
                cell.actionButton().setClickListener(new ButtonControl.OnClickListener() {
                    @Override
                    public void onClick(ButtonControl control) {
                        // The close listener is set on each click just before the alert is shown,
                        // so Yes deletes the data of this row.
                        cell.confirmDeleteAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                            @Override
                            public void onYes() {
                                listener.handleDeleteData(data);
                            }

                            @Override
                            public void onNo() { /* Do nothing */ }
                        });
                        cell.confirmDeleteAlert().show(
                                resourceManager.getString(BasicListResources.ARE_YOU_SURE_DELETE_TITLE),
                                resourceManager.getString(BasicListResources.ARE_YOU_SURE_DELETE_MESSAGE)
                        );
                    }
                });
                cell.actionButton().setTitle(resourceManager.getString(BasicListResources.DELETE_BUTTON));
                cell.actionButton().show(false);
            }

        // Setup the left icon and the open icon
        if( showIconImages ) {
            // The provider sets the display image and the open icon directly on the cell.
            dataProvider.getDisplayImage(data, cell);
            dataProvider.getOpenIcon(data, cell);
        } else {
            // Without icon images, the open label shows the proceed image and is disabled. The
            // action button is also turned into a delete button here when deletion is allowed.
            cell.iconBadge().hide(false);
            cell.iconImage().hide(false);
            // The open label shows the bitmap factory's proceed image.
            cell.openLabel().setImage(bitmapFactory.proceedButton());
            cell.openLabel().disable();
            if( canDeleteData ) {
            // Sets the same delete listener, title and visibility as the earlier delete setup, so
            // the action button ends in the same state.
            cell.actionButton().setClickListener(new ButtonControl.OnClickListener() {
                @Override
                public void onClick(ButtonControl control) {
                    cell.confirmDeleteAlert().setOnCloseListener(new AlertWithYesNoButtonControl.OnCloseListener() {
                        @Override
                        public void onYes() {
                            listener.handleDeleteData(data);
                        }

                        @Override
                        public void onNo() { /* Do nothing */ }
                    });
                    cell.confirmDeleteAlert().show(
                            resourceManager.getString(BasicListResources.ARE_YOU_SURE_DELETE_TITLE),
                            resourceManager.getString(BasicListResources.ARE_YOU_SURE_DELETE_MESSAGE)
                    );
                }
            });
            cell.actionButton().setTitle(resourceManager.getString(BasicListResources.DELETE_BUTTON));
            cell.actionButton().show(false);
            }
        }
    }
}
