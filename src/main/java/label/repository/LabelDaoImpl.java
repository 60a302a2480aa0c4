/*
 * Stores and reads LabelImpl records in the LabelCache table through Room. The constructor
 * prepares statement objects bound to one RoomDatabase. saveLabel, deleteLabel and clear run those
 * statements inside a transaction, while getLabelCount, getLabels and getLabel run queries and map
 * cursor rows into LabelImpl objects. The ten columns hold the label id as text, several byte
 * arrays as blobs, and last_update as a Long that DateConverter turns to and from a Date.
 * deleteLabel, clear and the read methods acquire their statement or query on each call and
 * release it in a finally block.
 */
package label.repository;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.label.LabelImpl;
import label.support.DateConverter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class LabelDaoImpl implements LabelDao {
  /**
   * The database that all statements and queries run against; it also owns the transactions opened
   * by the write methods.
   */
  private final RoomDatabase __db;
  private final EntityInsertionAdapter<LabelImpl> __insertionAdapterOfLabelImpl;
  private final EntityDeletionOrUpdateAdapter<LabelImpl> __deletionAdapterOfLabelImpl;
  private final SharedSQLiteStatement __updateAdapterOfLabelImplAsLabelStatusBytes;
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
  /**
   * Converts between Date and the Long kept in last_update, both when binding a row and when
   * reading one back.
   */
  private final DateConverter __dateConverter = new DateConverter();
  public LabelDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    // INSERT OR REPLACE makes a save that conflicts with an existing row on a unique or primary
    // key overwrite that row instead of failing.
    this.__insertionAdapterOfLabelImpl = new EntityInsertionAdapter<LabelImpl>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `LabelCache` (`labelId`,`labelIdBytes`,`bootRegionBytes`,`saRegionBytes`,`uri`,`firmwareBytes`,`settingBytes`,`labelStatusBytes`,`labelMarkPointBytes`,`last_update`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelImpl value) {
        if (value.getLabelIdString() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLabelIdString());
        }
        if (value.getLabelIdBytes() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getLabelIdBytes());
        }
        if (value.getBootRegionBytes() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getBootRegionBytes());
        }
        if (value.getSaRegionBytes() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getSaRegionBytes());
        }
        if (value.getUriBytes() == null) {
          stmt.bindNull(5);
        } else {
          // The uri column is filled from getUriBytes as a blob, and the read methods load it back
          // as bytes.
          stmt.bindBlob(5, value.getUriBytes());
        }
        if (value.getFirmwareBytes() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getFirmwareBytes());
        }
        if (value.getSettingBytes() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.getSettingBytes());
        }
        if (value.getLabelStatusBytes() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.getLabelStatusBytes());
        }
        if (value.getMarkPointBytes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, value.getMarkPointBytes());
        }
        // The Date is turned into a Long through DateConverter; a null result leaves last_update
        // as NULL.
        final Long _tmp = __dateConverter.toTimestamp(value.getLastUpdate());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
      }
    };
    // Prepares an UPDATE of every column for the row whose labelId matches. OR ABORT stops the
    // statement if it hits a constraint conflict.
    this.__deletionAdapterOfLabelImpl = new EntityDeletionOrUpdateAdapter<LabelImpl>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `LabelCache` SET `labelId` = ?,`labelIdBytes` = ?,`bootRegionBytes` = ?,`saRegionBytes` = ?,`uri` = ?,`firmwareBytes` = ?,`settingBytes` = ?,`labelStatusBytes` = ?,`labelMarkPointBytes` = ?,`last_update` = ? WHERE `labelId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LabelImpl value) {
        if (value.getLabelIdString() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLabelIdString());
        }
        if (value.getLabelIdBytes() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindBlob(2, value.getLabelIdBytes());
        }
        if (value.getBootRegionBytes() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindBlob(3, value.getBootRegionBytes());
        }
        if (value.getSaRegionBytes() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindBlob(4, value.getSaRegionBytes());
        }
        if (value.getUriBytes() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindBlob(5, value.getUriBytes());
        }
        if (value.getFirmwareBytes() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getFirmwareBytes());
        }
        if (value.getSettingBytes() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.getSettingBytes());
        }
        if (value.getLabelStatusBytes() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindBlob(8, value.getLabelStatusBytes());
        }
        if (value.getMarkPointBytes() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindBlob(9, value.getMarkPointBytes());
        }
        final Long _tmp = __dateConverter.toTimestamp(value.getLastUpdate());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp);
        }
        // Placeholder 11 feeds the WHERE clause from the same getter as placeholder 1, so a label
        // updates its own row. A null id binds NULL, and labelId = NULL matches no row.
        if (value.getLabelIdString() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getLabelIdString());
        }
      }
    };
    // Rewrites only labelStatusBytes for one labelId and leaves the other columns as they are
    // stored.
    this.__updateAdapterOfLabelImplAsLabelStatusBytes = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE LabelCache SET labelStatusBytes =? WHERE labelId = ? ";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LabelCache WHERE labelId= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM LabelCache";
        return _query;
      }
    };
  }

  @Override
  public void saveLabel(final LabelImpl label) {
    // Every method runs this Room check before it touches the database, then does its own work.
    __db.assertNotSuspendingTransaction();
    // setTransactionSuccessful is reached only if the insert does not throw. endTransaction then
    // commits after a success and rolls back otherwise.
    __db.beginTransaction();
    try {
      __insertionAdapterOfLabelImpl.insert(label);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteLabel(final String labelId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is released in finally, after the transaction ends, so it goes back for
    // reuse even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    int _argIndex = 1;
    // A null id binds NULL, and labelId = NULL is never true in SQL, so nothing is deleted.
    if (labelId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, labelId);
    }
    __db.beginTransaction();
    try {
      // An id with no matching row is not an error; executeUpdateDelete simply affects 0 rows.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void clear() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public int getLabelCount() {
    final String _sql = "SELECT count(labelId) FROM LabelCache ";
    // The 0 is the number of bind arguments, because the query has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Passing false asks DBUtil not to copy the cursor, and null passes no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(labelId) skips rows whose labelId is NULL, so two rows with ids and one without give
      // 2. The else branch returns 0 if the cursor has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query in finally frees both on every path, including
      // when the read throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<LabelImpl> getLabels() {
    final String _sql = "SELECT * FROM LabelCache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once per query; getColumnIndexOrThrow throws if the
      // result lacks one of these columns.
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "labelId");
      final int _cursorIndexOfLabelIdBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "labelIdBytes");
      final int _cursorIndexOfBootRegionBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "bootRegionBytes");
      final int _cursorIndexOfSaRegionBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "saRegionBytes");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfFirmwareBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareBytes");
      final int _cursorIndexOfSettingBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "settingBytes");
      final int _cursorIndexOfLabelStatusBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "labelStatusBytes");
      final int _cursorIndexOfMarkPointBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "labelMarkPointBytes");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      // getCount sizes the list up front. An empty table gives an empty list, never null.
      final List<LabelImpl> _result = new ArrayList<LabelImpl>(_cursor.getCount());
      // The cursor starts before the first row, so moveToNext visits every row, the first one
      // included.
      while(_cursor.moveToNext()) {
        final String _tmpLabelId;
        _tmpLabelId = _cursor.getString(_cursorIndexOfLabelId);
        final byte[] _tmpLabelIdBytes;
        _tmpLabelIdBytes = _cursor.getBlob(_cursorIndexOfLabelIdBytes);
        final byte[] _tmpBootRegionBytes;
        _tmpBootRegionBytes = _cursor.getBlob(_cursorIndexOfBootRegionBytes);
        final byte[] _tmpSaRegionBytes;
        _tmpSaRegionBytes = _cursor.getBlob(_cursorIndexOfSaRegionBytes);
        final byte[] _tmpUriBytes;
        _tmpUriBytes = _cursor.getBlob(_cursorIndexOfUri);
        final byte[] _tmpFirmwareBytes;
        _tmpFirmwareBytes = _cursor.getBlob(_cursorIndexOfFirmwareBytes);
        final byte[] _tmpSettingBytes;
        _tmpSettingBytes = _cursor.getBlob(_cursorIndexOfSettingBytes);
        final byte[] _tmpLabelStatusBytes;
        _tmpLabelStatusBytes = _cursor.getBlob(_cursorIndexOfLabelStatusBytes);
        final byte[] _tmpMarkPointBytes;
        _tmpMarkPointBytes = _cursor.getBlob(_cursorIndexOfMarkPointBytes);
        final Long _tmpLastUpdate;
        // getLong cannot express NULL, so isNull is checked first and keeps a missing timestamp as
        // null instead of turning it into a number.
        if (_cursor.isNull(_cursorIndexOfLastUpdate)) {
          _tmpLastUpdate = null;
        } else {
          _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        }
        final Date _tmpLastUpdate_1;
        _tmpLastUpdate_1 = __dateConverter.toDate(_tmpLastUpdate);
        // The constructor arguments follow the same order as the columns read above, with uri
        // passed as bytes.
        _result.add(new LabelImpl(_tmpLabelId,_tmpLabelIdBytes,_tmpBootRegionBytes,_tmpSaRegionBytes,_tmpUriBytes,_tmpFirmwareBytes,_tmpSettingBytes,_tmpLabelStatusBytes,_tmpMarkPointBytes,_tmpLastUpdate_1));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LabelImpl getLabel(final String labelId) {
    final String _sql = "SELECT * FROM LabelCache WHERE labelId = ?";
    // The 1 is the number of placeholders, matching the single labelId bound below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which matches no row, so the method returns null.
    if (labelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, labelId);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "labelId");
      final int _cursorIndexOfLabelIdBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "labelIdBytes");
      final int _cursorIndexOfBootRegionBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "bootRegionBytes");
      final int _cursorIndexOfSaRegionBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "saRegionBytes");
      final int _cursorIndexOfUri = CursorUtil.getColumnIndexOrThrow(_cursor, "uri");
      final int _cursorIndexOfFirmwareBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareBytes");
      final int _cursorIndexOfSettingBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "settingBytes");
      final int _cursorIndexOfLabelStatusBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "labelStatusBytes");
      final int _cursorIndexOfMarkPointBytes = CursorUtil.getColumnIndexOrThrow(_cursor, "labelMarkPointBytes");
      final int _cursorIndexOfLastUpdate = CursorUtil.getColumnIndexOrThrow(_cursor, "last_update");
      final LabelImpl _result;
      // Only the first matching row is mapped; any further rows returned for the same labelId are
      // ignored.
      if(_cursor.moveToFirst()) {
        final String _tmpLabelId;
        _tmpLabelId = _cursor.getString(_cursorIndexOfLabelId);
        final byte[] _tmpLabelIdBytes;
        _tmpLabelIdBytes = _cursor.getBlob(_cursorIndexOfLabelIdBytes);
        final byte[] _tmpBootRegionBytes;
        _tmpBootRegionBytes = _cursor.getBlob(_cursorIndexOfBootRegionBytes);
        final byte[] _tmpSaRegionBytes;
        _tmpSaRegionBytes = _cursor.getBlob(_cursorIndexOfSaRegionBytes);
        final byte[] _tmpUriBytes;
        _tmpUriBytes = _cursor.getBlob(_cursorIndexOfUri);
        final byte[] _tmpFirmwareBytes;
        _tmpFirmwareBytes = _cursor.getBlob(_cursorIndexOfFirmwareBytes);
        final byte[] _tmpSettingBytes;
        _tmpSettingBytes = _cursor.getBlob(_cursorIndexOfSettingBytes);
        final byte[] _tmpLabelStatusBytes;
        _tmpLabelStatusBytes = _cursor.getBlob(_cursorIndexOfLabelStatusBytes);
        final byte[] _tmpMarkPointBytes;
        _tmpMarkPointBytes = _cursor.getBlob(_cursorIndexOfMarkPointBytes);
        final Long _tmpLastUpdate;
        if (_cursor.isNull(_cursorIndexOfLastUpdate)) {
          _tmpLastUpdate = null;
        } else {
          _tmpLastUpdate = _cursor.getLong(_cursorIndexOfLastUpdate);
        }
        final Date _tmpLastUpdate_1;
        _tmpLastUpdate_1 = __dateConverter.toDate(_tmpLastUpdate);
        _result = new LabelImpl(_tmpLabelId,_tmpLabelIdBytes,_tmpBootRegionBytes,_tmpSaRegionBytes,_tmpUriBytes,_tmpFirmwareBytes,_tmpSettingBytes,_tmpLabelStatusBytes,_tmpMarkPointBytes,_tmpLastUpdate_1);
      } else {
        // When no row matches, the method returns null rather than throwing, so callers must check
        // the result.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
