package com.cylefen.meiti.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cylefen.meiti.util.PackageUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public class CourseSQLiteOpenHelper extends MySQLiteOpenHelper {

    private static final String DB_NAME_TEMPLATE = "course_data_{0}.db";
    private static CourseSQLiteOpenHelper instance;

    private String dbName;

    private String chapter(){
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS course_data_chapter (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("id integer      not null   ,");
        createSql.append("code text         not null   ,");
        createSql.append("name text         not null   ,");
        createSql.append("course integer      not null   ,");
        createSql.append("type integer      not null   ,");
        createSql.append("free_trial integer      not null   default 0,");
        createSql.append("level integer      not null   ,");
        createSql.append("leaf integer      not null   ,");
        createSql.append("count integer      not null   ,");
        createSql.append("limit_time integer      not null   default 0);");
        return createSql.toString();
    }

    private String outline(){
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS course_data_outline (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("id integer      not null   ,");
        createSql.append("code text         not null   ,");
        createSql.append("name text         not null   ,");
        createSql.append("course integer      not null   ,");
        createSql.append("type integer      not null   ,");
        createSql.append("content text                    ,");
        createSql.append("url text                    ,");
        createSql.append("level integer      not null   ,");
        createSql.append("leaf integer      not null   );");
        return createSql.toString();
    }

    private String question(){
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS course_data_question (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("id integer      not null   ,");
        createSql.append("type integer      not null   ,");
        createSql.append("title text         not null   default '',");
        createSql.append("question text         not null   default '',");
        createSql.append("answer text         not null   default '',");
        createSql.append("description text         not null   default '',");
        createSql.append("uindex integer      not null   ,");
        createSql.append("answer_count integer      not null   default 0,");
        createSql.append("score numeric(3,2) not null   default 0.00,");
        createSql.append("mytype text         not null   default '',");
        createSql.append("course integer      not null   ,");
        createSql.append("chapter integer      not null   ,");
        createSql.append("chapter_type integer      not null   ,");
        createSql.append("stopped integer      not null   default 0);");
        return createSql.toString();
    }


    public CourseSQLiteOpenHelper(Context context, String name) {
        super(context, name, null, PackageUtil.getVersionCode(context));
        dbName = name;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        List<String> sql = new ArrayList<>();
        sql.add(chapter());
        sql.add(outline());
        sql.add(question());
        executeTransaction(db, sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> lst = new ArrayList<>();
        executeTransaction(db, lst);
    }

    public static CourseSQLiteOpenHelper getInstance(Context context, long course){
        String dbName = MessageFormat.format(DB_NAME_TEMPLATE, String.valueOf(course));
        if (instance == null){
            instance = new CourseSQLiteOpenHelper(context.getApplicationContext(), dbName);
        }else if (!instance.dbName.equals(dbName)){
            instance = new CourseSQLiteOpenHelper(context.getApplicationContext(), dbName);
        }
        return instance;
    }
}
