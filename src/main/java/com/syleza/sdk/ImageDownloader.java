package com.syleza.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads images into a folder of the cache dir, each once.
 */
public class ImageDownloader {

    static File getFile(Context context, String url, String folder) {
        return new File(new File(context.getCacheDir(), folder), Integer.toHexString(url.hashCode()));
    }

    /**
     * Does nothing for an empty url or a file already there.
     *
     * @throws FetchingResourcesFailedException when the image cannot be fetched
     */
    static void download(Context context, String url, String folder) throws FetchingResourcesFailedException {
        if (url == null || url.isEmpty()) {
            return;
        }
        File file = getFile(context, url, folder);
        if (file.exists()) {
            return;
        }
        File partial = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            out = new FileOutputStream(partial);
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            out.close();
            if (!partial.renameTo(file)) {
                throw new IOException("cannot write " + file);
            }
        } catch (IOException e) {
            partial.delete();
            throw new FetchingResourcesFailedException("Fetching " + url + " failed", e);
        } finally {
            SdkUtils.closeQuietly(out);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * @return the image that download saved into folder, or null when there is none
     */
    static Bitmap getCachedBitmap(Context context, String url, String folder) {
        return BitmapFactory.decodeFile(getFile(context, url, folder).getPath());
    }

    /**
     * @return the image at url, or null when it cannot be had
     */
    public static Bitmap downloadBitmap(Context context, String url) {
        try {
            download(context, url, "qgimages");
            return getCachedBitmap(context, url, "qgimages");
        } catch (IOException e) {
            SdkUtils.log(LogLevel.DEBUG, "ImageDownloader", "%s", e);
            return null;
        }
    }
}
