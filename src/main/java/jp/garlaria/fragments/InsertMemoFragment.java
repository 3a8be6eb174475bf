/*
 * Shows a single memo in one of three modes chosen by MemoViewType. NEW creates a Memo with a
 * fresh id, READ displays a saved memo with editing disabled, and UPDATE fills editable fields and
 * lets the user attach or delete an image. changedView sets up the views for the current mode: NEW
 * and READ run it on every resume, UPDATE runs it once in onActivityCreated. The camera button
 * checks permissions, then opens a chooser offering camera capture into a prepared MediaStore row
 * or a gallery pick. The chosen image is decoded, turned according to its EXIF orientation, scaled
 * to the screen width and displayed. In UPDATE mode, a long press on the image asks for
 * confirmation and then deletes the image file and clears the memo's image URL in Realm.
 */
package jp.garlaria.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import io.realm.Realm;

import java.io.File;
import java.io.InputStream;
import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.consts.MemoViewType;
import jp.garlaria.consts.PageType;
import jp.garlaria.database.RealmManager;
import jp.garlaria.file.ImageFileManager;
import jp.garlaria.models.Memo;
import jp.garlaria.utils.DateUtils;
import jp.garlaria.utils.KeyboardUtils;
import jp.garlaria.view.CustomDialogFragment;

import org.apache.commons.lang3.StringUtils;

public class InsertMemoFragment extends BaseFragment implements CustomDialogFragment.OnCustomDialogListener {

    private static final int REQUEST_CHOOSER = 1000;
    private static final int MY_CAMERA_REQUEST_CODE = 999;
    private static final int IMAGE_DELETE_DIALOG_CODE = 111;

    /**
     * The memo being shown or edited. newInstance supplies it for READ and UPDATE, and changedView
     * replaces it with a new Memo in NEW mode.
     */
    private Memo mEntity;
    private MemoViewType mType;
    private RelativeLayout mMainContents;
    private LinearLayout mTitleContents;
    private LinearLayout mBodyContents;
    private TextView mDateTextView;
    private TextView mTitleTextView;
    private EditText mTitleEditText;
    private RelativeLayout mBorder;
    private EditText mBodyEditText;
    private ImageView mBodyImageView;
    private RelativeLayout mFooterContents;
    /**
     * The MediaStore row created in showGallery as the camera's output target. The chooser result
     * callback deletes it whenever it is not the image that ends up being used.
     */
    private Uri mUri;

    public void setEntity(Memo mEntity) {
        this.mEntity = mEntity;
    }

    public Memo getEntity() {
        return mEntity;
    }

    public void setType(MemoViewType mType) {
        this.mType = mType;
    }

    /**
     * Mode and memo are set directly on the instance rather than in the arguments bundle. A null
     * entity is skipped, which is the NEW case, where changedView creates the Memo.
     */
    public static InsertMemoFragment newInstance(Memo entity, MemoViewType type) {
        InsertMemoFragment fragment = new InsertMemoFragment();
        fragment.setType(type);
        if (entity != null) {
            fragment.setEntity(entity);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_insert_memo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupView(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // UPDATE fills the fields only here, not on resume. Resuming after the camera chooser
        // therefore does not overwrite typed text or the newly shown image with the saved memo.
        if (MemoViewType.UPDATE == mType) {
            changedView();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCommonFragmentListener != null) {
            mCommonFragmentListener.fragmentListener(this, mType.getTitle());
            // The analytics screen event is sent only when a host listener is attached.
            new AnalyticsApplication().sendGAScreen(getActivity(), PageType.MEMO.getName());
        }
        // In NEW mode this runs on every resume, so each resume creates a new Memo with a freshly
        // generated id.
        if (MemoViewType.NEW == mType || MemoViewType.READ == mType) {
            changedView();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Hides the soft keyboard whenever the fragment stops, so it does not stay open over the
        // next screen.
        KeyboardUtils.hide(getActivity());
    }

    private void setupView(View v) {
        mMainContents = v.findViewById(R.id.rl_main_contents);
        // Touching the background containers hides the keyboard and moves focus away from the edit
        // texts.
        mMainContents.setOnTouchListener(onTouchListener);
        mTitleContents = v.findViewById(R.id.ll_title_contents);
        mTitleContents.setOnTouchListener(onTouchListener);
        mBodyContents = v.findViewById(R.id.ll_body_contents);
        mBodyContents.setOnTouchListener(onTouchListener);
        mDateTextView = v.findViewById(R.id.date_text_view);
        mTitleTextView = v.findViewById(R.id.title_text_view);
        mTitleEditText = v.findViewById(R.id.title_edit_text);
        mTitleEditText.setOnFocusChangeListener(onFocusChangeListener);
        mBorder = v.findViewById(R.id.rl_border);
        mBodyEditText = v.findViewById(R.id.body_edit_text);
        mBodyEditText.setOnFocusChangeListener(onFocusChangeListener);
        mBodyImageView = v.findViewById(R.id.body_image_view);
        mBodyImageView.setOnTouchListener(onTouchListener);
        mFooterContents = v.findViewById(R.id.rl_footer_contents);
        ImageButton button = v.findViewById(R.id.camera_image_button);
        button.setOnClickListener(onCameraClickListener);
    }

    /**
     * Shared by the title and body edit texts: the keyboard is hidden as soon as either one loses
     * focus.
     */
    View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus) {
                KeyboardUtils.hide(getActivity());
            }
        }
    };

