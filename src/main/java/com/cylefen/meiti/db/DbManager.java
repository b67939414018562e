package com.cylefen.meiti.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

public class DbManager {

    private static DbManager instance;

    private Context mContext;

    private long mCourseDbId =-1;
    private boolean mCourseDbSwitched = false;
    private SQLiteOpenHelper mUserSQLiteOpenHelper;
    private SQLiteOpenHelper mCourseSQLiteOpenHelper;

    private DbManager(Context context){
        mContext = context;
    }

    public static DbManager getInstance(Context context){
        synchronized (DbManager.class) {
            if (instance == null) {
                instance = new DbManager(context);
            }
        }
        return instance;
    }

    public SQLiteOpenHelper getCourseSQLiteOpenHelper(){
        if (mCourseDbId == -1){
            throw new IllegalAccessError("must call useCourseDatabase to get the specified database first.");
        }
        if (mCourseSQLiteOpenHelper == null){
            mCourseSQLiteOpenHelper = CourseSQLiteOpenHelper.getInstance(mContext, mCourseDbId);
        }else if(mCourseDbSwitched){
            // release last course database...
            mCourseSQLiteOpenHelper.getWritableDatabase().close();
            mCourseSQLiteOpenHelper = CourseSQLiteOpenHelper.getInstance(mContext, mCourseDbId);
            mCourseDbSwitched = false;
        }
        return mCourseSQLiteOpenHelper;
    }

    public SQLiteOpenHelper getUserSQLiteOpenHelper(){
        if (mUserSQLiteOpenHelper == null){
            mUserSQLiteOpenHelper = UserSQLiteOpenHelper.getInstance(mContext);
        }
        return mUserSQLiteOpenHelper;
    }

    public DbManager useCourseDatabase(long dbId){
        if (mCourseDbId != dbId){
            mCourseDbId = dbId;
            mCourseDbSwitched = true;
        }else{
            mCourseDbSwitched = false;
        }
        return this;
    }

    public void release(){
        if (mUserSQLiteOpenHelper != null){
            mUserSQLiteOpenHelper.close();
        }
    }



}
