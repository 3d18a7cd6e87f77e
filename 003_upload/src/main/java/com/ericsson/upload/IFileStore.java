/*
 * Contract for storing, finding and removing upload sessions by id.
 */
package com.ericsson.upload;

public interface IFileStore {

    void add(String id, UploadFile uploadFile);

    UploadFile get(String id);

    void remove(String fileId);

}
