/*
 * Abstract table operations on a database: creating tables and indexes, inserting, deleting and
 * selecting rows, and running a body as one transaction, each reporting success as a boolean.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.ArrayList;
import java.util.Map;

/**
 * @brief   Abstract database definition.
 */
public interface Database {
    boolean createIndex(String name, String table, DbColumn[] columns);

    boolean createTable(String table, DbColumn[] columns);

    boolean deleteRows(String table, String whereClause, String[] args);

    boolean insertRow(String table, Map<DbColumn, Object> values);

    boolean insertRows(String table, ArrayList<Map<DbColumn, Object>> values);

    /**
     * The SQLite implementation commits only when the body returns true, else rolls back.
     */
    boolean runTransaction(TransactionBody body);

    boolean selectRows(String table, DbColumn[] columns,
                       String selection, String[] args,
                       RowProcessor rowProcessor);

    /**
     * @brief   Row processor.
     */
    interface RowProcessor {
        /**
         * The SQLite implementation reuses one map for every row, so use the data within the call
         * and don't keep it.
         */
        void onRow(int index, Map<DbColumn, Object> data);
    }

    /**
     * @brief   Body to run in transaction.
     */
    interface TransactionBody {
        boolean run(Database database);
    }
}
