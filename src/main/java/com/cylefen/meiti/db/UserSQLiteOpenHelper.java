package com.cylefen.meiti.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.cylefen.meiti.util.PackageUtil;

import java.util.ArrayList;
import java.util.List;

public class UserSQLiteOpenHelper extends MySQLiteOpenHelper {

    private static final String DB_NAME = "user_data.db";
    private static UserSQLiteOpenHelper instance;

    /**收藏*/
    private String favorite(){

        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS user_data_favorite (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("course integer      not null   ,");
        createSql.append("chapter integer      not null   ,");
        createSql.append("chapter_code text         not null   ,");
        createSql.append("question integer      not null   ,");
        createSql.append("update_time integer      not null   );");
        createSql.append(" CREATE UNIQUE INDEX favorite_uindex_question ON user_data_favorite(question);");

        return createSql.toString();
    }

    /**错题*/
    private String mistake(){
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS user_data_mistake (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("course integer      not null   ,");
        createSql.append("chapter integer      not null   ,");
        createSql.append("chapter_code text         not null   ,");
        createSql.append("question integer      not null   ,");
        createSql.append("times integer      not null   default 1,");
        createSql.append("update_time integer      not null   );");
        createSql.append(" CREATE UNIQUE INDEX mistake_uindex_question ON user_data_mistake(question);");

        return createSql.toString();
    }

    /**章节练习*/
    private String practice(){
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS user_data_practice (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("course integer      not null   ,");
        createSql.append("chapter integer      not null   ,");
        createSql.append("chapter_code text         not null   ,");
        createSql.append("question integer      not null   ,");
        createSql.append("correct integer      not null   ,");
        createSql.append("my_answer text                    ,");
        createSql.append("my_answer_time integer      not null   ,");
        createSql.append("my_score numeric(3,2)            ,");
        createSql.append("update_time integer      not null   );");
        createSql.append(" CREATE UNIQUE INDEX practice_uindex_question ON user_data_practice(question);");

        return createSql.toString();
    }

    /**激活码*/
    private String activeCode(){
        StringBuilder createSql = new StringBuilder();
        createSql.append("CREATE TABLE IF NOT EXISTS user_data_active_code (");
        createSql.append("_id integer      not null   primary key   autoincrement,");
        createSql.append("user integer      not null   ,");
        createSql.append("course integer      not null   ,");
        createSql.append("active_code text         not null   ,");
        createSql.append("update_time integer      not null   );");

        return createSql.toString();
    }

    public UserSQLiteOpenHelper(Context context, String name) {
        super(context, name, null, PackageUtil.getVersionCode(context));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        List<String> sql = new ArrayList<>();
        sql.add(favorite());
        sql.add(mistake());
        sql.add(practice());
        sql.add(activeCode());
        executeTransaction(db, sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        List<String> lst = new ArrayList<>();
        executeTransaction(db, lst);
    }

    public static UserSQLiteOpenHelper getInstance(Context context){
        if (instance == null){
            instance = new UserSQLiteOpenHelper(context.getApplicationContext(), DB_NAME);
        }
        return instance;
    }
}
