/*
 * Opens the Room database file app.db to check its schema. open keeps each new instance in db so
 * that close in @After shuts the last one opened; allowMainThreadQueries lets the test query on
 * its own thread.
 */
package com.beldalio.camtelapimanager.database

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()
    private var db: AppDatabase? = null

    @After
    fun close() {
        db?.close()
    }

    private fun open(): AppDatabase =
        Room.databaseBuilder(app, AppDatabase::class.java, "app.db").allowMainThreadQueries().build().also { db = it }

    @Test
    fun roomCreatesBothTablesAndKeepsRows() {
        val sql = open().openHelper.writableDatabase
        // Positional inserts must give one value for every column in Room's column order: 14 for
        // transactions, 12 for users.
        sql.execSQL(
            "INSERT INTO transactions VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf<Any?>(7, "api1", "620123456", "APPROVED", "MAIN", "dealer1", 1000L, 500L, null, null, null, 0L, 0, "CREDIT")
        )
        sql.execSQL(
            "INSERT INTO users VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
            arrayOf<Any?>("api1", "auth", "API", 2.5, 1000.0, 0.0, null, null, 0L, 80, 1, -70)
        )
        // Closing and reopening shows that the rows reached the file and were not only held by the
        // first instance.
        db!!.close()
        val reopened = open().openHelper.readableDatabase
        reopened.query("SELECT destination, amount FROM transactions WHERE id = ?", arrayOf<Any?>(7)).use {
            assertTrue(it.moveToFirst())
            assertEquals("620123456", it.getString(0))
            assertEquals(500L, it.getLong(1))
        }
        reopened.query("SELECT role, discount FROM users WHERE id = ?", arrayOf<Any?>("api1")).use {
            assertTrue(it.moveToFirst())
            assertEquals("API", it.getString(0))
            assertEquals(2.5, it.getDouble(1), 0.0)
        }
        // db now points at the second instance, whose handle sees the emptied tables.
        db!!.clearAllTables()
        reopened.query("SELECT count(*) FROM users").use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
    }

    @Test
    fun aTableOfAnotherShapeFailsValidation() {
        // The databases directory may not exist yet, and openOrCreateDatabase does not create it.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("app.db").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE users (id TEXT PRIMARY KEY)")
        }
        // Room must refuse the one-column users table, and its message names the table with its
        // entity class.
        val error = runCatching { open().openHelper.writableDatabase }.exceptionOrNull()
        assertTrue(error.toString(), error?.message?.contains("users(com.beldalio.camtelapimanager.model.User)") == true)
    }
}
