/*
 * Stores upload files in one SQLite table and converts rows to StoredFile objects and back. merge
 * writes every StoredFile field into a row, inserting when the id is null and updating otherwise,
 * then rereads the row so the caller gets the stored copy with its id. All queries go through
 * find, which orders by _id descending so the newest file comes first. One instance is shared
 * through getFileManagementService, and dates are kept as epoch milliseconds, with NULL for a
 * missing date.
 */
package com.ixdalio.filetonet.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.ixdalio.filetonet.domain.StoredFile;
import com.ixdalio.filetonet.domain.UploadStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Хранилище файлов для загрузки (SQLite)
 */
public class FileManagementService extends SQLiteOpenHelper {

	/**
	 * Built from the first Context passed in; later calls return it whatever context they give.
	 */
	private static FileManagementService instance;

	private static final String TABLE = "files";

	/**
	 * The order here fixes the indexes find reads, from c.getLong(0) through c.getString(15), so
	 * the two must change together.
	 */
	private static final String[] COLUMNS = {"_id", "uri", "status", "start_date", "end_date", "uploaded_size", "file",
			"file_size", "file_name", "expiry_date", "count_reps", "part_size", "link", "secret_key", "server_url",
			"session_id"};

	private FileManagementService(Context context) {
		super(context, "files.db", null, 1);
	}

	public static synchronized FileManagementService getFileManagementService(Context context) {
		if (instance == null) {
			instance = new FileManagementService(context);
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, status TEXT, "
				+ "start_date INTEGER, end_date INTEGER, uploaded_size INTEGER, file TEXT, file_size INTEGER, "
				+ "file_name TEXT, expiry_date INTEGER, count_reps INTEGER, part_size INTEGER, link TEXT, "
				+ "secret_key TEXT, server_url TEXT, session_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Добавляет новый файл или обновляет сохраненный, возвращает сохраненную копию
	 */
	public StoredFile merge(StoredFile file) {
		ContentValues values = new ContentValues();
		values.put("uri", file.getUri() == null ? null : file.getUri().toString());
		// The enum name is stored as text; a null status throws here, so every file saved needs
		// one.
		values.put("status", file.getStatus().name());
		values.put("start_date", time(file.getStartDate()));
		values.put("end_date", time(file.getEndDate()));
		values.put("uploaded_size", file.getUploadedSize());
		values.put("file", file.getFile() == null ? null : file.getFile().getAbsolutePath());
		values.put("file_size", file.getFileSize());
		values.put("file_name", file.getFileName());
		values.put("expiry_date", time(file.getExpiryDate()));
		values.put("count_reps", file.getCountReps());
		values.put("part_size", file.getPartSize());
		values.put("link", file.getLink());
		values.put("secret_key", file.getSecretKey());
		values.put("server_url", file.getServerUrl());
		values.put("session_id", file.getSessionId());
		Long id = file.getId();
		// insert returns the new row id, or -1 when it fails; in that case the reread below finds
		// nothing and merge returns null.
		if (id == null) {
			id = getWritableDatabase().insert(TABLE, null, values);
		} else {
			// An update whose id has no row changes nothing, and merge then returns null.
			getWritableDatabase().update(TABLE, values, "_id = ?", new String[]{id.toString()});
		}
		return getFileById(id);
	}

	public StoredFile getFileById(Long id) {
		// A null id becomes the text "null" and matches no row.
		List<StoredFile> files = find("_id = ?", new String[]{String.valueOf(id)}, null);
		return files.isEmpty() ? null : files.get(0);
	}

	/** Все файлы, новые первыми */
	public List<StoredFile> getFiles() {
		return find(null, null, null);
	}

	public List<StoredFile> getUploadedFiles() {
		return find("status = ?", new String[]{UploadStatus.UPLOADED.name()}, null);
	}

	/** Файлы, которые еще нужно отправить, не больше limit (null - все) */
	public List<StoredFile> getFilesForUpload(Integer limit) {
		// UPLOADED and ERROR_CANCELED files are left out. With the newest-first order, a limit of
		// 1 yields the most recently added pending file.
		return find("status IN (?, ?, ?)", new String[]{UploadStatus.NOT_UPLOADED.name(), UploadStatus.UPLOADING.name(),
				UploadStatus.ERROR_REPEATE.name()}, limit == null ? null : limit.toString());
	}

	public void delete(StoredFile file) {
		getWritableDatabase().delete(TABLE, "_id = ?", new String[]{String.valueOf(file.getId())});
	}

	/**
	 * Runs one DELETE per session id. An empty list deletes nothing, and a session id listed twice
	 * finds nothing left the second time.
	 */
	public void deleteAllBySessions(List<String> sessionIds) {
		for (String sessionId : sessionIds) {
			getWritableDatabase().delete(TABLE, "session_id = ?", new String[]{sessionId});
		}
	}

	private List<StoredFile> find(String selection, String[] args, String limit) {
		List<StoredFile> files = new ArrayList<>();
		// A null selection returns every row, and a null limit adds no LIMIT clause.
		Cursor c = getReadableDatabase().query(TABLE, COLUMNS, selection, args, null, null, "_id DESC", limit);
		try {
			while (c.moveToNext()) {
				// Nullable columns (uri, file and the dates) are checked with isNull before
				// conversion. UploadStatus.valueOf throws on status text that matches no constant,
				// which aborts the whole read.
				StoredFile file = new StoredFile(c.getLong(0), c.isNull(1) ? null : Uri.parse(c.getString(1)),
						UploadStatus.valueOf(c.getString(2)), date(c, 3), date(c, 4), c.getInt(5),
						c.isNull(6) ? null : new File(c.getString(6)), c.getLong(7), c.getString(8));
				file.setExpiryDate(date(c, 9));
				file.setCountReps(c.getInt(10));
				file.setPartSize(c.getInt(11));
				file.setLink(c.getString(12));
				file.setSecretKey(c.getString(13));
				file.setServerUrl(c.getString(14));
				file.setSessionId(c.getString(15));
				files.add(file);
			}
		} finally {
			// Closing in finally releases the cursor even when a row fails to convert.
			c.close();
		}
		return files;
	}

	private static Long time(Date date) {
		return date == null ? null : date.getTime();
	}

	private static Date date(Cursor c, int column) {
		return c.isNull(column) ? null : new Date(c.getLong(column));
	}
}
