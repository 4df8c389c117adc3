/*
 * Abstract Room database type for the transactions and users tables; AppDatabase_Impl supplies its
 * concrete behaviour.
 */
package com.beldalio.camtelapimanager.database;

import androidx.room.RoomDatabase;

public abstract class AppDatabase extends RoomDatabase {
}
