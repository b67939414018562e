package com.cylefen.meiti.db;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

public abstract class BaseModel {

    protected static String sTable = "";
    /** 存储创建表的sql语句 **/
    protected List<String> mCreateSqlList = new ArrayList<String>();
    /** 存储更新相关表的sql语句. key:版本号（高版本） vlue:升级到version 所需的sql语句 **/
    protected TreeMap<Integer, List<String>> mUpgradeSqlList = new TreeMap<Integer, List<String>>(new UpgradeSqlVersionComparator());

    /**
     * 获取创建表的sql语句集合
     * 
     * @return sql语句集合
     */
    public List<String> getCreateSqlList() {
        return mCreateSqlList;
    }

    /**
     * 获取更新相关表的sql语句
     * 
     * @param oldVersion 当前版本
     * @return sql语句集合
     */
    public List<String> getUpgradeSqlList(int oldVersion) {
        List<String> list = new ArrayList<String>();
        Set<Integer> keys = mUpgradeSqlList.keySet();
        for (int version : keys) {
            if (version > oldVersion) {
                list.addAll(mUpgradeSqlList.get(version));
            }
        }
        return list;
    }

    private class UpgradeSqlVersionComparator implements Comparator<Integer> {

        @Override
        public int compare(Integer lhs, Integer rhs) {
            return lhs.compareTo(rhs);
        }
    }

}
