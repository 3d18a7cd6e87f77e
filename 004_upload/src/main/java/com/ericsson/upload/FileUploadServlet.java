/*
 * Accepts resumable file uploads over HTTP in three steps. A POST checks the caller's role and
 * registers an upload, then returns its id in the Location header. Later PUTs stream byte ranges
 * into that upload, and a DELETE cancels it. All upload state and disk writes live in the shared
 * UploadManager singleton, which this servlet calls to create, look up, write and remove uploads.
 * Every PUT first re-reads its limits through the settings loader, then counts itself against a
 * process-wide concurrency cap before writing anything. Errors reply with a JSON body that holds
 * only an error key.
 */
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

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class FileUploadServlet extends HttpServlet {
	private static Logger logger = Logger
			.getLogger(FileUploadServlet.class);
	
	private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE = "fileuploadErrorInvalidRange";
	private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_CREATING_UPLOAD_SESSION = "fileuploadErrorCreatingUploadSession";
	private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_AUTHORIZED = "fileuploadErrorNotAuthorized";
	private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_FOUND = "fileuploadError404";
	private static final String MESSAGE_KEY_FILEUPLOAD_ERROR_TOO_MANY_REQUESTS = "fileuploadError429";
	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    protected static final String REQUIRED_ACCESS_LEVEL = "AssetManagement_Modify";
    
	/**
	 * Static, so the count of PUTs in flight is shared by every instance of this servlet in the
	 * JVM rather than kept per instance.
	 */
	private static AtomicInteger concurrentPutCounter = new AtomicInteger();
	
	/**
	 * Defaults used until refreshSettings copies in loaded values; volatile because each PUT
	 * thread rewrites them.
	 */
	protected volatile int maxSessions = 5;
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes per second, the same default as the manager's rate
	 * limiter.
	 */
	private volatile long maxBandwidthBps = 5 * 1024 * 1024;
	
	protected NeptuneSettingsLoader loader = new NeptuneSettingsLoader();
	
	protected UploadManager manager = UploadManager.getInstance();

	@Override
	public void doGet(final HttpServletRequest req, final HttpServletResponse resp) {
		resp.setContentType("application/json");
		try {
			resp.getWriter().println("{\"message\":\"FileUploader is running.\"}");
		} catch (IOException e) {
			logger.error("Failed to get writer: ", e);
		}
	}
	
	/**
	 * Passes the current values in as defaults, lets the loader overwrite them, and copies the
	 * result back, so a loader that changes nothing leaves the limits as they were. The bandwidth
	 * then goes to the manager, whose limiter is shared by all uploads.
	 */
	private void refreshSettings() {
		FileUploadSettings fileUploadSettings = new FileUploadSettings(maxBandwidthBps, maxSessions);
		loader.refreshFileUploadSettings(fileUploadSettings);
		maxSessions = fileUploadSettings.getMaxSessions();
		maxBandwidthBps = fileUploadSettings.getMaxBandwidthBps();
		manager.refreshRate(maxBandwidthBps);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse resp)
			throws IOException {
		try {
			NeptunePrincipal nsp = (NeptunePrincipal) request.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
			Set<String> roles = nsp.getRoles();
			// Only callers whose roles include REQUIRED_ACCESS_LEVEL may register an upload;
			// others get 401 with a JSON error key.
			if(!roles.contains(REQUIRED_ACCESS_LEVEL)) {		
				logger.error("User is not authorized, access denied");
                setErrorResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_AUTHORIZED);
				return;
			}

			String filePath = request.getParameter("filePath");
			String strFileSize = request.getHeader("X-File-Size");
			// X-File-Size is the declared total size; the manager treats the upload as finished
			// when a chunk's write ends exactly at this position.
			long fileSize = Long.parseLong(strFileSize);

			String uploadFileId;

			// There are two modes. With no filePath, the location is built under the base upload
			// path from the provider, title and asset ids and the URL-decoded X-File-Name. With
			// filePath, the file is written to that exact path.
			if (StringUtils.isEmpty(filePath)) {
				String fileName =  URLDecoder.decode(request.getHeader("X-File-Name"), "UTF-8");
				String providerId = request.getParameter("providerId");
				String strTitleId = request.getParameter("titleId");
				String strAssetId = request.getParameter("assetId");
				long titleId = Long.parseLong(strTitleId);
				long assetId = Long.parseLong(strAssetId);
				uploadFileId = manager.createNewUploadFile(fileName, fileSize,
						providerId, titleId, assetId, loader.getBaseUploadPath());
			} else {
				uploadFileId = manager.createNewUploadFileByFilePath(filePath, fileSize);
			}
		
			logger.info("Initial request created for upload : " + uploadFileId);
			// Later PUT and DELETE requests must carry this uploadId query parameter, since it is
			// the only key to the stored upload.
			resp.setHeader("Location", request.getContextPath() + "/upload?uploadId=" + uploadFileId);
			resp.setStatus(HttpServletResponse.SC_OK);
		} catch (Exception ex) {
			logger.error("error while creating new file", ex);
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_CREATING_UPLOAD_SESSION);
		}
	}

    protected void setErrorResponse(HttpServletResponse resp, int status, String errorKey) {
        resp.setContentType("application/json");
        resp.setStatus(status);    
        try {
            resp.getWriter().write(createErrorMessage(errorKey));
        } catch (IOException e) {
            logger.error("Failed to get writer: ", e);
        }
    }
	
	@Override
	public void doPut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Runs before the cap check, so a changed maxSessions already applies to this request.
		refreshSettings();
		
		try {	
			// The counter is incremented before the comparison, so the request counts itself. With
			// maxSessions 5 and five PUTs in flight, this one reads 6 and gets 429. The finally
			// block decrements for rejected requests too, which keeps the count balanced.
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
	 * Looks up the upload by its uploadId and returns 404 if the manager has no entry. It then
	 * splits Content-Range on '-' and rejects anything that is not exactly two parts before the
	 * numeric checks.
	 */
	public void handlePut(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String uploadId = req.getParameter("uploadId");
		logger.info("got new chunk for upload : " + uploadId);
		UploadFile uploadFile;
		
		try {
			uploadFile = manager.getUploadFile(uploadId);
		} catch (Exception e) {
			logger.error(e);
            setErrorResponse(resp, HttpServletResponse.SC_NOT_FOUND, MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_FOUND);
			return;
		}
		String contentRange = req.getHeader("Content-Range");
		
		if (contentRange == null) {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
			return;
		}

		// Expects a bare "start-end" form such as "0-1023". A header like "bytes 0-1023/2048" also
		// splits into two parts, but then fails number parsing below.
		String[] range = contentRange.split("-");
		if (range == null || range.length != 2) {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
			return;
		}
		validateAndHandlePut(req, resp, uploadFile, range);
	}

	private void validateAndHandlePut(HttpServletRequest req,
			HttpServletResponse resp, UploadFile uploadFile, String[] range)
			throws IOException {
		
		long start;
		long end;
		try {
			start = Long.parseLong(range[0]);
			end = Long.parseLong(range[1]);
		} catch (NumberFormatException e) {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
			return;
		}
		int contentLength = req.getContentLength();
		// The range is inclusive, so "0-1023" must arrive with Content-Length 1024. A mismatch or
		// a negative bound is rejected before the file is touched.
		if(start < 0 || end < 0 || end-start+1 != contentLength) {
            setErrorResponse(resp, HttpServletResponse.SC_BAD_REQUEST, MESSAGE_KEY_FILEUPLOAD_ERROR_INVALID_RANGE);
			return;
		}
		
		try{
			InputStream is = req.getInputStream();
			String filePath = manager.appendChunk(uploadFile.getId(), is, start,
					end);
			if(filePath!=null){//file transfer is complete if filePath!=null
				resp.setStatus(HttpServletResponse.SC_OK);
				// The finished file's absolute path comes back percent-encoded in File-URI. For a
				// partial chunk no status is set here, so the servlet default of 200 applies.
				resp.setHeader("File-URI", encodeURIComponent(filePath));
			}
		}catch(Exception ex){
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			logger.error("error while writing chunk", ex);
		}
	}
	
	/**
	 * Form-encodes with URLEncoder, then restores the characters that JavaScript's
	 * encodeURIComponent leaves unescaped, and turns '+' (a space) into %20. For example "a
	 * b(1).mp4" becomes "a%20b(1).mp4", while slashes stay encoded as %2F.
	 */
	private String encodeURIComponent(String filePath) throws UnsupportedEncodingException {
		return URLEncoder.encode(filePath, "UTF-8")
		.replaceAll("\\%28", "(")
		.replaceAll("\\%29", ")")
		.replaceAll("\\+", "%20")
		.replaceAll("\\%27", "'")
		.replaceAll("\\%21", "!")
		.replaceAll("\\%7E", "~");
	}

	@Override
	public void doDelete(HttpServletRequest req, HttpServletResponse resp) throws IOException{
		NeptunePrincipal nsp = (NeptunePrincipal) req.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
		// A missing principal and a missing role both give 401.
		if(nsp == null || !nsp.getRoles().contains(REQUIRED_ACCESS_LEVEL)) {
			logger.error("User is not authorized, access denied");
            setErrorResponse(resp, HttpServletResponse.SC_UNAUTHORIZED, MESSAGE_KEY_FILEUPLOAD_ERROR_NOT_AUTHORIZED);
			return;
		}
		String uploadId = req.getParameter("uploadId");
		logger.info("delete request for upload : " + uploadId);
		UploadFile uploadFile;
		
		try {
			uploadFile = manager.getUploadFile(uploadId);
		} catch (Exception e) {
			logger.error(e);
			// An unknown id gets the container's plain error response here, not the JSON error
			// body used by the other handlers.
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		
		try{
			manager.removeUploadFile(uploadFile);
			resp.setStatus(HttpServletResponse.SC_OK);
		}catch(Exception ex){
			logger.error("error while deleting file", ex);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
	
    /**
     * Builds a one-field JSON object by plain concatenation; the callers pass only the fixed
     * message-key constants, which need no escaping.
     */
    private String createErrorMessage(String key) {
        return "{\"errorKey\":\"" + key + "\"}";
    }
}
