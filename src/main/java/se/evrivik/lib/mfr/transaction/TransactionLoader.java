/*
 * Turns each stored tx row back into a queue entry when the database opens. It reads the guid,
 * rebuilds the headers from JSON and restores the cache policy and sequence. It then adds the
 * transaction on hold and marked finished, so it waits for resumePending and is stored again by
 * the next flush.
 */
package se.evrivik.lib.mfr.transaction;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.evrivik.lib.common.log.Logger;

/**
 * Restores a stored transaction from a table row and puts it on hold in the queue
 */
class TransactionLoader implements Database.RowProcessor
{
    final TransactionManager manager;                       // The manager

    TransactionLoader (TransactionManager manager)
    {
        this.manager = manager;
    }

    @Override
    public void onRow (int index, Map<DbColumn, Object> row)
    {
        Guid guid = Guid.parse (row.get (TransactionManager.GUID_COLUMN).toString ());

        String attrString = row.get (TransactionManager.ATTRIBUTES_COLUMN).toString ();
        Map<String, String> attr = null;
        try
        {
            JSONObject json = new JSONObject (attrString);
            // An empty JSON object leaves the attributes null rather than an empty map.
            if (json.length () > 0)
            {
                attr = new HashMap <> ();
                Iterator<String> i = json.keys ();
                while (i.hasNext ())
                {
                    String key = i.next ();
                    attr.put (key, json.getString (key));
                }
            }
        }
        catch (JSONException e)
        {
            // Bad JSON is logged, and the row is still restored rather than skipped.
            Logger.error ("Could not parse stored transaction request attributes as JSON: "
                                  + attrString, e);
        }

        String cacheStr = row.get (TransactionManager.CACHE_CONTROL_COLUMN).toString ();
        // valueOf needs the stored text to be a CachePolicy constant name, as written by
        // persistAll; any other text throws.
        Transaction tx = new Transaction (guid, attr, null, Transaction.CachePolicy.valueOf (cacheStr));
        tx.setState (Transaction.TransactionState.TX_ON_HOLD);
        tx.setFinished (true);

        Object seqColumn = row.get (TransactionManager.SEQUENCE_COLUMN);
        // Anything that is not an Integer becomes 0, which means unsequenced.
        tx.setSequence (seqColumn instanceof Integer ? (Integer) seqColumn : 0);

        manager.queue.addItem (tx);
    }
}
