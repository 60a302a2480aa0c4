/*
 * Room database that stores label cache rows and recycle records in the file LabelsCache.db,
 * reached through a single lazily built instance. getInstance builds it under a lock on the first
 * call and returns the same object afterwards. Room's generated subclass implements the two
 * abstract DAO properties. The migrations chain version 1 through 5, so a file at any earlier
 * version is upgraded one step at a time when it is opened.
 */
package com.quadaria.label.driver.dao

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.recycle.RecycleRecordEntity
import app.recycle.RecycleRecordDao
import app.label.LabelImpl
import label.repository.LabelDao

@Database(
    entities = [LabelImpl::class, RecycleRecordEntity::class],
    version = 5, exportSchema = true
)
abstract class LabelDatabase : RoomDatabase() {
    abstract val labelCacheDao: LabelDao
    abstract val recycleRecordDao: RecycleRecordDao

    companion object {
        private var instance: LabelDatabase? = null
        private val lock = Any()
        /**
         * Version 1 to 2 changes no schema; it only gives Room a link in the chain so it can pass
         * through that step.
         */
        private val migration1To2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                println("database update 1 to 2")
            }
        }
        private val migration2To3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                println("database update 2 to 3")
                database.execSQL("ALTER TABLE LabelCache ADD COLUMN last_update INTEGER ")
            }
        }
        private val migration3To4 = object : Migration(3, 4) {
            override fun migrate(database: SupportSQLiteDatabase) {
                println("database update 3 to 4")
                database.execSQL("ALTER TABLE LabelCache ADD COLUMN labelMarkPointBytes BLOB ")
            }
        }
        private val migration4To5 = object : Migration(4, 5) {
            override fun migrate(database: SupportSQLiteDatabase) {
                println("database update 4 to 5")
                // These table and index definitions must match what Room derives from
                // RecycleRecordEntity, because Room checks the schema after migrating. The unique
                // index allows one row per labelId and recordSn pair.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `RecycleRecord` (`labelId` TEXT NOT NULL, `recordSn` INTEGER NOT NULL, `startDate` INTEGER NOT NULL, `startAddr` INTEGER NOT NULL, `endAddr` INTEGER NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)"
                )
                database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_RecycleRecord_labelId_recordSn` ON `RecycleRecord` (`labelId`, `recordSn`)")
            }
        }

        fun getInstance(context: Context): LabelDatabase {
            synchronized(lock) {
                if (instance == null) {
                    // The database is built from the application context so the cached instance
                    // does not keep the caller's context alive. The null check and the assignment
                    // both sit inside the lock, so concurrent first calls build only one database.
                    instance = Room.databaseBuilder(
                        context.applicationContext,
                        LabelDatabase::class.java,
                        "LabelsCache.db"
                    ).addMigrations(
                        migration1To2,
                        migration2To3,
                        migration3To4,
                        migration4To5
                    ).build()
                }
                return instance!!
            }
        }
    }
}
