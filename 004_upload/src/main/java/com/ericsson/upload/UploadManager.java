/*
 * Keeps upload sessions in a cluster-wide Hazelcast map and writes their bytes to disk. Each
 * session gets a random UUID and a target folder. Each chunk is written at its start offset into a
 * ".part" file, through a throttle shared by all uploads. When a write ends exactly at the
 * declared size, the file is renamed to its final name and the session is dropped. The map is
 * opened lazily on first use, and the singleton registers itself for eviction events so that an
 * evicted session's files are deleted too.
 */
package com.ericsson.upload;

import com.ericsson.upload.cluster.ClusterManager;
import com.google.common.util.concurrent.RateLimiter;
import com.hazelcast.core.EntryEvent;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IMap;
import com.hazelcast.map.listener.EntryEvictedListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class UploadManager implements
EntryEvictedListener<String, UploadFile> {

	private static UploadManager manager = new UploadManager();
	protected UploadFileStore fileStore = new UploadFileStore();
	
	private static Logger logger = Logger.getLogger(UploadManager.class);
	
	/**
	 * One limiter for the whole process, in bytes per second, so concurrent uploads share this
	 * bandwidth rather than each getting it.
	 */
	protected RateLimiter rateLimiter = RateLimiter.create(5 * 1024 * 1024);
	
	protected static final int BUFFER_SIZE_BYTES = 16384;
	
	public static UploadManager getInstance(){
		return manager;
	}
	
	/**
	 * Calls setRate only when the long value differs from the limiter's current double rate, so
	 * the limiter is not reconfigured on every PUT when nothing changed.
	 */
	protected void refreshRate(long maxBandwidthBps) {
		if(Double.compare(maxBandwidthBps, rateLimiter.getRate()) != 0) {
			setRate(maxBandwidthBps);
		}
	}
	
	protected void setRate(long maxBandwidthBps){
		rateLimiter.setRate(maxBandwidthBps);
	}
	
	/**
	 * Synchronized and rechecked inside, so concurrent first requests open the map and register
	 * the listener only once; callers test the map for null first to skip the lock. The listener
	 * is the static singleton with values included, so entryEvicted receives the evicted
	 * UploadFile.
	 */
	protected synchronized void initUploadFileStore() throws Exception{
		if(fileStore.getUploadFileMap() != null){
			return;
		}
		HazelcastInstance client = getHazelcastInstance();
		IMap<String, UploadFile> fileMap = client.getMap("uploadFileStore");
		fileStore.setUploadFileMap(fileMap);
		fileStore.getUploadFileMap().addEntryListener(manager, true);
	}
	
	public HazelcastInstance getHazelcastInstance(){
		return ClusterManager.getHazelcastInstance();
	}

	public String createNewUploadFile(String fileName, 
			long fileSize, String providerId, long titleId, long assetId,
			String baseUploadPath)
			throws Exception {

		String fileId = UUID.randomUUID().toString();
		UploadFile uploadFile = new UploadFile(fileId, fileName, fileSize,
				providerId, titleId, assetId);
		setContainingFolderPath(uploadFile, baseUploadPath);
		// Must run after setContainingFolderPath, because it checks the folder that method just
		// set.
		checkWithinBase(uploadFile, baseUploadPath);
		
		if(fileStore.getUploadFileMap() == null){
			initUploadFileStore();
		}
		
		fileStore.add(fileId, uploadFile);
		return uploadFile.getId();
	
	}

	/**
	 * Rejects the session unless its folder lies strictly below the base and the file name
	 * resolves to a direct child of that folder. For example, with base /up, folder /up/p/1/2/ts
	 * and name "a.mp4" pass. Names like "../x" or "d/x" give a parent other than the folder and
	 * are rejected. A provider id of ".." normalizes the folder to /1/2/ts, outside /up, and is
	 * also rejected.
	 */
	private void checkWithinBase(UploadFile uploadFile, String baseUploadPath) {
		Path base = Paths.get(baseUploadPath.trim()).toAbsolutePath().normalize();
		Path folder = Paths.get(uploadFile.getContainingFolder()).toAbsolutePath().normalize();
		Path target = folder.resolve(uploadFile.getFileName()).normalize();
		if (folder.equals(base) || !folder.startsWith(base) || !folder.equals(target.getParent())) {
			throw new IllegalArgumentException("Invalid upload location for file " + uploadFile.getFileName());
		}
	}

	public String createNewUploadFileByFilePath(String filePath, long fileSize) throws Exception {

		String fileId = UUID.randomUUID().toString();
		// Takes the last path segment as the file name and the rest as the folder. A path with no
		// parent makes getParent return null, so this line throws and the servlet answers 400.
		Path path = Paths.get(filePath);
		UploadFile uploadFile = new UploadFile(fileId, path.getFileName().toString(), fileSize,
				path.getParent().toString());

		if(fileStore.getUploadFileMap() == null){
			initUploadFileStore();
		}

		fileStore.add(fileId, uploadFile);
		return uploadFile.getId();

	}
	
	/**
	 * Builds base/providerId/titleId/assetId/timestamp, with the base trimmed and the timestamp
	 * formatted to the second as yyyy-MM-dd-HH-mm-ss. For example base "/up", provider "p", title
	 * 7 and asset 9 give /up/p/7/9/<timestamp>.
	 */
	protected void setContainingFolderPath(UploadFile uploadFile, String baseUploadPath) {
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		String timeStamp = dateFormat.format(new Date());
		
		String path = Paths.get(baseUploadPath.trim(),
				 uploadFile.getProviderId(),
				String.valueOf(uploadFile.getTitleId()),
				String.valueOf(uploadFile.getAssetId()),
				timeStamp).toString();
		uploadFile.setContainingFolder(path);
	}

	public UploadFile getUploadFile(String fileId) throws Exception {

		if(fileStore.getUploadFileMap() == null){
			initUploadFileStore();
		}
		
		// A missing id throws below, which the servlet turns into 404.
		if (fileStore.get(fileId) != null) {
			return fileStore.get(fileId);
		}
		
		String msg = "Could not find session with id " + fileId
				+ " in hazelcast map";
		logger.error(msg);
		throw new Exception(msg);
	}

	public String appendChunk(String fileId, InputStream is, long start, long end)
			throws Exception {
		UploadFile uploadFile = getUploadFile(fileId);
		String fileName = uploadFile.getFileName() + ".part";
		
		File file = new File(uploadFile.getContainingFolder(), fileName);
		file.getParentFile().mkdirs();
		long position = append(file, is, start);
		// Completion is judged by where this write ended: with size 2048, a chunk 1024-2047 leaves
		// the pointer at 2048 and finishes the upload.
		if (position == uploadFile.getFileSize()) {
			logger.debug("file store size on file write completion : " + fileStore.getUploadFileMap().size());
			String destFilePath = moveCompletedFile(uploadFile, file);
			fileStore.remove(fileId);
			logger.debug("file store size after cleanup : " + fileStore.getUploadFileMap().size());
			return destFilePath;
		}else{
			// Otherwise the session entry is written back to the map, and the null return tells
			// the servlet the upload is still in progress.
			fileStore.add(fileId, uploadFile);
			return null;//file is not complete
		}
	}

	protected String moveCompletedFile(UploadFile uploadFile, File file) throws IOException{
		File destFile = new File(uploadFile.getContainingFolder(), uploadFile.getFileName());
		Files.move(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		
		return destFile.getAbsolutePath();
	}

	/**
	 * Seeks to start and copies the stream to its end in 16 KiB reads, taking one permit per byte
	 * before each write. At the default 5 MiB/s that is about 320 full buffers a second across all
	 * uploads. Returns the file pointer, which is start plus the bytes written.
	 */
	protected long append(File file, InputStream is, long start) throws Exception {
		long position = 0;
		try (RandomAccessFile uploadFile = new RandomAccessFile(file , "rw")) {
			uploadFile.seek(start);
			byte[] buffer = new byte[BUFFER_SIZE_BYTES];
			int length;
			while((length = is.read(buffer)) > 0) {
				rateLimiter.acquire(length);
				uploadFile.write(buffer, 0, length);
			}
			position = uploadFile.getFilePointer();
		} catch (IOException e) {
			logger.debug("Error occurred while writing to upload file", e);
			throw e;
		}

		return position;

	}

	public void removeUploadFile(UploadFile uploadFile) {
		if (uploadFile == null) {
			return;
		}
		String fileName = uploadFile.getFileName() + ".part";
		File file = new File(uploadFile.getContainingFolder(), fileName);
		try {
			if (uploadFile.getProviderId() == null) {//registered by file path: the folder is the caller's
				Files.deleteIfExists(file.toPath());
			} else {
				// For asset uploads, the whole timestamped folder created for this session is
				// deleted.
				FileUtils.deleteDirectory(file.getParentFile());
			}
		} catch (Exception ex) {
			logger.error("error while deleting file", ex);
		}
		
		fileStore.remove(uploadFile.getId());
		logger.debug("file store size = " + fileStore.getUploadFileMap().size() + " after deletion of file : " + uploadFile.getId());
	}

	protected Properties readProperties(File input) throws IOException {
		Properties props = new Properties();
		try (FileInputStream in = new FileInputStream(input)) {
			props.load(in);
		}
		return props;
	}

	/**
	 * Hazelcast calls this when a session entry is evicted from the map; its partial file or
	 * folder is then deleted the same way as on an explicit DELETE.
	 */
	public void entryEvicted(EntryEvent<String, UploadFile> event) {

		logger.debug("Entry evicted key=" + event.getKey()
				+ ", value=" + event.getOldValue());

		UploadFile uploadFile = event.getOldValue();
		removeUploadFile(uploadFile);
	}
}
