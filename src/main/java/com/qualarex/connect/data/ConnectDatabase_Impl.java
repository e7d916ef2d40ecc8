/*
 * Opens the app's shortcuts database at schema version 2 through Room and keeps it consistent with
 * what the code expects. On a new file it creates the shortcuts table and Room's master table,
 * which holds an identity hash. On an existing file it compares the table with the expected
 * columns, and on open it wires the invalidation tracker. Registered callbacks hear of creation,
 * opening and destructive migration. The invalidation tracker watches shortcuts, so writes reach
 * observers. clearAllTables empties the table and compacts the file. shortcutDao hands out one
 * lazily built DAO shared by all callers.
 */
package com.qualarex.connect.data;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room implementation of ConnectDatabase, version 2: the shortcuts table as ShortcutEntity declares
 * it, its invalidation tracker and the DAO.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ConnectDatabase_Impl extends ConnectDatabase {
  // Volatile so that the lock-free first read in shortcutDao sees either null or a fully
  // constructed DAO from another thread.
  private volatile ShortcutDao _shortcutDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 2 passed to the delegate is the schema version. The hash passed twice after the delegate
    // is the one written into room_master_table below, and Room checks the stored value against it
    // on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // packageName is the primary key, so there is one row per package. icon is the only
        // nullable column. These facts must match the columns in onValidateSchema exactly, or
        // validation fails on the next open.
        db.execSQL("CREATE TABLE IF NOT EXISTS `shortcuts` (`packageName` TEXT NOT NULL, `label` TEXT NOT NULL, `position` INTEGER NOT NULL, `icon` BLOB, PRIMARY KEY(`packageName`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed id 42 keeps a single hash row, so recreating the tables
        // overwrites the row instead of adding a second one.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'd53c25ad509da5071d301ad08dc151ec')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Only shortcuts is dropped; the master table stays. The callbacks are told afterwards
        // that data was discarded.
        db.execSQL("DROP TABLE IF EXISTS `shortcuts`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored first, then the tracker is set up on it, and only then do
        // callbacks run, so a callback already sees a tracked database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // In each column entry, the fourth argument is the position in the primary key. It is 1
        // for packageName and 0 for every other column, which means "not in the key". The third
        // argument is NOT NULL, which is false only for icon.
        final HashMap<String, TableInfo.Column> _columnsShortcuts = new HashMap<String, TableInfo.Column>(4);
        _columnsShortcuts.put("packageName", new TableInfo.Column("packageName", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcuts.put("label", new TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcuts.put("position", new TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsShortcuts.put("icon", new TableInfo.Column("icon", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShortcuts = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShortcuts = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShortcuts = new TableInfo("shortcuts", _columnsShortcuts, _foreignKeysShortcuts, _indicesShortcuts);
        // TableInfo.read describes the table as it is in the file. Any difference in columns, keys
        // or indices makes the result invalid. An example is an icon column declared NOT NULL.
        // Room reports the invalid result as an error when opening, using the expected and found
        // descriptions built here.
        final TableInfo _existingShortcuts = TableInfo.read(db, "shortcuts");
        if (!_infoShortcuts.equals(_existingShortcuts)) {
          return new RoomOpenHelper.ValidationResult(false, "shortcuts(com.qualarex.connect.data.ShortcutEntity).\n"
                  + " Expected:\n" + _infoShortcuts + "\n"
                  + " Found:\n" + _existingShortcuts);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "d53c25ad509da5071d301ad08dc151ec", "d53c25ad509da5071d301ad08dc151ec");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // The database has no FTS shadow tables and no views, so the tracker watches only shortcuts.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "shortcuts");
  }

  @Override
  public void clearAllTables() {
    // This call throws on the main thread, because the delete and the VACUUM below block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The transaction goes through the RoomDatabase wrapper, so ending it lets the invalidation
      // tracker see the delete.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `shortcuts`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run even if the delete failed. VACUUM is skipped while an outer
      // transaction is still open, because SQLite refuses to vacuum inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    // Room checks that each converter class listed for the DAO was supplied to the builder.
    _typeConvertersMap.put(ShortcutDao.class, ShortcutDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and no auto-migrations, so a version change relies on migrations
    // given to the builder, or on a destructive fallback.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public ShortcutDao shortcutDao() {
    // This fast path needs no lock once the DAO exists.
    if (_shortcutDao != null) {
      return _shortcutDao;
    }
    synchronized (this) {
      // The second check, made under the lock, stops two racing threads from each building a DAO.
      if (_shortcutDao == null) {
        _shortcutDao = new ShortcutDao_Impl(this);
      }
      return _shortcutDao;
    }
  }
}
