/*
 * An SQLite cache in CCC.db, at schema version 10, with four tables: downloaded filenames,
 * marshalled ObjectInfo parcels, thumbnail bytes with orientation, and marshalled ExifInfo
 * parcels. Each table keys its rows by handle plus the device id set through setDeviceId, and
 * every read and write filters on that id. The read and write handles open lazily and are shared
 * by all methods until close. Each insert method tries a plain insert and falls back to the
 * matching update when the insert fails. Readers catch query and decode errors and return null or
 * a partial count; touchAndPrune refreshes timestamps for a handle list and then deletes the
 * device's stale rows.
 */
package app.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.util.Log;
import android.util.SparseArray;

import app.exif.ExifInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CacheDatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Opened lazily by ensureDatabases and shared by every method until close; readDb serves the
	 * queries and writeDb serves inserts, updates and deletes.
	 */
	private SQLiteDatabase writeDb;
	private SQLiteDatabase readDb;
	/**
	 * Second half of every row key: each insert stores it, and each query, update and delete
	 * filters on device=? with it, so rows written under one id are not seen under another.
	 */
	private String deviceId;

	public CacheDatabaseHelper(Context c) {
		// Opens CCC.db at schema version 10; an older file on disk goes through onUpgrade the
		// first time a database handle is requested.
		super(c, "CCC.db", null, 10);
	}

	/**
	 * Formats local time as year-month-day hours:minutes:seconds text, which SQLite's
	 * strftime('%s', ...) can parse; touchAndPrune depends on that when it compares ages in
	 * seconds, and Locale.US keeps the digits ASCII.
	 */
	private String currentTimestamp() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/**
	 * Every public method calls this first, so the database is opened, and onCreate or onUpgrade
	 * runs, on the first call rather than in the constructor.
	 */
	private void ensureDatabases() {
		if (this.readDb == null) {
			this.readDb = getReadableDatabase();
		}
		if (this.writeDb == null) {
			this.writeDb = getWritableDatabase();
		}
	}

	@Override
	public void close() {
		// Both cached handles are closed before SQLiteOpenHelper closes its own.
		if (this.readDb != null) {
			this.readDb.close();
		}
		if (this.writeDb != null) {
			this.writeDb.close();
		}
		super.close();
	}

	public void setDeviceId(String info) {
		this.deviceId = info;
	}

	public void insertDownloaded(int handle, String filename) {
		ensureDatabases();

		ContentValues values = new ContentValues();
		values.put("handle", handle);
		values.put("filename", filename);
		values.put("device", this.deviceId);
		String time = currentTimestamp();
		values.put("timestamp", time);

		// insert returns -1 when the row cannot be added, such as when (handle, device) already
		// exists under the primary key, and the fallback then rewrites that row's filename and
		// timestamp. Example: storing handle 7 twice for one device leaves a single row holding
		// the second filename.
		long res = this.writeDb.insert("downloaded", null, values);
		if(res == -1) {
			Log.d("DB", "new row -1");
			updateFilename(handle, filename);
		}
	}

	public void insertExifData(int handle, ExifInfo exifData) {
		ensureDatabases();
		
		// The ExifInfo is flattened through a Parcel into bytes stored as a BLOB. getExifData
		// rebuilds it with the ExifInfo(Parcel) constructor, so writeToParcel and that constructor
		// must keep the same field order.
		Parcel p = Parcel.obtain();
		exifData.writeToParcel(p, 0);
		byte[] arr;
		arr = p.marshall();
		p.recycle();

		ContentValues values = new ContentValues();
		values.put("handle", handle);
		values.put("exif", arr);
		values.put("device", this.deviceId);
		String time = currentTimestamp();
		values.put("timestamp", time);

		// Same insert-then-update fallback as insertDownloaded; updateExifData marshals the
		// ExifInfo again.
		long res = this.writeDb.insert("exifdata", null, values);
		if(res == -1) {
			Log.d("DB", "new row -1");
			updateExifData(handle, exifData);
		}
	}

	/**
	 * Changes only the exif and timestamp columns of the row matching the handle and current
	 * deviceId; when no such row exists nothing is written and the logged count is 0.
	 */
	public void updateExifData(int handle, ExifInfo exifData) {
		ensureDatabases();
		
		Parcel p = Parcel.obtain();
		exifData.writeToParcel(p, 0);
		byte[] arr;
		arr = p.marshall();
		p.recycle();

		ContentValues values = new ContentValues();
		values.put("exif", arr);
		String time = currentTimestamp();
		values.put("timestamp", time);

		String whereClause = "handle=? AND device=?";
		String args[] = { String.valueOf(handle), deviceId };
		int count = this.writeDb.update("exifdata", values, whereClause, args);
		Log.d("DB", "nr of lines updated: " + count);
	}

	public void insertObjectInfo(int handle, ObjectInfo objectInfo) {
		// Null or invalid ObjectInfo is not cached; loadObjectInfos applies isValid again after
		// decoding.
		if (objectInfo == null || !objectInfo.isValid()) {
			return;
		}

		ensureDatabases();
		
		Parcel p = Parcel.obtain();
		// Bytes come from ObjectInfo's own writeToParcel(Parcel). loadObjectInfos decodes them
		// through the caller's ObjectInfoCreator, which must read them back in the same layout.
		objectInfo.writeToParcel(p);
		byte[] arr;
		arr = p.marshall();
		p.recycle();

		// An empty marshalled parcel is not stored.
		if(arr == null || arr.length == 0) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("handle", handle);
		values.put("info", arr);
		values.put("device", this.deviceId);
		String time = currentTimestamp();
		values.put("timestamp", time);

		long res = this.writeDb.insert("objectinfo", null, values);
		if(res == -1) {
			Log.d("DB", "new row -1");
			updateObjectInfo(handle, objectInfo);
		}
	}

	/**
	 * Called directly and as insertDownloaded's fallback; it updates zero rows when the handle and
	 * device pair is absent.
	 */
	public void updateFilename(int handle, String filename) {
		ensureDatabases();
		
		ContentValues values = new ContentValues();
		values.put("filename", filename);
		String time = currentTimestamp();
		values.put("timestamp", time);

		String whereClause = "handle=? AND device=?";
		String args[] = { String.valueOf(handle), deviceId };
		int count = this.writeDb.update("downloaded", values, whereClause, args);
		Log.d("DB", "nr of lines updated: " + count);
	}

	/**
	 * Same validity guard as insertObjectInfo; replaces only the info blob and timestamp.
	 */
	public void updateObjectInfo(int handle, ObjectInfo objectInfo) {
		if (objectInfo == null || !objectInfo.isValid()) {
			return;
		}
		
		ensureDatabases();

		Parcel p = Parcel.obtain();
		objectInfo.writeToParcel(p);
		byte[] arr;
		arr = p.marshall();
		p.recycle();

		ContentValues values = new ContentValues();
		values.put("info", arr);
		String time = currentTimestamp();
		values.put("timestamp", time);

		String whereClause = "handle=? AND device=?";
		String args[] = { String.valueOf(handle), deviceId };
		int count = this.writeDb.update("objectinfo", values, whereClause, args);
		Log.d("DB", "nr of lines updated: " + count);
	}

	/**
	 * Writes count comma-separated ? markers for an IN list; for example, count 3 gives ?,?,?. A
	 * count below 1 throws, which the callers' catch blocks turn into an early return.
	 */
	private void appendPlaceholders(StringBuilder sb, int count) {
		if (count < 1) {
			throw new RuntimeException("No placeholders");
		} else {
			sb.append("?");
			
			for (int i = 1; i < count; i++) {
				sb.append(",?");
			}
		}
	}

	/**
	 * Handles per statement in touchAndPrune and loadObjectInfos; with the device argument each
	 * statement binds 501 values, below SQLite's long-standing default limit of 999.
	 */
	private final static int bulkSize = 500;

	/**
	 * Puts each stored, valid ObjectInfo into out keyed by handle and returns how many were put.
	 * The handles go into IN lists of at most bulkSize, with deviceId bound last. A read or decode
	 * error stops that list's loop, leaving earlier entries in out.
	 */
	public int loadObjectInfos(List<Integer> handles, SparseArray<ObjectInfo> out, ObjectInfoCreator creator) {
		// An empty list returns before any database work, which also keeps appendPlaceholders from
		// being given 0.
		if (handles.size() == 0) {
			return 0;
		}
		// Larger lists are split recursively and the counts summed: 1200 handles become 500 plus a
		// call on 700, which in turn becomes 500 plus 200. The subList views share the caller's
		// list, so that list must not change during the call.
		if (handles.size() > bulkSize) {
			return loadObjectInfos(handles.subList(0, bulkSize), out, creator)
					+ loadObjectInfos(handles.subList(bulkSize, handles.size()), out, creator);
		}
		
		ensureDatabases();
		
		String table = "objectinfo";
		String[] columns = new String[] { "handle", "info" };

		Cursor cursor = null;
		
		String q;
		String[] args;
		try {
			StringBuilder q1 = new StringBuilder();
			q1.append("handle").append(" IN(");
			appendPlaceholders(q1, handles.size());
			q1.append(") AND ").append("device").append("=?");
			q = q1.toString();

			// Handle values fill args in list order and deviceId takes the last slot, matching the
			// device=? after the IN list; 3 handles give 4 args.
			args = new String[handles.size() + 1];
			for (int i = 0; i < handles.size(); i++) {
				args[i] = String.valueOf(handles.get(i));
			}
			args[args.length - 1] = deviceId;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return 0;
		}

		int counter = 0;
		try {
			// A handle repeated in the list still matches its stored row once. Rows arrive by
			// descending handle, and out.put replaces any entry already under the same key.
			cursor = readDb.query(table, columns, q, args, null, null, "handle DESC");
			while (cursor.moveToNext()) {
				int handle = cursor.getInt(cursor.getColumnIndexOrThrow("handle"));
				byte[] ba = cursor.getBlob(cursor.getColumnIndexOrThrow("info"));
				Parcel parcelable = Parcel.obtain();
				parcelable.unmarshall(ba, 0, ba.length);
				// unmarshall leaves the read position at the end, so it is reset to 0 before the
				// creator reads.
				parcelable.setDataPosition(0);
				ObjectInfo info = creator.createFromParcel(parcelable);
				parcelable.recycle();

				// Rows the creator returns as null or invalid are skipped and not counted.
				if (info != null && info.isValid()) {
					out.put(handle, info);
					counter++;
				}
			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return counter;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each table's primary key is (handle, device), which is what makes a repeated insert fail
		// and fall back to an update.
		String sql = "CREATE TABLE downloaded (handle INTEGER,device VARCHAR(20),timestamp DATETIME,filename VARCHAR(32), CONSTRAINT pk_table PRIMARY KEY (handle,device) )";
		db.execSQL(sql);

		sql = "CREATE TABLE objectinfo (handle INTEGER,device VARCHAR(20),timestamp DATETIME,info BLOB, CONSTRAINT pk_table PRIMARY KEY (handle,device) )";
		db.execSQL(sql);

		sql = "CREATE TABLE thumbs (handle INTEGER,device VARCHAR(20),timestamp DATETIME,thumb BLOB,orientation INTEGER, CONSTRAINT pk_table PRIMARY KEY (handle,device) )";
		db.execSQL(sql);

		sql = "CREATE TABLE exifdata (handle INTEGER,device VARCHAR(20),timestamp DATETIME,exif BLOB, CONSTRAINT pk_table PRIMARY KEY (handle,device) )";
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The constructor always passes version 10, so this branch runs for files older than 8. It
		// drops and recreates downloaded and objectinfo, onCreate also tries to create thumbs and
		// exifdata, and any error is printed and swallowed.
		if (newVersion == 8 || oldVersion < 8) {
			String table1 = "downloaded";
			String table2 = "objectinfo";
			try {
				String sql = "DROP TABLE IF EXISTS " + table1;
				db.execSQL(sql);

				sql = "DROP TABLE IF EXISTS " + table2;
				db.execSQL(sql);
				onCreate(db);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
		} else {
			// A version 8 file gains the thumbs and exifdata tables; a version 9 file already has
			// them.
			if (oldVersion < 9) {
				String sql = "CREATE TABLE thumbs (handle INTEGER,device VARCHAR(20),timestamp DATETIME,thumb BLOB,orientation INTEGER, CONSTRAINT pk_table PRIMARY KEY (handle,device) )";
				db.execSQL(sql);

				sql = "CREATE TABLE exifdata (handle INTEGER,device VARCHAR(20),timestamp DATETIME,exif BLOB, CONSTRAINT pk_table PRIMARY KEY (handle,device) )";
				db.execSQL(sql);
			}
		}
		
		// Any upgrade from below 10, including 9 to 10, empties objectinfo, so ObjectInfo blobs
		// written before version 10 are never read back.
		if (oldVersion < 10) {
			db.delete("objectinfo", null, null);
		}
	}

	/**
	 * Returns the cached filename for the handle on the current device, or null when there is no
	 * row or the query throws; the primary key allows at most one row, so the ordering has no
	 * effect.
	 */
	public String getFilename(int handle) {
		ensureDatabases();

		String table = "downloaded";
		String[] columns = new String[] { "filename" };

		String q = "handle" + "=? AND " + "device" + "=?";
		String dev = deviceId;
		String handleS = String.valueOf(handle);
		String[] args = new String[] { handleS, dev };

		Cursor cursor = null;
		String filename = null;
		try {
			cursor = this.readDb.query(table, columns, q, args, null, null, "filename DESC");

			if (cursor.moveToFirst()) {
				filename = cursor.getString(cursor
						.getColumnIndexOrThrow("filename"));
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return filename;
	}

	public void insertThumb(int handle, byte[] thumb, int orientation) {
		ensureDatabases();
		
		ContentValues values = new ContentValues();
		values.put("handle", handle);
		values.put("thumb", thumb);
		values.put("orientation", orientation);
		values.put("device", this.deviceId);
		String time = currentTimestamp();
		values.put("timestamp", time);

		// Same insert-then-update fallback as the other inserts, replacing thumb and orientation.
		long res = this.writeDb.insert("thumbs", null, values);
		if(res == -1) {
			Log.d("DB", "new row -1");
			updateThumb(handle, thumb, orientation);
		}
	}

	public void updateThumb(int handle, byte[] thumb, int orientation) {
		ensureDatabases();
		
		ContentValues values = new ContentValues();
		values.put("thumb", thumb);
		values.put("orientation", orientation);
		String time = currentTimestamp();
		values.put("timestamp", time);

		String whereClause = "handle=? AND device=?";
		String args[] = { String.valueOf(handle), deviceId };
		int count = this.writeDb.update("thumbs", values, whereClause, args);
		Log.d("DB", "nr of lines updated: " + count);
	}

	/**
	 * Decodes through CameraSession.decodeThumbnail with the stored orientation and the caller's
	 * size bounds; a missing row or any exception, including one from decoding, yields null.
	 */
	public Bitmap getThumbnail(int handle, int maxWidth, int maxHeight) {
		ensureDatabases();
		
		String table = "thumbs";
		String[] columns = new String[] { "thumb", "orientation" };
		String[] args = new String[] { String.valueOf(handle), deviceId };
		String q = "handle=? AND device=?";

		Bitmap bitmap = null;
		Cursor cursor = null;
		
		try {
			cursor = this.readDb.query(table, columns, q, args, null, null, null);

			if (cursor.moveToFirst()) {
				int orientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
				byte[] thumb = cursor.getBlob(cursor.getColumnIndexOrThrow("thumb"));
				bitmap = CameraSession.decodeThumbnail(thumb, maxWidth, maxHeight, orientation);
			}
		} catch (Exception e) {
			
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return bitmap;
	}

	/**
	 * Returns null when no row exists or when unmarshalling or ExifInfo construction throws.
	 */
	public ExifInfo getExifData(int handle) {
		ensureDatabases();

		String table = "exifdata";
		String[] columns = new String[] { "exif" };
		String[] args = new String[] { String.valueOf(handle), deviceId };
		String q = "handle=? AND device=?";

		ExifInfo obj = null;
		Cursor cursor = null;
		try {
			cursor = this.readDb.query(table, columns, q, args, null, null, null);

			if (cursor.moveToFirst()) {
				byte[] ba = cursor.getBlob(cursor.getColumnIndexOrThrow("exif"));
				Parcel parcelable = Parcel.obtain();
				parcelable.unmarshall(ba, 0, ba.length);
				// Position reset, as in loadObjectInfos, before the ExifInfo constructor reads.
				parcelable.setDataPosition(0);
				obj = new ExifInfo(parcelable);
				parcelable.recycle();
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return obj;
	}

	/**
	 * Removes the handle from all four tables for the current deviceId only; each delete stands
	 * alone, so a table without the row is not an error.
	 */
	public void deleteHandle(int handle) {
		ensureDatabases();
		
		this.writeDb.delete("objectinfo", "handle=? AND device=?", new String[] { ("" + handle), deviceId });
		this.writeDb.delete("downloaded", "handle=? AND device=?", new String[] { ("" + handle), deviceId });
		this.writeDb.delete("exifdata", "handle=? AND device=?", new String[] { ("" + handle), deviceId });
		this.writeDb.delete("thumbs", "handle=? AND device=?", new String[] { ("" + handle), deviceId });
	}

	/**
	 * Unlike deleteHandle, the empty where clause matches every row whatever its device; the
	 * result is the total number of rows removed across the four tables.
	 */
	public int deleteAll() {
		ensureDatabases();
		
		int count = 0;
		count += this.writeDb.delete("objectinfo", "", new String[0]);
		count += this.writeDb.delete("downloaded", "", new String[0]);
		count += this.writeDb.delete("thumbs", "", new String[0]);
		count += this.writeDb.delete("exifdata", "", new String[0]);
		return count;
	}

	/**
	 * The '??' marker is replaced in the SQL text with the timestamp rather than bound, since the
	 * only bound argument is device. 60*60*24*100 is 8,640,000 seconds, which is 100 days, the age
	 * limit for objectinfo and downloaded rows.
	 */
	private final static String removeClause = "strftime('%s','??')-strftime('%s', timestamp) > 60*60*24*100 AND device=?";
	/**
	 * Same form with a 6-second limit, used for exifdata and thumbs, so only rows whose timestamp
	 * was just set by touchAndPrune, or written in the last 6 seconds, survive.
	 */
	private final static String removeClauseExpired = "strftime('%s','??')-strftime('%s', timestamp) > 6 AND device=?";

	/**
	 * Stamps the listed handles with the current time and then prunes stale rows of the current
	 * device. Example: 1200 handles are updated in batches of 500, 500 and 200, all four tables
	 * get one shared time, and ages are then measured against that same time.
	 */
	public void touchAndPrune(ArrayList<Integer> handles) {
		ensureDatabases();
		ArrayList<Integer> copy;
		String dev;
		// The list and deviceId are read together under this object's lock, and the loop then
		// works on the copy, so later changes to handles do not affect it.
		synchronized (this) {
			copy = new ArrayList<Integer>(handles);
			dev = deviceId;
		}

		ContentValues values = new ContentValues();
		String time = currentTimestamp();
		values.put("timestamp", time);

		int i = 0;
		while (i < copy.size()) {
			// end is this batch's size, the remaining count capped at bulkSize; i advances by
			// bulkSize, which ends the loop after a short final batch.
			int end = Math.min(bulkSize, copy.size() - i);
			int j;
			String q;
			String[] args;
			try {
				{
					StringBuilder q0 = new StringBuilder();
					q0.append("handle").append(" IN(");
					appendPlaceholders(q0, end);
					q0.append(") AND ").append("device").append("=?");
					q = q0.toString();

					args = new String[end + 1];
					for (j = 0; j < end; j++) {
						args[j] = String.valueOf(copy.get(i + j));
					}
					args[args.length - 1] = dev;
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
				return;
			}

			try {
				// A failure in any table's update returns before pruning, so this call deletes
				// nothing, while earlier batches keep their new timestamps.
				this.writeDb.update(OBJECTINFO_TABLE_NAME, values, q, args);
				this.writeDb.update(TABLE_NAME, values, q, args);
				this.writeDb.update(THUMBNAIL_TABLE_NAME, values, q, args);
				this.writeDb.update(EXIFDATA_TABLE_NAME, values, q, args);
			} catch (Exception e) {
				return;
			}

			i += bulkSize;
		}

		// Writing time into the SQL text makes rows stamped in the loop differ by 0 seconds, so
		// they are not pruned.
		String removeClause0 = removeClause.replace("??", time);

		int count = this.writeDb.delete(OBJECTINFO_TABLE_NAME, removeClause0,
				new String[] { dev });
		Log.d("DbHelper", "removed: " + count);

		removeClause0 = removeClause0.replace("??", time);
		count = this.writeDb.delete(TABLE_NAME, removeClause0, new String[] { dev });
		Log.d("DbHelper", "removed: " + count);

		removeClause0 = removeClauseExpired.replace("??", time);
		count = this.writeDb.delete(EXIFDATA_TABLE_NAME, removeClause0,
				new String[] { dev });
		Log.d("DbHelper", "removed: " + count);

		removeClause0 = removeClauseExpired.replace("??", time);
		count = this.writeDb.delete(THUMBNAIL_TABLE_NAME, removeClause0,
				new String[] { dev });
		Log.d("DbHelper", "removed: " + count);
	}

	/**
	 * Table names used by touchAndPrune; the other methods spell the same names inline, so a
	 * rename must change both.
	 */
	private final static String THUMBNAIL_TABLE_NAME = "thumbs";
	private final static String EXIFDATA_TABLE_NAME = "exifdata";
	private final static String OBJECTINFO_TABLE_NAME = "objectinfo";

	private final static String TABLE_NAME = "downloaded";
}
