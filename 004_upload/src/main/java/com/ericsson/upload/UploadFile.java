/*
 * Holds one upload's metadata: its id, target file name, total size and the folder it is written
 * into. Uploads registered by asset also carry provider, title and asset ids. It is stored in a
 * Hazelcast map and serialized through DataSerializable, so readData must read the fields in
 * exactly the order writeData writes them.
 */
package com.ericsson.upload;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.DataSerializable;

import java.io.IOException;

public class UploadFile implements DataSerializable {
	
	private static final long serialVersionUID = 1L;
	
	private String id;
	private String fileName;
	private long fileSize;
	
	private String containingFolder;
	private String providerId;
	private long titleId;
	private long assetId;
	
	/**
	 * Hazelcast creates an empty instance with this constructor and then fills it through
	 * readData.
	 */
	public UploadFile() {
	}
		
	public UploadFile(String id, String fileName, long fileSize,
			String providerId, long titleId, long assetId) {
		super();
		this.id = id;
		this.fileName = fileName;
		this.fileSize = fileSize;
		
		// Left empty here; UploadManager then sets it to a timestamped folder under the base
		// upload path.
		this.containingFolder = "";
		this.providerId = providerId;
		this.titleId = titleId;
		this.assetId = assetId;
	}
	
	/**
	 * Used for uploads registered by file path. providerId stays null and the ids stay 0, and
	 * UploadManager.removeUploadFile uses the null providerId to delete only the partial file, not
	 * the folder.
	 */
	public UploadFile(String id, String fileName, long fileSize,
			String containingFolder) {
		super();
		this.id = id;
		this.fileName = fileName;
		this.fileSize = fileSize;
		this.containingFolder = containingFolder;
	}

	public String getContainingFolder() {
		return containingFolder;
	}
	
    public void setContainingFolder(String containingFolder) {
        this.containingFolder = containingFolder;
    }

	public String getId() {
		return id;
	}

	public long getFileSize() {
		return fileSize;
	}
	
	public String getFileName() {
		return fileName;
	}

	public String getProviderId() {
		return providerId;
	}

	public long getTitleId() {
		return titleId;
	}

	public long getAssetId() {
		return assetId;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("UploadSession{");
		builder.append("id=").append(getId()).append(", ");
		builder.append("fileName=").append(getFileName()).append(", ");
		builder.append("fileSize=").append(getFileSize()).append(", ");
		builder.append("containingFolder=").append(getContainingFolder()).append(", ");

		builder.append("providerId=").append(getProviderId()).append(", ");
		builder.append("titleId=").append(getTitleId()).append(", ");
		builder.append("assetId=").append(getAssetId());
		builder.append("}");
		return builder.toString();
	}

	@Override
	public void readData(ObjectDataInput in) throws IOException {
		id = in.readUTF();
		fileName = in.readUTF();
		fileSize = in.readLong();
		
		containingFolder = in.readUTF();
		providerId = in.readUTF();
		titleId = in.readLong();
		assetId = in.readLong();
	}

	/**
	 * Field order must match readData; a new field has to be added at the same place in both.
	 */
	@Override
	public void writeData(ObjectDataOutput out) throws IOException {	
		out.writeUTF(id);
		out.writeUTF(fileName);
		out.writeLong(fileSize);
		
		out.writeUTF(containingFolder);
		out.writeUTF(providerId);
		out.writeLong(titleId);
		out.writeLong(assetId);
	}
}
