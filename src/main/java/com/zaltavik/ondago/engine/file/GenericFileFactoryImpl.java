/*
 * Creates GenericFile objects of three kinds: online URLs, local recordings read through the
 * AssetManager, and files stored under the FileLocatorImpl records folder. It is a process-wide
 * singleton, and relative paths are resolved against recordsFolder().
 */
package com.zaltavik.ondago.engine.file;

import com.raldelio.ondagocommon.asset.AssetManager;
import com.raldelio.ondagocommon.file.GenericFile;
import com.raldelio.ondagocommon.file.GenericFileFactory;

import java.io.File;

public class GenericFileFactoryImpl implements GenericFileFactory {

    private AssetManager assetManager;
    private FileLocatorImpl fileLocatorImpl;

    private GenericFileFactoryImpl(AssetManager assetManager, FileLocatorImpl fileLocatorImpl) {
        this.assetManager = assetManager;
        this.fileLocatorImpl = fileLocatorImpl;
    }

    /**
     * volatile makes a fully constructed instance visible to other threads under double-checked
     * locking; once it exists, arguments passed to later getInstance calls are ignored.
     */
    private static volatile GenericFileFactoryImpl instance;
    public static GenericFileFactoryImpl getInstance(AssetManager assetManager, FileLocatorImpl fileLocatorImpl) {
        if (instance == null) {
            synchronized (GenericFileFactoryImpl.class) {
                if (instance == null) {
                    instance = new GenericFileFactoryImpl(assetManager, fileLocatorImpl);
                }
            }
        }
        return instance;
    }

    @Override
    public GenericFile createFileFromURL(String url) {
        if (url.startsWith("recordings://")) {
            final byte[] bytes = assetManager.loadLocalAsset(url);
            final String relativePath = url.replace("recordings://", "");
            return new GenericFileImpl(
                    bytes,
                    fileLocatorImpl.recordsFolder() + relativePath
            );
        }
        // Any other URL becomes an online file with no local copy.
        return new GenericFileImpl(url);
    }

    @Override
    public GenericFile createFileFromPath(String path) {
        return new GenericFileImpl(new File(fileLocatorImpl.recordsFolder() + path));
    }

    @Override
    public GenericFile createFileFromBytes(byte[] data, String path) {
        // The bytes are written to disk immediately by the GenericFileImpl constructor.
        return new GenericFileImpl(data, fileLocatorImpl.recordsFolder() + path);
    }

}
