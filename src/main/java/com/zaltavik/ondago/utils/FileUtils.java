/*
 * Reads a whole text file, from a filesystem path or from a raw app resource, into one string line
 * by line. Each line is appended with "\n", so Windows line endings become "\n" and any text read
 * ends in a newline.
 */
package com.zaltavik.ondago.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class FileUtils {
    public static final String readTextFile(String pFilename) {
        if (pFilename.startsWith("file://")) {
            pFilename = pFilename.replaceFirst("file://", "");
        }
        File file = new File(pFilename);
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        // On any read error, including a missing file, the error is logged and the text read so
        // far is returned, which may be an empty string.
        try {
            br = new BufferedReader(new FileReader(file));

            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
        }
        catch (IOException e) {
            // TODO: handle exceptions
            Log.d("FileUtils", e.getMessage());
        }
        finally {
            try {
                if (br != null) {
                    br.close();
                }
            }
            catch (IOException e) {
                // TODO: handle exceptions
            }
        }

        return text.toString();
    }

    /**
     * Unlike readTextFile, a read error here returns null rather than partial text; the reader is
     * closed in every case.
     */
    public static String readRawTextFile(Context context, int pResourceId) {
        InputStream inputStream = context.getResources().openRawResource(pResourceId);

        InputStreamReader inputReader = new InputStreamReader(inputStream);
        BufferedReader buffReader = new BufferedReader(inputReader);
        StringBuilder text = new StringBuilder();

        try {
            String line;

            while ((line = buffReader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            return null;
        } finally {
            try {
                buffReader.close();
            }
            catch (IOException e) {
                // TODO: handle exceptions
            }
        }

        return text.toString();
    }
}
