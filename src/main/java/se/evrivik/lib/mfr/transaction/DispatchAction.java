/*
 * Database operation run through TransactionManager.DbOperation. execute hands the Payload held in
 * target and the Transaction held in payload to storeCachedData, using the database it is given.
 */
package se.evrivik.lib.mfr.transaction;

/** Database operation that stores a payload together with its transaction. */
class DispatchAction implements TransactionManager.DbOperation {
    final TransactionManager handler;
    final Payload target;
    final Transaction payload;

    DispatchAction(TransactionManager handler, Payload target, Transaction payload) {
        this.handler = handler;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void execute(SqliteHandler helper, Database db) {
        helper.storeCachedData(target, payload, db);
    }
}
