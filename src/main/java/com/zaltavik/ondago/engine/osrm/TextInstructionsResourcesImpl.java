/*
 * Loads the English or French route instruction tables from raw resources and parses each into a
 * JSONMap with the injected parser. loadJSON finds the resource by name through the application's
 * shared context, reads the whole stream as UTF-8 text, and returns what it read.
 */
package com.zaltavik.ondago.engine.osrm;

import android.content.Context;

import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.JSONParser;
import com.raldelio.ondagocommon.osrm.TextInstructionsResources;
import com.zaltavik.ondago.OndagoApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class TextInstructionsResourcesImpl implements TextInstructionsResources{
    private JSONParser jsonParser;

    public TextInstructionsResourcesImpl(JSONParser jsonParser){
        this.jsonParser = jsonParser;
    }

    @Override
    public JSONMap en() {
        String jsonStr = loadJSON("en");
        return jsonParser.parseObject(jsonStr);
    }

    @Override
    public JSONMap fr() {
        String jsonStr = loadJSON("fr");
        return jsonParser.parseObject(jsonStr);
    }

    private String loadJSON(String locale){
        Context context = OndagoApplication.sharedInstance().getApplicationContext();
        // The id is looked up by name at run time, so "en" resolves to raw/route_en; an unknown
        // name gives 0, and openRawResource then throws Resources.NotFoundException outside the
        // try.
        int id = context.getResources().getIdentifier("route_" + locale, "raw", context.getPackageName());
        InputStream is = context.getResources().openRawResource(id);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        // Read failures are swallowed, so whatever was copied so far, possibly an empty string, is
        // passed on to the parser.
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            //ignore
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                //ignore
            }
        }
        String jsonString = writer.toString();
        return jsonString;
    }
}
