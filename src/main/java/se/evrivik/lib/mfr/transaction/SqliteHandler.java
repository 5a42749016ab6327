package se.evrivik.lib.mfr.transaction;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import se.evrivik.lib.common.log.Logger;

/**
 * @brief   Sqlite database handler.
 *
 *  The handler must be registered with a database handler registry using register()
 */
public abstract class SqliteHandler {
    /**
     * @brief   SQLite open helper.
     */
    private class OpenHelper extends SQLiteOpenHelper
            implements Database {
        /**
         * The database passed to the currently running open helper callback, else null.
         */
        private SQLiteDatabase          activeDatabase;

        /**
         * Table name prefix for tables unique to GUID.
         */
        private final String            tablePrefix;

        /**
         * @brief   Constructor.
         *
         * @param   context Android context.
         * @param   name    Database name.
         * @param   guid    Owner GUID.
         */
        private OpenHelper(final Context context, final String name,
                           final Guid guid) {
            // This runs inside the SqliteHandler constructor, before subclass field initialisers.
            // getSchemaVersion must therefore return a value that does not depend on subclass
            // fields.
            super(context, name, null, getSchemaVersion());
            // Same string as the database name, so a table "items" becomes "<base>_items" inside
            // that database.
            tablePrefix = guid.getBase().toString();
        }

        /**
         * @brief   Get the active database or reopen.
         *
         *  If this is called from within an open context, returns the active database.
         *
         * @return  Readable database.
         */
        @Override
        @SuppressWarnings("NullableProblems")
        public SQLiteDatabase getReadableDatabase() {
            // During a helper callback the database is still being opened. Calling super here
            // would re-enter SQLiteOpenHelper, which throws on recursive opening, so the database
            // passed to the callback is returned instead.
            return activeDatabase == null
                    ?   super.getReadableDatabase()
                    :   activeDatabase;
        }

        /**
         * @brief   Get the active database or reopen.
         *
         *  If this is called from within an open context, returns the active database.
         *
         * @return  Writable database.
         */
        @Override
        @SuppressWarnings("NullableProblems")
        public SQLiteDatabase getWritableDatabase() {
            return activeDatabase == null
                    ?   super.getWritableDatabase()
                    :   activeDatabase;
        }

        /**
         * @brief   Create the database.
         *
         * @param   db  Newly created database.
         */
        @Override
        public void onCreate(final SQLiteDatabase db) {
            // SQLiteOpenHelper runs onCreate, onUpgrade and onDowngrade inside its own
            // transaction. The finally clears activeDatabase even if the subclass throws, so later
            // calls do not get a stale handle.
            try {
                activeDatabase = db;
                onCreateDatabase(this);
            } finally {
                activeDatabase = null;
            }
        }

        /**
         * @brief   Downgrade the database.
         *
         * @param   db          SQLite database instance.
         * @param   oldVersion  Current version number.
         * @param   newVersion  Target version number.
         */
        @SuppressWarnings("NullableProblems")
        @Override
        public void onDowngrade(final SQLiteDatabase db, final int oldVersion,
                                final int newVersion) {
            // SQLiteOpenHelper's default downgrade throws. With this override and the no-op
            // default, a downgrade keeps the existing schema and just takes the lower version.
            try {
                activeDatabase = db;
                onDowngradeDatabase(this, oldVersion, newVersion);
            } finally {
                activeDatabase = null;
            }
        }

        /**
         * @brief   Open the database.
         *
         * @param   db  SQLite database instance.
         */
        @Override
        public void onOpen(final SQLiteDatabase db) {
            // onOpen runs after any create or upgrade, outside the version-change transaction.
            try {
                activeDatabase = db;
                onOpenDatabase(this);
            } finally {
                activeDatabase = null;
            }
        }

        /**
         * @brief   Upgrade the database.
         *
         * @param   db          SQLite database instance.
         * @param   oldVersion  Current version number.
         * @param   newVersion  Target version number.
         */
        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
                              final int newVersion) {
            // oldVersion is the stored version and newVersion is getSchemaVersion(). The subclass
            // must step through every version in between.
            try {
                activeDatabase = db;
                onUpgradeDatabase(this, oldVersion, newVersion);
            } finally {
                activeDatabase = null;
            }
        }

