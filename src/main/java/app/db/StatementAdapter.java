/*
 * Runs an insert for one entity through Room's shared statement; subclasses supply the SQL through
 * SharedSQLiteStatement's query method and the values through bind.
 */
package app.db;

import androidx.room.RoomDatabase;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

public abstract class StatementAdapter extends SharedSQLiteStatement {

    public StatementAdapter(RoomDatabase database) {
        super(database);
    }

    public final void execute(Object entity) {
        SupportSQLiteStatement statement = acquire();
        try {
            bind(statement, entity);
            statement.executeInsert();
        } finally {
            release(statement);
        }
    }

    protected abstract void bind(SupportSQLiteStatement statement, Object entity);
}
