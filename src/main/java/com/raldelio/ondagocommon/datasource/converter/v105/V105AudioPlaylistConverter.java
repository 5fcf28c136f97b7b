/*
 * Reads an audio playlist from JSON: three playback flags and a list of file names, each of which
 * may hold a value per language. Every file entry is read as a multi-value and turned into a path
 * under the bundle installation path before it is added. Converting back to JSON always throws.
 */
package com.raldelio.ondagocommon.datasource.converter.v105;

import com.raldelio.ondagocommon.datasource.converter.BaseConverter;
import com.raldelio.ondagocommon.json.JSONList;
import com.raldelio.ondagocommon.json.JSONMap;
import com.raldelio.ondagocommon.json.SimpleJSONMap;
import com.raldelio.ondagocommon.model.AudioPlaylist;
import com.raldelio.ondagocommon.model.MultiValue;

import java.util.ArrayList;

public class V105AudioPlaylistConverter extends BaseConverter<AudioPlaylist> {

    public static final String FIELD_AUTOPLAY = "autoplay";
    public static final String FIELD_RANDOM = "random";
    public static final String FIELD_LOOP = "loop";
    public static final String FIELD_FILES = "files";

    /**
     * Passed to the base class path helper for every file entry.
     */
    private String mapBundleInstallationPath;

    public V105AudioPlaylistConverter(String mapBundleInstallationPath) {
        this.mapBundleInstallationPath = mapBundleInstallationPath;
    }

    @Override
    public AudioPlaylist convert(JSONMap fromObject) {
        AudioPlaylist toObject = new AudioPlaylist();

        // Fallbacks: autoplay true, random false, loop true.
        toObject.setAutoplay(getBoolean(fromObject, FIELD_AUTOPLAY, true));
        toObject.setRandom(getBoolean(fromObject, FIELD_RANDOM, false));
        toObject.setLoop(getBoolean(fromObject, FIELD_LOOP, true));

        ArrayList<MultiValue<String>> fileNames = new ArrayList<>();
        JSONList filesJSON = fromObject.getList(FIELD_FILES);
        // The null check sits in the loop condition, so an absent files key gives an empty list of
        // file names rather than null.
        for (int i = 0; filesJSON != null && i < filesJSON.size(); i++) {
            MultiValue<String> mv = getStringMultiValue(filesJSON, i, null);
            // Changes mv in place before it is stored, so the stored list holds the rewritten
            // paths.
            transformToAbsolutePathFileName(mv, mapBundleInstallationPath);
            fileNames.add(mv);
        }
        toObject.setFileNames(fileNames);

        return toObject;
    }

    @Override
    public SimpleJSONMap convert(AudioPlaylist toObject) {
        throw new UnsupportedOperationException();

    }
}
