/*
 * Reads one workflow step: its action id, an optional anchor, and an optional switch that maps
 * each key to a nested list of steps read with this same converter. Writing a step back to JSON
 * throws UnsupportedOperationException.
 */
package com.raldelio.ondagocommon.datasource.converter.V2;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.workflow.WorkflowItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Deprecated
public class V2WorkflowItemConverter extends BaseConverter<WorkflowItem>
{
    public static final String FIELD_ACTION_ID = "actionId";
    public static final String FIELD_ANCHOR = "anchor";
    public static final String FIELD_SWITCH = "switch";

    @Override
    public WorkflowItem convert(JSONMap json)
    {
        WorkflowItem workflowItem = new WorkflowItem();

        workflowItem.setActionId(getString(json,FIELD_ACTION_ID,null));

        // Without a switch key, the item's switch items are left unset.
        JSONMap switchJSON = json.getMap(FIELD_SWITCH);
        if (switchJSON != null)
        {
            Map<String,List<WorkflowItem>> switchMap = convertSwitchToWorkflowItem(switchJSON);
            workflowItem.setSwitchItems(switchMap);
        }

        workflowItem.setAnchor(getString(json,FIELD_ANCHOR,null));

        return workflowItem;
    }

    @Override
    public JSONMap convert(WorkflowItem result)
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Each key's list is converted with this converter's list overload. Keys go into a HashMap, so
     * the order of branches in the JSON is not kept.
     */
    private Map<String,List<WorkflowItem>> convertSwitchToWorkflowItem(JSONMap json)
    {
        Map<String,List<WorkflowItem>> map = new HashMap<String,List<WorkflowItem>>();

        for (String key : json.keySet())
        {
            JSONList jsonItems = json.getList(key);
            List<WorkflowItem> workflowItems = convert(jsonItems);
            map.put(key,workflowItems);
        }

        return map;
    }
}
