/*
 * Stores memo images as PNG files in one folder under the app's internal files directory, each
 * named with its memo id as a prefix. Saving runs on the IO scheduler: it creates the folder if
 * needed, removes any file with the same id prefix, then writes the bitmap. Deleting uses the same
 * prefix match. Both paths rely on names of the form id_suffix.png as produced by
 * generateImageFileName.
 */
package jp.garlaria.file;

import android.content.Context;
import android.graphics.Bitmap;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;

import jp.garlaria.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

public class ImageFileManager {

    private static final String IMAGE_PATH = "JiyukukanMemoImage";
    private static final String SLASH = "/";

    /**
     * メモID と 保存の日付で、ファイル保存名を生成する
     *
     * @param id メモID
     * @return ファイル保存名
     */
    public static String generateImageFileName(Integer id) {
        // The id comes first and is followed by an underscore, because cleanFolder treats the text
        // before the first underscore as the memo id. For example, id 12 gives "12_" + the date
        // string + ".png".
        return id + "_" + DateUtils.getNowDateString() + ".png";
    }

    /**
     * 画像の保存パス取得する
     *
     * @param context app_context
     * @return 画像の保存パス
     */
    public static String getImageDirPath(Context context) {
        // The path ends with a slash so a file name can be appended directly.
        return context.getFilesDir().getPath() + SLASH + IMAGE_PATH + SLASH;
    }

    /**
     * ローカルストレージの画像を削除
     *
     * @param context      app_context
     * @param deletePathId 削除したい画像が所属するメモのID
     */
    public static void deleteBitmapLocalStorage(Context context, String deletePathId) {
        // Nothing is done if the folder was never created or the id is blank.
        File directory = new File(getImageDirPath(context));
        if (!directory.exists()) {
            return;
        }
        if (StringUtils.isBlank(deletePathId)) {
            return;
        }
        // deletePathId may be a bare id or a full file name; only the part before the first
        // underscore is used.
        ImageFileManager.cleanFolder(directory, deletePathId);
    }

    /**
     * bitmapをローカルストレージに保存する
     *
     * @param bitmap   ローカルストレージに保存したい画像
     * @param fileName 保存するファイルの名称
     * @return 保存成功 true
     */
    public static Observable<Boolean> saveBitmapLocalStorage(final Context context,
                                                             final Bitmap bitmap,
                                                             final String fileName) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {

            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                File directory = new File(ImageFileManager.getImageDirPath(context));

                if (!directory.exists()) {
                    directory.mkdirs();
                }

                // Removes the memo's earlier image before writing, so each memo keeps one file.
                // For example, saving "5_b.png" deletes "5_a.png".
                cleanFolder(directory, fileName);

                File file = new File(directory, fileName);

                try (FileOutputStream outputStream = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality value 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                    outputStream.flush();
                    outputStream.close();
                    e.onNext(true);
                    e.onComplete();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Subscribers receive false and then the error. The onComplete after onError
                    // has no effect, because the stream is already terminated.
                    e.onNext(false);
                    e.onError(exception);
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

    /**
     * 削除したいファイルパスのIDと同じものをフォルダから検索して削除する
     *
     * @param directory    フォルダのファイル
     * @param deletePathId 削除したい画像が所属するメモのID
     */
    private static void cleanFolder(File directory, String deletePathId) {
        if (StringUtils.isBlank(deletePathId)) {
            return;
        }
        // For example, "12_x.png" gives id "12", which matches files starting with "12_". Because
        // of the underscore, "120_y.png" is not touched.
        String[] splitInfo = deletePathId.split("_");
        String id = splitInfo[0];
        File[] files = directory.listFiles();
        for (File file : files) {
            // Only plain files are deleted; subfolders are left in place.
            if (file.isFile() && file.getName().startsWith(id + "_")) {
                file.delete();
            }
        }
    }

}
