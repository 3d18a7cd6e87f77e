package com.ericsson.upload;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.upload.settings.FileUploadSettings;
import com.ericsson.upload.settings.NeptuneSettingsLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Resumable chunked upload endpoint. POST opens a session and returns its URL. PUT writes byte
 * ranges into it. DELETE discards it. GET only reports that the servlet is up.
 */
public class FileUploadServlet extends HttpServlet {
    private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE = "fileuploadErrorInvalidRange";
    private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_CREATING_UPLOAD_SESSION = "fileuploadErrorCreatingUploadSession";
    private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_AUTHORIZED = "fileuploadErrorNotAuthorized";
    private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_FOUND = "fileuploadError404";
    private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_TOO_MANY_REQUESTS = "fileuploadError429";

    private static Logger logger = Logger.getLogger(FileUploadServlet.class);
    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

    protected static final String REQUIRED_ACCESS_LEVEL = "AssetManagement_Modify";
    /**
     * Static, so the PUT limit is shared by every instance of this servlet in the JVM, while
     * maxSessions belongs to each instance.
     */
    private static AtomicInteger concurrentPutCounter = new AtomicInteger();
    protected volatile int maxSessions = 5;
    private volatile long maxBandwidthBps = 5 * 1024 * 1024;
    private static final int REFRESH_INTERVAL_MS = 5 * 60 * 1000;
    /**
     * Starts one full interval in the past so the first PUT loads the settings immediately.
     */
    private volatile long lastRefreshTime = System.currentTimeMillis() - REFRESH_INTERVAL_MS;
    private Object refreshMutex = new Object();
    protected NeptuneSettingsLoader loader = new NeptuneSettingsLoader();
    protected UploadManager manager = UploadManager.getInstance();

