/*
 * Exposes the movieinfo, bookmark and words tables, plus a read-only wordsview join, as a content
 * provider addressed by URIs under one authority. onCreate opens one writable database through
 * DatabaseHelper, which builds or migrates the schema with updateDatabase; every query, insert,
 * update and delete then uses that shared db field and returns null or 0 if the open failed.
 * URI_MATCHER turns each URI into a code that picks the table, and the "/#" forms narrow the
 * operation to one row by _id. Delete and update notify observers of the URI they were given, and
 * query cursors watch that same URI.
 */
package com.tellevel.soulmoviepro;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

public class MovieProvider extends ContentProvider{
	private static final String TAG = "MovieProvider";
	
	public static final String PackageName = "com.tellevel.soulmoviepro";


	/**
	 * Used by DatabaseHelper's constructor, so SQLiteOpenHelper opens this file name at this
	 * version.
	 */
	public String getDbName(){
		return DATABASE_NAME;
	} 

	public int getDbVersion(){
		return DB_VERSION;
	} 
	
	private static final String DATABASE_NAME = "moviebookmark.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version; updateDatabase's
	 * oldVersion checks (< 3, < 5, <= 6) are keyed to it.
	 */
	private static final int DB_VERSION = 7;
	
	/**
	 * Filled once in the static block; an unknown URI matches UriMatcher.NO_MATCH, which no switch
	 * below handles.
	 */
	private static final UriMatcher URI_MATCHER;
	
	private static final int MOVIEINFO = 1;
	private static final int MOVIEINFO_ID = 2;
	private static final int MOVIEBOOKMARK = 3;
	private static final int MOVIEBOOKMARK_ID = 4;
	private static final int WORDS = 7;
    private static final int WORDS_ID = 8;
    private static final int WORDSVIEW = 9;
	
	/**
	 * Stays null if onCreate could not open the database; every data method checks it first.
	 */
	private SQLiteDatabase db;
	
