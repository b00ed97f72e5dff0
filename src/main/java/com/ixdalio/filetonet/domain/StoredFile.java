/*
 * Keeps one file queued for upload together with its upload state, so it can be saved by
 * FileManagementService, passed between Android components as a Parcelable, and compared by
 * database id. The public constructor takes the fields that describe the file itself. The
 * server-side fields (expiry, repeat count, part size, link, key, server and session) start empty
 * and are filled through setters once a session is obtained or a part is acknowledged.
 * uploadProgress is neither parcelled nor stored, so every new copy starts at 0.
 */
package com.ixdalio.filetonet.domain;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.Date;

/**
 * Файл, сохраненный для загрузки, и состояние его загрузки
 */
public class StoredFile implements Parcelable {

	/**
	 * Database row id, null until FileManagementService.merge inserts the row; it is the only
	 * field equals and hashCode look at.
	 */
	private Long id;
	private Uri uri;
	private UploadStatus status;
	private Date startDate;
	private Date endDate;
	private Date expiryDate;
	private int uploadedSize;
	private int countReps;
	private int partSize;
	private String link;
	private String secretKey;
	private String serverUrl;
	private String sessionId;
	private File file;
	private long fileSize;
	private String fileName;
	/** Только то, что сообщила последняя рассылка о ходе загрузки, не хранится */
	private double uploadProgress;

	public StoredFile(Long id, Uri uri, UploadStatus status, Date startDate, Date endDate, int uploadedSize, File file,
			long fileSize, String fileName) {
		this.id = id;
		this.uri = uri;
		this.status = status;
		this.startDate = startDate;
		this.endDate = endDate;
		this.uploadedSize = uploadedSize;
		this.file = file;
		this.fileSize = fileSize;
		this.fileName = fileName;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel writes them: the nine constructor fields
	 * first, then the seven server-side ones. A change to the order in one method must be made in
	 * the other, or values land in the wrong fields.
	 */
	protected StoredFile(Parcel in) {
		// readValue with a null class loader is enough for a boxed Long, and it gives back null
		// for an id that was written as null.
		this((Long) in.readValue(null), in.readParcelable(Uri.class.getClassLoader()),
				(UploadStatus) in.readSerializable(), (Date) in.readSerializable(), (Date) in.readSerializable(),
				in.readInt(), (File) in.readSerializable(), in.readLong(), in.readString());
		expiryDate = (Date) in.readSerializable();
		countReps = in.readInt();
		partSize = in.readInt();
		link = in.readString();
		secretKey = in.readString();
		serverUrl = in.readString();
		sessionId = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// writeValue rather than writeLong keeps a null id as null across the parcel.
		dest.writeValue(id);
		dest.writeParcelable(uri, flags);
		dest.writeSerializable(status);
		dest.writeSerializable(startDate);
		dest.writeSerializable(endDate);
		dest.writeInt(uploadedSize);
		dest.writeSerializable(file);
		dest.writeLong(fileSize);
		dest.writeString(fileName);
		dest.writeSerializable(expiryDate);
		dest.writeInt(countReps);
		dest.writeInt(partSize);
		dest.writeString(link);
		dest.writeString(secretKey);
		dest.writeString(serverUrl);
		dest.writeString(sessionId);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public static final Creator<StoredFile> CREATOR = new Creator<StoredFile>() {
		@Override
		public StoredFile createFromParcel(Parcel in) {
			return new StoredFile(in);
		}

		@Override
		public StoredFile[] newArray(int size) {
			return new StoredFile[size];
		}
	};

	/** Две копии одного сохраненного файла равны */
	@Override
	public boolean equals(Object o) {
		// Files without an id are never equal to anything. Two copies with the same id are equal
		// whatever their other fields hold, so a fresh read from the store matches an earlier copy
		// of the same row.
		return o instanceof StoredFile && id != null && id.equals(((StoredFile) o).id);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: every file without an id hashes to 0.
		return id == null ? 0 : id.hashCode();
	}

	public Long getId() {
		return id;
	}

	public Uri getUri() {
		return uri;
	}

	public UploadStatus getStatus() {
		return status;
	}

	public void setStatus(UploadStatus status) {
		this.status = status;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(Date expiryDate) {
		this.expiryDate = expiryDate;
	}

	public int getUploadedSize() {
		return uploadedSize;
	}

	public void setUploadedSize(int uploadedSize) {
		this.uploadedSize = uploadedSize;
	}

	public int getCountReps() {
		return countReps;
	}

	public void setCountReps(int countReps) {
		this.countReps = countReps;
	}

	public int getPartSize() {
		return partSize;
	}

	public void setPartSize(int partSize) {
		this.partSize = partSize;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(String secretKey) {
		this.secretKey = secretKey;
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public File getFile() {
		return file;
	}

	public long getFileSize() {
		return fileSize;
	}

	public String getFileName() {
		return fileName;
	}

	public double getUploadProgress() {
		return uploadProgress;
	}

	public void setUploadProgress(double uploadProgress) {
		this.uploadProgress = uploadProgress;
	}
}
