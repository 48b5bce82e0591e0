/*
 * Room database whose single table is the pending voice entry queue, now at schema version 2.
 */
package com.gallador.journalthis.data

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [PendingVoiceEntryEntity::class],
    version = 2,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun pendingVoiceEntryDao(): PendingVoiceEntryDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Existing rows get NULL in the new column; the migration applies only if passed
                // to the database builder.
                database.execSQL("ALTER TABLE pending_voice_entries ADD COLUMN audio_file_path TEXT")
            }
        }
    }
}
