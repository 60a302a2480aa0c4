/*
 * Opens the SQLite database through ORMLite with the Message and BleDataBean tables, and hands out
 * one shared helper from getHelper. getDao caches each DAO under its entity's simple class name,
 * so the DAO classes that call it get the same DAO object each time. close releases the database,
 * drops that cache and clears the shared instance, so the next getHelper call builds a new helper.
 */
package com.beldelin.one.h7.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.beldelin.one.h7.ble.bean.BleDataBean;
import com.beldelin.one.h7.setting.bean.Message;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

public class DBHelper extends OrmLiteSqliteOpenHelper {

	private static final String TABLE_NAME = "h7.db";

	private static final int VERSION = 3;// 数据库版本号。如果数据库的表结构发生了变化，请自行增加版本号，以便更新。

	private static DBHelper instance;

	/**
	 * Keyed by simple class name, so there is one cached DAO per simple name; close sets it to
	 * null, so this helper is not reused after close.
	 */
	private HashMap<String, Dao> daoMap = new HashMap<>();

	// 继承实现自己的帮助类
	public DBHelper(Context context) {
		super(context, TABLE_NAME, null, VERSION);
	}

	@Override
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		Dao dao;
		if (!daoMap.containsKey(clazz.getSimpleName())) {
			dao = super.getDao(clazz);
			daoMap.put(clazz.getSimpleName(), dao);
		} else {
			dao = daoMap.get(clazz.getSimpleName());
		}
		// Unchecked cast: the caller's target type D decides the DAO type it receives, since the
		// entity class is the only lookup key.
		return (D) dao;
	}

	/**
	 * 创建一个单例的dao对象的帮助类。
	 */
	public static DBHelper getHelper(Context context) {
		synchronized (DBHelper.class) {
			// Only the first caller's context builds the helper; later calls ignore their context
			// and return the same instance until close clears it.
			if (instance == null) {
				synchronized (DBHelper.class) {
					if (instance == null)
						instance = new DBHelper(context);
				}
			}

		}
		return instance;
	}

	/**
	 * Creates the tables of the DAOs (Message, and BleDataBean's tb_bledata); a failure is printed,
	 * not rethrown.
	 */
	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Message.class);
			TableUtils.createTable(connectionSource, BleDataBean.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Any version change drops the tables and recreates them, so all stored rows are lost.
			TableUtils.dropTable(connectionSource, Message.class, true);
			TableUtils.dropTable(connectionSource, BleDataBean.class, true);
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void close() {
		super.close();
		Iterator it = daoMap.keySet().iterator();
		while (it.hasNext()) {
			Dao dao = daoMap.get(it.next());
		}
		daoMap = null;
		synchronized (DBHelper.class) {
			// Clears the shared instance only if it is still this helper, so closing an older
			// helper leaves a newer one in place.
			if (instance == this)
				instance = null;
		}
	}

}
