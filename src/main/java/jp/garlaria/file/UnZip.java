/*
 * Extracts a zip archive into a folder inside outputDirPath, named after the archive file without
 * its extension. Any existing folder of that name is deleted recursively first, so afterwards it
 * holds only the new archive's entries. Directory entries are created, file entries are copied
 * through 4 KB buffers, and entries that resolve outside the folder are skipped. Any exception
 * while opening or copying returns false; otherwise the result is true.
 */
package jp.garlaria.file;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnZip {

    public static boolean extract(String filePath, String outputDirPath ) {
        File baseFile = new File(filePath );
        Log.d("UnZip baseFile ", baseFile.getPath());
        // For example, ".../JiyukukanStaticContents.zip" gives a folder "JiyukukanStaticContents"
        // under outputDirPath.
        File file = new File(outputDirPath, baseFile.getName().substring(0, baseFile.getName().lastIndexOf(".")));
        // Deleting before mkdir stops stale files from a previous extraction surviving. A failed
        // mkdir is only logged, and extraction goes on.
        delete(file);
        if (!file.mkdir()) {
            Log.d("UnZip baseFile ", "Couldn't create directory because directory with the same name exists.:" + file);
        }

        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(filePath);
            Enumeration entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                Log.d("UnZip ファイル名: ", entry.getName());

                File output = new File(outputDirPath);

                // Entry names are relative to the target folder: "css/a.css" goes to
                // outputDirPath/<folder>/css/a.css.
                File entryDestination = new File(output.getAbsolutePath() + "/" + file.getName(), entry.getName());

                // 展開先フォルダの外を指すエントリは書き出さない
                String destinationRoot = new File(output.getAbsolutePath() + "/" + file.getName()).getCanonicalPath();
                // Canonical paths resolve ".." and links. The trailing separator also stops a
                // sibling folder whose name merely starts with the same text from passing the
                // prefix check.
                if (!entryDestination.getCanonicalPath().startsWith(destinationRoot + File.separator)) {
                    continue;
                }

                if (entry.isDirectory()) {
                    // This uses mkdir rather than mkdirs, because the parents of file entries are
                    // created separately below.
                    entryDestination.mkdir();
                } else {
                    BufferedInputStream bufferInputStream = null;
                    BufferedOutputStream bufferOutputStream = null;
                    try {
                        // 解凍対象を読み込むための BufferInputStream を生成
                        bufferInputStream = new BufferedInputStream(zipFile.getInputStream(entry));

                        // 読み込んだ内容を ZIP ヘッダの情報を元に生成したファイル（ディレクトリ）パスへと書き出すための
                        // BufferOutputStream を生成

                        if (!entryDestination.getParentFile().exists()) {
                            // An archive may list a file before its folder entry, or have no
                            // folder entry at all, so the parents are created here.
                            entryDestination.getParentFile().mkdirs();
                        }
                        bufferOutputStream = new BufferedOutputStream(
                                new FileOutputStream(entryDestination));

                        // ZipFile から読み込んだ解凍対象のデータを書き出して行く
                        byte[] b = new byte[4096];
                        int readByte;
                        // read returns -1 at the end of the entry; each chunk is written with its
                        // actual length.
                        while ((readByte = bufferInputStream.read(b)) != -1) {
                            bufferOutputStream.write(b, 0, readByte);
                        }
                        bufferOutputStream.flush();
                    } finally {
                        // Close failures are ignored, while a failure during copying or the final
                        // flush still reaches the outer catch and returns false.
                        if (bufferOutputStream != null)
                            try {
                                bufferOutputStream.close();
                            } catch (Exception e) {
                            }
                        if (bufferInputStream != null)
                            try {
                                bufferInputStream.close();
                            } catch (Exception e) {
                            }
                    }
                }
            }
        } catch (Exception ex) {
            Log.d("UnZip エラー: ", ex.toString());
            return false;
        } finally {
            // The archive is closed on every path, including after returning false.
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (Exception ex) {
                }
            }
        }
        return true;

    }

    /**
     * Deletes recursively, children first, because File.delete does not remove a non-empty
     * directory.
     */
    private static void delete(File target) {
        if (!target.exists()) {
            return;
        } else if (target.isFile()) {
            target.delete();
        } else if (target.isDirectory()) {
            File[] files = target.listFiles();

            for (int i = 0; i < files.length; i++) {
                delete(files[i]);
            }

            target.delete();
        }
    }

}
