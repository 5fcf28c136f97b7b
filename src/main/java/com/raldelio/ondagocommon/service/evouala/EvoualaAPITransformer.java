/*
 * Converts an API JSON response into offline records, and offline records back into a response of
 * the same shape.
 */
package com.raldelio.ondagocommon.service.evouala;

import com.raldelio.ondagocommon.data.offline.OfflineRecord;
import com.raldelio.ondagocommon.json.JSONMap;

import java.util.List;

public interface EvoualaAPITransformer
{
    List<OfflineRecord> toOfflineRecords(JSONMap response);
    JSONMap             toHttpResponse(List<OfflineRecord> records);
}
