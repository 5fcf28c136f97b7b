/*
 * Recognises two API request paths and turns them into an EvoualaParsedRoute. One is a datasource
 * data route, whose id comes from the fourth path segment or from an id query parameter. The other
 * is a form get route, with a numeric form id and an optional foreign_key parameter. Before
 * matching, the path is split from its query at '?', cut on '/', and stripped of empty segments.
 * Any other path, or one whose id is not an integer, yields a route with valid set to false, never
 * null.
 */
package com.raldelio.ondagocommon.service.evouala;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvoualaRouteParser
{
    public static EvoualaParsedRoute parse(String path)
    {
        EvoualaParsedRoute  parsedRoute = null;

        if (path != null)
        {
            // Only a single '?' gives a two-part split; with none or with several, the query is
            // never read.
            String[]    splittedPathAndQuery    = path.split("\\?");
            // Leading, trailing and doubled slashes produce empty segments that cleanUp removes,
            // so /api/datasource/form/get/237 becomes api, datasource, form, get, 237.
            String[]    splittedPath            = cleanUp(splittedPathAndQuery[0].split("/"));

            if (splittedPath.length >= 3)
            {
                if (splittedPath[0].equals("api") && splittedPath[1].equals("datasource") && splittedPath[2].equals("data"))
                {
                    // /api/datasource/data/611
                    // /api/datasource/data?id=611
                    Integer    datasourceId = null;

                    // The id in the path is used only when exactly four segments are present; a
                    // longer path falls through to the query check.
                    if (splittedPath.length == 4)
                    {
                        try
                        {
                            datasourceId    = Integer.parseInt(splittedPath[3]);
                        }
                        catch (NumberFormatException e)
                        {
                            // Not an integer. ;-)
                        }
                    }

                    if (datasourceId == null && splittedPathAndQuery.length == 2)
                    {
                        // We didn't have it on path, check on query.

                        Map<String,String> params = parseParams(splittedPathAndQuery[1]);

                        try
                        {
                            // A missing id hands parseInt a null, which throws
                            // NumberFormatException, so the route stays unset and ends up invalid.
                            datasourceId    = Integer.parseInt(params.get("id"));
                        }
                        catch (NumberFormatException e)
                        {
                            // Not an integer. ;-)
                        }
                    }

                    if (datasourceId != null)
                        parsedRoute = new EvoualaParsedRoute(true, datasourceId, null, null);
                }
                else if (splittedPath.length >= 5 && splittedPath[0].equals("api") && splittedPath[1].equals("datasource") && splittedPath[2].equals("form") && splittedPath[3].equals("get"))
                {
                    // /api/datasource/form/get/237?foreign_key=3703
                    // /api/datasource/form/get/237

                    Integer formId = null;

                    try
                    {
                        // Any segments after the form id are ignored.
                        formId          = Integer.parseInt(splittedPath[4]);
                    }
                    catch (NumberFormatException e)
                    {
                        // Not an integer.
                    }

                    String  foreignKey  = null;

                    if (splittedPathAndQuery.length == 2)
                    {
                        Map<String,String> params   = parseParams(splittedPathAndQuery[1]);
                        foreignKey                  = params.get("foreign_key");
                    }

                    if (formId != null)
                        parsedRoute = new EvoualaParsedRoute(true, null, formId, foreignKey);
                }
            }
        }


        if (parsedRoute == null)
            return new EvoualaParsedRoute(false, null, null, null);
        else
            return parsedRoute;
    }

    /**
     * Splits a raw query into key/value pairs without URL decoding. Pieces such as a, a= or a=b=c
     * do not split into exactly two parts and are dropped, and a repeated key keeps its last
     * value.
     */
    private static Map<String,String>   parseParams(String query)
    {
        Map<String,String>  params  = new HashMap<String, String>();

        String[]    keyValueElements    = query.split("&");

        for (String element : keyValueElements)
        {
            String[] keyValue   = element.split("=");

            if (keyValue.length == 2)
                params.put(keyValue[0], keyValue[1]);
        }

        return  params;
    }

    private static String[] cleanUp(String[] splittedPath)
    {
        List<String>    accepted    = new ArrayList<String>();

        for (String element : splittedPath)
            if (element != null && !element.trim().equals(""))
                accepted.add(element);

        return  accepted.toArray(new String[accepted.size()]);
    }
}