	static{
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "movieinfo", MOVIEINFO);
		// "#" matches only a segment of digits, which is what lets the ID cases parse path segment
		// 1 as a number.
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "movieinfo/#", MOVIEINFO_ID);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "bookmark", MOVIEBOOKMARK);
		URI_MATCHER.addURI(PackageName + ".MovieProvider", "bookmark/#", MOVIEBOOKMARK_ID);
        URI_MATCHER.addURI(PackageName + ".MovieProvider", "words", WORDS);
        URI_MATCHER.addURI(PackageName + ".MovieProvider", "words/#", WORDS_ID);
        URI_MATCHER.addURI(PackageName + ".MovieProvider", "wordsview", WORDSVIEW);
	}

	/**
	 * Returns "_id" for all three tables, since each table class takes _ID from BaseColumns.
	 */
	private String getIdColumnName(){
		return MovieInfo._ID;
	}

	
	/**
	 * Only the columns up to PLAYDATE are in the CREATE TABLE; TITLE and SYNC are added afterwards
	 * by ALTER TABLE in updateDatabase.
	 */
	public static final class MovieInfo implements BaseColumns{
		public static final String FULLPATH = "fullpath";
		public static final String BOOKMARK = "bookmark";
		public static final String DURATION = "duration";
		public static final String PLAYDATE = "playdate";
		public static final String TITLE = "title";
		public static final String SYNC = "sync";
	}
	public static final class MovieBookmark implements BaseColumns{
		public static final String ISINTERNALDB = "isinternaldb";
		public static final String MOVIE_ID = "movie_id";
		public static final String PLAYTIME = "playtime";
		public static final String DESC = "desc";
	}
    public static final class Words implements BaseColumns{
        public static final String WORD = "word";
        public static final String DESC = "desc";
        /**
         * SQL uses the string value "modifid", so callers must go through this constant rather
         * than spell the column themselves.
         */
        public static final String MODIFIED = "modifid";
        public static final String VIEWCOUNT = "viewcount";
        public static final String IMPORTANT = "important";
        public static final String MOVIE_ID="movie_id";
        public static final String PLAYTIME="playtime";
    }
	/**
	 * These URIs use the same authority and paths that URI_MATCHER registers.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + PackageName + ".MovieProvider/movieinfo");
	
	public static final Uri BOOKMARK_URI = Uri
			.parse("content://" + PackageName + ".MovieProvider/bookmark");
	public static final Uri WORDS_URI = Uri
			.parse("content://" + PackageName + ".MovieProvider/words");
    public static final Uri WORDSVIEW_URI = Uri
            .parse("content://" + PackageName + ".MovieProvider/wordsview");
	
	/**
	 * Shared by onCreate (oldVersion 0) and onUpgrade. Each table is created only if sqlite_master
	 * lacks it, so existing rows survive, except when oldVersion < 3, where everything is dropped
	 * first. The column additions run last, after the tables exist. Example: from version 4, only
	 * title and sync are added; from version 5, only sync.
	 */
	private static void updateDatabase(SQLiteDatabase db, int oldVersion,
			int currentVersion){
		Log.i(TAG, "onUpgrade (" + oldVersion + ", " + currentVersion + ")");
		// Logged on every call, although tables are dropped only on the oldVersion < 3 path.
		Log.w(TAG,
				"Upgrading database, which will destroy all old data");
		if(oldVersion < 3){
			db.execSQL("DROP INDEX IF EXISTS words_important_index");
			db.execSQL("DROP INDEX IF EXISTS words_viewcount_index");
			db.execSQL("DROP TABLE IF EXISTS words");
			db.execSQL("DROP INDEX IF EXISTS bookmark_index");
			db.execSQL("DROP TABLE IF EXISTS bookmark");
			db.execSQL("DROP TABLE IF EXISTS movieinfo");
		}
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='movieinfo'", null);
		try{
			// A count of 0 means sqlite_master has no table with this name.
			if(cursor.getCount() == 0){
				db.execSQL("CREATE TABLE IF NOT EXISTS movieinfo (" + MovieInfo._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ MovieInfo.FULLPATH + " TEXT  NOT NULL, "
						+ MovieInfo.BOOKMARK + " INTEGER NOT NULL, "
						+ MovieInfo.DURATION + " INTEGER NOT NULL, "
						+ MovieInfo.PLAYDATE
						+ " LONG NOT NULL);");
			}
		}finally{
			cursor.close();
		}
		cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='bookmark'", null);
		try{
			if(cursor.getCount() == 0){
				db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (" + MovieBookmark._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ MovieBookmark.ISINTERNALDB+" INTEGER  NOT NULL, "
						+ MovieBookmark.MOVIE_ID+" INTEGER NOT NULL, "
						+ MovieBookmark.PLAYTIME + " INTEGER NOT NULL, "
						+ MovieBookmark.DESC
						+ " TEXT);");
				// The index is created together with its table, so it is only built when the table
				// was missing.
				db.execSQL("CREATE INDEX IF NOT EXISTS bookmark_index on bookmark("+MovieBookmark.ISINTERNALDB+", "+MovieBookmark.MOVIE_ID+", " + MovieBookmark.PLAYTIME + ");");
			}
		}finally{
			cursor.close();
		}

        cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='words'", null);
        try{
            if(cursor.getCount() == 0){
                db.execSQL("CREATE TABLE IF NOT EXISTS words (" + Words._ID
    					        + " INTEGER PRIMARY KEY AUTOINCREMENT, "
    					        + Words.WORD + " TEXT UNIQUE NOT NULL, "
    					        + Words.DESC + " TEXT, "
    					        + Words.VIEWCOUNT + " INTEGER NOT NULL, "
    					        + Words.IMPORTANT + " INTEGER NOT NULL, "
    					        + Words.MODIFIED + " INTEGER NOT NULL, "
    					        + Words.MOVIE_ID + " INTEGER, "
    					        + Words.PLAYTIME + " INTEGER );");
                db.execSQL("CREATE INDEX IF NOT EXISTS words_viewcount_index on words(" + Words.VIEWCOUNT + ");");
                db.execSQL("CREATE INDEX IF NOT EXISTS words_important_index on words(" + Words.IMPORTANT + ");");
    			
            }
        }finally{
            cursor.close();
        }
        // The LEFT OUTER JOIN keeps words whose movie_id is null or has no matching movie. The
        // leading alias makes the view's _id the word's id, ahead of the two _id columns that *
        // brings in.
        db.execSQL("CREATE VIEW IF NOT EXISTS wordsview as SELECT words._id AS _id, * FROM words LEFT OUTER JOIN movieinfo ON words."+Words.MOVIE_ID+"=movieinfo._id ;");
        
        if(oldVersion < 5){
        	// On a fresh database (oldVersion 0) this also runs, because the CREATE TABLE above
        	// leaves out title.
        	db.execSQL("ALTER TABLE movieinfo ADD COLUMN title TEXT;");
        }
        
        if(oldVersion <= 6){
        	db.execSQL("ALTER TABLE movieinfo ADD COLUMN sync INTEGER;");
        }
            
            
	}
	
	/**
	 * Inner, non-static class, so its constructor can call the provider's instance getters.
	 */
	private class DatabaseHelper extends SQLiteOpenHelper{
		
		public DatabaseHelper(Context context){
			super(context, getDbName(), null, getDbVersion());
			
		}
		@Override
		public void onCreate(SQLiteDatabase db) {
			// Passing 0 runs every version-gated step, so a new database gets the same schema as
			// an upgraded one.
			updateDatabase(db, 0, getDbVersion());
			
			
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int currentVersion) {
			updateDatabase(db, oldVersion, currentVersion);
		}
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		int count = 0;
		if(db == null){
			return count;
		}
		
		// Each _ID case prepends "_id=<id>" to the caller's where and then falls through, with no
		// break, to its table's delete. Example: bookmark/12 with where "playtime>0" becomes
		// "_id=12 AND (playtime>0)".
		switch (URI_MATCHER.match(uri)) {
			case MOVIEINFO_ID:
				String segment = uri.getPathSegments().get(1);
				long id = Long.parseLong(segment);
				where = getIdColumnName() + "=" + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
								: "");
			case MOVIEINFO:
				count = db.delete("movieinfo", where, whereArgs);
				break;
			case MOVIEBOOKMARK_ID:
				segment = uri.getPathSegments().get(1);
				id = Long.parseLong(segment);
				where = getIdColumnName() + "=" + id
						+ (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
								: "");
			case MOVIEBOOKMARK:
				count = db.delete("bookmark", where, whereArgs);
				break;
            case WORDS_ID:
                segment = uri.getPathSegments().get(1);
                id = Long.parseLong(segment);
                where = getIdColumnName() + "=" + id
                        + (!TextUtils.isEmpty(where) ? " AND (" + where + ")"
                                : "");
            case WORDS:
                count = db.delete("words", where, whereArgs);
                break;
			// Unmatched URIs, including wordsview, delete nothing and return 0, but observers are
			// still notified below.
			default:
				break;
		}
		
		// Observers registered on this exact URI, or on its ancestors if they asked for
		// descendants, are told the data changed.
		getContext().getContentResolver().notifyChange(uri, null);
		
		return count;
	}

	@Override
	public String getType(Uri uri) {
		String mimeType = null;
        switch (URI_MATCHER.match(uri)) {
            case MOVIEINFO:
            	mimeType = "vnd.android.cursor.dir/vnd.soulmovie.movieinfo";
                break;
            case MOVIEINFO_ID:
            	mimeType = "vnd.android.cursor.item/vnd.soulmovie.movieinfo";
                break;
            case MOVIEBOOKMARK:
            	mimeType = "vnd.android.cursor.dir/vnd.soulmovie.bookmark";
                break;
            case MOVIEBOOKMARK_ID:
            	mimeType="vnd.android.cursor.item/vnd.soulmovie.bookmark";
                break;
            case WORDS:
            // The view shares the words directory MIME type; unmatched URIs return null.
            case WORDSVIEW:
                mimeType = "vnd.android.cursor.dir/vnd.soulmovie.words";
                break;
            case WORDS_ID:
                mimeType = "vnd.android.cursor.item/vnd.soulmovie.words";
                break;
        }

        return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Uri insertedUri = null;
		if(db == null){
			return insertedUri;
		}
		int match = URI_MATCHER.match(uri);
		// Works on a copy of the caller's values, and a null argument becomes an empty set.
		ContentValues values = (initialValues != null) ? new ContentValues(
				initialValues) : new ContentValues();
		long rowID;
		// Only the three table URIs are accepted; _ID URIs and wordsview leave the result null.
		switch (match) {
	        case MOVIEINFO:
	            rowID = db.insert("movieinfo", null, values); 
	            // db.insert returns -1 on failure, so only a real row id yields a URI. Example:
	            // row 5 in movieinfo gives ".../movieinfo/5".
	            if(rowID > 0){
	                insertedUri = ContentUris.withAppendedId(uri, rowID);
	            }
	            break;
	        case MOVIEBOOKMARK:
	            rowID = db.insert("bookmark", null, values); 
	            if(rowID > 0){
	                insertedUri = ContentUris.withAppendedId(uri, rowID);
	            }
	            break;
            case WORDS:
                rowID = db.insert("words", null, values); 
                if(rowID > 0){
                    insertedUri = ContentUris.withAppendedId(uri, rowID);
                }
                break;
        }
		return insertedUri;
	}
	
	@Override
	public boolean onCreate() {
		
		try{
			// Opening here runs DatabaseHelper's onCreate or onUpgrade if the schema needs it.
			db = new DatabaseHelper(getContext()).getWritableDatabase();
		}catch(SQLiteException e){
			Log.e(TAG, "Caught SQLiteException.", e);
			
		}
		
		// Returns false when the open threw, leaving db null for the data methods to detect.
		return db != null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if(db == null){
			return null;
		}
	    int match = URI_MATCHER.match(uri);

	    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

	    switch (match) {
	    	case MOVIEINFO_ID: {
	    		qb.setTables("movieinfo");
	    		// Any value of the distinct parameter, even an empty one, turns on DISTINCT.
	    		if (uri.getQueryParameter("distinct") != null) {
	    			qb.setDistinct(true);
	    		}
	    		
	    		// The segment goes into the SQL as-is; the matcher's "#" has already limited it to
	    		// digits. The caller's selection is ANDed with this clause by the builder.
	    		qb.appendWhere(MovieInfo._ID + " = " + uri.getPathSegments().get(1));
	    		break;
	    	}
	        case MOVIEINFO: {
	            qb.setTables("movieinfo");
	            if (uri.getQueryParameter("distinct") != null) {
	                qb.setDistinct(true);
	            }
	            
	            break;
	        }
	        
	    	case MOVIEBOOKMARK_ID: {
	    		qb.setTables("bookmark");
	    		if (uri.getQueryParameter("distinct") != null) {
	    			qb.setDistinct(true);
	    		}
	    		
	    		qb.appendWhere(MovieBookmark._ID + " = " + uri.getPathSegments().get(1));
	    		break;
	    	}
	        case MOVIEBOOKMARK: {
	            qb.setTables("bookmark");
	            if (uri.getQueryParameter("distinct") != null) {
	                qb.setDistinct(true);
	            }
	            
	            break;
	        }
		    case WORDS_ID: {
	            qb.setTables("words");
	            if (uri.getQueryParameter("distinct") != null) {
	                qb.setDistinct(true);
	            }
	            qb.appendWhere(Words._ID + " = " + uri.getPathSegments().get(1));
	            break;
	        }
	        case WORDS: {
	            qb.setTables("words");
	            if (uri.getQueryParameter("distinct") != null) {
	                qb.setDistinct(true);
	            }
	            
	            break;
	        }
            case WORDSVIEW: {
                qb.setTables("wordsview");
                if (uri.getQueryParameter("distinct") != null) {
                    qb.setDistinct(true);
                }
                
                break;
            }
	    }

        // If no sort order is specified use the default
	    String orderBy = null;
	    // An empty or null sortOrder leaves orderBy null, so rows come back in SQLite's default
	    // order.
	    if (TextUtils.isEmpty(sortOrder)) {
	    } else {
	        orderBy = sortOrder;
	    }
	    
	    // Run the query
	    Cursor c = qb.query(db, projection, selection, selectionArgs,
	            null, null, orderBy);

	    // Tell the cursor which Uri to watch, so it knows when its source data changes
	    if(c != null){
	    	// The cursor reloads when delete or update notifies this URI.
	    	c.setNotificationUri(getContext().getContentResolver(), uri);
	    }
	    
	    return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		int count = 0;
		if(db == null){
			return count;
		}
	    // Unlike delete, each _ID case runs its own update with the raw segment string instead of
	    // falling through. Unmatched URIs, including wordsview, update nothing and return 0.
	    switch (URI_MATCHER.match(uri)) { 
	    	case MOVIEINFO_ID:
		        String segment = uri.getPathSegments().get(1);
		        count = db.update("movieinfo", values, getIdColumnName()
		                + "=" + segment +
		                (!TextUtils.isEmpty(where) ? " AND (" +
		                        where + ")" : ""), whereArgs);
	    		break;
	    	case MOVIEINFO:
	    		count = db.update("movieinfo", values, where, whereArgs);
	    		break;
	    	case MOVIEBOOKMARK_ID:
	    		segment = uri.getPathSegments().get(1);
	    		count = db.update("bookmark", values, getIdColumnName()
	    				+ "=" + segment +
	    				(!TextUtils.isEmpty(where) ? " AND (" +
	    						where + ")" : ""), whereArgs);
	    		break;
	        case MOVIEBOOKMARK:
	            count = db.update("bookmark", values, where, whereArgs);
	            break;
            case WORDS_ID:
                segment = uri.getPathSegments().get(1);
                count = db.update("words", values, getIdColumnName()
                        + "=" + segment +
                        (!TextUtils.isEmpty(where) ? " AND (" +
                                where + ")" : ""), whereArgs);
                break;
            case WORDS:
                count = db.update("words", values, where, whereArgs);
                break;
	    }
	    // Sent even when no row changed or the URI did not match.
	    getContext().getContentResolver().notifyChange(uri, null);
	    return count;
	}

}