        /**
         * @brief   Create the table in the database if it does not exist.
         *
         * @param table     Table name.
         * @param columns   Column definitions.
         * @return          True for success.
         */
        @Override
        public boolean createTable(final String table,
                                   final DbColumn[] columns) {
            // Null table or columns returns false without running any SQL.
            if (table == null) {
                Logger.error("Missing table name for DB create!");
                return false;
            }

            if (columns == null) {
                Logger.error("Missing columns for DB create!");
                return false;
            } else {
                final StringBuilder     s = new StringBuilder();

                // Each column becomes "name constraint", joined by commas, e.g. "id INTEGER
                // PRIMARY KEY,title TEXT". Both parts are inserted unquoted, so the constraint
                // must include the SQL type. An empty array yields "()", which SQLite rejects, so
                // the call returns false.
                for (final DbColumn col: columns){
                    if (s.length() > 0) {
                        s.append(',');
                    }

                    s.append(col.getName());
                    s.append(' ');
                    s.append(col.getConstraint());
                }

                // IF NOT EXISTS lets this run on every open, but an existing table's columns are
                // never altered. Column changes belong in onUpgradeDatabase.
                final String sql = String.format(
                                            "CREATE TABLE IF NOT EXISTS %s (%s)",
                                            qualifyTable(table), s);

                try {
                    getWritableDatabase().execSQL(sql);
                    return true;
                } catch (final SQLException ex) {
                    Logger.error("Error creating table with " + sql, ex);
                }
            }

            return false;
        }

        /**
         * @brief   Create a unique index on the table if it does not exist.
         *
         * @param name      Index name.
         * @param table     Table name.
         * @param columns   Column definitions.
         * @return          True for success.
         */
        @Override
        public boolean createIndex(final String name, final String table,
                                   final DbColumn[] columns) {
            // Only the table name gets the GUID prefix. The index name is used as given and must
            // be unique within the database file.
            if (table == null) {
                Logger.error("Missing table name for DB create index!");
                return false;
            }

            if (columns == null) {
                Logger.error("Missing columns for DB create index!");
                return false;
            } else {
                final StringBuilder     s = new StringBuilder();

                for (final DbColumn col: columns){
                    if (s.length() > 0) {
                        s.append(',');
                    }

                    s.append(col.getName());
                }

                // Because the index is UNIQUE, a later insert with a duplicate key fails.
                // insertRow then returns false, and insertRows rolls back its batch.
                final String sql = String.format(
                        "CREATE UNIQUE INDEX IF NOT EXISTS %s ON %s (%s)",
                        name, qualifyTable(table), s);

                try {
                    getWritableDatabase().execSQL(sql);
                    return true;
                } catch (final SQLException ex) {
                    Logger.error("Error creating index with " + sql, ex);
                }
            }

            return false;
        }

        /**
         * @brief   Put values in Content value object for db insert or update.
         *
         * @param   values  Values.
         * @param   content Content values.
         */
        private void putValues(final Map<DbColumn, Object> values,
                               final ContentValues content) {
            // Each value is cast by the column's declared type, so a value of another class throws
            // ClassCastException. Callers do not catch that; they only catch SQLException.
            for (final Map.Entry<DbColumn, Object> v: values.entrySet()) {
                switch (v.getKey().getType()) {
                case Boolean:
                    content.put(v.getKey().getName(), (Boolean) v.getValue());
                    break;
                case Date:
                    // Dates are stored as epoch milliseconds and read back the same way in
                    // selectRows. A null Date value throws here. Null values of the other types
                    // are stored as SQL NULL.
                    content.put(v.getKey().getName(),
                                ((Date) v.getValue()).getTime());
                    break;
                case Double:
                    content.put(v.getKey().getName(), (Double) v.getValue());
                    break;
                case Float:
                    content.put(v.getKey().getName(), (Float) v.getValue());
                    break;
                case Integer:
                    content.put(v.getKey().getName(), (Integer) v.getValue());
                    break;
                case Long:
                    content.put(v.getKey().getName(), (Long) v.getValue());
                    break;
                case Text:
                    content.put(v.getKey().getName(), (String) v.getValue());
                    break;
                }
            }
        }

        /**
         * @brief   Insert a row into the table.
         *
         * @param table     Table name.
         * @param values    Values to insert.
         * @return          True for success.
         */
        @Override
        public boolean insertRow(final String table,
                                 final Map<DbColumn, Object> values) {
            if (table == null) {
                Logger.error("Missing table name for DB insert!");
                return false;
            }

            if (values == null) {
                Logger.error("Missing values for DB insert!");
                return false;
            } else {
                final ContentValues     content = new ContentValues();

                putValues(values, content);

                try {
                    // insert reports failure by returning -1 rather than throwing, so both failure
                    // paths must map to false.
                    return getWritableDatabase().insert(qualifyTable(table),
                                                 null, content) != -1;
                } catch (final SQLException ex) {
                    Logger.error("Error inserting row into " + table, ex);
                }
            }

            return false;
        }

