/*
 * newInstance packs the detail URL, banner URL, title and message into the fragment arguments.
 * onCreateDialog reads them back and builds an AlertDialog around the fragment_popup layout.
 * Because the values live in the arguments, a dialog recreated by the system shows the same
 * content. 詳細を見る runs showDetailPage, which sends the report request, asks MainActivity to open
 * the detail URL and then dismisses. 閉じる only closes the dialog.
 */
package jp.garlaria.view;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Picasso;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.consts.PageType;
import jp.garlaria.models.PopupUserEntity;
import jp.garlaria.network.ApiClient;
import jp.garlaria.network.DefaultParameter;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * The boot popup: title, banner image and message, with 詳細を見る and 閉じる. 詳細を見る reports the
 * user's response to getPopupUser and opens the detail page in the modal web view.
 */
public class PopupFragment extends DialogFragment {

    private static final String DETAIL_PAGE_URL_PARAM = "detail_page_url";
    private static final String URL_PARAM = "url";
    private static final String TITLE_PARAM = "title";
    private static final String MESSAGE_PARAM = "message";
    /**
     * Not an argument key: the query parameter name read from the detail URL.
     */
    private static final String POPUP_SCHEDULE_ID = "popup_schedule_id";

    public PopupFragment() {
    }

    /**
     * detailPageUrl carries the schedule id as its popup_schedule_id query parameter, and url is
     * the banner image.
     */
    public static PopupFragment newInstance(String detailPageUrl, String url, String title, String message) {
        PopupFragment fragment = new PopupFragment();
        Bundle args = new Bundle();
        args.putString(DETAIL_PAGE_URL_PARAM, detailPageUrl);
        args.putString(URL_PARAM, url);
        args.putString(TITLE_PARAM, title);
        args.putString(MESSAGE_PARAM, message);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException when no arguments were set, so the
        // fragment has to be created through newInstance.
        Bundle args = requireArguments();
        final String detailPageUrl = args.getString(DETAIL_PAGE_URL_PARAM);
        String url = args.getString(URL_PARAM);

        // Inflated with a null parent because the AlertDialog supplies the container through
        // setView.
        View view = LayoutInflater.from(requireActivity()).inflate(R.layout.fragment_popup, null);
        ImageView imageView = view.findViewById(R.id.popup_image_view);
        TextView messageTextView = view.findViewById(R.id.popup_message_text_view);
        messageTextView.setText(args.getString(MESSAGE_PARAM));
        // Picasso rejects an empty path, so a popup without a banner just hides the image.
        if (StringUtils.isNotBlank(url)) {
            // Picasso loads the image in the background and sets it on the view when it arrives.
            Picasso.with(requireActivity()).load(url).into(imageView);
        } else {
            imageView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(args.getString(TITLE_PARAM));
        builder.setView(view);
        builder.setPositiveButton("詳細を見る", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showDetailPage(detailPageUrl);
            }
        });
        // A null listener makes 閉じる only dismiss the dialog, without sending a request.
        builder.setNegativeButton("閉じる", null);
        return builder.create();
    }

    private void showDetailPage(String detailPageUrl) {
        // Runs before dismiss because the request reads requireActivity to build its default
        // parameters.
        requestGetPopupUser(detailPageUrl);
        ((MainActivity) getActivity()).showModalWebView(detailPageUrl, PageType.NONE.getId());
        // PageType.NONE's id of -1 above means the modal is tied to no tab.
        dismiss();
    }

    /**
     * Fire and forget: the dialog closes right away, so the request is not tied to this fragment
     * and its result and errors are only logged.
     */
    private void requestGetPopupUser(String detailPageUrl) {
        // For MODAL_POPUP_DETAIL_PAGE_URL + "12", Uri parsing yields "12". A URL without the
        // parameter yields null, which is still sent.
        String popupScheduleId = Uri.parse(detailPageUrl).getQueryParameter(POPUP_SCHEDULE_ID);
        // subscribeOn runs the call on a new thread, and observeOn delivers onNext on the main
        // thread.
        ApiClient.server().requestGetPopupUser(DefaultParameter.createDefaultParameter(requireActivity()), "", popupScheduleId)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<PopupUserEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(Response<PopupUserEntity> response) {
                        PopupUserEntity entity = response.body();
                        // Retrofit's body() is null for a non-2xx reply, so such a reply logs
                        // false.
                        Log.d("requestGetPopupUser", "result = " + (entity != null && entity.isResult()));
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
}
