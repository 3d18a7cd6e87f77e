/*
 * Keeps upload sessions in a Hazelcast map keyed by session id. Each put sets an eight-hour time
 * to live, so putting an existing id again renews it. The map starts null and must be set before
 * any get, add or remove.
 */
package com.ericsson.upload;

import com.hazelcast.core.IMap;

import java.util.concurrent.TimeUnit;

public class UploadFileStore implements IFileStore {

    /**
     * The number of hours a session lives after its latest put.
     */
    public static final long TIME_TO_LIVE = 8l;
    private volatile IMap<String, UploadFile> uploadFileMap = null;

    public IMap<String, UploadFile> getUploadFileMap() {
        return uploadFileMap;
    }

    public void setUploadFileMap(IMap<String, UploadFile> iMap) {
        this.uploadFileMap = iMap;
    }

    @Override
    public UploadFile get(String id) {
        return uploadFileMap.get(id);
    }

    @Override
    public void add(String id, UploadFile uploadFile) {
        uploadFileMap.put(id, uploadFile, TIME_TO_LIVE, TimeUnit.HOURS);
    }

    @Override
    public void remove(String fileId) {
        uploadFileMap.remove(fileId);
    }

}