        /**
         * @brief   Insert multiple rows into the table.
         *
         * @param table     Table name.
         * @param values    Values to insert.
         * @return          True for success.
         */
        @Override
        public boolean insertRows(final String table,
                                  final ArrayList<Map<DbColumn, Object>> values) {
            if (table == null) {
                Logger.error("Missing table name for DB insert!");
                return false;
            }

            if (values == null) {
                Logger.error("Missing values for DB insert!");
                return false;
            } else {
                // All or nothing: the first failing row stops the loop and rolls back the rows
                // already inserted. An empty list commits nothing and returns true.
                boolean                 success = true;

                try {
                    // One ContentValues is reused for every row. clear() is needed so columns from
                    // the previous row do not carry into the next.
                    final ContentValues     content = new ContentValues();
                    final SQLiteDatabase    db = getWritableDatabase();

                    // If this runs inside runTransaction, the transaction nests. An inner failure
                    // then makes the outer transaction roll back as well.
                    db.beginTransaction();

                    try {
                        for (final Map<DbColumn, Object> v: values) {
                            content.clear();
                            putValues(v, content);

                            try {
                                if (db.insert(qualifyTable(table),
                                              null, content) == -1) {
                                    Logger.error("Error inserting row into " + table);
                                    success = false;
                                    break;
                                }
                            } catch (final SQLException ex) {
                                Logger.error("Error inserting row into " + table, ex);
                                success = false;
                                break;
                            }
                        }

                        if (success) {
                            db.setTransactionSuccessful();
                        } else {
                            Logger.error("Unsuccessful inserts; Rolling back db transaction...");
                        }
                    } finally {
                        // endTransaction commits only if setTransactionSuccessful was reached;
                        // otherwise it rolls back.
                        db.endTransaction();
                    }
                } catch (final SQLException ex) {
                    Logger.error("Error inserting rows to db", ex);
                    success = false;
                }

                return success;
            }
        }

        /**
         * @brief   Delete rows from the database.
         *
         * @param table         Table name.
         * @param whereClause   Where select.
         * @param whereArgs     Where argument values.
         * @return              True for success.
         */
        @SuppressWarnings("SameParameterValue")
        @Override
        public boolean deleteRows(final String table,
                                  final String whereClause,
                                  final String[] whereArgs) {
            // A null whereClause deletes every row. True is returned whether or not any row
            // matched.
            if (table == null) {
                Logger.error("Missing table name for DB delete!");
                return false;
            } else {
                try {
                    getWritableDatabase().delete(qualifyTable(table),
                            whereClause, whereArgs);
                    return true;
                } catch (final SQLException ex) {
                    Logger.error("Error deleting rows from " + table, ex);
                }
            }

            return false;
        }

        /**
         * @brief   Select rows from the table.
         *
         *
         * @param table             Table name.
         * @param columns           Definitions of columns to select. Must be ordered.
         * @param whereClause       Where clause.
         * @param args              Arguments to the where clause.
         * @param rowProcessor      Row processor.
         * @return                  True for success.
         */
        @SuppressWarnings("SameParameterValue")
        @Override
        public boolean selectRows(final String table,
                                  final DbColumn[] columns,
                                  final String whereClause,
                                  final String[] args,
                                  final RowProcessor rowProcessor) {
            // Null table, columns or processor returns false without querying.
            if (table == null) {
                Logger.error("Missing table name for DB select!");
                return false;
            }

            if (columns == null) {
                Logger.error("Missing column list for DB select!");
                return false;
            }

            if (rowProcessor == null) {
                Logger.error("Missing row processor for DB select!");
                return false;
            }

            // Cursor positions follow the order of columns, and values below are read by that same
            // index. The array order therefore decides which value belongs to which column.
            final String[]  columnNames = new String[columns.length];

            for (int i = 0; i < columnNames.length; i += 1) {
                columnNames[i] = columns[i].getName();
            }

            try {
                // No ORDER BY is passed, so SQLite may return rows in any order.
                final Cursor                cursor = getReadableDatabase().query(
                                                                qualifyTable(table),
                                                                columnNames,
                                                                whereClause,
                                                                args,
                                                                null,
                                                                null,
                                                                null);

                // Reuse the same row map to avoid time consuming allocations.
                // The row processor must thus use and not retain the passed data.
                if (cursor.moveToFirst()) {
                    final Map<DbColumn, Object> row = new HashMap<>();

                    do {
                        int             columnIndex = 0;

                        for (final DbColumn column: columns) {
                            Object          value = null;

                            // SQL NULL columns are left out of the map rather than mapped to null.
                            if (!cursor.isNull(columnIndex)){
                                switch (column.getType()) {
                                case Boolean:
                                    // Booleans come back from the 1/0 integers ContentValues
                                    // stored. Any non-zero value reads as true.
                                    value = cursor.getInt(columnIndex) != 0;
                                    break;
                                case Date:
                                    value = new Date(cursor.getLong(columnIndex));
                                    break;
                                case Double:
                                    value = cursor.getDouble(columnIndex);
                                    break;
                                case Float:
                                    value = cursor.getFloat(columnIndex);
                                    break;
                                case Integer:
                                    value = cursor.getInt(columnIndex);
                                    break;
                                case Long:
                                    value = cursor.getLong(columnIndex);
                                    break;
                                case Text:
                                    value = cursor.getString(columnIndex);
                                    break;
                                }

                                row.put(column, value);
                            }

                            columnIndex += 1;
                        }

                        // A processor that throws stops iteration, and the exception reaches the
                        // caller.
                        rowProcessor.onRow(cursor.getPosition(), row);
                        row.clear();
                    } while (cursor.moveToNext());
                }

                cursor.close();
            } catch (final SQLException ex) {
                Logger.error("Error selecting rows from " + table, ex);
                return false;
            }

            // Also true when no rows matched.
            return true;
        }

