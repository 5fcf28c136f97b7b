/*
 * Serves map font glyphs over a local HTTP route. setup registers a handler on the configured
 * route that reads the fontstack and range request parameters, loads the matching PBF bytes
 * through the file manager and always answers with status 200; unsetup removes that same route
 * again.
 */
package com.raldelio.ondagocommon.application.map.config;

import com.raldelio.ondagocommon.file.FileManager;
import com.raldelio.ondagocommon.http.LocalHttpServer;

import java.util.Map;

public class FontMapConfiguration implements MapConfiguration
{
    private final LocalHttpServer httpServer;
    private final FileManager fileManager;
    private final String fontRoute;

    public FontMapConfiguration(LocalHttpServer httpServer, FileManager fileManager, String fontRoute)
    {
        this.httpServer = httpServer;
        this.fileManager = fileManager;
        this.fontRoute = fontRoute;
    }

    @Override
    public void setup()
    {
        httpServer.addRoute(fontRoute, new LocalHttpServer.LocalHttpServerCallback()
        {
            @Override
            public void handleCall(String localUrl, Map<String, String> params, LocalHttpServer.LocalHttpServerResponse response)
            {
                String fontstack = params.get("fontstack");
                String range = params.get("range");

                byte[] font = fileManager.loadSystemFontPBF(fontstack, range);
                // When no font is found for the requested stack and range, the default stack's
                // 0-255 range is sent instead of an error status.
                response.send(200, null, "application/pbf", font != null ? font : fileManager.loadSystemFontPBF("default", "0-255"));
            }
        });
    }

    @Override
    public void unsetup()
    {
        httpServer.removeRoute(fontRoute);
    }
}
