/*
 * Drives the memo screens of MainActivity end to end under Robolectric. Each test opens tab 4 and
 * adds memos through the add and save buttons, then checks both the RecyclerView rows and what
 * RealmManager.selectMemo reads back from storage. The private helpers fix the order of taps and
 * waits the screens need: saves finish off the main thread and only show up once the main looper
 * has run. Photo tests either put a bitmap straight into the body image view, or answer the camera
 * chooser with a JPEG carrying a chosen EXIF orientation. They then inspect the PNG in the image
 * directory or the pixels of the bitmap that is shown.
 */
package jp.garlaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;

import jp.garlaria.activityes.MainActivity;
import jp.garlaria.database.RealmManager;
import jp.garlaria.file.ImageFileManager;
import jp.garlaria.fragments.InsertMemoFragment;
import jp.garlaria.fragments.MemoListFragment;
import jp.garlaria.models.Memo;
import jp.garlaria.utils.DateUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

public class MemoTest extends AppTestBase {

    @Test
    public void addWithoutPhotoListsNewestFirst() {
        // Both memos are added without a photo, so no file is written and the thumbnail must stay
        // hidden.
        MainActivity activity = openMemoTab();
        addMemo(activity, "first", "body 1", null);
        addMemo(activity, "second", "body 2", null);

        // Row 0 holds the memo saved last, so the list runs newest first.
        assertEquals("second", rowText(activity, 0, R.id.title_text_view));
        assertEquals("first", rowText(activity, 1, R.id.title_text_view));
        // The list row shows the save date in DateUtils' string form, which for a memo saved just
        // now is today's date.
        assertEquals(DateUtils.convertToStringDate(DateUtils.getNowDate()), rowText(activity, 0, R.id.date_text_view));
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.thumbnail_image_view).getVisibility());
        // selectMemo returns memos in the same newest-first order as the list, so index 1 is the
        // memo added first.
        assertEquals("body 1", memos().get(1).getBody());
    }

    @Test
    public void addWithPhotoStoresThePngAndItsName() {
        MainActivity activity = openMemoTab();
        addMemo(activity, "photo", "body", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));

        String name = memos().get(0).getImageUrl();
        // The memo stores only a file name, not a path. For the first memo in an empty store it is
        // expected to begin with 1_, the id generateId hands out when the store is empty.
        assertTrue(name, name.startsWith("1_") && name.endsWith(".png"));
        // The full file is found by joining the app's image directory with the stored name.
        assertTrue(new File(ImageFileManager.getImageDirPath(activity), name).isFile());
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.thumbnail_image_view).getVisibility());
    }

    @Test
    public void tapOpensTheMemoToRead() {
        MainActivity activity = openMemoTab();
        addMemo(activity, "title", "body", null);

        row(activity, 0).performClick();
        // Tapping a row swaps the content container to InsertMemoFragment in read mode: the edit
        // button shows and the body field is disabled.
        waitFor(() -> content(activity) instanceof InsertMemoFragment);
        View view = content(activity).getView();
        assertEquals("メモ", ((TextView) activity.findViewById(R.id.toolbar_title_text_view)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memo_edit_button).getVisibility());
        assertEquals(DateUtils.convertToStringDate(memos().get(0).getSavedAt()), text(view, R.id.date_text_view));
        assertEquals("title", text(view, R.id.title_text_view));
        assertEquals("body", text(view, R.id.body_edit_text));
        assertFalse(view.findViewById(R.id.body_edit_text).isEnabled());

        // The drawer back button leaves read mode and brings the list back.
        activity.findViewById(R.id.drawer_back_button).performClick();
        waitFor(() -> content(activity) instanceof MemoListFragment);
    }

    @Test
    public void editSavesTheSameMemo() {
        MainActivity activity = openMemoTab();
        addMemo(activity, "old", "old body", null);
        // openUpdate ends with the screen in edit mode, where the title is an editable field
        // holding the saved title.
        openUpdate(activity);
        View view = content(activity).getView();
        assertEquals("old", text(view, R.id.title_edit_text));
        ((TextView) view.findViewById(R.id.title_edit_text)).setText("new");
        ((TextView) view.findViewById(R.id.body_edit_text)).setText("new body");

        // Saving from edit mode returns to read mode, which is why the wait is for the edit button
        // to reappear.
        activity.findViewById(R.id.memo_save_button).performClick();
        waitFor(() -> activity.findViewById(R.id.memo_edit_button).getVisibility() == View.VISIBLE);
        assertEquals("new", text(content(activity).getView(), R.id.title_text_view));
        // The back key from read mode goes back to the list. The wait also needs a row, since the
        // list is rebuilt from storage.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> content(activity) instanceof MemoListFragment && row(activity, 0) != null);
        // Still one memo: the save updated the record with the same id instead of inserting a
        // second one.
        assertEquals(1, memos().size());
        assertEquals("new", rowText(activity, 0, R.id.title_text_view));
        assertEquals("new body", memos().get(0).getBody());
    }

    @Test
    public void longPressInEditDeletesThePhotoAfterConfirmation() {
        MainActivity activity = openMemoTab();
        addMemo(activity, "photo", "body", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        File png = new File(ImageFileManager.getImageDirPath(activity), memos().get(0).getImageUrl());
        openUpdate(activity);
        ImageView image = content(activity).getView().findViewById(R.id.body_image_view);

        // The long press asks for confirmation before anything is deleted; idling lets the dialog
        // show.
        image.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("画像を削除してよろしいですか？", dialogMessage());
        // Declining leaves the PNG on disk.
        button(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(png.isFile());

        image.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming deletes the file and clears the memo's image name to the empty string, while
        // the memo itself is kept.
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(png.exists());
        assertEquals("", memos().get(0).getImageUrl());
    }

    @Test
    public void longPressInListDeletesTheMemoAndItsPhoto() {
        MainActivity activity = openMemoTab();
        addMemo(activity, "with photo", "body", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        addMemo(activity, "plain", "body", null);
        File dir = new File(ImageFileManager.getImageDirPath(activity));
        // Only the memo with a photo wrote a file into the image directory.
        assertEquals(1, dir.list().length);

        // Row 1 is the older memo, the one with the photo.
        row(activity, 1).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("削除してよろしいですか？", dialogMessage());
        button(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list is rebuilt after the delete, so the wait is for it to drop to one row.
        waitFor(() -> list(activity).getChildCount() == 1);
        assertEquals("plain", rowText(activity, 0, R.id.title_text_view));
        assertEquals(1, memos().size());
        // Deleting the memo also removed its PNG.
        assertEquals(0, dir.list().length);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // so that the matrix really moves the pixels
    public void pickedPhotoIsTurnedByItsExifOrientation() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Camera and media permissions are granted up front, so pressing the camera button leads
        // to the chooser that pick reads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        MainActivity activity = openMemoTab();
        activity.findViewById(R.id.memo_add_button).performClick();
        waitFor(() -> content(activity) instanceof InsertMemoFragment);
        ImageView image = content(activity).getView().findViewById(R.id.body_image_view);

        // A 60x40 photo with a red top-left corner, stored sideways: its EXIF orientation 6 says
        // to turn it 90° clockwise, which brings that corner to the top right.
        Bitmap source = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.WHITE);
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 12; y++) {
                source.setPixel(x, y, Color.RED);
            }
        }
        File jpeg = photo(app, source, "6");
        // First the camera, which writes to the chooser's EXTRA_OUTPUT and returns no data, then
        // the gallery, which returns the picked document's Uri.
        Intent camera = pick(activity, null, jpeg);
        // The chooser's inner intent is the image capture intent whose EXTRA_OUTPUT pick answered.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Turned 90°, the 60x40 photo becomes 40 wide and 60 high.
        assertUpright(activity, image, 40, 60);
        // The drawable is cleared so that the wait in assertUpright sees the next photo, not the
        // one already shown.
        image.setImageDrawable(null);
        pick(activity, Uri.parse("content://documents/picked.jpg"), jpeg);
        assertUpright(activity, image, 40, 60);
        // Orientation 2 is a mirror image: flipped back, the red corner is again at the top right.
        image.setImageDrawable(null);
        pick(activity, Uri.parse("content://documents/picked.jpg"), photo(app, source, "2"));
        // A mirror does not swap the sides, so the shown photo keeps its 60x40 proportions.
        assertUpright(activity, image, 60, 40);
    }

    /**
     * Writes the bitmap as a quality-100 JPEG and then rewrites its orientation tag in place.
     * Every call overwrites the same cache file, so the second photo replaces the first.
     */
    private static File photo(Application app, Bitmap source, String orientation) throws IOException {
        File jpeg = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            source.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
        exif.saveAttributes();
        return jpeg;
    }

    /** Presses the camera button and answers the chooser with the photo, at picked or else at the camera's output. */
    private static Intent pick(MainActivity activity, Uri picked, File photo) {
        activity.findViewById(R.id.camera_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The camera button starts a chooser for a result; its EXTRA_INTENT carries the camera
        // intent and its output Uri.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent camera = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The camera answer carries no data, so the app reads the photo from the EXTRA_OUTPUT Uri;
        // a gallery answer names its own Uri. Whichever Uri is read must be served by the content
        // resolver.
        Uri uri = picked != null ? picked : camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The supplier opens a new stream on each call, so the app may read the photo more than
        // once.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(photo);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The result data tells the two sources apart: null for the camera, an Intent holding the
        // picked Uri for the gallery.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked == null ? null : new Intent().setData(picked));
        return camera;
    }

    /** The photo is shown upright, wide x high scaled to the display width, its red corner at the top right. */
    private static void assertUpright(MainActivity activity, ImageView image, int wide, int high) {
        waitFor(() -> image.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        assertEquals(width, shown.getWidth());
        assertEquals(width * high / wide, shown.getHeight());
        int top = shown.getHeight() / 10;
        assertEquals(Color.RED, nearest(shown.getPixel(width - width / 10, top)));
        assertEquals(Color.WHITE, nearest(shown.getPixel(width / 10, top)));
        assertEquals(Color.WHITE, nearest(shown.getPixel(width - width / 10, shown.getHeight() - top)));
    }

    /** JPEG shifts colours a little; this names the one of red and white that a pixel is. */
    private static int nearest(int pixel) {
        // Red has almost no green and white has nearly full green, so a green value above 128
        // decides white.
        return Color.green(pixel) > 128 ? Color.WHITE : Color.RED;
    }

    @Test
    public void generateIdIsOneWhenEmptyThenMaxPlusOne() {
        // An empty store yields id 1.
        RealmManager manager = new RealmManager(RuntimeEnvironment.getApplication());
        assertEquals(1, (int) manager.generateId());
        // Ids 3 and 7 leave gaps below them, yet the next id is 7 + 1 = 8: generateId takes the
        // highest id plus one and does not fill gaps.
        manager.insertOrUpdateMemo(new Memo(3, "a", "", "", DateUtils.getNowDate()));
        manager.insertOrUpdateMemo(new Memo(7, "b", "", "", DateUtils.getNowDate()));
        // The inserts land asynchronously, so the id is read only once both memos can be seen.
        waitFor(() -> manager.selectMemo().size() == 2);
        assertEquals(8, (int) manager.generateId());
    }

    /**
     * Tab index 4 opens the memo list in the content container.
     */
    private MainActivity openMemoTab() {
        MainActivity activity = launchMain().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        waitFor(() -> content(activity) instanceof MemoListFragment);
        return activity;
    }

    /** Adds a memo through the add and save buttons and waits until the list shows it. */
    private void addMemo(MainActivity activity, String title, String body, Bitmap photo) {
        // The count before the save is how both waits below know the new memo has arrived.
        int before = memos().size();
        activity.findViewById(R.id.memo_add_button).performClick();
        waitFor(() -> content(activity) instanceof InsertMemoFragment);
        View view = content(activity).getView();
        ((TextView) view.findViewById(R.id.title_edit_text)).setText(title);
        ((TextView) view.findViewById(R.id.body_edit_text)).setText(body);
        if (photo != null) {
            ((ImageView) view.findViewById(R.id.body_image_view)).setImageBitmap(photo);
        }
        activity.findViewById(R.id.memo_save_button).performClick();
        // On a device the background write lands long before the list is built again; here the
        // main looper waits for it. With a photo the write starts when the file-save result reaches
        // the main thread, which also closes the progress dialog.
        long end = System.currentTimeMillis() + 15000;
        // Storage is polled directly. After 15 s the loop simply ends, and the waitFor below then
        // reports the failure.
        while (memos().size() == before && System.currentTimeMillis() < end) {
            Dialog progress = ShadowDialog.getLatestDialog();
            if (photo != null && progress != null && progress.isShowing()) {
                // Tasks are run one at a time, only while a photo save's progress dialog is
                // showing.
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
            SystemClock.sleep(5);
        }
        // Storage now holds the memo, but the list is rebuilt separately, so the wait is for one
        // more row than before.
        waitFor(() -> content(activity) instanceof MemoListFragment && list(activity).getChildCount() == before + 1);
    }

    /** Opens the newest memo to read, then presses edit. */
    private void openUpdate(MainActivity activity) {
        // Tapping row 0 opens the newest memo in read mode; the visible edit button shows that
        // mode has been reached.
        row(activity, 0).performClick();
        waitFor(() -> activity.findViewById(R.id.memo_edit_button).getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.memo_edit_button).performClick();
        // Edit mode is recognised by the toolbar title changing to the edit title.
        waitFor(() -> "メモ編集".contentEquals(((TextView) activity.findViewById(R.id.toolbar_title_text_view)).getText()));
    }

    private static Fragment content(MainActivity activity) {
        // Reads the fragment in the main content container, unlike visibleFragment in the base
        // class, which scans every fragment for a visible one.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_fragment_main);
    }

    private static RecyclerView list(MainActivity activity) {
        return content(activity).getView().findViewById(R.id.memo_recycler_view);
    }

    private static View row(MainActivity activity, int position) {
        // getChildAt counts only the rows laid out, and returns null past the last one.
        return list(activity).getChildAt(position);
    }

    private static String rowText(MainActivity activity, int position, int id) {
        return text(row(activity, position), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static List<Memo> memos() {
        // A new RealmManager each call reads straight from storage, independent of what the list
        // shows.
        return new RealmManager(RuntimeEnvironment.getApplication()).selectMemo();
    }

    private static Button button(int which) {
        // Takes the button from whichever dialog was shown last, so the confirmation must be the
        // latest dialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }
}
