/*
 * Accepts a base64 text body in a POST and stores the decoded bytes as a new file at the path
 * given by the path parameter. doPost checks the caller's principal for the role the chunked
 * upload servlet requires, decodes the body with getImageData, and has checkFilePathExistence
 * confine the path to the configured upload folder and create the file empty before filling it.
 * Each failure is mapped to a status code and a plain-text message through writeErrorMsg.
 */
package com.ericsson.upload;

import com.ericsson.neptune.security.NeptunePrincipal;
import com.ericsson.upload.exceptions.DecodeBase64Exception;
import com.ericsson.upload.exceptions.IllegalFilePathException;
import com.ericsson.upload.settings.NeptuneSettingsLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class FileUploadBase64ImageServlet extends HttpServlet {

	private static final long serialVersionUID = 2235022030060184634L;

	private static final String PARAM_PATH = "path";

	private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";

	final Logger logger = Logger.getLogger(this.getClass());

	protected NeptuneSettingsLoader loader = new NeptuneSettingsLoader();

	/**
	 * Handle POST request. This doPost method decodes the base 64 encoded
	 * request body and writes it into a new file at the given path, which
	 * must lie in the upload folder. It needs the same role as an upload.
	 * 
	 * @throws IOException
	 * @throws ServletException
	 * 
	 */
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

		String imageSavePath = req.getParameter(PARAM_PATH);
		logger.debug("image save path: " + imageSavePath);

		NeptunePrincipal nsp = (NeptunePrincipal) req
				.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
		// A missing principal attribute and a principal lacking the role both give 401 with no
		// body, before the body or the path is touched.
		if (nsp == null
				|| !nsp.getRoles().contains(FileUploadServlet.REQUIRED_ACCESS_LEVEL)) {
			logger.error("User is not authorized, access denied");
			resp.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}

		try {

			// The body is decoded before any file is created, so undecodable input is rejected
			// without leaving an empty file behind.
			byte[] imageData = getImageData(req);

			checkFilePathExistence(imageSavePath);

			FileUtils.writeByteArrayToFile(new File(imageSavePath), imageData);

		} catch (FileAlreadyExistsException faee) {

			// FileAlreadyExistsException is a subclass of IOException, so this branch has to stay
			// ahead of the multi-catch below or it would be unreachable.
			resp.setStatus(HttpServletResponse.SC_CONFLICT);

			writeErrorMsg(
					resp,
					faee,
					"File " + imageSavePath + " already exists: "
							+ faee.getMessage());

		} catch (IllegalFilePathException | IOException
				| DecodeBase64Exception e) {

			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			writeErrorMsg(resp, e, e.getMessage());

		} catch (NullPointerException npe) {

			// Only a NullPointerException that escapes getImageData or the write ends here; a null
			// path is already turned into IllegalFilePathException inside checkFilePathExistence.
			resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);

			writeErrorMsg(
					resp,
					npe,
					"Request body EMPTY. Please check whether encoded string is put into the request. ");

		} catch (Exception ex) {

			resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			writeErrorMsg(resp, ex,
					"Failed to write data into image file: " + ex.getMessage());

		}

	}

	/**
	 * Create an empty file at the given path, creating missing parent
	 * directories first. Fails if the file already exists or the path
	 * leaves the upload folder.
	 * 
	 * @param imageSavePath
	 * @throws FileAlreadyExistsException
	 * @throws IllegalFilePathException
	 */
	private void checkFilePathExistence(String imageSavePath)
			throws FileAlreadyExistsException, IllegalFilePathException {
		try {

			Path imgPath = Paths.get(imageSavePath);
			Path base = Paths.get(loader.getBaseUploadPath().trim())
					.toAbsolutePath().normalize();
			// normalize resolves dot segments before the prefix test, and Path.startsWith compares
			// whole name elements: with base /data/upload, /data/upload/../etc/x becomes
			// /data/etc/x and fails, as does /data/upload2/x.
			if (!imgPath.toAbsolutePath().normalize().startsWith(base)) {
				throw new IllegalFilePathException();
			}
			if (!new File(imgPath.getParent().toString()).isDirectory()) {
				Files.createDirectories(imgPath.getParent());
			}

			// createFile fails if the file already exists, which turns a name clash into 409
			// instead of overwriting an existing file.
			Files.createFile(imgPath);

		} catch (FileAlreadyExistsException exp) {
			throw exp;
		} catch (Exception e) {
			throw new IllegalFilePathException();
		}
	}

	/**
	 * Decode the base 64 encoded image data to a byte array.
	 * 
	 * @param req
	 * @return
	 * @throws IOException
	 * @throws DecodeBase64Exception
	 */
	private byte[] getImageData(HttpServletRequest req)
			throws DecodeBase64Exception, IOException {
		try {

			String imgStr = IOUtils.toString(req.getReader());

			// The basic decoder throws IllegalArgumentException for any character outside the
			// base64 alphabet, a trailing newline included, and the catch below reports it as
			// DecodeBase64Exception.
			return Base64.getDecoder().decode(imgStr);

		} catch (NullPointerException npe) {
			throw npe;
		} catch (IOException ioe) {
			throw ioe;
		} catch (Exception e) {
			throw new DecodeBase64Exception();
		}
	}

	private void writeErrorMsg(HttpServletResponse response,
			Exception exception, String errMsg) {

		// Callers set the status first, because writing to the response can commit it, after which
		// status changes are ignored.
		try {
			logger.error(errMsg, exception);
			response.getWriter().println(errMsg);
		} catch (IOException e) {
			logger.error("Failed to get response writer: ", e);
		}

	}

}
