/*
 * Implements the shared FileSystem interface on Android: it reads and writes bytes, text and
 * Properties files on disk, copies, renames and deletes files and folders, extracts zip archives,
 * and loads bundled raw resources and assets through the held Context. Most methods report failure
 * through a return value rather than an exception: false, null, 0 or an OndagoError, where a null
 * OndagoError means success. Write methods first create missing parent directories with
 * createPathToFile or createDirectoryToFile. Both unzip methods check each entry against the
 * destination with ensureInsideFolder and report progress to an optional FileSystemUnzipCallback
 * as a fraction between 0 and 1.
 */
package com.zaltavik.ondago.engine.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.util.Log;

import com.raldelio.ondagocommon.error.OndagoError;
import com.raldelio.ondagocommon.error.OndagoErrors;
import com.raldelio.ondagocommon.file.FileSystem;
import com.zaltavik.ondago.R;

import dalvik.system.ZipPathValidator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class FileSystemImpl implements FileSystem
{
    /**
     * Needed to reach raw resources, assets and the package name; it is set once by the
     * constructor.
     */
    private final Context context;

    public FileSystemImpl(Context context)
    {
        this.context = context;
    }

    @Override
    public long getLocalStorageAvailableSpaceInMegs()
    {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // Available bytes are block size times free blocks, truncated to whole mebibytes; for
        // example 4096-byte blocks times 262144 free blocks gives 1 GiB, which returns 1024.
        return (stat.getBlockSizeLong() * stat.getAvailableBlocksLong()) / 1024 / 1024;
    }

    @Override
    public boolean saveFileContent(String path, byte[] data)
    {
        // Parent directories are created before opening the stream, because FileOutputStream
        // cannot create them and would throw.
        boolean success = createPathToFile(path);
        if(!success) return false;

        try {

            File file = new File(path);

            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(data, 0, data.length);
            outputStream.close();
        }
        catch (IOException exeption)
        {
            return false;
        }

        return true;
    }

    @Override
    public byte[] loadFileContent(String path)
    {
        byte[] bytes = null;
        try
        {
            File file = new File(path);
            // A missing file is not an error here: bytes stays null, so the caller cannot tell a
            // missing file from a failed read.
            if(file.exists()) bytes = FileUtils.readFileToByteArray(file);
        }
        catch (IOException exception)
        {
            return null;
        }

        return bytes;
    }

    @Override
    public boolean isFileExists(String path)
    {
        File file = new File(path);
        return file.exists();
    }

    @Override
    public long getFileTimestampInMS(String path)
    {
        File file = new File(path);
        if(file.exists())
        {
            return file.lastModified();
        }
        // 0 stands for a missing file, matching getFileLastUpdate.
        return 0;
    }

    @Override
    public Properties loadPropertiesFile(String path)
    {
        Properties properties = null;
        try {
            File file = new File(path);
            if(file.exists())
            {
                try (FileInputStream inputStream = new FileInputStream(file)) {
                    // The Properties object is only created once the file has opened, so a missing
                    // file returns null rather than an empty set.
                    properties = new Properties();
                    properties.load(inputStream);
                }
            }
        }
        catch (IOException exception)
        {
            return null;
        }
        return properties;
    }

    @Override
    public boolean savePropertiesFile(String path, Properties properties)
    {
        boolean success = createPathToFile(path);
        if(!success) return false;

        try {
            try (FileOutputStream outputStream = new FileOutputStream(path)) {
                // The null argument means no comment line is written; store still writes its own
                // timestamp header.
                properties.store(outputStream, null);
            }
        }
        catch (IOException exception)
        {
            return false;
        }
        return true;
    }

    @Override
    public String loadTextFile(String path)
    {
        File file = new File(path);
        if(!file.exists()) return null;

        try (InputStream input = new FileInputStream(file)) {
            // Decoding uses the platform default charset through ByteArrayOutputStream.toString().
            return convertStreamToString(input);
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * The whole stream is buffered in memory; since copyStream swallows read errors, a failed read
     * yields whatever text had arrived before the failure.
     */
    private String convertStreamToString(InputStream inputStream)
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copyStream(inputStream, outputStream);
        String result = outputStream.toString();

        try
        {
            outputStream.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    private void copyStream(InputStream in, OutputStream out)
    {
        try
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((len = in.read(buf, 0, 1024)) != -1)
                out.write(buf, 0, len);
        }
        catch (Exception ignored)
        {
        }
    }

    @Override
    public boolean saveTextFile(String path, String content)
    {
        boolean success = false;

        try {
            success = createPathToFile(path);
            if(!success) return false;

            File file = new File(path);

            OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
            // getBytes() encodes with the platform default charset, the same one loadTextFile
            // decodes with.
            outputStream.write(content.getBytes());
            outputStream.close();
        }
        catch (Exception e)
        {
            return false;
        }

        return success;
    }

    @Override
    public OndagoError saveFile(Object file, String destPath)
    {
        try
        {
            InputStream is = null;

            if(file instanceof ParcelFileDescriptor) {
                is = new ParcelFileDescriptor.AutoCloseInputStream((ParcelFileDescriptor) file);
            }
            else if(file instanceof String)
            {
                is = new FileInputStream((String) file);
            }
            else if(file instanceof File)
            {
                is = new FileInputStream((File) file);
            }
            else
                return OndagoErrors.unableToReadFile(destPath);

            // The destination path must contain a '/', since its directory part is everything
            // before the last one.
            createDirectoryToFile(destPath);

            File destFile = new File(destPath);

            OutputStream outputStream = new FileOutputStream(destFile);
            IOUtils.copy(is, outputStream);
            outputStream.close();
            is.close();
        }
        catch (IOException e1)
        {
            return OndagoErrors.unableToWriteFile(destPath);
        }

        // Null signals success.
        return null;
    }

    @Override
    public OndagoError unzipDataFromDiskToPath(Object file, String destPath, FileSystemUnzipCallback callback)
    {
        if (file == null)
        {
            return OndagoErrors.unableToUnzipData();
        }

        File createFolders = new File(destPath);
        if (!createFolders.exists() || !createFolders.isDirectory()) {
            // The destination folder is created up front so that entries at the archive root have
            // a folder to land in.
            createFolders.mkdirs();
        }
        OndagoError error = null;
        try {
            long size = 0;
            FileInputStream in = null;
            if(file instanceof ParcelFileDescriptor) {
                in = new ParcelFileDescriptor.AutoCloseInputStream((ParcelFileDescriptor) file);
                size = ((ParcelFileDescriptor) file).getStatSize();
            }
            else if(file instanceof String)
            {
                in = new FileInputStream((String) file);
                File unzipedFile = new File((String) file);
                size = unzipedFile.length();
            }
            else if(file instanceof File)
            {
                in = new FileInputStream((File) file);
                size = ((File) file).length();
            }
            else
                return OndagoErrors.unableToUnzipData();

            String filename;
            if (!destPath.endsWith("/"))
            {
                // A trailing separator lets entry names be appended directly, as in "/data/out/" +
                // "maps/a.bin".
                destPath += "/";
            }

            try
            {
                ZipInputStream zis = new ZipInputStream(new BufferedInputStream(in));

                ZipEntry ze;
                // The channel's position tracks how many raw archive bytes have been read from the
                // source, which drives the progress fraction below.
                FileChannel fileChannel = in.getChannel();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34
                    // On API 34 and above the platform's default zip path callback is cleared, so
                    // entry names are not checked by it; containment is checked for every entry by
                    // ensureInsideFolder instead.
                    ZipPathValidator.clearCallback();
                }

                float nextPercentage = 0;
                while ((ze = zis.getNextEntry()) != null)
                {
                    filename = ze.getName();

                    // Such entries are never written or checked, and produce no progress report.
                    if (filename.startsWith("__"))
                    {
                        // skip entries whose name starts with "__"
                        continue;
                    }

                    // An entry that resolves outside destPath throws here; the inner catch turns
                    // that into unableToUnzipData, stops extraction, and files already written
                    // stay on disk.
                    ensureInsideFolder(destPath, ze.getName());

                    if (ze.isDirectory())
                    {
                        File destDir = new File(destPath + ze.getName());
                        if (!destDir.exists()) {
                            destDir.mkdirs();
                        }
                    }
                    else
                    {
                        filename = destPath + ze.getName();

                        // make sure the path exists
                        createDirectoryToFile(filename);
                        byte[] buffer = new byte[2048];
                        FileOutputStream fout = new FileOutputStream(destPath + "/" + ze.getName());
                        BufferedOutputStream bos = new BufferedOutputStream(fout, buffer.length);

                        int read = 0;
                        while ((read = zis.read(buffer, 0, buffer.length)) != -1)
                        {
                            bos.write(buffer, 0, read);
                            if (callback != null)
                            {
                                // we get the next/progress potential percentage
                                float progressPercentage = (float) fileChannel.position() / size;
                                // Reports only after more than five percentage points of progress;
                                // for example with a 1,000,000-byte archive a position of 60,000
                                // gives 0.06, which is reported and becomes the new baseline, so
                                // the next report needs more than 0.11.
                                if (progressPercentage - nextPercentage > 0.05f)
                                {
                                    System.out.println("percentage: " + progressPercentage + " - " + nextPercentage);
                                    callback.handleProgress(progressPercentage);
                                    nextPercentage = progressPercentage;
                                }
                            }
                        }
                        bos.flush();
                        bos.close();
                        fout.flush();
                        fout.close();
                    }
                }
                zis.close();
            }
            catch (Exception e)
            {
                // The error is kept rather than returned so that the source stream below is still
                // closed.
                error = OndagoErrors.unableToUnzipData();
            }
            in.close();
        }
        catch (IOException e)
        {
            return OndagoErrors.unableToUnzipData();
        }

        return error;
    }

    @Override
    public OndagoError unzipDataToPath(byte[] zipData, String destPath, FileSystemUnzipCallback callback)
    {
        if (zipData == null)
        {
            return OndagoErrors.unableToUnzipData();
        }

        File createFolders = new File(destPath);
        if (!createFolders.exists() || !createFolders.isDirectory()) {
            createFolders.mkdirs();
        }
        try {
            InputStream in = new ByteArrayInputStream(zipData);
            String filename;
            if (!destPath.endsWith("/"))
            {
                destPath += "/";
            }

            ZipInputStream zis = new ZipInputStream(in);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34
                ZipPathValidator.clearCallback();
            }

            // The first pass only counts entries so that progress can be reported as a fraction of
            // the total.
            ZipEntry ze = zis.getNextEntry();
            long count = 0;
            long totalCount = 0;
            while(ze != null){
                totalCount++;
                ze = zis.getNextEntry();
            }

            // A ByteArrayInputStream without a mark resets to its first byte, which lets the
            // second pass reread the same archive.
            in.reset();

            // A new ZipInputStream is needed because the first one has already reached its end.
            zis = new ZipInputStream(in);

            // The callback is cleared again before the second pass, matching the first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { // API 34
                ZipPathValidator.clearCallback();
            }

            while ((ze = zis.getNextEntry()) != null)
            {
                filename = ze.getName();

                if (filename.startsWith("__"))
                {
                    // skip entries whose name starts with "__"
                }
                else if (ze.isDirectory())
                {
                    // An entry resolving outside destPath throws IOException, which returns
                    // unableToUnzipData at the outer catch.
                    ensureInsideFolder(destPath, ze.getName());
                    File destDir = new File(destPath + ze.getName());
                    if (!destDir.exists()) {
                        destDir.mkdirs();
                    }
                }
                else
                {
                    ensureInsideFolder(destPath, ze.getName());
                    createDirectoryToFile(destPath + ze.getName());

                    FileOutputStream fout = new FileOutputStream(destPath + ze.getName());
                    IOUtils.copy(zis, fout);
                    zis.closeEntry();
                    fout.close();
                }

                // Skipped entries also count, so the fraction still reaches 1 at the last entry;
                // with 4 entries the callback receives 0.25, 0.5, 0.75 and 1.0.
                count += 1;
                if(callback != null) {
                    float percent = ((count * 1.0f) / (totalCount * 1.0f));
                    callback.handleProgress(percent);
                }
            }
            zis.close();
        }
        catch (IOException e)
        {
            return OndagoErrors.unableToUnzipData();
        }

        return null;
    }

    @Override
    public OndagoError deleteFolder(String path)
    {
        File file = new File(path);
        // delete folder
        if(file.exists())
        {
            if(!file.isDirectory())
            {
                return OndagoErrors.notAFolder(path);
            }

            try {
                // Removes the folder together with all of its contents.
                FileUtils.deleteDirectory(file);
            } catch (IOException e) {
                return OndagoErrors.unableToDeleteFolder(path);
            }
        }
        return null;
    }

    @Override
    public OndagoError renameFolder(String path, String newPath)
    {
        File file = new File(path);
        if(file.exists())
        {
            // File.renameTo reports failure only through its return value.
            if(!file.renameTo(new File(newPath)))
                return OndagoErrors.unableToRenameFolder(path, newPath);
        }
        else
        {
            // A missing source returns notAFolder, even when the path would have been a file.
            return OndagoErrors.notAFolder(path);
        }

        return null;
    }

    @Override
    public OndagoError deleteFile(String path)
    {
        File file = new File(path);
        if(file.exists())
        {
            try {
                FileUtils.forceDelete(file);
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public OndagoError deleteFileWithInfo(Object object)
    {
        if(object instanceof ParcelFileDescriptor) {
            // A descriptor is left alone and null is returned, since it has no path to delete.
            return null;
        }
        else if(object instanceof String)
        {
            return deleteFile((String) object);
        }
        else if(object instanceof File)
        {
            return deleteFile(((File) object).getAbsolutePath());
        }

        // Any other type returns unableToDeleteFile with no path.
        return OndagoErrors.unableToDeleteFile(null);
    }

    @Override
    public long getFileLastUpdate(String path)
    {
        File f = new File(path);
        if(f.exists())
        {
            return f.lastModified();
        }
        return 0;
    }

    @Override
    public String loadApplicationConfigurationFile() {
        InputStream inputStream = context.getResources().openRawResource(R.raw.application_config);

        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {

        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {

            }
        }
        String jsonString = writer.toString();

        return jsonString;
    }

    @Override
    public boolean isPrepackagedMapBundleOMBAvailable(String name)
    {
        // getIdentifier returns 0 when no resource matches, so a positive id means the bundle is
        // packaged; for example "Paris" looks up raw resource "paris_content".
        int id = context.getResources().getIdentifier(name.toLowerCase()+"_content", "raw", context.getPackageName());
        return id > 0;
    }

    @Override
    public boolean isPrepackagedMapBundleItemsAvailable(String name)
    {
        int id = context.getResources().getIdentifier(name.toLowerCase()+"_items", "raw", context.getPackageName());
        return id > 0;
    }

    @Override
    public String getPrepackagedMapBundleOMBFilePath(String name)
    {
        int id = context.getResources().getIdentifier(name.toLowerCase()+"_content", "raw", context.getPackageName());
        return "android.resource://" + context.getPackageName() + "/" + id;
    }

    @Override
    public byte[] loadPrepackagedMapBundleOMB(String name)
    {
        // Resolves the same "_content" resource name as isPrepackagedMapBundleOMBAvailable, which
        // callers can use to check that it exists first.
        int id = context.getResources().getIdentifier(name.toLowerCase()+"_content", "raw", context.getPackageName());

        InputStream inputStream = context.getResources().openRawResource(id);

        byte[] bytes = null;

        try {
            // Reads the whole resource into memory; on an IOException null is returned.
            bytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            ;
        }

        return bytes;
    }

    @Override
    public byte[] loadPrepackagedMapBundleItems(String name)
    {
        // Same lookup and read as loadPrepackagedMapBundleOMB, but for the "_items" resource.
        int id = context.getResources().getIdentifier(name.toLowerCase()+"_items", "raw", context.getPackageName());

        InputStream inputStream = context.getResources().openRawResource(id);

        byte[] bytes = null;

        try {
            bytes = IOUtils.toByteArray(inputStream);
        } catch (IOException e) {
            ;
        }

        return bytes;
    }

    @Override
    public List<String> listFilesInFolder(String path)
    {
        File unziped = new File(path);
        File[] listFiles = unziped.listFiles();

        List<String> fileNames = new ArrayList<String>();

        if(listFiles != null) {
            for (int i = 0; i < listFiles.length; i++) {
                fileNames.add(listFiles[i].getName());
            }
        }

        return fileNames;
    }

    @Override
    public byte[] loadSystemFontPBF(String fontName, String range) {

        byte[] buffer = null;

        try {
            AssetManager am = context.getAssets();
            // Asset names join font and range with an underscore, as in "Roboto" and "0-255"
            // giving "Roboto_0-255.pbf"; if the asset cannot be opened, null is returned.
            InputStream inputStream = am.open(fontName + "_" + range + ".pbf");

            // The buffer is sized from available(), and a single read fills it.
            buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
        }
        catch (IOException e) {
            ;
        }

        return buffer;
    }

    @Override
    public boolean isFileIncludedInBuild(String filename, String extension)
    {
        if(filename == null) return false;

        int defaultValue = 0;
        return context.getResources().getIdentifier(filename, "raw", context.getPackageName()) != defaultValue;
    }

    @Override
    public void copyFolder(String source, String destination)
    {
        copyFolder(new File(source), new File(destination));
    }

    public boolean copyFile(String fileFrom, String fileTarget)
    {
        try {
            File file = new File(fileFrom);
            if(!file.exists()) return false;

            File target = new File(fileTarget);
            // delete target file if exists
            if(target.exists())
                deleteFile(fileTarget);

            InputStream in = new FileInputStream(fileFrom);
            OutputStream out = new FileOutputStream(fileTarget);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();

        }
        catch (IOException e)
        {
            return false;
        }
        return true;
    }

    /**
     * Copies recursively: directories are created and their children copied one by one, while
     * files are copied after their parent directory exists.
     */
    private void copyFolder(File source, File target)
    {
        try {
            if (source.isDirectory())
            {
                if (!target.exists() && !target.mkdirs())
                {
                    Log.d("FileSystemImpl", "Cannot create dir " + target.getAbsolutePath());
                    return;
                }

                String[] children = source.list();
                for (int i = 0; i < children.length; i++)
                {
                    // Each child call catches its own IOException, so one file that fails to copy
                    // only logs and does not stop its siblings.
                    copyFolder(new File(source, children[i]), new File(target, children[i]));
                }

            }
            else
            {
                File parent = target.getParentFile();
                // The check on parent's existence avoids calling mkdirs when the parent is already
                // there, since mkdirs returns false for an existing directory.
                if (parent != null && !parent.exists() && !parent.mkdirs())
                {
                    Log.d("FileSystemImpl", "Cannot create dir " + parent.getAbsolutePath());
                    return;
                }

                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
        }
        catch (IOException e)
        {
            Log.d("FileSystemImpl", "Unable to copy directory");
        }
    }

    @Override
    public boolean createPathToFile(String path)
    {
        // The directory part is everything before the last '/', for example "/data/app/cfg/a.txt"
        // gives "/data/app/cfg", so the path must contain a '/'.
        String pathToDir = path.substring(0, path.lastIndexOf("/"));

        File dir = new File(pathToDir);
        if(!dir.exists())
        {
            // Returns mkdirs' result, so false means the directories could not be created; an
            // existing directory returns true.
            return dir.mkdirs();
        }
        return true;
    }

    private void ensureInsideFolder(String folder, String entryName) throws IOException
    {
        // Canonical paths resolve ".." segments and symbolic links before the comparison is made.
        String base = new File(folder).getCanonicalPath();
        String target = new File(folder, entryName).getCanonicalPath();
        // The separator suffix stops a sibling folder from passing; with base "/x/out", a target
        // "/x/outer/f" fails while "/x/out/f" passes, and "../f" resolves to "/x/f" and throws.
        if (!target.equals(base) && !target.startsWith(base + File.separator))
        {
            throw new IOException("Zip entry outside of destination folder: " + entryName);
        }
    }

    private void createDirectoryToFile(String path)
    {
        // Same rule as createPathToFile, but a failed mkdirs is ignored and the later open of the
        // file reports the error.
        String pathToDir = path.substring(0, path.lastIndexOf("/"));

        File dir = new File(pathToDir);
        if(!dir.exists())
        {
            dir.mkdirs();
        }
    }

    private void deleteRecursive(File fileOrDirectory)
    {
        // Children are deleted first because File.delete cannot remove a directory that still has
        // contents.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }
}