        /**
         * @brief   Run SQLite body. Commits only when returning true.
         *
         * @param   body    Body.
         * @return          True for success.
         */
        @Override
        public boolean runTransaction(final TransactionBody body) {
            // The body gets this helper, so its calls use the same connection and join this
            // transaction.
            try {
                final SQLiteDatabase    db = getReadableDatabase();

                db.beginTransaction();

                try {
                    // Commits only when the body returns true. Returning false or throwing rolls
                    // back. Exceptions other than SQLException propagate after the rollback.
                    if (body.run(this)) {
                        db.setTransactionSuccessful();
                    }
                    else return false;
                } finally {
                    db.endTransaction();
                }
            } catch (final SQLException ex) {
                Logger.error("Error in SQLite", ex);
                return false;
            }

            return true;
        }

        /**
         * @brief   Add unique prefix to table name.
         *
         * @param table Table base name.
         * @return      Table name qualified by owner GUID.
         */
        @SuppressWarnings("WeakerAccess")
        public String qualifyTable(final String table) {
            // With prefix "abc" and table "items" this gives "abc_items".
            return String.format("%s_%s", tablePrefix, table);
        }
    }

    /**
     * The database open helper.
     */
    private final OpenHelper openHelper;

    /**
     * @brief   Constructor.
     *
     * @param   context Android context.
     * @param   guid    Owner GUID.
     */
    protected SqliteHandler(final Context context, final Guid guid) {
        // The database file is named after the base GUID. Handlers whose GUIDs share a base open
        // the same file.
        openHelper = new OpenHelper(context, guid.getBase().toString(), guid);
    }

    /**
     * @brief   Get Database API.
     *
     * @return  Database.
     */
    Database getDatabase() {
        return openHelper;
    }

    /**
     * @brief   Open the database.
     */
    void open() {
        // The first call creates or upgrades the database and runs the open callbacks. Later calls
        // return the connection SQLiteOpenHelper already holds.
        openHelper.getWritableDatabase();
    }

    /**
     * @brief   Create anew latest version of this database.
     *
     * @param   db  Database instance.
     */
    protected abstract void onCreateDatabase(final Database db);

    /**
     * @brief   Downgrade the schema version of this database.
     *
     * @param   db          Database instance.
     * @param   oldVersion  Current version.
     * @param   newVersion  New version.
     */
    protected void onDowngradeDatabase(final Database db, final int oldVersion,
                                final int newVersion) {
        // Default is no-op
    }

    /**
     * @brief   Open the database.
     *
     * @param   db  Database instance.
     */
    protected abstract void onOpenDatabase(final Database db);

    /**
     * @brief   Upgrade the schema version of this database.
     *
     * @param   db          Database instance.
     * @param   oldVersion  Current version.
     * @param   newVersion  New version.
     */
    protected void onUpgradeDatabase(final Database db, final int oldVersion,
                              final int newVersion) {
        // Default is no-op
    }

    /**
     * @brief   Read cached version of data from the database.
     *
     * @param   tx  Transaction data.
     * @param   db  Database instance.
     * @return  Payload.
     */
    protected Payload readCachedData(final Transaction tx,
                                     final Database db) {
        return null;
    }

    /**
     * @brief   Read data for the server from the database.
     *
     * @param   tx  Transaction data.
     * @param   db  Database instance.
     * @return  Payload.
     */
    protected Payload readServerData(final Transaction tx,
                                     final Database db) {
        // Default is no-op.
        return null;
    }

    /**
     * @brief   Store data in the database.
     *
     * @param   payload Data to store.
     * @param   tx      Transaction instance.
     * @param   db      Database instance.
     */
    protected void storeCachedData(final Payload payload,
                                   final Transaction tx,
                                   final Database db) {
        // Default is no-op.
    }

    /**
     * @brief   Get schema version.
     *
     * @return  Schema version.
     */
    protected abstract int getSchemaVersion();
}
