/*
 * Wraps Realm access for Memo and Popup records. The constructor initialises Realm, and after that
 * each method opens the default instance itself. Memo ids come from the current maximum id, and
 * memos are written and deleted in asynchronous transactions. The memo list is read sorted by
 * savedAt descending, which is the same order deleteMemo uses to resolve a position. Popups are
 * stored asynchronously and looked up by popupScheduleId to tell whether one is already stored.
 */
package jp.garlaria.database;

import android.content.Context;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import jp.garlaria.models.Memo;
import jp.garlaria.models.Popup;

public class RealmManager {

    public RealmManager(Context context) {
        // Realm.init has to run before any getDefaultInstance call, so a RealmManager must be
        // constructed before these methods are used, including the static deleteMemo.
        Realm.init(context.getApplicationContext());
    }

    /**
     * IDを取得
     *
     * @return 現在のid の最大値　+1
     */
    public Integer generateId() {
        Realm realm = Realm.getDefaultInstance();
        // max gives null when no Memo rows exist, which is handled below.
        Number currentNumber = realm.where(Memo.class).max("id");
        Integer nextID;
        // An empty table gives 1; with ids 3 and 7 stored, the max is 7 and the next id is 8.
        if (currentNumber == null) {
            nextID = 1;
        } else {
            nextID = currentNumber.intValue() + 1;
        }
        realm.close();
        return nextID;
    }

    /**
     * データを追加・アップデートする
     *
     * @param entity この引数で渡したidのデータをアップデート、または追加
     */
    public void insertOrUpdateMemo(final Memo entity) {
        Realm realm = Realm.getDefaultInstance();
        // copyToRealmOrUpdate matches on the Memo primary key, so an existing id is overwritten
        // and a new id is inserted; the outcome is only logged.
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(entity);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                Log.d("insertOrUpdateMemo", "insertOrUpdateMemo トランザクション成功 ");
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                Log.d("insertOrUpdateMemo", "insertOrUpdateMemo トランザクション失敗 = " + error.getMessage());
            }
        });
        realm.close();
    }

    /**
     * データを取得
     *
     * @return 日時降順で Memoリスト を取得
     */
    public RealmResults<Memo> selectMemo() {
        Realm realm = Realm.getDefaultInstance();
        // Newest first. deleteMemo sorts the same way, so a position taken from this list points
        // at the same row.
        return realm.where(Memo.class).findAll().sort("savedAt", Sort.DESCENDING);
    }

    /**
     * 日時降順をして position で指定したものを削除する
     *
     * @param position 削除したい ドキュメントがある列番号
     */
    public static void deleteMemo(final int position,
                                  final Realm.Transaction.OnSuccess onSuccess,
                                  final Realm.Transaction.OnError onError) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // position indexes this newest-first ordering, which is queried again on the
                // background thread, so it must match what the caller displayed.
                realm.where(Memo.class).findAll().sort("savedAt", Sort.DESCENDING).deleteFromRealm(position);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                // Both callbacks are optional; a null one is skipped.
                if (onSuccess != null) {
                    onSuccess.onSuccess();
                }
                // The outer instance stays open until the async transaction reports back, then it
                // is closed here or in onError.
                realm.close();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (onError != null) {
                    onError.onError(error);
                }
                realm.close();
            }
        });
    }

    /**
     * 受信したポップアップをrealmに登録する
     *
     * @param popup 受信したポップアップ
     */
    public void registerPopup(final Popup popup,
                              final Realm.Transaction.OnSuccess onSuccess,
                              final Realm.Transaction.OnError onError) {
        final Realm realm = Realm.getDefaultInstance();
        realm.executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // This is an upsert by the Popup primary key, so receiving the same popup again
                // overwrites the stored copy.
                realm.copyToRealmOrUpdate(popup);
            }
        }, new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                if (onSuccess != null) {
                    onSuccess.onSuccess();
                }
                realm.close();
            }
        }, new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                if (onError != null) {
                    onError.onError(error);
                }
                realm.close();
            }
        });
    }

    /**
     * 受信した事のあるポップアップかを判別し、
     * その判別ポップアップを表示出来るかを返す
     *
     * @param popupId popupApiで取得したpopupのid
     * <p>
     * @return 表示出来る場合 true
     *
     */
    public boolean isPopupReceived(String popupId) {
        Realm realm = Realm.getDefaultInstance();

        // True when no stored Popup has this popupScheduleId, meaning it can still be shown; false
        // once registerPopup has stored it.
        boolean isNew = realm.where(Popup.class)
                .equalTo("popupScheduleId", popupId)
                .findFirst() == null;
        realm.close();
        return isNew;
    }
}
