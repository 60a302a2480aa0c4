/*
 * Supplies the concrete Room database for label data. Its open helper callback creates, drops,
 * validates and opens two tables: LabelCache, keyed by label id, and RecycleRecord, keyed by an
 * auto-increment id with a unique (labelId, recordSn) pair. onOpen stores the live connection and
 * starts invalidation tracking before registered callbacks run. clearAllTables empties both tables
 * in one transaction, and each DAO getter lazily builds one instance that all callers share.
 */
package com.quadaria.label.driver.dao;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import label.repository.LabelDao;
import label.repository.LabelDaoImpl;
import app.recycle.RecycleRecordDao;
import app.recycle.RecycleRecordDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LabelDatabase_Impl extends LabelDatabase {
  // Created at most once by getLabelCacheDao; volatile so the unlocked first read there sees a
  // fully published instance from another thread.
  private volatile LabelDao labelDao;

  // Same lazy single-instance rule, served by getRecycleRecordDao.
  private volatile RecycleRecordDao recycleRecordDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull DatabaseConfiguration config) {
    // The delegate carries schema version 5, and the two hash strings at the end are what Room
    // checks against the stored database to decide whether to create, migrate or reject it.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
      @Override
      public void createAllTables(@NonNull SupportSQLiteDatabase _db) {
        // Seven columns are NOT NULL, while labelStatusBytes, labelMarkPointBytes and last_update
        // accept null; onValidateSchema must list the same nullability or opening fails.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `LabelCache` (`labelId` TEXT NOT NULL, `labelIdBytes` BLOB NOT NULL, `bootRegionBytes` BLOB NOT NULL, `saRegionBytes` BLOB NOT NULL, `uri` BLOB NOT NULL, `firmwareBytes` BLOB NOT NULL, `settingBytes` BLOB NOT NULL, `labelStatusBytes` BLOB, `labelMarkPointBytes` BLOB, `last_update` INTEGER, PRIMARY KEY(`labelId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `RecycleRecord` (`labelId` TEXT NOT NULL, `recordSn` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `startAddr` INTEGER NOT NULL, `endAddr` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // A second row with an equal labelId and recordSn pair violates this unique index.
        _db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_RecycleRecord_labelId_recordSn` ON `RecycleRecord` (`labelId`, `recordSn`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The stored identity hash must match the first hash string passed to RoomOpenHelper;
        // changing one without the other makes later opens fail the identity check.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '3e24b88296bc4aa11acc6764d6633e43')");
      }

      @Override
      public void dropAllTables(@NonNull SupportSQLiteDatabase _db) {
        // Used for destructive migration: both tables lose all rows, then each registered callback
        // gets onDestructiveMigration.
        _db.execSQL("DROP TABLE IF EXISTS `LabelCache`");
        _db.execSQL("DROP TABLE IF EXISTS `RecycleRecord`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull SupportSQLiteDatabase _db) {
        // Registered callbacks run only after createAllTables has built the schema for a new file.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull SupportSQLiteDatabase _db) {
        // The connection is stored and the tracker initialised before user onOpen callbacks, so
        // queries they run already have change tracking.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull SupportSQLiteDatabase _db) {
        // Removes full-text-search sync triggers before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(@NonNull SupportSQLiteDatabase _db) {
      }

      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull SupportSQLiteDatabase _db) {
        // Builds the expected shape of each table and compares it with what TableInfo.read finds
        // on disk; the first mismatch returns a failed result naming the table with both
        // descriptions.
        final HashMap<String, TableInfo.Column> _columnsLabelCache = new HashMap<>(10);
        // The 1 marks labelId as position one of the primary key; every other column here passes 0
        // because it is not part of the key.
        _columnsLabelCache.put("labelId", new TableInfo.Column("labelId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("labelIdBytes", new TableInfo.Column("labelIdBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("bootRegionBytes", new TableInfo.Column("bootRegionBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("saRegionBytes", new TableInfo.Column("saRegionBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("uri", new TableInfo.Column("uri", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("firmwareBytes", new TableInfo.Column("firmwareBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("settingBytes", new TableInfo.Column("settingBytes", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("labelStatusBytes", new TableInfo.Column("labelStatusBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("labelMarkPointBytes", new TableInfo.Column("labelMarkPointBytes", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLabelCache.put("last_update", new TableInfo.Column("last_update", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLabelCache = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesLabelCache = new HashSet<>(0);
        final TableInfo _infoLabelCache = new TableInfo("LabelCache", _columnsLabelCache, _foreignKeysLabelCache, _indicesLabelCache);
        final TableInfo _existingLabelCache = TableInfo.read(_db, "LabelCache");
        // Compares column names, types, nullability, key positions, foreign keys and indices; for
        // example, a last_update column created NOT NULL would fail here.
        if (!_infoLabelCache.equals(_existingLabelCache)) {
          return new RoomOpenHelper.ValidationResult(false, "LabelCache(com.quadaria.label.driver.impl.LabelImp).\n"
                  + " Expected:\n" + _infoLabelCache + "\n"
                  + " Found:\n" + _existingLabelCache);
        }
        final HashMap<String, TableInfo.Column> _columnsRecycleRecord = new HashMap<>(6);
        _columnsRecycleRecord.put("labelId", new TableInfo.Column("labelId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecycleRecord.put("recordSn", new TableInfo.Column("recordSn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecycleRecord.put("startDate", new TableInfo.Column("startDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecycleRecord.put("startAddr", new TableInfo.Column("startAddr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecycleRecord.put("endAddr", new TableInfo.Column("endAddr", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsRecycleRecord.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecycleRecord = new HashSet<>(0);
        final HashSet<TableInfo.Index> _indicesRecycleRecord = new HashSet<>(1);
        // Must match the index made in createAllTables by name, uniqueness and column order.
        _indicesRecycleRecord.add(new TableInfo.Index("index_RecycleRecord_labelId_recordSn", true, Arrays.asList("labelId", "recordSn")));
        final TableInfo _infoRecycleRecord = new TableInfo("RecycleRecord", _columnsRecycleRecord, _foreignKeysRecycleRecord, _indicesRecycleRecord);
        final TableInfo _existingRecycleRecord = TableInfo.read(_db, "RecycleRecord");
        if (!_infoRecycleRecord.equals(_existingRecycleRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "RecycleRecord(com.quadaria.label.driver.dao.recycle.RecycleRecordEntity).\n"
                  + " Expected:\n" + _infoRecycleRecord + "\n"
                  + " Found:\n" + _existingRecycleRecord);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "3e24b88296bc4aa11acc6764d6633e43", "cdbbcd73341f19de53bdd3a38ccb4479");
    // Names the file from config.name and attaches the callback above; the configured factory
    // chooses the concrete helper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these two tables are observed; there are no shadow tables or views, so both maps stay
    // empty.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "LabelCache","RecycleRecord");
  }

  @Override
  public void clearAllTables() {
    // Guards against main-thread use, since the deletes, checkpoint and VACUUM all block on disk
    // I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, if a statement
      // throws, neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `LabelCache`");
      _db.execSQL("DELETE FROM `RecycleRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint copies pending pages into the main file. VACUUM runs only when no
      // outer transaction is still open, because SQLite refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public LabelDao getLabelCacheDao() {
    // Fast path without locking once the DAO exists; the null check inside the lock stops two
    // threads that both saw null from building two instances.
    if (labelDao != null) {
      return labelDao;
    } else {
      synchronized(this) {
        if(labelDao == null) {
          labelDao = new LabelDaoImpl(this);
        }
        return labelDao;
      }
    }
  }

  @Override
  public RecycleRecordDao getRecycleRecordDao() {
    // Same double-checked pattern as getLabelCacheDao, locking on this database object.
    if (recycleRecordDao != null) {
      return recycleRecordDao;
    } else {
      synchronized(this) {
        if(recycleRecordDao == null) {
          recycleRecordDao = new RecycleRecordDaoImpl(this);
        }
        return recycleRecordDao;
      }
    }
  }
}
