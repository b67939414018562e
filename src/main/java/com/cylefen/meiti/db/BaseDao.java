package com.cylefen.meiti.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 数据访问接口的实现基类。
 */
public abstract class BaseDao<T> implements IBaseDao<T> {

	private final static String TAG = "BaseDao";

	protected SQLiteOpenHelper dbOpenHelper;
	protected SQLiteDatabase db = null;


	@Override
	public int count(String where, String[] param, String orderby) {
		Cursor c = null;
		try {
			db = dbOpenHelper.getReadableDatabase();
			db.acquireReference();
			c = db.query(getTableName(), new String[] { "count(*)" }, where, param, null, null, orderby);
			if (c == null){
				return 0;
			}
			c.moveToFirst();
			return c.getInt(0);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
			return -1;
		}finally {
			if (c != null) c.close();
			if (db != null) {
				db.releaseReference();
				db = null;
			}
		}
	}

	@Override
	public Cursor select(SQLiteDatabase db, String[] columns, String idName, String idValue) {
		String where = idName + " = ? ";
		String[] param = { idValue };
		Cursor crs = null;
		try{
			crs = db.query(getTableName(), columns, where, param, null, null, null);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
		return crs;
	}

	@Override
	public Cursor select(SQLiteDatabase db, String[] columns, String idName, long idValue) {
		return select(db, columns, idName, String.valueOf(idValue));
	}

	@Override
	public Cursor select(SQLiteDatabase db, String[] columns, String where, String[] param, String orderby) {
		Cursor crs = null;
		try{
			crs = db.query(getTableName(), columns, where, param, null, null, orderby);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
		return crs;
	}

	@Override
	public Cursor select(SQLiteDatabase db, String[] columns, String where, String[] param, String groupBy, String having,
			String orderby) {
		Cursor crs = null;
		try{
			crs = db.query(getTableName(), columns, where, param, groupBy, having, orderby);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
		return crs;
	}

	
	@Override
	public long insert(SQLiteDatabase db, ContentValues values) {

		long rowid = -1;
		try{
			rowid = db.insert(getTableName(), null, values);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
		return rowid;
	}

	@Override
	public int update(SQLiteDatabase db, ContentValues values, String idName, String idValue) {

		String where = idName + " = ? ";
		String[] param = { idValue };

		int affectedRowCount = -1;
		try{
			affectedRowCount = db.update(getTableName(), values, where, param);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
		return affectedRowCount;
	}

	@Override
	public int update(SQLiteDatabase db, ContentValues values, String where, String[] args) {
		int affectedRowCount = -1;
		try{
			affectedRowCount = db.update(getTableName(), values, where, args);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}
		return affectedRowCount;
	}

	
	@Override
	public int delete(String idName, String idValue) {
		int deletedRowCount = -1;
		try{
			db = dbOpenHelper.getWritableDatabase();
			String where = idName + " = ? ";
			String[] args = { idValue };
			db.acquireReference();
			deletedRowCount = db.delete(getTableName(), where, args);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}finally {
			if (db != null) {
				db.releaseReference();
				db = null;
			}
		}
		return deletedRowCount;
	}

	@Override
	public int delete(String where, String[] args) {
		int deletedRowCount = -1;
		try{
			db = dbOpenHelper.getWritableDatabase();
			db.acquireReference();
			deletedRowCount = db.delete(getTableName(), where, args);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
		}finally {
			if (db != null) {
				db.releaseReference();
				db = null;
			}
		}
		return deletedRowCount;
	}

	@Override
	public Cursor rawQuery(String sql, String... args) {
		Cursor crs = null;
		try{
			db = dbOpenHelper.getWritableDatabase();
			db.acquireReference();
			crs = db.rawQuery(sql, args);
		}catch (Exception e){
			Log.e(TAG, e.getMessage());
			return null;
		}finally {
			if (db != null) {
				db.releaseReference();
				db = null;
			}
		}
		return crs;
	}

	@Override
	public boolean execSQLInTransaction(String[] sqls) {
		if (sqls==null || sqls.length==0) return false;
		try{
			db = dbOpenHelper.getWritableDatabase();
			db.acquireReference();
			db.beginTransaction();
			for (String sql:sqls) {
				db.execSQL(sql);
			}
			db.setTransactionSuccessful();
		}catch (Exception e){
			Log.e(TAG,e.getMessage());
			return false;
		}finally {
			if (db != null) {
				db.endTransaction();
				db.releaseReference();
				db = null;
			}
		}
		return true;
	}

	protected abstract String getTableName();

}
