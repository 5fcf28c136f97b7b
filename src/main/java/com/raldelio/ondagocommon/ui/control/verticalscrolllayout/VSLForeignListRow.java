package com.raldelio.ondagocommon.ui.control.verticalscrolllayout;

import com.raldelio.ondagocommon.model.ui.GenericListConfig;
import com.raldelio.ondagocommon.navigation.NavigationManager;
import com.raldelio.ondagocommon.resource.ResourceManager;
import com.raldelio.ondagocommon.token.TokenDataObject;
import com.raldelio.ondagocommon.token.TokenResolver;

/**
 * Creates UI data model for foreign list row in vertical scrolling layout
 *
 */

public class VSLForeignListRow extends VSLFormRow<Object> {
    /** Done Callback - for pre click callback */
    public interface DoneCallback {
        /**
         * Passing false cancels the click; passing true runs the client listener and the
         * navigation.
         */
        void handleDone(boolean done);
    }
    /** PreClickCallback - Used to evaluate whether to execute the click action */
    public interface PreClickCallback {
        /**
         * The implementation must call the done callback, now or later, or the click never runs.
         */
        void executePreClickAction(DoneCallback doneCallback);
    }
    /** On click listener */
    public interface OnClickListener {
        void handleClick();
    }
    /** Navigation manager to execute foreign list row click */
    private final NavigationManager navigationManager;
    /** Field id referencing parent row id */
    private final String foreignListParentKeyFieldId;
    /** Field id referencing primary key */
    private final String foreignListPrimaryKeyFieldId;
    /** Field id referencing object title */
    private final String foreignListTitleFieldId;
    /** Field id referencing object summary */
    private final String foreignListSummaryFieldId;
    /** Field id referencing data source id */
    private final String foreignListDatasourceId;
    /** Field id referencing foreign field id */
    private final String foreignListForeignFieldId;
    /** Url location for the data source */
    private final String foreignListGetUrl;
    /** Url location for the foreign list form */
    private final String foreignListFormUrl;
    /** Wrapped click listener - used as client click listener */
    private OnClickListener wrappedClickListener;
    /** Label to display for foreign list row */
    private String label;
    /** Pre click callback */
    private PreClickCallback preClickCallback;
    /** Whether viewer can add data to the specific foreign list row */
    private final boolean canAdd;

    /**
     * Creates foreign list row
     * @param tokenResolver Token resolver for row label
     * @param contextTokenDataObject Context token data object
     * @param resourceManager Resource manager for obtaining strings
     * @param navigationManager Navigation manager
     * @param label Row label
     * @param foreignListParentKeyFieldId Field id referencing parent row id
     * @param foreignListPrimaryKeyFieldId Field id referencing primary key
     * @param foreignListTitleFieldId Field id referencing object title
     * @param foreignListSummaryFieldId Field id referencing object summary
     * @param foreignListDatasourceId Field id referencing data source id
     * @param foreignListForeignFieldId Field id referencing foreign field id
     * @param foreignListGetUrl Url location for the data source
     * @param foreignListFormUrl Url location for the foreign list form
     * @param canAdd Whether viewer can add data to foreign list row
     */
    public VSLForeignListRow(TokenResolver tokenResolver, TokenDataObject contextTokenDataObject, ResourceManager resourceManager, NavigationManager navigationManager,
                             String label, String foreignListParentKeyFieldId, String foreignListPrimaryKeyFieldId, String foreignListTitleFieldId,
                             String foreignListSummaryFieldId, String foreignListDatasourceId, String foreignListForeignFieldId, String foreignListGetUrl,
                             String foreignListFormUrl, boolean canAdd) {
        super(tokenResolver, contextTokenDataObject, resourceManager);
        this.navigationManager = navigationManager;
        this.foreignListParentKeyFieldId = foreignListParentKeyFieldId;
        this.foreignListPrimaryKeyFieldId = foreignListPrimaryKeyFieldId;
        this.foreignListTitleFieldId = foreignListTitleFieldId;
        this.foreignListSummaryFieldId = foreignListSummaryFieldId;
        this.foreignListDatasourceId = foreignListDatasourceId;
        this.foreignListForeignFieldId = foreignListForeignFieldId;
        this.foreignListGetUrl = foreignListGetUrl;
        this.foreignListFormUrl = foreignListFormUrl;
        this.canAdd = canAdd;

        this.label = label;
    }