    /**
     * Simple test method to make sure the servlet is running
     */
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        resp.getWriter().println("{\"message\":\"FileUploader is running.\"}");
    }

    /**
     * To make the maxSessions and maxBandwidth reflect the latest settings in Neptune, reset the values every
     * REFRESH_INTERVAL_MS.
     */
    private void refreshSettings() {
        // Double-checked. The unlocked test keeps most PUTs off the lock, and the second test
        // stops threads that queued on the lock from loading again.
        if ((System.currentTimeMillis() - lastRefreshTime) > REFRESH_INTERVAL_MS) {
            synchronized (refreshMutex) {
                if ((System.currentTimeMillis() - lastRefreshTime) > REFRESH_INTERVAL_MS) {
                    // The current values seed the settings object, which the loader then updates
                    // in place.
                    FileUploadSettings fileUploadSettings = new FileUploadSettings(maxBandwidthBps, maxSessions);
                    loader.refreshFileUploadSettings(fileUploadSettings);
                    maxSessions = fileUploadSettings.getMaxSessions();
                    maxBandwidthBps = fileUploadSettings.getMaxBandwidthBps();
                    manager.refreshRate(maxBandwidthBps);
                    // Set only after a successful load. If the loader throws, the exception leaves
                    // this PUT, the timestamp stays old, and the next PUT tries again.
                    lastRefreshTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Initializes a resumable upload session. The API path + query parameter will
     * be returned as part of the Location header in the response and then used to
     * identify each individual id. This also acts as the auth step. The URL will be a GUID
     * which is very hard to brute force.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse resp) throws IOException {
        try {
            // Every exception in this block is answered with 400. That includes a missing
            // principal attribute, which throws NullPointerException here instead of giving 401.
            NeptunePrincipal nsp = (NeptunePrincipal) request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
            Set<String> roles = nsp.getRoles();
            if (!roles.contains(REQUIRED_ACCESS_LEVEL)) {
                logger.error("User is not authorized, access denied");
                setErrorResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_AUTHORIZED);
                return;
            }

            // Get the file name and size from the header
            String fileName = URLDecoder.decode(request.getHeader("X-File-Name"), "UTF-8");
            String strFileSize = request.getHeader("X-File-Size");
            String providerId = request.getParameter("providerId");
            String strTitleId = request.getParameter("titleId");
            String strAssetId = request.getParameter("assetId");
            
            // Long.parseLong throws on a null or non-numeric value, so X-File-Size, titleId and
            // assetId are all required. The path checks in createNewUploadFile also throw, and
            // those end in 400 too.
            long fileSize = Long.parseLong(strFileSize);
            long titleId = Long.parseLong(strTitleId);
            long assetId = Long.parseLong(strAssetId);

            // Create a new session id and save it in a map
            String uploadFileId = manager.createNewUploadFile(fileName, fileSize, providerId, titleId, assetId,
                    loader.getBaseUploadPath());
            logger.info("Initial request created for upload : " + uploadFileId);
            // Return the new resumable URL as part of the location header
            resp.setHeader("Location", request.getContextPath() + "/upload?uploadId=" + uploadFileId);
            // The uploadId in Location is the only thing later PUT and DELETE requests use to find
            // the session.
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            logger.error("error while creating new file", ex);
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_CREATING_UPLOAD_SESSION);
        }
    }

    /**
     * The body is {"errorKey":"<key>"}, where the key is a message key and not display text.
     */
    protected void setErrorResponse(HttpServletResponse resp, int statusCode, String msgKey) throws IOException {
        resp.setContentType("application/json");
        resp.setStatus(statusCode);
        resp.getWriter().write(createErrorMessage(msgKey));
    }

    /**
     * Called when each file block is uploaded - this is the method for uploading individual parts
     */
    @Override
    public void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Runs before the limit check, so a newly loaded maxSessions already applies to this
        // request.
        refreshSettings();
        try {
            // Check the concurrent transfer limit to prevent a Denial of Service attack
            if (getConcurrentPutCounter().incrementAndGet() > maxSessions) {
                setErrorResponse(resp, 429, MESSAGE_KEY_FILEUPLOAD_ERROR_TOO_MANY_REQUESTS);
                return;
            }
            handlePut(req, resp);
        } finally {
            getConcurrentPutCounter().decrementAndGet();
        }
    }

    protected AtomicInteger getConcurrentPutCounter() {
        return concurrentPutCounter;
    }

    /**
     * Expects Content-Range as a bare inclusive "start-end", with end - start + 1 equal to
     * Content-Length. For example, "0-1023" goes with a 1024-byte body.
     */
    public void handlePut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Get the session url query parameter. If none, throw a 404
        String uploadId = req.getParameter("uploadId");
        logger.info("got new chunk for upload : " + uploadId);
        UploadFile uploadFile;
        try {
            // Unknown ids and entries that have expired from the map both throw here, and the
            // client gets 404.
            uploadFile = manager.getUploadFile(uploadId);
        } catch (Exception e) {
            setErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_FOUND);
            return; // Stop here
        }

        String contentRange = req.getHeader("Content-Range");
        if (contentRange == null) {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
            return; // Stop here
        }

        // Get the range from the header- format is: x-y - where x is the
        // first byte and y is the last byte
        String[] range = contentRange.split("-");
        // Only two parts are accepted. A value with a leading minus, such as "-5-9", splits into
        // three parts and is rejected.
        if ((range == null) || (range.length != 2)) {
            // Format must be correct of the resume won't work
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
            return; // Stop here
        }

        // Parse out the start and end bytes
        long start;
        long end;
        try {
            start = Long.parseLong(range[0]);
            end = Long.parseLong(range[1]);
        } catch (NumberFormatException e) {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
            return; // Stop here
        }
        // Returns -1 when the length is unknown or above Integer.MAX_VALUE, so each chunk must be
        // under 2 GiB and carry a Content-Length.
        int contentLength = req.getContentLength();

        // Check that the end-start = content-length
        if ((start >= 0) && (end >= 0) && (((end - start) + 1) == contentLength)) {
            // Store the part (chunk) at its start position in the upload file
            try {
                InputStream is = req.getInputStream();
                String filePath = manager.appendChunk(uploadFile.getId(), is, start, end);

                // A path is returned only when the write ends exactly at the declared file size.
                // Earlier chunks leave the default status and send no File-URI.
                if (filePath != null) {
                    resp.setStatus(HttpServletResponse.SC_OK);
                    resp.setHeader("File-URI", encodeURIComponent(filePath));
                }
            } catch (Exception ex) {
                resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                logger.error("error while writing chunk", ex);
            }
        } else {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
        }
    }

    /**
     * URLEncoder does form encoding. These replacements restore ( ) ' ! ~ and turn '+' into %20,
     * so "a b(1).mp4" becomes "a%20b(1).mp4". A literal '+' stays as %2B.
     */
    private String encodeURIComponent(String filePath) throws UnsupportedEncodingException {
        return URLEncoder
                .encode(filePath, "UTF-8").replaceAll("\\%28", "(").replaceAll("\\%29", ")").replaceAll("\\+", "%20")
                .replaceAll("\\%27", "'").replaceAll("\\%21", "!").replaceAll("\\%7E", "~");
    }

    /**
     * Called to delete the file from the upload folder.
     */
    @Override
    public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        // Needs the same role as opening a session.
        NeptunePrincipal nsp = (NeptunePrincipal) req.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
        if ((nsp == null) || !nsp.getRoles().contains(REQUIRED_ACCESS_LEVEL)) {
            logger.error("User is not authorized, access denied");
            setErrorResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_AUTHORIZED);
            return; // Stop here
        }
        // Get the session url query parameter. If none, throw a 404
        String uploadId = req.getParameter("uploadId");

        logger.info("delete request for upload : " + uploadId);
        UploadFile uploadFile;
        try {
            uploadFile = manager.getUploadFile(uploadId);
        } catch (Exception e) {
            // Unlike PUT, this 404 uses sendError, so the body is the container's error page and
            // not the JSON errorKey.
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return; // Stop here
        }
        try {
            // Deletes the whole session folder, not just the .part file.
            manager.removeUploadFile(uploadFile);
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception ex) {
            logger.error("error while deleting file", ex);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    private String createErrorMessage(String key) {
        return "{\"errorKey\":\"" + key + "\"}";
    }
}
