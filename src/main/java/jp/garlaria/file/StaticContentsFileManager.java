/*
 * Keeps downloaded static web content on internal storage and builds paths into it. A zip stream
 * is copied to a temporary file and extracted by UnZip into a JiyukukanStaticContents folder under
 * the files directory. The temporary file is then removed, and all of this runs on the IO
 * scheduler. The path builders add a subfolder taken from the stored SharedPreferences value with
 * its last extension removed. getAssetsContentsPath gives a bundled asset page for use when
 * nothing is stored.
 */
package jp.garlaria.file;

import android.content.Context;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import jp.garlaria.utils.SharedPreferencesUtils;

import org.apache.commons.lang3.StringUtils;

public class StaticContentsFileManager {

    private final static String STATIC_CONTENTS_PATH = "JiyukukanStaticContents";

    /**
     * 静的コンテンツの保存パス取得する
     *
     * @param context app_context
     * @return 静的コンテンツの保存パス
     */
    public static String getStaticContentsDirPath(Context context) {
        // The path ends with a separator; the builders below append the content folder name to it.
        return context.getFilesDir().getPath() + File.separator + STATIC_CONTENTS_PATH + File.separator;
    }

    /**
     * ローカルストレージに保存された静的コンテンツへのファイルパス
     * @param context app_context
     * @param filePath file名と、これより下のファイルパス
     *
     */
    public static String getStaticContentsPath(Context context, String filePath) {
        // The stored value is treated as a file name, and everything before its last dot becomes
        // the subfolder: "abc.zip" gives "abc". A blank value is used as it is.
        String folderName = SharedPreferencesUtils.loadContentsTimesSP(context);
        if (StringUtils.isNotBlank(folderName)) {
            folderName = folderName.substring(0, folderName.lastIndexOf("."));
        }
        return "file://" + getStaticContentsDirPath(context)
                + File.separator + folderName + File.separator + filePath;
    }

    /**
     * ローカルストレージに保存された静的コンテンツへのファイルの完全パスを "file://" を付けずに取得
     *
     * @param context app_context
     * @param filePath file名と、これより下のファイルパス
     */
    public static String getStaticContentsPathNone(Context context, String filePath) {
        String folderName = SharedPreferencesUtils.loadContentsTimesSP(context);
        if (StringUtils.isNotBlank(folderName)) {
            folderName = folderName.substring(0, folderName.lastIndexOf("."));
        }
        // Builds the same path as getStaticContentsPath, but without the scheme, for plain File
        // access.
        return getStaticContentsDirPath(context)
                + File.separator + folderName + File.separator + filePath;
    }

    /**
     *  ローカルに何も保存されていない状態の際に、デフォルトのコンテンツを取得
     */
    public static String getAssetsContentsPath() {
        // Fixed page inside the app's bundled assets.
        return "file:///android_asset/" + "20191126_01" + "/index.html";
    }

    /**
     * 静的コンテンツをローカルストレージに保存する
     *
     * @param context app_context
     * @param file 保存したいzipファイルのinputStream
     * @return 保存成功 true
     */
    public static Observable<Boolean> saveStaticContentsLocalStorage(final Context context, final InputStream file) {
        return Observable.create(new ObservableOnSubscribe<Boolean>() {

            @Override
            public void subscribe(ObservableEmitter<Boolean> e) throws Exception {
                try {
                    // The name matters: UnZip takes the output folder name from this file name by
                    // dropping ".zip".
                    File temporaryFile = new File(context.getFilesDir().getPath(), STATIC_CONTENTS_PATH + ".zip");

                    FileOutputStream outputStream = new FileOutputStream(temporaryFile);

                    byte[] buffer = new byte[4096];
                    int len;
                    // Copies the stream in 4 KB chunks until read returns no more bytes.
                    while ((len = file.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, len);
                    }

                    outputStream.flush();
                    outputStream.close();
                    // The caller's stream is closed here on this success path.
                    file.close();

                    // Extraction first deletes the previous JiyukukanStaticContents folder, so its
                    // old contents are replaced. A failed extraction is a failed save.
                    if (!UnZip.extract(temporaryFile.getPath(), context.getFilesDir().toString())) {
                        throw new IOException("Contents could not be extracted");
                    }

                    // The temporary zip is removed only after a successful extraction; a thrown
                    // exception skips this line.
                    temporaryFile.delete();

                    e.onNext(true);
                    e.onComplete();
                } catch (Exception exception) {
                    exception.printStackTrace();
                    // Subscribers receive false and then the error.
                    e.onNext(false);
                    e.onError(exception);
                    e.onComplete();
                }
            }
        }).subscribeOn(Schedulers.io());
    }

}
