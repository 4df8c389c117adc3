/*
 * Concrete Room database that builds, checks and clears the transactions and users tables.
 * createOpenHelper wraps a RoomOpenHelper delegate in a framework SQLite helper. The delegate
 * creates both tables and the identity row, compares the live tables with the expected columns
 * when RoomOpenHelper asks, and on open records the database and starts the invalidation tracker.
 * createInvalidationTracker names the same two tables so observers can watch them, and
 * clearAllTables empties both in one transaction. createAllTables, onValidateSchema and the hash
 * strings describe one schema and must change together.
 */
package com.beldalio.camtelapimanager.database;

import android.content.Context;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AppDatabase_Impl extends AppDatabase {

    @Override
    public SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Delegate for schema version 1; RoomOpenHelper calls it for creation, migration and
        // validation, and checks the two strings passed after it against room_master_table.
        RoomOpenHelper openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            // IF NOT EXISTS keeps a repeated call harmless.
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // Column types and NOT NULL flags must match the transactions TableInfo in
                // onValidateSchema; gatewayId, operatorId and reason are the only nullable
                // columns, and id is the integer primary key.
                db.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER NOT NULL, `userId` TEXT NOT NULL, `destination` TEXT NOT NULL, `status` TEXT NOT NULL, `source` TEXT NOT NULL, `dealerId` TEXT NOT NULL, `date` INTEGER NOT NULL, `amount` INTEGER NOT NULL, `gatewayId` TEXT, `operatorId` TEXT, `reason` TEXT, `gatewayBalance` INTEGER NOT NULL, `cashRemoval` INTEGER NOT NULL, `service` TEXT NOT NULL, PRIMARY KEY(`id`))");
                // users is keyed by a TEXT id, phone and email are its only nullable columns, and
                // this definition must match the users TableInfo below.
                db.execSQL("CREATE TABLE IF NOT EXISTS `users` (`id` TEXT NOT NULL, `authentication` TEXT NOT NULL, `role` TEXT NOT NULL, `discount` REAL NOT NULL, `balance` REAL NOT NULL, `commission` REAL NOT NULL, `phone` TEXT, `email` TEXT, `lastPaymentDate` INTEGER NOT NULL, `batteryLevel` INTEGER NOT NULL, `charging` INTEGER NOT NULL, `networkRssi` INTEGER NOT NULL, PRIMARY KEY(`id`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row id 42 holds the identity hash, the same literal passed first to
                // RoomOpenHelper; INSERT OR REPLACE keeps one row however often this runs.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1031673e815dc30019232b3f1060d4ad')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Only the two entity tables are dropped; room_master_table is left in place.
                db.execSQL("DROP TABLE IF EXISTS `transactions`");
                db.execSQL("DROP TABLE IF EXISTS `users`");
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        // registered callbacks are only null-checked here
                        AppDatabase_Impl.this.mCallbacks.get(i).getClass();
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        // registered callbacks are only null-checked here
                        AppDatabase_Impl.this.mCallbacks.get(i).getClass();
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The database is stored and the invalidation tracker initialised before any
                // callback runs, so a callback's onOpen can already use this instance.
                AppDatabase_Impl.this.mDatabase = db;
                AppDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = AppDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    int size = list.size();
                    for (int i = 0; i < size; i++) {
                        AppDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
                // Removes any FTS content sync triggers after a migration; neither table created
                // here is an FTS table.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Capacity 14 matches the transactions column count. Each Column gives name, SQL
                // type, not-null flag and primary key position, where 1 marks id as the only key
                // column and 0 marks a non-key column.
                HashMap<String, TableInfo.Column> transactionsColumns = new HashMap<>(14);
                transactionsColumns.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                transactionsColumns.put("userId", new TableInfo.Column("userId", "TEXT", true, 0, null, 1));
                transactionsColumns.put("destination", new TableInfo.Column("destination", "TEXT", true, 0, null, 1));
                transactionsColumns.put("status", new TableInfo.Column("status", "TEXT", true, 0, null, 1));
                transactionsColumns.put("source", new TableInfo.Column("source", "TEXT", true, 0, null, 1));
                transactionsColumns.put("dealerId", new TableInfo.Column("dealerId", "TEXT", true, 0, null, 1));
                transactionsColumns.put("date", new TableInfo.Column("date", "INTEGER", true, 0, null, 1));
                transactionsColumns.put("amount", new TableInfo.Column("amount", "INTEGER", true, 0, null, 1));
                transactionsColumns.put("gatewayId", new TableInfo.Column("gatewayId", "TEXT", false, 0, null, 1));
                transactionsColumns.put("operatorId", new TableInfo.Column("operatorId", "TEXT", false, 0, null, 1));
                transactionsColumns.put("reason", new TableInfo.Column("reason", "TEXT", false, 0, null, 1));
                transactionsColumns.put("gatewayBalance", new TableInfo.Column("gatewayBalance", "INTEGER", true, 0, null, 1));
                transactionsColumns.put("cashRemoval", new TableInfo.Column("cashRemoval", "INTEGER", true, 0, null, 1));
                transactionsColumns.put("service", new TableInfo.Column("service", "TEXT", true, 0, null, 1));
                TableInfo transactionsInfo = new TableInfo("transactions", transactionsColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                // TableInfo.read inspects the real table, and equals compares columns and foreign
                // keys. For example, a transactions table without the service column, or with
                // gatewayId declared NOT NULL, fails here, and the message prints both
                // descriptions.
                TableInfo transactionsExisting = TableInfo.read(db, "transactions");
                if (!transactionsInfo.equals(transactionsExisting)) {
                    return new RoomOpenHelper.ValidationResult(false, "transactions(com.beldalio.camtelapimanager.model.Transaction).\n Expected:\n" + transactionsInfo + "\n Found:\n" + transactionsExisting);
                }
                // users is checked only after transactions passes, so a failed result names at
                // most one table; capacity 12 matches its column count.
                HashMap<String, TableInfo.Column> usersColumns = new HashMap<>(12);
                usersColumns.put("id", new TableInfo.Column("id", "TEXT", true, 1, null, 1));
                usersColumns.put("authentication", new TableInfo.Column("authentication", "TEXT", true, 0, null, 1));
                usersColumns.put("role", new TableInfo.Column("role", "TEXT", true, 0, null, 1));
                usersColumns.put("discount", new TableInfo.Column("discount", "REAL", true, 0, null, 1));
                usersColumns.put("balance", new TableInfo.Column("balance", "REAL", true, 0, null, 1));
                usersColumns.put("commission", new TableInfo.Column("commission", "REAL", true, 0, null, 1));
                usersColumns.put("phone", new TableInfo.Column("phone", "TEXT", false, 0, null, 1));
                usersColumns.put("email", new TableInfo.Column("email", "TEXT", false, 0, null, 1));
                usersColumns.put("lastPaymentDate", new TableInfo.Column("lastPaymentDate", "INTEGER", true, 0, null, 1));
                usersColumns.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0, null, 1));
                usersColumns.put("charging", new TableInfo.Column("charging", "INTEGER", true, 0, null, 1));
                usersColumns.put("networkRssi", new TableInfo.Column("networkRssi", "INTEGER", true, 0, null, 1));
                TableInfo usersInfo = new TableInfo("users", usersColumns, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
                TableInfo usersExisting = TableInfo.read(db, "users");
                // Valid only when both tables match.
                if (usersInfo.equals(usersExisting)) {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
                return new RoomOpenHelper.ValidationResult(false, "users(com.beldalio.camtelapimanager.model.User).\n Expected:\n" + usersInfo + "\n Found:\n" + usersExisting);
            }
        }, "1031673e815dc30019232b3f1060d4ad", "9477eac96046a63afc33f17ef4d3342a");
        // A null name is accepted and opens an in-memory database through the framework helper;
        // only a missing context is rejected.
        Context context = configuration.context;
        String name = configuration.name;
        if (context != null) {
            return new FrameworkSQLiteOpenHelper(context, name, openCallback);
        }
        throw new IllegalArgumentException("Must set a non-null context to create the configuration.");
    }

    @Override
    public InvalidationTracker createInvalidationTracker() {
        // The two empty maps mean no shadow tables and no views. The listed names are the tables
        // observers can subscribe to and must match those created above.
        return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "transactions", "users");
    }

    @Override
    public void clearAllTables() {
        // Throws on the main thread unless the configuration allows main-thread queries.
        assertNotMainThread();
        SupportSQLiteDatabase db = getOpenHelper().getWritableDatabase();
        try {
            // Both deletes commit together; if either throws, setTransactionSuccessful is skipped
            // and endTransaction in the finally block rolls both back.
            beginTransaction();
            db.execSQL("DELETE FROM `transactions`");
            db.execSQL("DELETE FROM `users`");
            setTransactionSuccessful();
        } finally {
            endTransaction();
        }
    }

}
