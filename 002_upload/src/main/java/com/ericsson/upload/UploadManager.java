/*
 * Tracks resumable file uploads across a cluster: each upload is an entry in a shared Hazelcast
 * map keyed by a random id, and its bytes go into a .part file inside a per-upload folder.
 * createNewUploadFile checks the names and registers the entry. appendChunk then writes each chunk
 * at its offset, throttled by one rate limiter that all callers of the singleton share, and once
 * the written length equals the declared size it renames the file and drops the entry. The map is
 * bound lazily on first use, which needs ClusterManager to have joined the cluster, and when
 * Hazelcast evicts an entry the listener deletes that upload's folder.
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

public class UploadManager implements EntryEvictedListener<String, UploadFile>
{

    /**
     * The single shared instance, which is also the object registered as the map's eviction
     * listener.
     */
    private static UploadManager manager = new UploadManager();

    protected UploadFileStore fileStore = new UploadFileStore();

    private static Logger logger = Logger.getLogger(UploadManager.class);

    /**
     * Permits are bytes, since append acquires one per byte written, so the starting limit is
     * 5,242,880 bytes per second for all uploads together.
     */
    protected RateLimiter rateLimiter = RateLimiter.create(5 * 1024 * 1024); // 5 megabyte per second

    // 16 KB
    protected static final int BUFFER_SIZE_BYTES = 16 * 1024;

    public static UploadManager getInstance()
    {
        return manager;
    }

    protected void refreshRate(long maxBandwidthBps)
    {
        // The long is widened to double for the comparison, so an unchanged value leaves the
        // limiter as it is.
        if (Double.compare(maxBandwidthBps, rateLimiter.getRate()) != 0)
        {
            setRate(maxBandwidthBps);
        }
    }

    protected void setRate(long maxBandwidthBps)
    {
        rateLimiter.setRate(maxBandwidthBps);
    }

    protected synchronized void initUploadFileStore() throws Exception
    {
        // Called lazily, on the first map access, rather than at construction time. A caller that
        // waited on the lock finds the map set.
        if (fileStore.getUploadFileMap() != null)
        {
            return;
        }
        HazelcastInstance client = getHazelcastInstance();

        IMap<String, UploadFile> fileMap = client.getMap("uploadFileStore");

        fileStore.setUploadFileMap(fileMap);

        // Registers the singleton, not this, as the listener. Passing true includes the values in
        // events: entryEvicted needs the evicted one, the old value, to find the folder.
        fileStore.getUploadFileMap().addEntryListener(manager, true);
    }

    public HazelcastInstance getHazelcastInstance()
    {
        // Requires ClusterManager.init to have succeeded; otherwise the cluster service is null
        // and this call throws NullPointerException.
        return ClusterManager.getHazelcastInstance();
    }

    public String createNewUploadFile(String fileName, long fileSize, String providerId, long titleId,
            long assetId, String baseUploadPath) throws Exception
    {
        // The random UUID string is both the map key and the handle later passed to appendChunk.
        String fileId = UUID.randomUUID().toString();
        UploadFile uploadFile = new UploadFile(fileId, fileName, fileSize, providerId, titleId, assetId);
        setContainingFolderPath(uploadFile, baseUploadPath);
        // Both calls only validate: they throw IllegalArgumentException if the .part name or the
        // final name would resolve outside the folder or to the folder itself. The returned File
        // is discarded, and nothing is created on disk yet.
        resolveInFolder(uploadFile.getContainingFolder(), fileName + ".part");
        resolveInFolder(uploadFile.getContainingFolder(), fileName);

        // if upload file store has not been initialized then initialize it
        if (fileStore.getUploadFileMap() == null)
        {
            initUploadFileStore();
        }

        // Stored only after the checks pass, so a rejected name leaves no entry behind.
        fileStore.add(fileId, uploadFile);

        return uploadFile.getId();
    }

    protected void setContainingFolderPath(UploadFile uploadFile, String baseUploadPath)
    {

        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
        // The timestamp has one-second resolution, so two uploads of the same asset get separate
        // folders unless they are created in the same second.
        String timeStamp = format.format(new Date());

        Path basePath = Paths.get(baseUploadPath.trim());
        Path folderPath = Paths
                .get(baseUploadPath.trim(),
                        uploadFile.getProviderId(),
                        String.valueOf(uploadFile.getTitleId()),
                        String.valueOf(uploadFile.getAssetId()),
                        timeStamp);
        Path normalizedBase = basePath.toAbsolutePath().normalize();
        Path normalizedFolder = folderPath.toAbsolutePath().normalize();
        // Rejects a provider id that climbs out of the base. For example, base /data with provider
        // ../etc normalizes to /etc/<title>/<asset>/<stamp>, which does not start with /data.
        if (!normalizedFolder.startsWith(normalizedBase) || normalizedFolder.equals(normalizedBase))
        {
            throw new IllegalArgumentException("Invalid provider id: " + uploadFile.getProviderId());
        }
        // The stored path is the unnormalized one, built from the trimmed base.
        uploadFile.setContainingFolder(folderPath.toString());
    }

    private static File resolveInFolder(String folder, String name)
    {
        // Both sides are normalized so that '..' segments count: ../x escapes and is rejected, and
        // an empty name resolves to the folder itself and is rejected too.
        Path base = Paths.get(folder).toAbsolutePath().normalize();
        Path target = base.resolve(name).normalize();
        if (!target.startsWith(base) || target.equals(base))
        {
            throw new IllegalArgumentException("Invalid file name: " + name);
        }
        // The returned File is built from the original strings, not from the normalized path.
        return new File(folder, name);
    }

    public UploadFile getUploadFile(String fileId) throws Exception
    {
        // if upload file store has not been initialized then initialize it
        if (fileStore.getUploadFileMap() == null)
        {
            initUploadFileStore();
        }

        if (fileStore.get(fileId) != null)
        {
            return fileStore.get(fileId);
        } else
        {
            String msg = "Could not find session with id " + fileId + " in hazelcast map";
            logger.error(msg);
            throw new Exception(msg);
        }
    }

    public String appendChunk(String fileId, InputStream inputStream, long start, long end) throws Exception
    {

        UploadFile uploadFile = getUploadFile(fileId);
        String fileName = uploadFile.getFileName() + ".part";
        // Checked again on every chunk, because the name comes from the stored entry.
        File file = resolveInFolder(uploadFile.getContainingFolder(), fileName);
        // The folder is first created here, on the first chunk; mkdirs does nothing if it already
        // exists.
        file.getParentFile().mkdirs();

        long position = append(file, inputStream, start);

        // Completion is detected only by exact equality. For example, a 100000-byte file sent as
        // 0-65535 and then 65536-99999 reaches 100000 on the second chunk, and any other end
        // position keeps the upload open.
        if (position == uploadFile.getFileSize())
        {
            // delete file from hazelcast map as upload is completed
            logger.debug("file store size on file write completion : " + fileStore.getUploadFileMap().size());

            // The rename happens before the entry is removed, so if the move throws, the entry
            // stays in the map.
            String destFilePath = moveCompletedFile(uploadFile, file);
            fileStore.remove(fileId);
            logger.debug("file store size after cleanup : " + fileStore.getUploadFileMap().size());
            return destFilePath;
        } else
        {
            // update file store with latest upload file
            fileStore.add(fileId, uploadFile);
        }

        return null;
    }

    protected String moveCompletedFile(UploadFile uploadFile, File file) throws IOException
    {
        File destFile = resolveInFolder(uploadFile.getContainingFolder(), uploadFile.getFileName());
        Files.move(file.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return destFile.getAbsolutePath();
    }

    protected long append(File file, InputStream inputStream, long start) throws Exception
    {
        RandomAccessFile uploadFile = null;
        long position = 0;

        try
        {
            // Mode rw creates the file if it is absent and keeps existing bytes, so a chunk at any
            // offset overwrites or extends the file.
            uploadFile = new RandomAccessFile(file, "rw");
            uploadFile.seek(start);

            // You might try increasing the size of this buffer to see if you
            // can get better performance.
            byte[] buffer = new byte[BUFFER_SIZE_BYTES];
            int length;

            // Reads until the end of the stream; a read that returns 0 also ends the loop.
            while ((length = inputStream.read(buffer)) > 0)
            {
                // Blocks until the shared limiter grants length permits, so concurrent uploads
                // split the configured rate between them.
                rateLimiter.acquire(length);
                uploadFile.write(buffer, 0, length);
            }
            // Equals start plus the bytes written. For example, start 32768 plus 10000 bytes gives
            // 42768. An IOException is thrown on to the caller.
            position = uploadFile.getFilePointer();
        } catch (IOException e)
        {
            logger.debug("Error occurred while writing to upload file", e);
            throw e;
        } finally
        {
            // Close failures are ignored, so they cannot replace the returned position or an
            // exception already thrown.
            if (uploadFile != null)
            {
                try
                {
                    uploadFile.close();
                } catch (IOException e)
                {
                }
            }
        }

        return position;
    }

    public void removeUploadFile(UploadFile uploadFile)
    {
        if (uploadFile == null)
        {
            return;
        }

        String fileName = uploadFile.getFileName() + ".part";
        File file = new File(uploadFile.getContainingFolder(), fileName);

        try
        {
            // Deletes the parent of the .part path, which is the upload's whole timestamped
            // folder, including a completed file if one was moved there.
            FileUtils.deleteDirectory(file.getParentFile());

        } catch (Exception ex)
        {
            logger.error("error while deleting file", ex);
        }

        // The entry is removed even when the deletion failed, since that failure is only logged.
        fileStore.remove(uploadFile.getId());
        logger.debug("file store size = " + fileStore.getUploadFileMap().size()
                + " after deletion of file : " + uploadFile.getId());
    }

    protected Properties readProperties(File input) throws IOException
    {
        Properties props = new Properties();
        // try-with-resources closes the stream even when load throws.
        try (FileInputStream in = new FileInputStream(input))
        {
            props.load(in);
        }

        return props;
    }

    /**
     * Invoked by Hazelcast when an upload entry is evicted or expires. The evicted value is the
     * event's old value, present because the listener was added with includeValue true.
     */
    @Override
    public void entryEvicted(EntryEvent<String, UploadFile> event)
    {
        logger.debug("Entry evicted key=" + event.getKey() + ", value=" + event.getOldValue());

        UploadFile uploadFile = event.getOldValue();
        // A null value makes removeUploadFile return at once; otherwise it also removes the key,
        // which eviction has already taken out of the map.
        removeUploadFile(uploadFile);
    }
}
