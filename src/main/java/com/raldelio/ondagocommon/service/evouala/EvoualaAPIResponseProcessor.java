/*
 * Contract for a callback that receives an API response as a JSON map.
 */
package com.raldelio.ondagocommon.service.evouala;

import com.raldelio.ondagocommon.json.JSONMap;

public interface EvoualaAPIResponseProcessor
{
    void processHttpResponse(JSONMap response);
}
