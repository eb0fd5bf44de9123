package app.db;

import sqlite.SqlStatement;

import androidx.room.h_2;

public abstract class StatementAdapter extends SharedStatement {

    public StatementAdapter(h_2 database) {
        super(database);
    }

    /**
     * Acquires the shared statement, binds the entity, runs an insert, and releases the statement
     * even when binding or inserting throws.
     */
    public final void execute(Object entity) {
        SqlStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }

    protected abstract void bind(SqlStatement statement, Object entity);
}