    /**
     * Sets row value
     * @param value New row value
     */
    @Override
    public void setValue(Object value) {
        super.setValue(value);
    }

    /**
     * Gets row label
     * @return Row label
     */
    public String getLabel() {
        return this.label;
    }

    /**
     * Sets row label
     * @param label New row label
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Gets pre click callback
     * @return Pre click callback
     */
    public PreClickCallback getPreClickCallback() {
        return preClickCallback;
    }

    /**
     * Sets pre click callback
     * @param preClickCallback Pre click callback to set
     */
    public void setPreClickCallback(PreClickCallback preClickCallback) {
        this.preClickCallback = preClickCallback;
    }

    /**
     * Gets click listener
     * @return Click listener
     */
    public OnClickListener getClickListener() {
        // Returns the internal gating listener, not the one passed to setClickListener. The view
        // must call this one so the pre-click check and navigation both run.
        return this.mainClickListener;
    }

    /**
     * Sets click listener
     * @param clickListener New click listener
     */
    public void setClickListener(OnClickListener clickListener) {
        // The stored listener does not replace the navigation; it only runs just before it.
        this.wrappedClickListener = clickListener;
    }

    /**
     * Creates click listener
     */
    private final OnClickListener mainClickListener = new OnClickListener() {
        // Without a pre-click callback the click runs at once; with one, it runs only when the
        // callback reports done.
        @Override
        public void handleClick() {
            if(preClickCallback != null) {
                preClickCallback.executePreClickAction(new DoneCallback() {
                    @Override
                    public void handleDone(boolean done) {
                        if(done) {
                            executeClick();
                        }
                    }
                });
            } else {
                executeClick();
            }
        }
    };

    /**
     * Executes wrapped click listener handler
     */
    private void executeClick() {
        // The client listener runs before any config is built. If the parse below throws, the
        // listener has still run.
        if(this.wrappedClickListener != null) {
            this.wrappedClickListener.handleClick();
        }
        GenericListConfig genericListConfig = new GenericListConfig();
        // The datasource id must be a decimal integer string; anything else makes Integer.parseInt
        // throw NumberFormatException.
        genericListConfig.setLoadFromEvoualaDatasourceId(Integer.parseInt(this.foreignListDatasourceId));
        genericListConfig.setDataIdFieldId(this.foreignListPrimaryKeyFieldId);
        genericListConfig.setDataTitleFieldId(this.foreignListTitleFieldId);
        genericListConfig.setDataSummaryFieldId(this.foreignListSummaryFieldId);
        genericListConfig.setForeignListForeignFieldId(this.foreignListForeignFieldId);
        // Reads the current value at click time, so later setValue calls are picked up.
        genericListConfig.setForeignListForeignFieldValue(getValue());
        genericListConfig.setForeignListGetUrl(this.foreignListGetUrl);
        genericListConfig.setForeignListFormUrl(this.foreignListFormUrl);
        genericListConfig.setCanAddData(this.canAdd);
        // The one canAdd flag grants both adding and deleting in the opened list.
        genericListConfig.setCanDeleteData(this.canAdd);
        this.navigationManager.navigateToGenericList(genericListConfig, null);
    }

    /**
     * Gets foreign list parent key
     * @return Foreign list parent key
     */
    public String getForeignListParentKeyFieldId() {
        return this.foreignListParentKeyFieldId;
    }

    /**
     * Gets foreign list primary key
     * @return Foreign list primary key
     */
    public String getForeignListPrimaryKeyFieldId() {
        return this.foreignListPrimaryKeyFieldId;
    }

    /**
     * Gets foreign list title
     * @return Foreign list title
     */
    public String getForeignListTitleFieldId() {
        return this.foreignListTitleFieldId;
    }

    /**
     * Gets foreign list summary
     * @return Foreign list summary
     */
    public String getForeignListSummaryFieldId() {
        return this.foreignListSummaryFieldId;
    }

    /**
     * Gets foreign list data source id
     * @return Foreign list data source id
     */
    public String getForeignListDatasourceId() {
        return this.foreignListDatasourceId;
    }

    /**
     * Gets foreign list foreign id
     * @return Foreign list foreign id
     */
    public String getForeignListForeignFieldId() {
        return this.foreignListForeignFieldId;
    }

    /**
     * Gets foreign list url
     * @return Foreign list url
     */
    public String getForeignListGetUrl() {
        return this.foreignListGetUrl;
    }


}