    View.OnTouchListener onTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Hides the keyboard, then gives focus to the touched view so any focused edit text
            // loses it. Returning false leaves the touch unconsumed, so normal click and
            // long-click handling still happens.
            KeyboardUtils.hide(getActivity());
            v.requestFocus();
            v.setFocusable(true);
            v.setFocusableInTouchMode(true);
            return false;
        }
    };

    /**
     * Attached to the image only in UPDATE mode. It asks for confirmation, and confirming leads to
     * onCustomDialogClick, which deletes the image.
     */
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("message", getContext().getString(R.string.alert_message_image_delete));
            CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(bundle, InsertMemoFragment.this);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "CustomDialogFragment");
            // Returning true consumes the long press so no ordinary click follows it.
            return true;
        }
    };

    View.OnClickListener onCameraClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // On Android 13 and above, the button needs CAMERA and READ_MEDIA_IMAGES. Below that,
            // it needs CAMERA plus external storage read and write. If any one is missing, the
            // full set is requested; if all are granted, the chooser opens at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    showGallery();
                }
            } else {
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    checkPermissions();
                } else {
                    showGallery();
                }
            }
        }
    };

    /**
     * Dispatches on the mode id. NEW only builds the entity and leaves the views as inflated.
     */
    private void changedView() {
        if (mType.getId() == MemoViewType.NEW.getId()) {
            RealmManager realmManager = new RealmManager(getActivity().getApplicationContext());
            mEntity = new Memo();
            // The id comes from RealmManager.generateId, so a new memo has its id before anything
            // is saved.
            mEntity.setId(realmManager.generateId());
        } else if (mType.getId() == MemoViewType.READ.getId()) {
            mDateTextView.setText(DateUtils.convertToStringDate(mEntity.getSavedAt()));
            mTitleTextView.setText(mEntity.getTitle());
            mBodyEditText.setText(mEntity.getBody());
            if (StringUtils.isNotBlank(mEntity.getImageUrl())) {
                // The image URL holds a file name inside the app's image directory, so the file is
                // resolved against that directory.
                File dir = new File(ImageFileManager.getImageDirPath(getActivity()));
                File file = new File(dir, mEntity.getImageUrl());
                Picasso.with(getActivity()).load(file).into(mBodyImageView);
            } else {
                mBodyImageView.setImageDrawable(null);
            }
            mDateTextView.setVisibility(View.VISIBLE);
            mTitleEditText.setVisibility(View.GONE);
            mBorder.setVisibility(View.GONE);
            mFooterContents.setVisibility(View.GONE);
            // READ disables both edit texts. The body still shows in its edit text but cannot be
            // changed.
            mTitleEditText.setFocusable(false);
            mTitleEditText.setEnabled(false);
            mBodyEditText.setFocusable(false);
            mBodyEditText.setEnabled(false);
        } else if (mType.getId() == MemoViewType.UPDATE.getId()) {
            mTitleEditText.setText(mEntity.getTitle());
            mBodyEditText.setText(mEntity.getBody());
            if(StringUtils.isNotBlank(mEntity.getImageUrl())) {
                File dir = new File(ImageFileManager.getImageDirPath(getActivity()));
                File file = new File(dir, mEntity.getImageUrl());
                Picasso.with(getActivity()).load(file).into(mBodyImageView);
            } else{
                mBodyImageView.setImageDrawable(null);
            }
            // In UPDATE the image drops the focus-moving touch handler and responds to long
            // presses, which offer image deletion.
            mBodyImageView.setOnTouchListener(null);
            mBodyImageView.setOnLongClickListener(onLongClickListener);
            mDateTextView.setVisibility(View.GONE);
            mTitleEditText.setVisibility(View.VISIBLE);
            mBorder.setVisibility(View.VISIBLE);
            mFooterContents.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Registered in a field initializer, so registration happens while the fragment is being
     * constructed. The AndroidX Activity Result API requires registration before the fragment is
     * created.
     */
    private ActivityResultLauncher<Intent> requestChooserLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            (ActivityResult result) -> {
                // On cancel, the MediaStore row prepared for the camera is deleted so no empty
                // image entry remains.
                if (result.getResultCode() != Activity.RESULT_OK) {
                    if (mUri != null) {
                        getActivity().getContentResolver().delete(mUri, null, null);
                    }
                    return;
                }

                Intent data = result.getData();
                // If the result carries no data URI, the camera is assumed: it wrote to mUri and
                // the URI used is mUri. A gallery pick returns its own document URI, which takes
                // precedence.
                Uri uri = (data == null || data.getData() == null) ? mUri : data.getData();
                // A gallery pick leaves the camera's row empty, so it is removed like a cancel.
                if (mUri != null && !mUri.equals(uri)) {
                    getActivity().getContentResolver().delete(mUri, null, null);
                }

                if (uri == null) {
                    return;
                }
                // Asks the media scanner to index the chosen URI's path as a PNG, with no
                // completion callback.
                MediaScannerConnection.scanFile(getActivity(),
                        new String[]{ uri.getPath() },
                        new String[]{ "image/png" },
                        null);
                // The chosen image is decoded and displayed by fixPhotoOrientation.
                fixPhotoOrientation(uri);
            }
    );

    private void showGallery() {
        // The MediaStore row is created before the chooser opens, so the camera has a target to
        // write into. It is named after the current time in milliseconds plus ".png". The result
        // callback removes the row again if the user cancels or picks from the gallery.
        String filename = System.currentTimeMillis() + ".png";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, filename);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        mUri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        // EXTRA_OUTPUT makes the camera write the full photo into the prepared mUri row.
        Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, mUri);

        // ギャラリー選択
        Intent intentGallery = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
        intentGallery.setType("image/*");

        // ギャラリー選択のIntentを複数個指定する
        Intent intentChooser = Intent.createChooser(intentCamera, "画像の選択");
        intentChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{ intentGallery });

        // 結果を受け取る
        requestChooserLauncher.launch(intentChooser);
    }

    /**
     * Below Android Q this returns the legacy external images collection. From Q on, it returns
     * the images collection of the primary external volume.
     */
    public Uri getExternalStorageUri(int sdkVersion) {
        if (sdkVersion < Build.VERSION_CODES.Q) {
            return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
    }

    /**
     * Permission results arrive as a map of permission to granted. A single denial ends silently;
     * the chooser opens only when every requested permission was granted.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            new ActivityResultCallback<Map<String, Boolean>>() {
                @Override
                public void onActivityResult(Map<String, Boolean> isGranted) {
                    for (Map.Entry<String, Boolean> entry : isGranted.entrySet()) {
                        if (!entry.getValue()) {
                            return;
                        }
                    }
                    showGallery();
                }
            });

    /**
     * The permission set for each API level matches the checks in onCameraClickListener, so a
     * successful request lets the chooser open.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_IMAGES,
            };
            requestPermissionLauncher.launch(permissions);
        } else {
            String[] permissions = {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
            };
            requestPermissionLauncher.launch(permissions);
        }
    }

    /**
     * Decodes the whole image and reads its EXIF orientation. It then builds a Matrix that rotates
     * or mirrors the image and scales it so its displayed width equals the display width, and
     * sizes the ImageView to match. Example: a 4000x3000 photo tagged ROTATE_90 on a
     * 1080-pixel-wide display gives scale 1080/3000 = 0.36, so the view becomes 1080 wide and
     * 4000*0.36 = 1440 tall. Any exception is logged, and the image view is left as it was.
     */
    private void fixPhotoOrientation(Uri uri) {

        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        float width_pixels = display.getWidth();
        try {
            Bitmap bmp = null;
            InputStream in = getActivity().getContentResolver().openInputStream(uri);
            bmp = BitmapFactory.decodeStream(in);
            in.close();

            // EXIF is read from a second stream because the first was consumed by decoding. A
            // missing orientation tag reads as "0" (ORIENTATION_UNDEFINED), which no case below
            // matches.
            in = getActivity().getContentResolver().openInputStream(uri);
            // ExifInterface is built from a stream opened on the content URI, so it works for
            // camera rows and gallery documents alike.
            String orientation = new ExifInterface(in)
                    .getAttribute(ExifInterface.TAG_ORIENTATION);
            in.close();
            int orientationInt = Integer.parseInt(orientation);
            int rotatedWidth, rotatedHeight;
            // With the MATRIX scale type, the view draws the bitmap from its top-left corner
            // without fitting it. The layout size set below is what makes the view match the
            // already scaled bitmap.
            mBodyImageView.setScaleType(ImageView.ScaleType.MATRIX);
            int imageWidth = bmp.getWidth();
            int imageHeight = bmp.getHeight();
            mBodyImageView.getLayoutParams();
            // The cast requires the image's parent to be a LinearLayout. Any other parent makes it
            // throw, which the catch below logs.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mBodyImageView.getLayoutParams();
            Matrix matrix = new Matrix();
            matrix.reset();
            // Each case sets the matrix and the view size. Example for NORMAL: a 2160x1440 image
            // on a 1080-pixel display gives scale 0.5 and a 1080x720 view.
            switch (orientationInt) {
                case ExifInterface.ORIENTATION_NORMAL: {
                    float scale = width_pixels / imageWidth;
                    matrix.preScale(scale, scale);
                    rotatedWidth = (int) (imageWidth * scale);
                    rotatedHeight = (int) (imageHeight * scale);

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: {
                    float scale = width_pixels / imageWidth;
                    // The negative y scale mirrors the rows into negative coordinates, and
                    // translating by the scaled height moves them back to the range 0 to height.
                    matrix.postScale(scale, -scale);
                    float translateY = imageHeight * scale;
                    matrix.postTranslate(0, translateY);
                    rotatedWidth = (int) (imageWidth * scale);
                    rotatedHeight = (int) translateY;

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    // Rotating about the image centre keeps the turned image within its original
                    // bounds before scaling.
                    matrix.postRotate(180, imageWidth / 2f, imageHeight / 2f);
                    float scale = width_pixels / imageWidth;
                    matrix.postScale(scale, scale);
                    rotatedWidth = (int) (imageWidth * scale);
                    rotatedHeight = (int) (imageHeight * scale);

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                    float scale = width_pixels / imageWidth;
                    matrix.postScale(-scale, scale);
                    float translateX = imageWidth * scale;
                    matrix.postTranslate(translateX, 0);
                    rotatedWidth = (int) translateX;
                    rotatedHeight = (int) (imageHeight * scale);

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSPOSE: {
                    // Transpose is a 270-degree turn followed by a vertical mirror. Width and
                    // height swap, so the scale is based on imageHeight.
                    matrix.postRotate(270, 0f, 0f);
                    float scale = width_pixels / imageHeight;
                    matrix.postScale(scale, -scale);

                    rotatedWidth = (int) (imageHeight * scale);
                    rotatedHeight = (int) (imageWidth * scale);

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    // A quarter turn swaps width and height, so the scale divides by imageHeight,
                    // and translating by the scaled height moves the turned image back to positive
                    // x.
                    matrix.postRotate(90, 0f, 0f);
                    float scale = width_pixels / imageHeight;
                    matrix.postScale(scale, scale);
                    float translateX = imageHeight * scale;
                    matrix.postTranslate(translateX, 0);
                    rotatedWidth = (int) translateX;
                    rotatedHeight = (int) (imageWidth * scale);

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSVERSE: {
                    // Transverse is a 90-degree turn followed by a vertical mirror, so both axes
                    // are shifted back by the scaled sizes.
                    matrix.postRotate(90, 0f, 0f);
                    float scale = width_pixels / imageHeight;
                    matrix.postScale(scale, -scale);
                    float translateX = imageHeight * scale;
                    float translateY = imageWidth * scale;
                    matrix.postTranslate(translateX, translateY);
                    rotatedWidth = (int) translateX;
                    rotatedHeight = (int) translateY;

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    matrix.postRotate(270, 0f, 0f);

                    float scale = width_pixels / imageHeight;
                    matrix.postScale(scale, scale);
                    float translateY = imageWidth * scale;
                    matrix.postTranslate(0, translateY);
                    rotatedWidth = (int) (imageHeight * scale);
                    rotatedHeight = (int) translateY;

                    layoutParams.width = rotatedWidth;
                    layoutParams.height = rotatedHeight;
                    break;
                }
            }
            // Applies the matrix with filtering to the full decoded bitmap, and the result
            // replaces it.
            bmp = Bitmap.createBitmap(bmp, 0, 0, imageWidth, imageHeight, matrix, true);
            mBodyImageView.setImageBitmap(bmp);
            mBodyImageView.setLayoutParams(layoutParams);
            mBodyImageView.invalidate();

        } catch (Exception ex) {
            Log.e("Error", "fixPhotoOrientation =" + ex.toString());
        }
    }

    /**
     * Reached only from the image deletion dialog. It deletes the stored image file first, then
     * clears the image URL inside a Realm transaction, since Realm allows changes to managed
     * objects only inside one. It then saves the memo through RealmManager and clears the view.
     */
    @Override
    public void onCustomDialogClick(int actionId, Bundle bundle) {
        ImageFileManager.deleteBitmapLocalStorage(getContext(), mEntity.getImageUrl());
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        mEntity.setImageUrl("");
        realm.commitTransaction();
        realm.close();

        RealmManager realmManager = new RealmManager(getContext());
        realmManager.insertOrUpdateMemo(mEntity);
        mBodyImageView.setImageDrawable(null);
    }
}
