/*
 * Adds and reads Message rows through the DAO that DBHelper caches, logging each insert through
 * LogUtil; read failures are printed and give null. addFailedData fills the table with 100
 * generated messages by calling addMessage.
 */
package com.beldelin.one.h7.common.db;

import android.content.Context;

import com.beldelin.one.h7.setting.bean.Message;
import com.beldelin.one.h7.utils.LogUtil;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Random;

public class MessageDao {
    public static final String TAG = MessageDao.class.getSimpleName();

    Dao<Message, Integer> msgDao;

    public MessageDao (Context context) {
        DBHelper helper = DBHelper.getHelper(context);
        try {
            msgDao = helper.getDao(Message.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void addMessage (Message message) {
        LogUtil.logTemp(TAG + "   添加消息：" + message);
        try {
            msgDao.create(message);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public List<Message> getMessages() {
        try {
            return msgDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public List<Message> getMessages (long pageIndex, long maxCount) {
        try {
            // Newest time first; page pageIndex covers rows pageIndex * maxCount to (pageIndex +
            // 1) * maxCount - 1, counting from zero, e.g. page 1 of size 10 is rows 10 to 19.
            return msgDao.queryBuilder()
                    .orderBy("time", false)
                    .offset(pageIndex * maxCount)
                    .limit(maxCount).query();
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    public void addFailedData () {
        Random random = new Random();
        for (int i = 0; i < 100; i ++) {
            Message message = new Message();
            // Adding a random long wraps around in long arithmetic, so the value can be any long,
            // negative included; that one number fills the alert, device number, title and time.
            long now = System.currentTimeMillis() + random.nextLong();
            message.setAlert("时间：" + now);
            message.setDeviceNumber("" + now);
            message.setTime(new Date(now));
            message.setTitle("" + now);
            addMessage(message);
        }
    }

}
