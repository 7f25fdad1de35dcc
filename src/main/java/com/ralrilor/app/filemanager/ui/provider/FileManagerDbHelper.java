/*
 * Creates and upgrades the app's SQLite database, a file under the context's database directory
 * holding the cloud, unzip, remote, remote_download, image, stringcache, audio and video tables.
 * getInstance hands out one shared helper. The framework calls onCreate for a new file, or
 * onUpgrade when the stored version is below DATABASE_VERSION. Each create method first asks
 * tableExists, so running it on a database that already has its table issues no DDL. onCreate runs
 * all of the create methods, while onUpgrade runs them in steps starting from the stored version.
 */
package com.ralrilor.app.filemanager.ui.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.ralrilor.app.filemanager.common.utils.FileHelper;

import java.util.concurrent.atomic.AtomicInteger;

public class FileManagerDbHelper extends SQLiteOpenHelper {

    /**
     * Raising this makes the framework call onUpgrade on existing databases with the stored
     * version as oldVersion, so each increase needs a matching step at the end of the onUpgrade
     * chain.
     */
    private static final int DATABASE_VERSION = 4;
    /**
     * volatile so a thread reading it outside the lock in getInstance sees a fully constructed
     * helper.
     */
    private static volatile FileManagerDbHelper instance;
    private AtomicInteger openCount = new AtomicInteger();

    public FileManagerDbHelper(Context context) {
        super(context, context.getDatabasePath("nox_file_manager.db").getAbsolutePath(), null, DATABASE_VERSION);
    }

    /**
     * Lazily builds one helper with double-checked locking; only the first caller's context is
     * used, and later calls get that same helper whatever context they pass.
     */
    public static FileManagerDbHelper getInstance(Context context){
        if(instance == null){
            synchronized (FileManagerDbHelper.class){
                if(instance == null)
                    instance = new FileManagerDbHelper(context);
            }
        }
        return instance;
    }

    /**
     * With UNIQUE ON CONFLICT REPLACE, inserting a row whose root_id is already stored deletes the
     * old row and adds the new one under a fresh _id.
     */
    private void createCloudTable(SQLiteDatabase db){
        if(!tableExists(db, "cloud")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append("cloud")
                    .append("(")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("title TEXT,")
                    .append("authority TEXT,")
                    .append("root_id TEXT,")
                    .append("icon INTEGER,")
                    .append("path TEXT,")
                    .append("lastModified TEXT,")
                    .append("flags INTEGER,")
                    .append("UNIQUE ( root_id) ON CONFLICT REPLACE )")
            ;
            db.execSQL(sb.toString());
        }
    }

