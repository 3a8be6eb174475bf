/*
 * Shows a member card built from locally stored data. The stored id is encoded as a QR code and a
 * CODE_39 barcode, shown next to a split form of the id, its fetch time and a stored card image.
 * onViewCreated fills all views. onActivityCreated saves the window brightness and sets it to
 * full, and onDestroyView puts the saved value back. onDetach clears the code images from their
 * views.
 */
package jp.garlaria.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import jp.garlaria.R;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.consts.PageType;
import jp.garlaria.utils.SharedPreferencesUtils;

public class CacheMembersCardFragment extends BaseFragment {
    private ImageView mBarCodeView;
    private ImageView mQRCodeView;
    private ImageView mCardImageView;
    /**
     * Restored in onDestroyView. A saved -1 (no override) hands brightness back to the system
     * setting.
     */
    private float previousBrightness = 1.0f;
    private TextView mJiqooIDView;
    private TextView mJiqooIDTimeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cache_members_card, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mQRCodeView = (ImageView) view.findViewById(R.id.qr_code_view);
        mBarCodeView = (ImageView) view.findViewById(R.id.bar_code_view);
        mCardImageView = (ImageView) view.findViewById(R.id.mmc_card_view);

        // Both codes are drawn before the text views are looked up; the views they use are already
        // set above.
        setupQRcode();
        setupBarcode();

        mJiqooIDView = (TextView) view.findViewById(R.id.jiqoo_id_textview);
        mJiqooIDTimeView = (TextView) view.findViewById(R.id.time_textview);

        mJiqooIDView.setText(SharedPreferencesUtils.loadSplitJiqooID(getActivity()));
        mJiqooIDTimeView.setText("取得日時：" + SharedPreferencesUtils.loadJiqooIDTime(getActivity()));

        mCardImageView.setImageBitmap(SharedPreferencesUtils.getMemberCardBitmap(getActivity()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Changing the attributes has no effect until setAttributes hands them back to the window.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        previousBrightness = layoutParams.screenBrightness;
        // Full brightness while this fragment's view exists, so the codes can be scanned.
        layoutParams.screenBrightness = 1.0f;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Title and analytics are sent only when the base class listener is set.
        if (mCommonFragmentListener != null) {
            mCommonFragmentListener.fragmentListener(this, "会員証表示");
            AnalyticsApplication application = new AnalyticsApplication();
            application.sendGAScreen(getActivity(), PageType.CARD.getName());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Null checks cover a detach that happens without onViewCreated having run.
        if (mQRCodeView != null) {
            mQRCodeView.setImageBitmap(null);
            mQRCodeView.setImageDrawable(null);
            mQRCodeView.setBackground(null);
        }

        if (mBarCodeView != null) {
            mBarCodeView.setImageBitmap(null);
            mBarCodeView.setImageDrawable(null);
            mBarCodeView.setBackground(null);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Restores the value captured in onActivityCreated, which runs again when the view is
        // created again after the back stack.
        WindowManager.LayoutParams layoutParams = getActivity().getWindow().getAttributes();
        layoutParams.screenBrightness = previousBrightness;
        getActivity().getWindow().setAttributes(layoutParams);
    }

    private void setupQRcode() {
        String jiqooId = SharedPreferencesUtils.loadJiqooID(getActivity());
        // A 70 dp square; on a screen with density 3.0 this is 210 px on each side.
        int sizeDp = 70;
        int size = (int) convertDp2Px(sizeDp, getActivity());
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

        try {
            // A WriterException is rethrown unchecked, so a failed encode stops view setup with an
            // exception instead of leaving the view empty.
            Bitmap bitmap = barcodeEncoder.encodeBitmap(jiqooId, BarcodeFormat.QR_CODE, size, size);
            mQRCodeView.setImageBitmap(bitmap);
        } catch (WriterException ex) {
            throw new AndroidRuntimeException("QRcode Error.", ex);
        }
    }

    private void setupBarcode() {
        String jiqooId = SharedPreferencesUtils.loadJiqooID(getActivity());
        // 205 x 60 dp; at density 2.0 this is 410 x 120 px, and the int cast truncates, so 205 dp
        // at density 1.5 gives 307 px.
        int widthDp = 205;
        int heightDp = 60;
        int width = (int) convertDp2Px(widthDp, getActivity());
        int height = (int) convertDp2Px(heightDp, getActivity());
        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();

        try {
            Bitmap bitmap = barcodeEncoder.encodeBitmap(jiqooId, BarcodeFormat.CODE_39, width, height);
            mBarCodeView.setImageBitmap(bitmap);
        } catch (WriterException ex) {
            throw new AndroidRuntimeException("Barcode Error.", ex);
        }
    }

    /**
     * Multiplies by the display density and does not round; callers truncate the result with an
     * int cast.
     */
    public static float convertDp2Px(float dp, Context context) {
        float scale = context.getResources().getDisplayMetrics().density;
        return dp * scale;
    }

    /**
     * The arguments are empty because every value shown is read from SharedPreferences.
     */
    public static CacheMembersCardFragment newInstance() {
        CacheMembersCardFragment fragment = new CacheMembersCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

}
