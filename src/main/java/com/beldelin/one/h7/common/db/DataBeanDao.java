/*
 * Stores and reads BleDataBean rows through the DAO that DBHelper caches. Rows are grouped by
 * their startdatatime value: getTemData and getHumData return one group's rows split by the istem
 * flag, delete removes a whole group, and getMessages pages over all rows by datatime. Each method
 * catches SQLException and prints it; the query methods then return null rather than an empty
 * list.
 */
package com.beldelin.one.h7.common.db;

import android.content.Context;

import com.beldelin.one.h7.ble.bean.BleDataBean;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class DataBeanDao {
    public static final String TAG = DataBeanDao.class.getSimpleName();

    Dao<BleDataBean, Integer> dataDao;

    public DataBeanDao (Context context) {
        DBHelper helper = DBHelper.getHelper(context);
        try {
            dataDao = helper.getDao(BleDataBean.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addData (BleDataBean data) {
        try {
            dataDao.create(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<BleDataBean> getTemData (Date startDate) {
        try {
            QueryBuilder<BleDataBean, Integer> qb = dataDao.queryBuilder();
            Where<BleDataBean, Integer> where = qb.where();
            where.and(where.eq("istem", true), where.eq("startdatatime", startDate));
            qb.setWhere(where);
            qb.orderBy("id", true);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<BleDataBean> getHumData (Date startDate) {
        try {
            QueryBuilder<BleDataBean, Integer> qb = dataDao.queryBuilder();
            Where<BleDataBean, Integer> where = qb.where();
            where.and(where.eq("istem", false), where.eq("startdatatime", startDate));
            qb.setWhere(where);
            qb.orderBy("id", true);
            return qb.query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<BleDataBean> getMessages (long pageIndex, long maxCount) {
        try {
            // Newest datatime first; the offset is pageIndex * maxCount, so pageIndex 2 with
            // maxCount 20 skips 40 rows and returns up to the next 20, and pageIndex 0 starts at
            // the newest row.
            return dataDao.queryBuilder()
                    .orderBy("datatime", false)
                    .offset(pageIndex * maxCount)
                    .limit(maxCount).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void delete (Date startDate) {
        try {
            DeleteBuilder<BleDataBean, Integer> deleteBuilder = dataDao.deleteBuilder();
            Where<BleDataBean, Integer> where = deleteBuilder.where();
            where.eq("startdatatime", startDate);
            deleteBuilder.setWhere(where);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
