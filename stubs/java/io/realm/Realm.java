// Stand-in for Realm's io.realm.Realm: an in-process object store kept in a file; the real library
// needs a Gradle bytecode transformer and Android native libraries.
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The store lives in the files directory given to init ("default.realm"). Stored objects are the
 * objects handed to copyToRealmOrUpdate, so later changes to them are seen by every query; each
 * commit writes the whole store to the file.
 */
public class Realm {

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }

    // One background thread, so asynchronous transactions run in the order they were asked for.
    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "realm-async");
        thread.setDaemon(true);
        return thread;
    });

    private static RealmStore defaultStore;

    private final RealmStore store;
    private boolean inTransaction;
    private boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    /** Opens the store of this app's files directory; calling it again for the same directory keeps the data. */
    public static synchronized void init(Context context) {
        File dir = context.getFilesDir();
        if (defaultStore == null || !defaultStore.getDir().equals(dir)) {
            defaultStore = new RealmStore(dir);
        }
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultStore == null) {
            throw new IllegalStateException("Call Realm.init(Context) before Realm.getDefaultInstance()");
        }
        return new Realm(defaultStore);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public void beginTransaction() {
        checkOpen();
        if (inTransaction) {
            throw new IllegalStateException("This Realm is already in a write transaction");
        }
        inTransaction = true;
    }

    public void commitTransaction() {
        checkInTransaction();
        inTransaction = false;
        store.save();
    }

    /**
     * Ends the write transaction without writing the store to its file. Unlike Realm, changes made
     * through setters of stored objects stay in memory, since the stand-in keeps no copies of them.
     */
    public void cancelTransaction() {
        checkInTransaction();
        inTransaction = false;
    }

    /** Stores the object, replacing any stored object of its class with the same primary key. */
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkInTransaction();
        store.put(object);
        return object;
    }

    /**
     * Runs the transaction on a background thread, then calls onSuccess or onError on this
     * thread's Looper. A transaction that throws changes nothing.
     */
    public void executeTransactionAsync(final Transaction transaction,
                                       final Transaction.OnSuccess onSuccess,
                                       final Transaction.OnError onError) {
        checkOpen();
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("executeTransactionAsync needs a thread with a Looper");
        }
        final Handler handler = new Handler(looper);
        final RealmStore target = store;
        ASYNC.execute(() -> {
            Throwable failure = null;
            synchronized (target) {
                Map<Class<?>, LinkedHashMap<Object, RealmObject>> before = target.snapshot();
                Realm realm = new Realm(target);
                try {
                    realm.beginTransaction();
                    transaction.execute(realm);
                    realm.commitTransaction();
                } catch (Throwable e) {
                    target.restore(before);
                    failure = e;
                } finally {
                    realm.close();
                }
            }
            final Throwable error = failure;
            handler.post(() -> {
                if (error == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(error);
                }
            });
        });
    }

    public void close() {
        closed = true;
    }

    RealmStore getStore() {
        return store;
    }

    void checkInTransaction() {
        checkOpen();
        if (!inTransaction) {
            throw new IllegalStateException("Changing a Realm is only allowed inside a write transaction");
        }
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }
}
