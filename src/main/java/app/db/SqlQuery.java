/*
 * Reusable Room query that records bind arguments in per-type arrays and replays them onto a
 * statement in bindTo. acquire takes the smallest pooled instance whose capacity fits, or makes a
 * new one. release returns the instance to a shared pool that trimPool keeps bounded. An instance
 * must not be used after release, since a later acquire may hand it out again.
 */
package app.db;

import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteQuery;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class SqlQuery implements SupportSQLiteQuery, SupportSQLiteProgram {
    private static final int BIND_TYPE_NULL = 1;
    private static final int BIND_TYPE_LONG = 2;
    private static final int BIND_TYPE_DOUBLE = 3;
    private static final int BIND_TYPE_STRING = 4;
    private static final int BIND_TYPE_BLOB = 5;

    /**
     * Pool of released queries, keyed by their capacity.
     */
    static final TreeMap<Integer, SqlQuery> POOL = new TreeMap<>();

    /**
     * Don't keep more than this many statements in the pool.
     */
    private static final int MAX_POOL_SIZE = 15;

    /**
     * Once the pool is "trimmed", reduce it to this many entries.
     */
    private static final int TRIM_SIZE = MAX_POOL_SIZE - 5;

    /**
     * Number of positions that bindTo replays; init sets it to the requested count, which may be
     * below capacity.
     */
    int bindCount;
    final int capacity;
    private final int[] bindTypes;
    final long[] longs;

    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;
    private volatile String query;

    private SqlQuery(int maxBindParameterCount) {
        capacity = maxBindParameterCount;

        // Over-allocate by one so that indices match the 1-based bind positions.
        int arraySize = maxBindParameterCount + 1;
        bindTypes = new int[arraySize];
        longs = new long[arraySize];
        doubles = new double[arraySize];
        strings = new String[arraySize];
        blobs = new byte[arraySize][];
    }

    public static SqlQuery acquire(String query, int capacity) {
        synchronized (POOL) {
            // Picks the smallest capacity at or above the request. For example, with 4 and 10
            // pooled, a request for 6 gets the 10-slot instance with bindCount 6.
            Map.Entry<Integer, SqlQuery> entry = POOL.ceilingEntry(capacity);
            if (entry != null) {
                POOL.remove(entry.getKey());
                SqlQuery sqlQuery = entry.getValue();
                sqlQuery.init(query, capacity);
                return sqlQuery;
            }
        }
        // Created outside the lock, since a fresh instance is not shared yet.
        SqlQuery sqlQuery = new SqlQuery(capacity);
        sqlQuery.init(query, capacity);
        return sqlQuery;
    }

    /**
     * Removes the largest capacities first; at 16 entries, trimCount is 6 and the pool drops to
     * 10.
     */
    private static void trimPool() {
        if (POOL.size() <= MAX_POOL_SIZE) {
            return;
        }
        int i = 0;
        int trimCount = POOL.size() - TRIM_SIZE;
        for (Iterator<Integer> iterator = POOL.descendingKeySet().iterator(); i < trimCount; i++) {
            iterator.next();
            iterator.remove();
        }
    }

    @Override
    public void bindNull(int index) {
        bindTypes[index] = BIND_TYPE_NULL;
    }

    @Override
    public void bindDouble(int index, double value) {
        bindTypes[index] = BIND_TYPE_DOUBLE;
        doubles[index] = value;
    }

    public void release() {
        synchronized (POOL) {
            // put replaces any pooled instance of the same capacity, so the pool keeps one
            // instance per size.
            POOL.put(capacity, this);
            trimPool();
        }
    }

    @Override
    public void bindLong(int index, long value) {
        bindTypes[index] = BIND_TYPE_LONG;
        longs[index] = value;
    }

    @Override
    public void bindTo(SupportSQLiteProgram statement) {
        // Positions start at 1, as SQLite's do. A slot with type 0 (never bound, or cleared)
        // matches no case and is skipped.
        for (int i = 1; i <= bindCount; i++) {
            switch (bindTypes[i]) {
                case BIND_TYPE_NULL:
                    statement.bindNull(i);
                    continue;
                case BIND_TYPE_LONG:
                    statement.bindLong(i, longs[i]);
                    continue;
                case BIND_TYPE_DOUBLE:
                    statement.bindDouble(i, doubles[i]);
                    continue;
                case BIND_TYPE_STRING:
                    statement.bindString(i, strings[i]);
                    continue;
                case BIND_TYPE_BLOB:
                    statement.bindBlob(i, blobs[i]);
                    continue;
            }
        }
    }

    @Override
    public String getSql() {
        return query;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        bindTypes[index] = BIND_TYPE_BLOB;
        blobs[index] = value;
    }

    @Override
    public int getArgCount() {
        return bindCount;
    }

    @Override
    public void clearBindings() {
        // longs and doubles keep their old values. They are read only when the slot's type says
        // so, and type 0 leaves them unread.
        java.util.Arrays.fill(bindTypes, 0);
        java.util.Arrays.fill(strings, null);
        java.util.Arrays.fill(blobs, null);
    }

    /**
     * Nothing to free here; the arrays are kept for reuse through release().
     */
    @Override
    public void close() {
        /* no-op */
    }

    void init(String query, int maxBindParameterCount) {
        this.query = query;
        bindCount = maxBindParameterCount;
    }

    @Override
    public void bindString(int index, String value) {
        bindTypes[index] = BIND_TYPE_STRING;
        strings[index] = value;
    }
}
