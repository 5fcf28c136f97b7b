/*
 * Queries a datasource through the REST service and turns the reply into a list passed to the next
 * action. At most one filter is built, from fieldId, operator and value. A String value is
 * resolved as a token template against the previous action's result at every run. The reply is
 * read in one of two shapes: a data map holding records, or a top-level features list. A missing
 * status, a non-success status or a reply with neither shape becomes a failure with an
 * OndagoError.
 */
package com.raldelio.ondagocommon.workflow.action;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONList;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.service.EvoualaRestAPIService;
import com.raldelio.ondagocommon.token.TokenResolver;
import com.raldelio.ondagocommon.ui.generic.JSONMapTokenDataObject;
import com.raldelio.ondagocommon.workflow.WorkflowAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QueryEvoualaDatasourceWorkflowAction extends WorkflowAction {

    private final EvoualaRestAPIService evoualaRestAPIService;
    private final TokenResolver tokenResolver;
    private final Integer evoualaDatasourceId;
    private final String fieldId;
    /**
     * fieldId and operator must both be non-null for a filter to be built; otherwise the query
     * runs with an empty filter list.
     */
    private final EvoualaRestAPIService.QueryFilterOperator operator;
    /**
     * This is either a String template, resolved each run, or any other value used as it stands in
     * the filter.
     */
    private final Object value;
    /**
     * When true and the reply carries features, each feature is replaced by its properties map.
     */
    private final boolean onlyKeepPropertiesForGeometry;

    public QueryEvoualaDatasourceWorkflowAction(String name, EvoualaRestAPIService evoualaRestAPIService, TokenResolver tokenResolver,
                                                Integer evoualaDatasourceId, String fieldId, EvoualaRestAPIService.QueryFilterOperator operator,
                                                Object value, boolean onlyKeepPropertiesForGeometry) {
        super(name);

        this.evoualaRestAPIService = evoualaRestAPIService;
        this.tokenResolver = tokenResolver;
        this.evoualaDatasourceId = evoualaDatasourceId;
        this.fieldId = fieldId;
        this.operator = operator;
        this.value = value;
        this.onlyKeepPropertiesForGeometry = onlyKeepPropertiesForGeometry;
    }

    @Override
    public void execute(Map<String, Object> params, Object previousResult,
                        final WorkflowActionCallback callback) {

        List<EvoualaRestAPIService.QueryFilter> filters = new ArrayList<EvoualaRestAPIService.QueryFilter>();
        if (this.fieldId != null && this.operator != null) {

            // A local copy keeps the configured template untouched, so every run resolves it
            // afresh against its own previous result.
            Object value = this.value;

            if (this.value instanceof String) {
                // The previous result is wrapped under the key previousActionResult, so tokens in
                // the template reach it through that name.
                SimpleJSONMap previousActionResult = new SimpleJSONMap("previousActionResult", previousResult);
                String textValue = (String) this.value;
                value = this.tokenResolver.resolveTextTokens(new JSONMapTokenDataObject(previousActionResult), textValue);
            }

            EvoualaRestAPIService.QueryFilter filter = new EvoualaRestAPIService.QueryFilter(this.fieldId, this.operator, value);
            filters.add(filter);
        }

        this.evoualaRestAPIService.queryDatasourceWithFilters(this.evoualaDatasourceId, filters,
                new EvoualaRestAPIService.QueryCallback() {
                    @Override
                    public void handleSuccess(JSONMap response, boolean cached) {

                        if (response.hasField("status")) {

                            int status = response.getInt("status");
                            // Status 1 is success. Any other number becomes a failure whose code
                            // is that number as text.
                            if (status == 1) { // SUCCESS

                                // A data map takes precedence over features; the features branch
                                // is used only when data is absent.
                                JSONMap data = response.getMap("data");
                                if (data != null) {
                                    // Records go into a new list. A data map without records
                                    // yields an empty list, which is still passed on as success.
                                    JSONList records = new SimpleJSONList();
                                    JSONList rawRecords = data.getList("records");
                                    if (rawRecords != null) {
                                        for (int i = 0; i < rawRecords.size(); i++) {
                                            JSONMap record = rawRecords.getMap(i);
                                            records.add(record);
                                        }
                                    }

                                    if (callback != null) {
                                        callback.handleCompleted(records);
                                    }
                                } else {
                                    JSONList results = new SimpleJSONList();
                                    JSONList rawResults = response.getList("features");
                                    if (rawResults != null) {
                                        for (int i = 0; i < rawResults.size(); i++) {
                                            // For example, features [{properties:{id:1}},
                                            // {geometry:{}}] with the flag set give [{id:1}],
                                            // because the second feature has no properties and is
                                            // dropped. With the flag off, both whole features are
                                            // kept.
                                            if (onlyKeepPropertiesForGeometry) {
                                                JSONMap feature = rawResults.getMap(i);
                                                JSONMap properties = (JSONMap) feature.get("properties");
                                                if (properties != null) {
                                                    results.add(properties);
                                                }
                                            } else {
                                                JSONMap feature = rawResults.getMap(i);
                                                results.add(feature);
                                            }

                                        }

                                        if (callback != null) {
                                            callback.handleCompleted(results);
                                        }
                                    } else {
                                        if (callback != null) {
                                            // A reply with neither data nor features fails with
                                            // code missing_data.
                                            callback.handleFailure(new OndagoError("missing_data", null));
                                        }
                                    }
                                }
                            } else {
                                if (callback != null) {
                                    JSONList errors = response.getList("errors");
                                    // For example, status 2 with errors ["Bad field"] fails with
                                    // code "2" and message "Bad field". An empty or absent errors
                                    // list gives "Unknown error." instead.
                                    if (errors != null && errors.size() > 0) {
                                        callback.handleFailure(new OndagoError(Integer.toString(status),
                                                errors.getString(0)));
                                    } else {
                                        callback.handleFailure(new OndagoError(Integer.toString(status),
                                                "Unknown error."));
                                    }
                                }
                            }

                        } else {
                            // A reply without a status field fails with code status_missing.
                            callback.handleFailure(new OndagoError("status_missing", "Unknown error."));
                        }
                    }

                    @Override
                    public void handleFailure(OndagoError error) {

                        if (callback != null) {
                            // Failures reported by the service itself are forwarded unchanged.
                            callback.handleFailure(error);
                        }
                    }
                });
    }
}
