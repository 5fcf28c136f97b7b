/*
 * Wraps either a local file or an online URL behind the GenericFile interface and classifies local
 * files as audio or video from their extension. The byte-array constructor writes its data to disk
 * at once, so every file-backed instance refers to a file that was already written. An online
 * instance has no file, so the file-based getters return null for it.
 */
package com.zaltavik.ondago.engine.file;

import com.google.common.io.Files;
import com.raldelio.ondagocommon.file.GenericFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class GenericFileImpl implements GenericFile {
    private File file;
    private String url;
    private Format format;

    public GenericFileImpl(File file) {
        this.file = file;
        determineFormat();
    }

    public GenericFileImpl(String url) {
        this.url = url;
        this.format = Format.ONLINE;
    }

    /**
     * Failure to write the data surfaces as a RuntimeException wrapping the IOException.
     */
    public GenericFileImpl(byte[] data, String path) {
        file = new File(path);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
        determineFormat();
    }

    private void determineFormat() {
        // An index greater than 0 requires a dot after the first character, so a name like ".m4a"
        // gets no format.
        if (file.getName().lastIndexOf('.') > 0) {
            if (file.getName().substring(file.getName().lastIndexOf('.')).equals(".m4a")) {
                // ".m4a" maps to AUDIO and ".mp4" to VIDEO; any other extension leaves format
                // null, and getContentType then returns null.
                this.format = Format.AUDIO;
            }
            else if (file.getName().substring(file.getName().lastIndexOf('.')).equals(".mp4")) {
                this.format = Format.VIDEO;
            }
        }
    }

    @Override
    public String getPath() {
        if (file != null) {
            return file.getPath();
        }
        return null;
    }

    @Override
    public String getId() {
        if (file != null) {
            return file.getName();
        }
        return null;
    }

    @Override
    public byte[] getBytes() {
        if (file != null) {
            try {
                // Reads the whole file from disk on each call; a read failure returns null.
                return Files.toByteArray(file);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void deleteSelf() {
        file.delete();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean containData() {
        // A file-backed instance always counts as having data; a URL instance counts only when the
        // URL is not null or empty.
        if (file == null) {
            if (url == null || url.equals("")) return false;
        }
        return true;
    }

    @Override
    public String getContentType() {
        if (Format.AUDIO.equals(format)) return "audio/m4a";
        // VIDEO, which comes from the ".mp4" extension, is reported as "video/m4v".
        if (Format.VIDEO.equals(format)) return "video/m4v";
        return null;
    }

    enum Format {
        AUDIO, VIDEO, ONLINE
    }
}
