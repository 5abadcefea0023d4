/*
 * Room schema migration whose single migrate() step is chosen by mode: mode 0 creates the
 * BrowserHistory table, mode 1 drops DailyUsage, and any other mode adds time, url and title
 * indexes to BrowserHistory. Each branch first logs an empty argument array and then runs its SQL.
 * The from and to versions go straight to Migration, which Room uses to decide when to apply it.
 */
package com.lanvaria.tornv2301860.database;

import androidx.sqlite.db.SupportSQLiteDatabase;

import logging.AppLogger;

import logging.AppLoggerHolder;

import androidx.room.migration.Migration;

public final class AppMigration extends Migration {
    // Selects which schema change migrate() applies.
    public final int mode;

    public AppMigration(int from, int to, int mode) {
        super(from, to);
        this.mode = mode;
    }

    @Override
    public final void migrate(SupportSQLiteDatabase database) {
        switch (this.mode) {
            case 0:
                Object[] objArr = new Object[0];
                // getClass() on the holder's instance throws NullPointerException if that instance
                // is null, before anything is logged or executed.
                AppLoggerHolder.instance.getClass();
                AppLogger.log(objArr);
                // IF NOT EXISTS lets the statement run again without error when the table is
                // already there; id is the primary key, while title and url may be null.
                database.execSQL("CREATE TABLE IF NOT EXISTS `BrowserHistory` (`id` INTEGER NOT NULL, `time` INTEGER NOT NULL, `title` TEXT, `url` TEXT, PRIMARY KEY(`id`))");
                return;
            case 1:
                Object[] objArr2 = new Object[0];
                AppLoggerHolder.instance.getClass();
                AppLogger.log(objArr2);
                database.execSQL("DROP TABLE IF EXISTS `DailyUsage`");
                return;
            // This branch needs BrowserHistory to exist already, because SQLite rejects an index
            // on a missing table, so the migration that creates the table must run first.
            default:
                Object[] objArr3 = new Object[0];
                AppLoggerHolder.instance.getClass();
                AppLogger.log(objArr3);
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_BrowserHistory_time` ON `BrowserHistory` (`time`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_BrowserHistory_url` ON `BrowserHistory` (`url`)");
                database.execSQL("CREATE INDEX IF NOT EXISTS `index_BrowserHistory_title` ON `BrowserHistory` (`title`)");
                return;
        }
    }
}
