/*
 * Stores app shortcuts in the shortcuts table through the Room library. Each row is addressed by
 * package name and holds a label, a sort position and an optional icon blob. Write methods are
 * suspend functions that hand a Callable to CoroutinesRoom, which runs it away from the caller and
 * resumes the continuation; each Callable wraps its statement in an explicit database transaction.
 * Reads come two ways: a Flow that re-queries whenever the table changes, and a one-shot list of
 * rows still lacking an icon. The adapters and prepared statements are built once in the
 * constructor and shared by every later call.
 */
package com.qualarex.connect.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.Flow;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ShortcutDao_Impl implements ShortcutDao {
  private final RoomDatabase db;

  // Compiled once and reused for every upsert. Because the SQL is INSERT OR REPLACE, upserting an
  // existing shortcut overwrites its label, position and icon together.
  private final EntityInsertionAdapter<ShortcutEntity> __insertionAdapterOfShortcutEntity;

  private final EntityDeletionOrUpdateAdapter<ShortcutEntity> __deletionAdapterOfShortcutEntity;

  // Each SharedSQLiteStatement hands out one reusable compiled statement. Every acquire must be
  // paired with a release, which the update methods do in their outer finally.
  private final SharedSQLiteStatement __preparedStmtOfUpdateIcon;

  private final SharedSQLiteStatement __preparedStmtOfUpdateLabel;

  private final SharedSQLiteStatement __preparedStmtOfUpdatePosition;

  public ShortcutDao_Impl(@NonNull final RoomDatabase db) {
    this.db = db;
    this.__insertionAdapterOfShortcutEntity = new EntityInsertionAdapter<ShortcutEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE deletes the clashing row before inserting. The replacement can therefore get
        // a new rowid and sort behind other shortcuts with the same position in observeAll.
        return "INSERT OR REPLACE INTO `shortcuts` (`packageName`,`label`,`position`,`icon`) VALUES (?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShortcutEntity entity) {
        statement.bindString(1, entity.getPackageName());
        statement.bindString(2, entity.getLabel());
        statement.bindLong(3, entity.getPosition());
        // A missing icon is stored as SQL NULL rather than an empty blob, and
        // identifiersWithoutIcon searches for exactly that.
        if (entity.getIcon() == null) {
          statement.bindNull(4);
        } else {
          statement.bindBlob(4, entity.getIcon());
        }
      }
    };
    this.__deletionAdapterOfShortcutEntity = new EntityDeletionOrUpdateAdapter<ShortcutEntity>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // Only packageName is bound, so the label, position and icon of the passed entity play no
        // part. When no row matches, nothing is deleted.
        return "DELETE FROM `shortcuts` WHERE `packageName` = ?";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final ShortcutEntity entity) {
        statement.bindString(1, entity.getPackageName());
      }
    };
    this.__preparedStmtOfUpdateIcon = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE shortcuts SET icon = ? WHERE packageName = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateLabel = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE shortcuts SET label = ? WHERE packageName = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePosition = new SharedSQLiteStatement(db) {
      @Override
      @NonNull
      public String createQuery() {
        final String _query = "UPDATE shortcuts SET position = ? WHERE packageName = ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final ShortcutEntity entity, final Continuation<? super Unit> $completion) {
    // The true flag runs the work in Room's transaction context. The explicit begin and end commit
    // only after the insert returns, so an exception rolls it back.
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          __insertionAdapterOfShortcutEntity.insert(entity);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object upsertAll(final List<ShortcutEntity> entities,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // The whole list is written inside one transaction, so a failure on any element also
          // undoes the rows written before it. An empty list commits with no change.
          __insertionAdapterOfShortcutEntity.insert(entities);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object delete(final ShortcutEntity entity, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        db.beginTransaction();
        try {
          // handle returns the number of rows deleted, and that count is discarded here.
          __deletionAdapterOfShortcutEntity.handle(entity);
          db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object updateIcon(final String identifier, final byte[] icon,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // Binding happens before the try. Once the statement reaches the try, the outer finally
        // returns it to the shared holder whether the update succeeds or throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateIcon.acquire();
        int _argIndex = 1;
        // Passing null clears the icon, which puts the shortcut back into the result of
        // identifiersWithoutIcon.
        if (icon == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindBlob(_argIndex, icon);
        }
        _argIndex = 2;
        _stmt.bindString(_argIndex, identifier);
        try {
          db.beginTransaction();
          try {
            // An identifier that matches no row updates zero rows, and the call still completes
            // normally without signalling this.
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateIcon.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updateLabel(final String identifier, final String label,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateLabel.acquire();
        int _argIndex = 1;
        _stmt.bindString(_argIndex, label);
        _argIndex = 2;
        _stmt.bindString(_argIndex, identifier);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdateLabel.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object updatePosition(final String identifier, final int position,
      final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePosition.acquire();
        int _argIndex = 1;
        // Other rows are not renumbered. Moving shortcut A to position 2 while B already holds 2
        // leaves both rows at 2, and observeAll then orders them by rowid.
        _stmt.bindLong(_argIndex, position);
        _argIndex = 2;
        _stmt.bindString(_argIndex, identifier);
        try {
          db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            db.endTransaction();
          }
        } finally {
          __preparedStmtOfUpdatePosition.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Flow<List<ShortcutEntity>> observeAll() {
    // Rows with equal position keep the order they were added in (rowid), as the DAO declares.
    final String _sql = "SELECT * FROM shortcuts ORDER BY position, rowid";
    // The query takes zero bind arguments. It lives as long as the Flow and is released only in
    // finalize, because every table change runs it again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // false means reads use no transaction. Naming shortcuts as the observed table makes the Flow
    // emit a fresh list after each committed write to that table.
    return CoroutinesRoom.createFlow(db, false, new String[] {"shortcuts"}, new Callable<List<ShortcutEntity>>() {
      @Override
      @NonNull
      public List<ShortcutEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Columns are found by name, so SELECT * still works if column order changes. A missing
          // column throws instead of returning wrong data.
          final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(_cursor, "packageName");
          final int _cursorIndexOfLabel = CursorUtil.getColumnIndexOrThrow(_cursor, "label");
          final int _cursorIndexOfPosition = CursorUtil.getColumnIndexOrThrow(_cursor, "position");
          final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
          // Capacity is taken from the row count to avoid regrowth. An empty table gives an empty
          // list, not null.
          final List<ShortcutEntity> _result = new ArrayList<ShortcutEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final ShortcutEntity _item;
            final String _tmpPackageName;
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
            final String _tmpLabel;
            _tmpLabel = _cursor.getString(_cursorIndexOfLabel);
            final int _tmpPosition;
            _tmpPosition = _cursor.getInt(_cursorIndexOfPosition);
            final byte[] _tmpIcon;
            // NULL icons come back as a null array, matching how the insertion adapter binds them.
            if (_cursor.isNull(_cursorIndexOfIcon)) {
              _tmpIcon = null;
            } else {
              _tmpIcon = _cursor.getBlob(_cursorIndexOfIcon);
            }
            _item = new ShortcutEntity(_tmpPackageName,_tmpLabel,_tmpPosition,_tmpIcon);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Object identifiersWithoutIcon(
      final Continuation<? super List<String>> $completion) {
    final String _sql = "SELECT packageName FROM shortcuts WHERE icon IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The cancellation signal lets a cancelled coroutine abort the query while it is running.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(db, false, _cancellationSignal, new Callable<List<String>>() {
      @Override
      @NonNull
      public List<String> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final List<String> _result = new ArrayList<String>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final String _item;
            // Column 0 is packageName, the only column selected.
            _item = _cursor.getString(0);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // Unlike observeAll, this query runs once, so its statement is released right after the
          // cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // No type converters are needed, because every column maps directly to a String, an int or a
    // byte array.
    return Collections.emptyList();
  }
}
