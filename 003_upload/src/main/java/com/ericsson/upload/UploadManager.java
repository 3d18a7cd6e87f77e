/*
 * Runs a resumable upload from start to end. A session gets a random UUID id and a timestamped
 * target folder, and is stored in a Hazelcast map shared across the cluster. Each chunk is then
 * written at its byte offset into a .part file; once the written end reaches the declared size,
 * the file is moved to its final name and the session is removed. One shared instance serves all
 * callers. The map is attached lazily, under a lock, on first use. The same instance listens for
 * map evictions so it can delete the folders of abandoned sessions.
 */
package com.ericsson.upload;

import com.ericsson.cms.neptune.cluster.service.IClusterClientService;
import com.ericsson.cms.neptune.cluster.service.impl.ClusterClientService;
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
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class UploadManager implements EntryEvictedListener<String, UploadFile> {
    private static UploadManager manager = new UploadManager();
    protected UploadFileStore fileStore = new UploadFileStore();

    private static final String INSTALL_FOLDER_PROPERTY = "com.tandbergtv.cms.product.dir";
    private static final String PROPERTIES_FILE_NEPTUNE = "conf/neptune/cluster.properties";
    private static Logger logger = Logger.getLogger(UploadManager.class);
    /**
     * A single limiter shared by every upload, with one permit per byte; the starting rate is
     * 5,242,880 bytes per second, and refreshRate can change it.
     */
    protected RateLimiter rateLimiter = RateLimiter.create(5 * 1024 * 1024);
    protected final static int BUFFER_SIZE_BYTES = 16 * 1024;

    private IClusterClientService clusterClientService;

    public static UploadManager getInstance() {
        return manager;
    }

    /**
     * The new rate is applied only when it differs from the current one. For example, passing
     * 5242880 while the rate is already 5242880.0 changes nothing.
     */
    protected void refreshRate(long maxBandwidthBps) {
        if (Double.compare(maxBandwidthBps, rateLimiter.getRate()) != 0) {
            setRate(maxBandwidthBps);
        }
    }

    protected void setRate(long maxBandwidthBps) {
        rateLimiter.setRate(maxBandwidthBps);
    }

    /**
     * Synchronized, with a recheck of the map, so concurrent first callers connect and register
     * the listener only once.
     */
    protected synchronized void initUploadFileStore() throws Exception {
        // A caller that waited on the lock finds the map set.
        if (fileStore.getUploadFileMap() != null) {
            return;
        }
        HazelcastInstance client = getHazelcastClient();
        IMap<String, UploadFile> fileMap = client.getMap("uploadFileStore");
        fileStore.setUploadFileMap(fileMap);
        // includeValue is true so that entryEvicted receives the evicted UploadFile, as the
        // event's old value, and can delete its folder.
        fileStore.getUploadFileMap().addEntryListener(manager, true);
    }

    /**
     * The first call creates and starts the cluster client service; later calls reuse it.
     */
    public synchronized HazelcastInstance getHazelcastClient() throws Exception {
        if (clusterClientService == null) {
            return createHazelcastClient();
        } else {
            return clusterClientService.getInstance();
        }
    }

    /**
     * The service stays in the field, so getHazelcastClient returns its instance from then on.
     */
    protected HazelcastInstance createHazelcastClient() {
        clusterClientService = getClusterClientService();
        clusterClientService.start();
        return clusterClientService.getInstance();
    }

    /**
     * The folder path is set and checked before the map is touched, so a rejected provider id or
     * file name never creates a session.
     */
    public String createNewUploadFile(String fileName, long fileSize, String providerId, long titleId, long assetId,
            String baseUploadPath) throws Exception {
        String fileId = UUID.randomUUID().toString();
        UploadFile uploadFile = new UploadFile(fileId, fileName, fileSize, providerId, titleId, assetId);
        setContainingFolderPath(uploadFile, baseUploadPath);

        if (fileStore.getUploadFileMap() == null) {
            initUploadFileStore();
        }
        fileStore.add(fileId, uploadFile);

        return uploadFile.getId();
    }

    /**
     * The folder is base/provider/title/asset/timestamp, with the base trimmed of surrounding
     * spaces, for example "base/p1/7/9/<yyyy-MM-dd-HH-mm-ss>". The check runs on the parts
     * relative to the base. A provider id of "a/../../x" normalizes to "../x/7/9/…" and is
     * rejected, and so is a file name of "../f".
     */
    protected void setContainingFolderPath(UploadFile uploadFile, String baseUploadPath) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        final String timeStamp = format.format(new Date());
        final String path = Paths.get(baseUploadPath.trim(), uploadFile.getProviderId(),
                String.valueOf(uploadFile.getTitleId()), String.valueOf(uploadFile.getAssetId()),
                timeStamp).toString();
        // Reject provider ids and file names that would lead outside the upload folder
        if (Paths.get(uploadFile.getProviderId(), String.valueOf(uploadFile.getTitleId()),
                String.valueOf(uploadFile.getAssetId()), timeStamp).normalize().startsWith("..")
                || (uploadFile.getFileName() != null
                        && (Paths.get(uploadFile.getFileName()).normalize().startsWith("..")
                                || Paths.get(uploadFile.getFileName() + ".part").normalize().startsWith("..")))) {
            throw new IllegalArgumentException("Invalid upload path");
        }
        uploadFile.setContainingFolder(path);
    }

    /**
     * The map is attached here as well, because a chunk or delete request can be the first use on
     * this node. A missing id throws, and the servlet turns that into a 404.
     */
    public UploadFile getUploadFile(String fileId) throws Exception {
        if (fileStore.getUploadFileMap() == null) {
            initUploadFileStore();
        }

        if (fileStore.get(fileId) != null) {
            return fileStore.get(fileId);
        } else {
            String msg = "Could not find session with id " + fileId + " in hazelcast map";
            logger.error(msg);
            throw new Exception(msg);
        }
    }

    /**
     * The chunk goes into "<fileName>.part" inside the session folder, and the parent folders are
     * created on the first write. If the chunk's end position equals the declared size, the file
     * is moved and its absolute path returned. Otherwise null is returned and the session is put
     * back, which renews its time to live.
     */
    public String appendChunk(String fileId, InputStream is, long start, long end) throws Exception {
        UploadFile uploadFile = getUploadFile(fileId);
        String fileName = uploadFile.getFileName() + ".part";
        File file = new File(uploadFile.getContainingFolder(), fileName);
        file.getParentFile().mkdirs();
        long position = append(file, is, start);

        // Completion is judged only by where this chunk ended. For a 1000-byte file, a chunk
        // covering bytes 900 to 999 leaves the pointer at 1000 and completes the upload.
        if (position == uploadFile.getFileSize()) {
            logger.debug("file store size on file write completion : " + fileStore.getUploadFileMap().size());

            String destFilePath = moveCompletedFile(uploadFile, file);
            fileStore.remove(fileId);

            logger.debug("file store size after cleanup : " + fileStore.getUploadFileMap().size());

            return destFilePath;
        }
        fileStore.add(fileId, uploadFile);
        return null;
    }

    /**
     * Any existing file with the final name in the folder is replaced.
     */
    protected String moveCompletedFile(UploadFile uploadFile, File file) throws IOException {
        File destFile = new File(uploadFile.getContainingFolder(), uploadFile.getFileName());
        Files.move(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return destFile.getAbsolutePath();
    }

    /**
     * Mode "rw" creates the file if needed, and seeking past its end lets chunks land at any
     * offset. The returned value is start plus the bytes written. For example, start 900 with 100
     * bytes read gives 1000.
     */
    protected long append(File file, InputStream is, long start) throws Exception {
        RandomAccessFile uploadFile = null;
        long position = 0;
        try {
            uploadFile = new RandomAccessFile(file, "rw");
            // Move to the start byte of the range
            uploadFile.seek(start);
            // Write the bytes to the file
            byte[] buffer = new byte[BUFFER_SIZE_BYTES];
            int length;
            while ((length = is.read(buffer)) > 0) {
                // Blocks until the shared limiter grants one permit per byte, so every concurrent
                // upload draws on the same bandwidth.
                rateLimiter.acquire(length);
                uploadFile.write(buffer, 0, length);
            }
            position = uploadFile.getFilePointer();
        } catch (IOException e) {
            logger.debug("Error occurred while writing to upload file", e);
            throw e;
        } finally {
            if (uploadFile != null) {
                try {
                    uploadFile.close();
                } catch (IOException e) {

                }
            }
        }
        return position;
    }

    /**
     * Deletes the whole folder that holds the .part file, which for a plain file name is the
     * session's timestamped folder. It then drops the session from the map. A failed delete is
     * logged, and the map entry is still removed.
     */
    public void removeUploadFile(UploadFile uploadFile) {
        if (uploadFile == null) {
            return;
        }

        String fileName = uploadFile.getFileName() + ".part";
        File file = new File(uploadFile.getContainingFolder(), fileName);
        try {
            FileUtils.deleteDirectory(file.getParentFile());
        } catch (Exception ex) {
            logger.error("error while deleting file", ex);
        }
        fileStore.remove(uploadFile.getId());
        logger.debug("file store size = " + fileStore.getUploadFileMap().size() + " after deletion of file : "
                + uploadFile.getId());
    }

    /**
     * The try-with-resources closes the stream even when loading fails.
     */
    protected Properties readProperties(File input) throws IOException {
        Properties props = new Properties();
        try (FileInputStream in = new FileInputStream(input)) {
            props.load(in);
        }
        return props;
    }

    /**
     * The cluster configuration path is built from the install-folder system property plus the
     * fixed relative path.
     */
    protected IClusterClientService getClusterClientService() {
        return new ClusterClientService(Paths.get(System.getProperty(INSTALL_FOLDER_PROPERTY), PROPERTIES_FILE_NEPTUNE)
                .toString());
    }

    /**
     * When the map evicts a session, its folder and partial file are deleted; the old value is
     * present because the listener was registered with includeValue true.
     */
    @Override
    public void entryEvicted(EntryEvent<String, UploadFile> event) {
        logger.debug("Entry evicted key=" + event.getKey() + ", value=" + event.getOldValue());
        UploadFile uploadFile = event.getOldValue();
        removeUploadFile(uploadFile);
    }

}
