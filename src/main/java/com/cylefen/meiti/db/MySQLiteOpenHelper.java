package com.cylefen.meiti.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public abstract class MySQLiteOpenHelper extends SQLiteOpenHelper {

    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    protected void executeTransaction(SQLiteDatabase db, List<String> lst){
        if (lst.size()>0){
            db.beginTransaction();
            try{
                for (String sql:lst) {
                    // execSQL 只执行一条语句, 脚本中以分号分隔的语句逐条执行
                    for (String statement : sql.split(";")) {
                        db.execSQL(statement);
                    }
                }
                db.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
            }finally {
                db.endTransaction();
            }
        }
    }
}
