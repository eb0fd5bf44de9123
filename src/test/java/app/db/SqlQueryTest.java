package app.db;

import static org.junit.Assert.*;

import android.database.Cursor;
import androidx.room.*;
import androidx.sqlite.db.*;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SqlQueryTest {
  final RoomDatabase db = new RoomDatabase() {
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration c) {
      return c.sqliteOpenHelperFactory.create(new SupportSQLiteOpenHelper.Configuration(c.context, null,
          new SupportSQLiteOpenHelper.Callback(1) {
            public void onCreate(SupportSQLiteDatabase d) { d.execSQL("CREATE TABLE t(v)"); }
            public void onUpgrade(SupportSQLiteDatabase d, int o, int n) {}
          }, false, false));
    }
    protected InvalidationTracker createInvalidationTracker() { return new InvalidationTracker(this); }
    public void clearAllTables() {}
  };

  @Before
  public void setUp() {
    SqlQuery.POOL.clear();
    db.init(new DatabaseConfiguration(RuntimeEnvironment.getApplication(), null, new FrameworkSQLiteOpenHelperFactory(),
        new RoomDatabase.MigrationContainer(), null, true, RoomDatabase.JournalMode.TRUNCATE, Runnable::run, false, null));
  }

  String first(SupportSQLiteQuery q) {
    Cursor c = db.query(q);
    c.moveToFirst();
    return c.getString(0);
  }

  @Test
  public void acquireReusesSmallestFitAndReplaysOnlyItsPositions() {
    var q = SqlQuery.acquire("SELECT quote(?)||quote(?)||quote(?)||quote(?)||quote(?)", 5);
    q.bindLong(1, 7);
    q.bindString(2, "s");
    q.bindDouble(3, 1.5);
    q.bindBlob(4, new byte[] {9});
    q.bindNull(5);
    assertEquals("7's'1.5X'09'NULL", first(q));
    q.release();
    SqlQuery.acquire("", 2).release();
    var r = SqlQuery.acquire("SELECT quote(?)||quote(?)||quote(?)", 3);
    assertSame(q, r);
    assertEquals("7's'1.5", first(r));
  }

  @Test
  public void releasePoolsByCapacityAndTrimsPastFifteenToTen() {
    var three = SqlQuery.acquire("", 3);
    for (int i = 1; i <= 15; i++) SqlQuery.acquire("", i).release();
    three.release();
    assertEquals(15, SqlQuery.POOL.size());
    assertSame(three, SqlQuery.POOL.get(3));
    SqlQuery.acquire("", 16).release();
    assertEquals(10, SqlQuery.POOL.size());
    assertEquals(10, (int) SqlQuery.POOL.lastKey());
  }

  @Test
  public void executeInsertsAndReleasesEvenWhenBindingThrows() {
    var a = new StatementAdapter(db) {
      protected String createQuery() { return "INSERT INTO t VALUES(?)"; }
      protected void bind(SupportSQLiteStatement s, Object e) { s.bindString(1, (String) e); }
    };
    a.execute("a");
    a.execute("b");
    var s = a.acquire();
    a.release(s);
    assertThrows(ClassCastException.class, () -> a.execute(1));
    assertSame(s, a.acquire());
    assertEquals("a,b", first(new SimpleSQLiteQuery("SELECT group_concat(v) FROM t")));
  }
}
