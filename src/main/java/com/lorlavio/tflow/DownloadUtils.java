package com.lorlavio.tflow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Plain HTTP downloads to a file. */
public final class DownloadUtils
{
    /** Hears how a download goes, and can stop it. */
    public interface ProgressCallback
    {
        int getProgressIntervalBytes();

        /** The bytes so far; true stops the download. */
        boolean onProgress(long bytes);

        void setTotalBytes(long total);
    }

    private DownloadUtils()
    {
    }

    /**
     * GETs fromUri into toFile. A non-2xx answer or an unacceptable content type (such as an HTML
     * error page) is an IOException with a readable message. The file appears only when the
     * download is complete: a stopped or failed download leaves none.
     */
    public static void download(String fromUri, File toFile, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressCallback callback) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        File part = new File(toFile.getPath() + ".part");
        try
        {
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException(fromUri + ": HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            String mime = type != null ? type.split(";")[0].trim() : "";
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime))
                throw new IOException(fromUri + ": unexpected content type " + mime);
            callback.setTotalBytes(connection.getContentLength());

            boolean stopped = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part))
            {
                byte[] buffer = new byte[16384];
                long bytes = 0, reported = 0;
                for (int n; !stopped && (n = in.read(buffer)) > 0; )
                {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes - reported >= callback.getProgressIntervalBytes())
                    {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
            }
            if (!stopped && !part.renameTo(toFile))
                throw new IOException("cannot write " + toFile);
        }
        finally
        {
            part.delete();
            connection.disconnect();
        }
    }
}
