/*
 * Stores and queries RecycleRecord rows keyed by label id and record serial number, backed by
 * Room. The constructor builds the insert and update adapters and three reusable statements once.
 * Each write method asserts it is not inside a suspending transaction, runs one statement inside
 * beginTransaction, setTransactionSuccessful and endTransaction, and releases its shared statement
 * in finally. The two reads bind into a pooled RoomSQLiteQuery, then close the cursor and release
 * the query in finally. Dates cross as Long timestamps through one shared DateConverter, and the
 * entity's status value is what both reads and writes of the id column use.
 */
package app.recycle;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import label.support.DateConverter;

import java.util.Date;

@SuppressWarnings({"unchecked","CastCanBeRemovedNarrowingVariableType"})
public final class RecycleRecordDaoImpl implements RecycleRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<RecycleRecordEntity> __insertionAdapterOfRecycleRecordEntity;

  // One converter instance serves both adapters and the query methods for the Date and Long
  // conversions.
  private final DateConverter __dateConverter = new DateConverter();

  private final EntityDeletionOrUpdateAdapter<RecycleRecordEntity> __updateAdapterOfRecycleRecordEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByLabelId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public RecycleRecordDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfRecycleRecordEntity = new EntityInsertionAdapter<RecycleRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // The sixth parameter is the entity's status. nullif turns 0 into NULL for the id column,
        // and OR REPLACE overwrites any row that conflicts on a constraint.
        return "INSERT OR REPLACE INTO `RecycleRecord` (`labelId`,`recordSn`,`startDate`,`startAddr`,`endAddr`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecycleRecordEntity value) {
        // A null label id is bound as SQL NULL instead of calling bindString.
        if (value.getLabelId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLabelId());
        }
        stmt.bindLong(2, value.getRecordSn());
        // A null date, or a null result from the converter, leaves the startDate column NULL.
        final Long _tmp = __dateConverter.toTimestamp(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        stmt.bindLong(4, value.getStartAddr());
        stmt.bindLong(5, value.getEndAddr());
        // Status fills the id placeholder, matching the findRecord mapping of the id column back
        // into setStatus.
        stmt.bindLong(6, value.getStatus());
      }
    };
    this.__updateAdapterOfRecycleRecordEntity = new EntityDeletionOrUpdateAdapter<RecycleRecordEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT stops this statement on a constraint conflict; the row is located by its id.
        return "UPDATE OR ABORT `RecycleRecord` SET `labelId` = ?,`recordSn` = ?,`startDate` = ?,`startAddr` = ?,`endAddr` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, RecycleRecordEntity value) {
        if (value.getLabelId() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getLabelId());
        }
        stmt.bindLong(2, value.getRecordSn());
        final Long _tmp = __dateConverter.toTimestamp(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, _tmp);
        }
        stmt.bindLong(4, value.getStartAddr());
        stmt.bindLong(5, value.getEndAddr());
        // Positions 6 and 7 both get the status value, so the row is matched by that id and keeps
        // it.
        stmt.bindLong(6, value.getStatus());
        stmt.bindLong(7, value.getStatus());
      }
    };
    this.__preparedStmtOfUpdateRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder order is startAddr, endAddr, startDate, labelId, recordSn, and updateRecord
        // binds in exactly that order.
        final String _query = "UPDATE RecycleRecord SET startAddr =?,endAddr = ?, startDate= ? WHERE labelId = ? AND recordSn = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByLabelId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RecycleRecord WHERE labelId= ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM RecycleRecord";
        return _query;
      }
    };
  }

  @Override
  public void insert(RecycleRecordEntity entity) {
    // Room's guard against running this blocking call on a thread that holds a suspending
    // transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfRecycleRecordEntity.insert(entity);
      // Without this mark, endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateRecord(String labelId, int recordSn, int startAddr, int endAddr, Date startDate) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared prepared statement; the release in finally returns it for the next caller
    // even if the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, startAddr);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, endAddr);
    _argIndex = 3;
    final Long _tmp = __dateConverter.toTimestamp(startDate);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 4;
    // A null labelId binds NULL, and since labelId = NULL is never true in SQL, no row is updated.
    if (labelId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, labelId);
    }
    _argIndex = 5;
    _stmt.bindLong(_argIndex, recordSn);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateRecord.release(_stmt);
    }
  }

  @Override
  public void deleteByLabelId(String labelId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByLabelId.acquire();
    int _argIndex = 1;
    // With a null labelId the comparison is never true, so nothing is deleted.
    if (labelId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, labelId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByLabelId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // This statement has no placeholders, so it runs right after being acquired.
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
  public RecycleRecordEntity findRecord(String labelId, int recordSn) {
    final String _sql = "SELECT * FROM RecycleRecord WHERE labelId = ? AND recordSn = ?";
    // The 2 is the number of arguments the pooled query must be able to hold.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (labelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, labelId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, recordSn);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfLabelId = CursorUtil.getColumnIndexOrThrow(_cursor, "labelId");
      final int _cursorIndexOfRecordSn = CursorUtil.getColumnIndexOrThrow(_cursor, "recordSn");
      final int _cursorIndexOfStartDate = CursorUtil.getColumnIndexOrThrow(_cursor, "startDate");
      final int _cursorIndexOfStartAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "startAddr");
      final int _cursorIndexOfEndAddr = CursorUtil.getColumnIndexOrThrow(_cursor, "endAddr");
      // The entity's status is read from the id column.
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final RecycleRecordEntity _result;
      // Only the first matching row is mapped; when no row matches, the method returns null.
      if (_cursor.moveToFirst()) {
        final String _tmpLabelId;
        _tmpLabelId = _cursor.getString(_cursorIndexOfLabelId);
        final int _tmpRecordSn;
        _tmpRecordSn = _cursor.getInt(_cursorIndexOfRecordSn);
        final Long _tmp;
        // A NULL startDate column passes null to the converter instead of reading 0 with getLong.
        if (!_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        } else {
          _tmp = null;
        }
        final Date _tmpStartDate;
        _tmpStartDate = __dateConverter.toDate(_tmp);
        final int _tmpStartAddr;
        _tmpStartAddr = _cursor.getInt(_cursorIndexOfStartAddr);
        final int _tmpEndAddr;
        _tmpEndAddr = _cursor.getInt(_cursorIndexOfEndAddr);
        // The constructor takes five columns, and status is applied afterwards through setStatus.
        _result = new RecycleRecordEntity(_tmpLabelId,_tmpRecordSn,_tmpStartDate,_tmpStartAddr,_tmpEndAddr);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _result.setStatus(_tmpStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the pooled query is released back for reuse.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean exists(String labelId, int recordSn) {
    // EXISTS returns a single row holding 0 or 1, so only column 0 of the first row is read.
    final String _sql = "SELECT EXISTS(SELECT * FROM RecycleRecord WHERE labelId = ? AND recordSn= ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (labelId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, labelId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, recordSn);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      if (_cursor.moveToFirst()) {
        final int _tmp;
        // Any nonzero value means a matching row exists; an empty cursor falls through to false.
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
