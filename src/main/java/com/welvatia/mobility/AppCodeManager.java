/*
 * Keeps the web app code under the files directory's "www" folder in step with a zip archive on a
 * server, using the archive's ETag saved in shared preferences as its version marker.
 * updateAppCode sends a HEAD request and compares the remote ETag with the saved one. Only on a
 * mismatch, or when the server sends no ETag, does it GET the archive, unzip it into a staging
 * folder and rename that over "www". A failure is reported as recoverable when a saved ETag exists
 * and unrecoverable when none does. Static helpers build the URLs for the index page and tabs.json
 * from the MobileToolsApplication flags: packaged assets, the downloaded copy, or the server.
 */
package com.welvatia.mobility;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.welvatia.mobility.application.MainApplication;
import com.welvatia.mobility.io.ZipHandler;
import com.welvatia.mobility.networking.cps.CPSUrl;
import com.welvatia.mobility.networking.refs.Refs;

import java.io.File;
import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class AppCodeManager {

    private static final String TAG                 = "AppCodeManager";

    /**
     * Shared-preferences key for the ETag of the installed archive; a null value there means no
     * downloaded app code is on record.
     */
    public static final String ZIP_ETAG_DEFAULTS_KEY = "ZipArchiveETagDefaultsKey";

    /**
     * With app name Employee and client mode M, the two formats give
     * <base>/web/Employee/Employee.M.zip.
     */
    private static final String REFS_ZIP_LOCATION_FORMAT = "%s/web/%s/%s";
    private static final String ZIP_NAME_FORMAT          = "%s.%s.zip";
    private static final String ETAG_HEADER_NAME         = "ETag";
    /**
     * Live app code folder under getFilesDir; the web view's file URLs point into it.
     */
    private static final String UNZIP_FOLDER             = "www";
    /**
     * A download is unpacked here first, so a broken download never touches the live folder.
     */
    private static final String STAGING_FOLDER           = "www.download";
    /**
     * Both paths are relative to the www root, whether that is in assets or in the files
     * directory.
     */
    private static final String INDEX_PAGE_PATH          = "app/index.html";
    private static final String TABS_JSON_PATH           = "app/tabs.json";

    private final Context       _context;
    private final ZipHandler    _appCodeUnzipper;

    /**
     * UPDATED means a new archive was unpacked and moved into place, and ALREADY_UP_TO_DATE means
     * the ETags matched. The two failure results differ only in whether a saved ETag, and so
     * usable local code, still exists.
     */
    public enum AppUpdateResult {
        UPDATED,
        ALREADY_UP_TO_DATE,
        RECOVERABLE_FAILURE,
        UNRECOVERABLE_FAILURE,
    }

    // Static Methods //////////////////////////////////////////////////////////

    public static String getUrlForIndexPage(final Context context) {
        // Embedded code is read from the APK's packaged assets; otherwise the copy downloaded into
        // the files directory is used.
        if (MobileToolsApplication.getUseEmbeddedAppCode()) {
            return _getFileUrlForResourceInAssetsWww(INDEX_PAGE_PATH);
        } else {
            return _getFileUrlForResourceInFilesWww(INDEX_PAGE_PATH, context);
        }
    }

    public static String getUrlForTabsJson(final Context context, final String applicationId) {
        // Local means the tabs.json inside the app code; otherwise the customer record's tabs URL
        // is used.
        if (MobileToolsApplication.getUseLocalTabsJson()) {
            return _getUrlForLocalTabsJson(context);
        } else {
            return _getUrlForRemoteTabsJson(applicationId);
        }
    }

    // Public Instance Methods /////////////////////////////////////////////////

    public AppCodeManager(final Context context, final ZipHandler appCodeUnzipper) {
        _context        = context;
        _appCodeUnzipper = appCodeUnzipper;
    }

    /**
     * Does blocking network I/O, so it has to run off the main thread; AppUpdateActivity calls it
     * from an AsyncTask.
     */
    public AppUpdateResult updateAppCode() {
        AppUpdateResult result;

        final HttpClient client    = new DefaultHttpClient();
        try {
            // HEAD returns only headers, so the ETag is checked without downloading the archive
            // body.
            final HttpUriRequest request = new HttpHead(_createUrlForZipFile());

            final HttpResponse response  = client.execute(request);

            _verifyResponseWasSuccessful(response);

            final String remoteVersionETag = _parseETagFromResponse(response);

            // Without a remote ETag there is nothing to compare, so the archive is always
            // downloaded.
            if (remoteVersionETag == null) {
                Log.w(TAG, "Server response did not contain an ETag for app archive, cowardly updating app code.");
                result = _downloadAndUnzipCurrentVersion();
            } else {
                final String currentVersionETag = _fetchCurrentVersionEtag();
                // A null saved ETag never equals the remote one, so a first run or cleared state
                // always downloads.
                if (!remoteVersionETag.equals(currentVersionETag)) {
                    Log.d(TAG, "App Archive version mismatch, fetching from remote.");
                    result = _downloadAndUnzipCurrentVersion();
                } else {
                    Log.d(TAG, "Current App Archive is up to date.");
                    result = AppUpdateResult.ALREADY_UP_TO_DATE;
                }
            }
        } catch (Exception e) {
            // Any exception from building the URL, the request or the status check becomes a
            // result here instead of propagating.
            result = _handleRequestFailure(e);
        } finally {
            // Runs on success and on failure alike, releasing this client's connections; the
            // download uses its own client.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    // Private Instance Methods ////////////////////////////////////////////////

    private AppUpdateResult _downloadAndUnzipCurrentVersion() {
        final HttpClient client      = new DefaultHttpClient();
        final HttpUriRequest request = new HttpGet(_createUrlForZipFile());

        AppUpdateResult result;

        try {
            HttpResponse  response     = client.execute(request);
            _verifyResponseWasSuccessful(response);

            // The stored version comes from the GET response, not the earlier HEAD, and may be
            // null.
            String remoteVersionETag  = _parseETagFromResponse(response);

            Log.d(TAG, "Request for app archive from server was successful, ETag value: " + remoteVersionETag);

            // The archive is unzipped beside the working app code, which is replaced only once
            // the whole archive has arrived and unpacked.
            final File stagingDirectory = new File(_context.getFilesDir(), STAGING_FOLDER);
            // Removes leftovers from an earlier interrupted attempt so stale files don't mix into
            // the new tree.
            _deleteRecursive(stagingDirectory);
            HttpEntity entity         = response.getEntity();
            // The staging File is resolved under getFilesDir, so the rename below only succeeds if
            // the handler unpacks STAGING_FOLDER there as well.
            _appCodeUnzipper.unzip(entity.getContent(), STAGING_FOLDER, _context);
            Log.d(TAG, "Unzipped latest app archive.");

            // Also clears the saved ETag. If the rename then fails, no ETag is on record, and
            // _handleRequestFailure returns UNRECOVERABLE_FAILURE.
            _clearAppCode();
            // renameTo reports failure by returning false, so it is turned into an exception to
            // reach the shared failure handling.
            if (!stagingDirectory.renameTo(new File(_context.getFilesDir(), UNZIP_FOLDER))) {
                throw new IOException("Could not move the unzipped app archive into place.");
            }
            // The ETag is saved only after the new tree is in place, so a saved ETag keeps
            // implying that app code exists on disk.
            _saveCurrentVersionEtag(remoteVersionETag);
            result = AppUpdateResult.UPDATED;
        } catch (Exception e) {
            // A failure before _clearAppCode leaves the old code and ETag, giving
            // RECOVERABLE_FAILURE; a failure after it gives UNRECOVERABLE_FAILURE.
            result = _handleRequestFailure(e);
        } finally {
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * Only status codes of 400 and above fail. For example, 404 throws with its reason phrase,
     * while a 3xx status passes.
     */
    private void _verifyResponseWasSuccessful(final HttpResponse response) throws HttpException {
        if (response.getStatusLine().getStatusCode() >= 400) {
            throw new HttpException(response.getStatusLine().getReasonPhrase());
        }
    }

    /**
     * The result depends only on whether a saved ETag exists, not on the kind of exception.
     */
    private AppUpdateResult _handleRequestFailure(final Exception exception) {
        Log.e(TAG, "Error requesting app code", exception);
     
        final AppUpdateResult result;
        final String currentVersionETag = _fetchCurrentVersionEtag();
        if (currentVersionETag == null) {
            result = AppUpdateResult.UNRECOVERABLE_FAILURE;
        } else {
            Log.w(TAG, "Continuing with local version of app code.");
            result = AppUpdateResult.RECOVERABLE_FAILURE;
        }
        return result;
    }

    private String _createUrlForZipFile() {
        String zipServerBaseUrl = MobileToolsApplication.getAppCodeRefsUrl();

        // With no override in MobileToolsApplication, the base URL comes from the refs entry of
        // the logged-in user's customer record.
        if (zipServerBaseUrl == null) {
            final CPSUrl refsUrl = MainApplication.getInstance().getUserAccount().getCustomerRecord()
                    .getUrls().get(Refs.REFS_KEY);

            zipServerBaseUrl = refsUrl.getUrl();
        }

        final String zipFileName = String.format(ZIP_NAME_FORMAT,
                MobileToolsApplication.getAppName(),
                MobileToolsApplication.getClientMode());
        final String url = String.format(REFS_ZIP_LOCATION_FORMAT,
                zipServerBaseUrl,
                MobileToolsApplication.getAppName(),
                zipFileName);

        return url;
    }

    /**
     * Null when no archive has been installed or after _clearAppCode.
     */
    private String _fetchCurrentVersionEtag() {
        return MainApplication.getInstance()
                              .getPreferences()
                              .getString(ZIP_ETAG_DEFAULTS_KEY, null);
    }

    /**
     * commit writes synchronously and returns false on failure, which is only logged here.
     */
    private void _saveCurrentVersionEtag(final String currentVersionEtag) {
        final SharedPreferences.Editor editor = MainApplication.getInstance()
                                                                .getPreferences()
                                                                .edit();
        editor.putString(ZIP_ETAG_DEFAULTS_KEY, currentVersionEtag);
        if (!editor.commit()) {
            Log.w(TAG, "Failed to save app archive ETag to SharedPreferences, this will result in a full re-download on next update.");
        }
    }

    /**
     * Deletes the code and the saved ETag together, so no ETag remains for code that is gone.
     */
    private void _clearAppCode() {
        final File fileRoot = _context.getFilesDir();
        final File appCodeDirectory = new File(fileRoot, UNZIP_FOLDER);
        _deleteRecursive(appCodeDirectory);

        _saveCurrentVersionEtag(null);
    }

    /**
     * Children are deleted before their parent because File.delete removes only empty directories;
     * a missing path just makes delete return false.
     */
    private void _deleteRecursive(final File fileOrDirectory) {
        // Recursively call function for each child if the file is a directory
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                _deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }

    private String _parseETagFromResponse(final HttpResponse response) {
        // If the response has several ETag headers, only the first is used.
        Header[] eTagHeader = response.getHeaders(ETAG_HEADER_NAME);
        if ((eTagHeader != null) && (eTagHeader.length > 0)) {
            Header h = eTagHeader[0];
            return h.getValue();
        } else {
            return null;
        }
    }

    /**
     * With tabs URL T and id Employee the result is T?id=Employee; a null or empty id leaves T
     * unchanged.
     */
    private static String _getUrlForRemoteTabsJson(final String applicationId) {
        String url = MainApplication.getInstance()
                                    .getUserAccount()
                                    .getCustomerRecord().getTabsUrl();

        // A missing URL is only logged and then returned as it is, null or empty.
        if (url == null || url.isEmpty()) {
            Log.e(TAG, "No Server Specified - MFTabs URL not configured.");
        } else if ((applicationId != null) && (applicationId.isEmpty() == false)) {
            url += "?id=" + applicationId;
        }

        return url;
    }

    private static String _getUrlForLocalTabsJson(final Context context) {
        if (MobileToolsApplication.getUseEmbeddedAppCode()) {
            return _getFileUrlForResourceInAssetsWww(TABS_JSON_PATH);
        } else {
            return _getFileUrlForResourceInFilesWww(TABS_JSON_PATH, context);
        }
    }

    private static String _getFileUrlForResourceInAssetsWww(final String resourcePath) {
        return "file:///android_asset/www/" + resourcePath;
    }

    private static String _getFileUrlForResourceInFilesWww(final String resourcePath, final Context context) {
        return "file://" + context.getFilesDir().getAbsolutePath() + "/www/" + resourcePath;
    }
}
