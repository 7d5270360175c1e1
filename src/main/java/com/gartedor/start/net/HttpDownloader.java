/*
 * Downloads each resource in a list from its remote URL to its local file, one at a time in list
 * order, reporting progress to an optional observer that can stop the run by returning false. The
 * public download() drives the loop: it calls updateObserver before each resource, then
 * download(Resource), which creates the target directory, opens an uncached connection, requires
 * HTTP 200 and streams the body through the instance's buffer. The static block runs once at class
 * load and changes the default HTTPS socket factory for the whole JVM, not just for this class.
 * validateURL is a separate static HEAD check.
 */
package com.gartedor.start.net;

import com.gartedor.start.Log;
import com.gartedor.start.data.Resource;
import com.gartedor.start.launcher.ObjtStart;
import com.gartedor.start.util.SysProps;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class HttpDownloader {
    private List<Resource> resourceList;

    protected byte[] buffer = new byte[8192];

    private ObjtStart observer;

    /**
     * Set by updateObserver when a 100 percent notification goes through, so that 100 is not sent
     * twice through that path.
     */
    private boolean complete;

    static {
        // init SSL context
        try {
            // If anything here throws, the error is only logged and HTTPS connections keep the JVM
            // defaults.
            final boolean sslAcceptAll = SysProps.isSSLAcceptAll();
            final String sslCertificatePath = SysProps.getSSLCertificatePath();
            final SSLContext sc = SSLUtils.initClientSSLContext(sslCertificatePath, sslAcceptAll);

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Host names are left unchecked only in accept-all mode, matching the trust-all
            // certificate handling.
            if (sslAcceptAll) {
                HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String pHostname, SSLSession pSession) {
                        return true;
                    }
                });
            }
        } catch (Exception e) {
            Log.log.error(e);
        }
    }

    public HttpDownloader(List<Resource> pResourceList, ObjtStart pObserver) {
        resourceList = pResourceList;
        observer = pObserver;
    }

    public boolean download() throws IOException {
        try {
            int iSize = resourceList.size();
            for (int i = 0; i < iSize; i++) {
                Resource resource = resourceList.get(i);

                // Percentages inside the loop stay below 100: with 4 resources, i = 0..3 gives 0,
                // 25, 50 and 75.
                if (observer != null)
                    updateObserver(resource, Math.round((i * 1.0f / iSize) * 100));

                download(resource);
            }
            // The final 100 percent notification carries a null resource; an empty list skips the
            // loop and only sends this one. If the observer refuses it, the result is false rather
            // than an exception.
            if (observer == null || complete || observer.downloadProgress(null, 100)) {
                return true;
            } else {
                return false;
            }
        } catch (DownloadAbortedException e) {
            // Only an abort raised by updateObserver becomes false; any other IOException from a
            // download reaches the caller.
            return false;
        }
    }

    protected void download(Resource pResource) throws IOException {
        // first of all make sure the target directory exists
        final File parent = new File(pResource.getLocal().getParent());
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                // in this case we do not throw any exception, since the downloading will most probably
                // fail anyway, resulting in even less informative exception.
                Log.log.warning(
                        "Failed to create target directory for resource '" + pResource + "'. Download will certainly fail.");
            }
        }

        URLConnection conn = pResource.getRemote().openConnection();

        // really disable caching
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection hcon = (HttpURLConnection) conn;
            hcon.setUseCaches(false);
            hcon.setRequestProperty("User-Agent", "com.gartedor.ObjtStart/1.0");
            // ask every cache on the way not to serve a stored copy
            hcon.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            hcon.setRequestProperty("Pragma", "no-cache"); // for HTTP/1.0 caches
            hcon.setRequestProperty("Expires", "0");
        }

        conn.connect();
        if (conn instanceof HttpURLConnection) {
            HttpURLConnection hcon = (HttpURLConnection) conn;
            // Any status other than 200, including 204 or a redirect that was not followed, throws
            // before the local file is opened, so an existing local file is left untouched.
            if (hcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unable to download resource " + pResource.getRemote() + " : response code " + hcon
                        .getResponseCode());
            }
        }
        // This is -1 when the server sends no length; it is only logged and never checked against
        // the bytes read.
        long actualSize = conn.getContentLength();
        Log.log.info("Downloading resource", "url", pResource.getRemote(), "size", actualSize);

        // Opening the FileOutputStream truncates an existing file, and a failure mid-stream leaves
        // a partial file behind. Both streams are closed either way.
        try (InputStream in = conn.getInputStream();
                FileOutputStream out = new FileOutputStream(pResource.getLocal())) {
            int read;

            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    private void updateObserver(Resource pResource, int pPercent) throws IOException {

        // lets ensure that we fire the notification 100 percent only once, so that client
        // can safely close some windows once the downloading is through
        if (pPercent < 100 || !complete) {
            complete = pPercent == 100;
            if (!observer.downloadProgress(pResource, pPercent)) {
                throw new DownloadAbortedException();
            }
        }
    }

    /**
     * Sends a HEAD request to validate that the URL exists
     *
     * @param pURL url
     * @throws IOException if the url does not exist
     */
    public static void validateURL(URL pURL) throws IOException {
        // A non-HTTP URL makes the cast below throw ClassCastException instead of IOException.
        URLConnection conn = pURL.openConnection();
        try {
            HttpURLConnection hcon = (HttpURLConnection) conn;
            hcon.setRequestMethod("HEAD");
            hcon.setRequestProperty("User-Agent", "com.gartedor.ObjtStart/1.0");
            hcon.connect();
            if (hcon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("Unable to check existance of " + pURL + ": " + hcon
                        .getResponseCode());
            }
        } finally {
            try {
                // This frees the connection; on an error status getInputStream itself throws, and
                // that exception is ignored so the status IOException above is the one reported.
                conn.getInputStream().close();
            } catch (IOException ignored) {
            }
        }
    }
}