    /**
     * Counts sqlite_master rows of type table with the trimmed name and returns true for a count
     * above zero, so "  image " is looked up as "image"; a null or empty name returns false
     * without querying.
     */
    public static boolean tableExists(SQLiteDatabase db, String tableName) {
        boolean flag = false;
        if (!TextUtils.isEmpty(tableName)) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery("select count(*) from sqlite_master where type = 'table' and name = ?", new String[]{tableName.trim()});
                if (cursor != null && cursor.moveToFirst() && cursor.getInt(0) > 0) {
                    flag = true;
                }
            } finally {
                // Runs even when rawQuery throws, in which case the cursor passed here is still
                // null.
                FileHelper.closeCursor(cursor);
            }
        }
        return flag;
    }

    /**
     * Only _id is unique, so inserting the same file twice adds two rows.
     */
    private void createUnzipTable(SQLiteDatabase db){
        if(!tableExists(db, "unzip")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE unzip (")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("fileName TEXT,")
                    .append("fileSize TEXT,")
                    .append("filePath TEXT,")
                    .append("unZipPath TEXT,")
                    .append("isOpened TEXT,")
                    .append("lastModified INTEGER)");
            db.execSQL(sb.toString());
        }

    }

    /**
     * Each remote connection's settings sit in TEXT columns, with lastModified stored as an
     * integer.
     */
    private void createRemoteTable(SQLiteDatabase db){
        if(!tableExists(db, "remote")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE remote (")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("serverName TEXT,")
                    .append("port TEXT,")
                    .append("username TEXT,")
                    .append("password TEXT,")
                    .append("charset TEXT,")
                    .append("ftpmode TEXT,")
                    .append("anonymous TEXT,")
                    .append("remotePath TEXT,")
                    .append("connectMode TEXT,")
                    .append("ssl TEXT,")
                    .append("ftpsport TEXT,")
                    .append("trustmgr TEXT,")
                    .append("lastModified INTEGER,")
                    .append("displayName TEXT)");
            db.execSQL(sb.toString());
        }
    }

    private void createRemoteDownloadTable(SQLiteDatabase db){
        if(!tableExists(db, "remote_download")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE remote_download (")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("fileName TEXT,")
                    .append("fileSize TEXT,")
                    .append("localPath TEXT,")
                    .append("remotePath TEXT,")
                    .append("lastModified INTEGER)")
            ;
            db.execSQL(sb.toString());
        }
    }

    /**
     * auto_id is the key here and _id is an ordinary non-unique column; an insert that supplies an
     * existing auto_id replaces that row. By SQLite's affinity rules the LONG columns get numeric
     * affinity and the DOUBLE ones real affinity.
     */
    private void createImageTable(SQLiteDatabase db){
        if(!tableExists(db, "image")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append("image")
                    .append("(")
                    .append("auto_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("_id INTEGER ,")
                    .append("_display_name TEXT,")
                    .append("mime_type TEXT,")
                    .append("_size LONG,")
                    .append("_data INTEGER,")
                    .append("date_modified LONG,")
                    .append("date_added LONG,")
                    .append("latitude DOUBLE,")
                    .append("longitude DOUBLE,")
                    .append("city TEXT,")
                    .append("address TEXT,")
                    .append("datetaken LONG,")
                    .append("album_name TEXT,")
                    .append("is_delete TEXT,")
                    .append("date_album_add LONG,")
                    .append("date_delete LONG,")
                    .append("is_exist INTEGER,")
                    .append("UNIQUE ( auto_id) ON CONFLICT REPLACE )")
            ;
            db.execSQL(sb.toString());
        }
    }

    /**
     * cacheKey has no UNIQUE constraint, so the table itself does not stop duplicate keys.
     */
    private void createStringCacheTable(SQLiteDatabase db){
        if(!tableExists(db, "stringcache")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE stringcache (")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("cacheKey TEXT,")
                    .append("cacheValue TEXT)");
            db.execSQL(sb.toString());
        }
    }

    /**
     * Same layout as cloud except that lastModified is INTEGER rather than TEXT.
     */
    private void createAudioTable(SQLiteDatabase db){
        if(!tableExists(db, "audio")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append("audio")
                    .append("(")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("title TEXT,")
                    .append("authority TEXT,")
                    .append("root_id TEXT,")
                    .append("icon INTEGER,")
                    .append("path TEXT,")
                    .append("lastModified INTEGER,")
                    .append("flags INTEGER,")
                    .append("UNIQUE ( root_id) ON CONFLICT REPLACE )")
            ;
            db.execSQL(sb.toString());
        }
    }

    /**
     * Matches the audio table column for column; VideoProvider reads and writes this table.
     */
    private void createVideoTable(SQLiteDatabase db){
        if(!tableExists(db, "video")){
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ")
                    .append("video")
                    .append("(")
                    .append("_id INTEGER PRIMARY KEY AUTOINCREMENT,")
                    .append("title TEXT,")
                    .append("authority TEXT,")
                    .append("root_id TEXT,")
                    .append("icon INTEGER,")
                    .append("path TEXT,")
                    .append("lastModified INTEGER,")
                    .append("flags INTEGER,")
                    .append("UNIQUE ( root_id) ON CONFLICT REPLACE )")
            ;
            db.execSQL(sb.toString());
        }
    }

    /**
     * Runs only for a brand-new database file, so every table is created here directly rather than
     * through the upgrade steps.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createCloudTable(db);
        createUnzipTable(db);
        createRemoteTable(db);
        createRemoteDownloadTable(db);
        createImageTable(db);
        createStringCacheTable(db);
        createAudioTable(db);
        createVideoTable(db);
    }

    /**
     * Each step raises oldVersion so the next if also runs, and the steps cascade: from 1 every
     * table is created, from 2 all but cloud, from 3 image and stringcache and then audio and
     * video. The oldVersion == 4 step is reached only through that cascade, because the framework
     * calls onUpgrade only when the stored version is below DATABASE_VERSION.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion == 1) {
            createCloudTable(db);
            oldVersion = 2;
        }
        if(oldVersion == 2){
            createUnzipTable(db);
            createRemoteTable(db);
            createRemoteDownloadTable(db);
            oldVersion = 3;
        }
        if(oldVersion == 3){
            createImageTable(db);
            createStringCacheTable(db);
            oldVersion = 4;
        }
        if(oldVersion == 4){
            createAudioTable(db);
            createVideoTable(db);
        }
    }
}
