/*
 * Shows one web page in a WebView for a host that must implement OnBaseWebViewFragmentListener and
 * is cast to MainActivity. The URL and page id come from the arguments built by newInstance. When
 * the device is online, onViewCreated sets a starting status and calls generateWebView. For the
 * top page, generateWebView first fetches a coupon check result and only then loads. Each page
 * start shows progress and arms a 15-second timeout on the shared Handler. Each page finish
 * cancels the timeout, works out a navigation status from the back/forward history, reports it to
 * the listener and uses any stored coupon result to set the ribbon through JavaScript.
 */
package jp.garlaria.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebViewStatus;
import jp.garlaria.models.CouponCheckEntity;
import jp.garlaria.network.ApiClient;
import jp.garlaria.network.CustomWebViewClient;
import jp.garlaria.network.DefaultParameter;
import jp.garlaria.network.SetAppLog;
import jp.garlaria.utils.NetUtils;
import jp.garlaria.utils.SharedPreferencesUtils;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

public class BaseWebViewFragment extends BaseFragment {
    private static final String URL_PARAM = "url";
    private static final String PAGE_PARAM = "page";
    private String mUrl;

    /**
     * Navigation state for the listener; onPageFinished recomputes it for every finished page and
     * onResume sends it again.
     */
    protected WebViewStatus mStatus;
    /**
     * Page type id, compared with PageType ids to pick the log category, the title and the
     * analytics screen.
     */
    public int mPage;
    private OnBaseWebViewFragmentListener mListener;
    protected WebView mWebView;
    /**
     * Read from the "SHOP_NAME" argument key, which newInstance does not put; it is used as the
     * title for the SHOP page.
     */
    private String mShopName;
    /**
     * Main-thread handler that carries the page-load timeout; its callbacks are removed on page
     * finish, in onDestroyView and in onDestroy.
     */
    private Handler mHandler;
    /**
     * Coupon check result for the top page; the first onPageFinished after it arrives uses it and
     * then clears it.
     */
    private CouponCheckEntity mApiCouponCheckEntity;

    public BaseWebViewFragment() {}

    /**
     * Puts the URL and page id into the arguments so they survive when the fragment is re-created;
     * onCreate reads them back.
     */
    public static BaseWebViewFragment newInstance(String url, int page) {
        BaseWebViewFragment fragment = new BaseWebViewFragment();
        Bundle args = new Bundle();
        args.putString(URL_PARAM, url);
        args.putInt(PAGE_PARAM, page);
        fragment.setArguments(args);
        return fragment;
    }

    public String getShopName() {
        return mShopName;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mUrl = getArguments().getString(URL_PARAM);
            mPage = getArguments().getInt(PAGE_PARAM);
            mShopName = getArguments().getString("SHOP_NAME");
        }

        String category = "";
        if (mPage == PageType.TOP.getId()) {
            category = "";
        } else if (mPage == PageType.COUPON.getId()) {
            category = "";
        } else if (mPage == PageType.CARD.getId()) {
            category = "";
        } else if (mPage == PageType.GAME.getId()) {
            category = "game";
        } else if (mPage == PageType.SHOP.getId()) {
            category = "facility";
        } else if (mPage == PageType.FOOD.getId()) {
            category = "";
        }

        // Only a non-empty category is logged, so among the listed pages only GAME and SHOP send a
        // log entry, once for each fragment creation.
        if (!category.isEmpty()) {
            SetAppLog.execute(getActivity().getApplicationContext(), "", "0", category);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_base_webview, container, false);

        return view;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The window resizes for the soft keyboard while this view exists; onDestroyView switches
        // it back to pan mode.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // A view created again after the back stack brings a new WebView, so the old one is
        // destroyed first.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = (WebView) view.findViewById(R.id.web_view);

        // A food-order URL starts in GO_FOOD_HISTORY, so the status sent in onResume matches what
        // onPageFinished sets for such URLs.
        if (isFoodOrder(mUrl)) {
            mStatus = WebViewStatus.GO_FOOD_HISTORY;
        } else {
            mStatus = WebViewStatus.NONE;
        }

        // Created before generateWebView because onPageStarted posts the timeout to this handler.
        mHandler = new Handler();

        // When offline, no URL is loaded and no WebView client or settings are applied; only an
        // alert is shown.
        if (NetUtils.isOnline(getActivity())) {
            generateWebView(mUrl);
        } else {
            ((MainActivity) getActivity()).showAlertOK(getString(R.string.alert_title_network_error),
                    getString(R.string.alert_message_network_error));
        }
    }

    @Override public void onAttach(Context context) {
        super.onAttach(context);
        // Failing at attach time means later calls on mListener need no type check.
        if (context instanceof OnBaseWebViewFragmentListener) {
            mListener = (OnBaseWebViewFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnBaseWebViewFragmentListener");
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override public void onPause() {
        super.onPause();
        // Relies on onViewCreated having set mWebView before the fragment first pauses.
        mWebView.onPause();
    }

    @Override public void onResume() {
        super.onResume();
        mWebView.onResume();

        // The title passed to the listener depends on the page id; CAMPAIGN, SHOP and LOGIN_ERROR
        // send no analytics screen.
        if (mCommonFragmentListener != null) {
            AnalyticsApplication application = new AnalyticsApplication();
            if (mPage == PageType.TOP.getId()) {
                mCommonFragmentListener.fragmentListener(this, "");
                application.sendGAScreen(getActivity(), PageType.TOP.getName());
            } else if (mPage == PageType.COUPON.getId()) {
                mCommonFragmentListener.fragmentListener(this, "会員クーポン");
                application.sendGAScreen(getActivity(), PageType.COUPON.getName());
            } else if (mPage == PageType.CAMPAIGN.getId()) {
                mCommonFragmentListener.fragmentListener(this, "キャンペーン");
            } else if (mPage == PageType.CARD.getId()) {
                mCommonFragmentListener.fragmentListener(this, "会員証表示");
                application.sendGAScreen(getActivity(), PageType.CARD.getName());
            } else if (mPage == PageType.GAME.getId()) {
                mCommonFragmentListener.fragmentListener(this, "毎日懸賞");
                application.sendGAScreen(getActivity(), PageType.GAME.getName());
            } else if (mPage == PageType.SHOP.getId()) {
                mCommonFragmentListener.fragmentListener(this, mShopName);
            } else if (mPage == PageType.FOOD.getId()) {
                mCommonFragmentListener.fragmentListener(this, "お食事注文");
                application.sendGAScreen(getActivity(), PageType.FOOD.getName());
            } else if (mPage == PageType.POINT.getId()) {
                mCommonFragmentListener.fragmentListener(this, "ゲームポイント");
                application.sendGAScreen(getActivity(), PageType.POINT.getName());
            } else if (mPage == PageType.LOGIN_ERROR.getId()) {
                mCommonFragmentListener.fragmentListener(this, "");
            } else if (mPage == PageType.COLABO.getId()) {
                mCommonFragmentListener.fragmentListener(this, "コラボ会員証");
                application.sendGAScreen(getActivity(), PageType.COLABO.getName());
            }

            // Sends the current status again on every resume, not only when a page finishes.
            mListener.onBaseWebViewStatus(mWebView, mStatus);
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Cancels a pending timeout before the WebView it refers to is destroyed.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mWebView != null) {
            mWebView.destroy();
            mWebView = null;
        }
    }

    @Override public void onDestroyView() {
        // The pending timeout Runnable uses the view and the activity, so it is dropped together
        // with the view.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        super.onDestroyView();
    }

    public interface OnBaseWebViewFragmentListener {
        void onBaseWebViewStatus(WebView webView, WebViewStatus status);
    }

    /**
     * お食事注文ページを表示しているwebviewか判別する
     *
     * @return true:お食事注文ページを表示している、false:お食事注文ページを表示していない
     */
    private boolean isFoodOrder(String url) {
        // Only the path is checked, so the host does not matter: path "/food_order/menu.php" gives
        // true, and "/food_order" without the trailing slash gives false.
        Uri uri = Uri.parse(url);
        if (uri.getPath().startsWith("/food_order/")) {
            return true;
        }

        return false;
    }

    /**
     * WebView生成
     */
    protected void generateWebView(String url) {
        // For the top page the URL loads only after the coupon call ends, on success or error, so
        // the result is already stored when onPageFinished runs.
        if (mPage == PageType.TOP.getId()) {
            ApiClient.server().requestGetCouponCheck(
                    DefaultParameter.createDefaultParameter(getActivity()))
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<CouponCheckEntity>>() {
                        @Override public void onSubscribe(Disposable d) {
                            // Kept in disposables, which is held by BaseFragment.
                            disposables.add(d);
                        }

                        @Override public void onNext(Response<CouponCheckEntity> entity) {
                            // Retrofit's body() is null for a non-2xx response, and then
                            // onPageFinished makes no ribbon call.
                            mApiCouponCheckEntity = entity.body();
                            mWebView.loadUrl(url);
                        }

                        @Override public void onError(Throwable e) {
                            mWebView.loadUrl(url);
                        }

                        @Override public void onComplete() {
                        }
                    });
        } else {
            mWebView.loadUrl(url);
        }

        mWebView.setWebViewClient(new CustomWebViewClient(getActivity()){
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                AnalyticsApplication application = new AnalyticsApplication();
                application.sendGAScreen(getActivity(), "webpage");
                ((MainActivity) getActivity()).showProgress("", getString(R.string.progress_message_load));

                Uri uri = Uri.parse(url);
                // Food-order pages set their own title: the cart history path gets one title, and
                // every other food-order path gets the food-order title.
                if (uri.getPath().startsWith("/food_order/")) {
                    if (uri.getPath().equals("/food_order/cart_history.php")) {
                        mCommonFragmentListener.fragmentListener(BaseWebViewFragment.this, "注文履歴");
                    } else {
                        mCommonFragmentListener.fragmentListener(BaseWebViewFragment.this, "お食事注文");
                    }
                }

                // If no onPageFinished arrives within 15000 ms, the progress is dismissed, a
                // timeout alert is shown and a network-error debug log is sent with the URL and
                // page title; the getActivity() check skips all of this once the fragment is
                // detached.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).dismissProgress();
                            ((MainActivity) getActivity()).showAlertOK(getActivity().getString(R.string.alert_title_timeout_error), getActivity().getString(R.string.alert_message_timeout_error));
                            String locationInfo = AnalyticsApplication.getLogLocation();
                            String errorMessage = getActivity().getString(R.string.alert_title_timeout_error);
                            String failedURI = url;
                            String pageTitle = view.getTitle();

                            AnalyticsApplication.sendGA4CustomDebugLog(getContext(), "NETWORK_ERROR", locationInfo, errorMessage, failedURI, pageTitle);
                        }
                    }
                }, 15000L);
            }

            @Override public void onPageFinished(WebView view, String url) {
                if (mPage == PageType.CARD.getId()) {
                    // On the card page the rendered body HTML is passed to the HTMLOUT interface
                    // that generateWebView registers.
                    view.loadUrl("javascript:( function () {"
                            + "var resultSrc = document.body.innerHTML;"
                            + "window.HTMLOUT.viewSource(resultSrc);"
                            + "} ) ()"
                    );
                }

                // Removing every callback also drops a timeout still pending from an earlier page
                // start.
                if (mHandler != null) {
                    mHandler.removeCallbacksAndMessages(null);
                }

                // mIsFailure, set outside this method, hides the WebView for this finish and is
                // then reset so the next page shows again.
                if (mIsFailure) {
                    view.setVisibility(View.INVISIBLE);
                    mIsFailure = false;
                } else {
                    view.setVisibility(View.VISIBLE);
                }

                // The four branches cover every back/forward combination; for example, history
                // with only back entries gives GO_BACK.
                if (!view.canGoBack() && !view.canGoForward()) {
                    mStatus = WebViewStatus.NONE;
                } else if (view.canGoBack() && !view.canGoForward()) {
                    mStatus = WebViewStatus.GO_BACK;
                } else if (!view.canGoBack() && view.canGoForward()) {
                    mStatus = WebViewStatus.GO_FORWARD;
                } else if (view.canGoBack() && view.canGoForward()) {
                    mStatus = WebViewStatus.GO_BACK_AND_GO_FORWARD;
                }

                // A food-order URL overrides the history-based status.
                if (isFoodOrder(url)) {
                    mStatus = WebViewStatus.GO_FOOD_HISTORY;
                }

                if (mListener != null) {
                    Log.d("BaseWebViewFragment", "onBaseWebViewStatus = " + mStatus);
                    mListener.onBaseWebViewStatus(view, mStatus);
                }

                // Runs once for each coupon result: if the stored notification id matches, the
                // ribbon gets an empty title; otherwise the title is shown and the id saved, so
                // the same notification is shown only once.
                if (mApiCouponCheckEntity != null) {
                    String notificationId = SharedPreferencesUtils.loadNotificationIdSP(getContext());

                    if (mApiCouponCheckEntity.data != null) {
                        if (StringUtils.equals(mApiCouponCheckEntity.data.notification_id, notificationId)) {
                            view.loadUrl("javascript:change_ribon('');");
                        } else {
                            // escape the title for use inside a JS string literal
                            String ribonTitle = StringUtils.replaceEach(mApiCouponCheckEntity.data.ribon_title,
                                    new String[]{"\\", "'", "\n", "\r"},
                                    new String[]{"\\\\", "\\'", "\\n", "\\r"});
                            // The escaped title sits inside single quotes with a space on each
                            // side; for example, It's becomes ' It\'s '.
                            view.loadUrl("javascript:change_ribon(' " + ribonTitle + " ');");
                            SharedPreferencesUtils.saveNotificationIdSP(getContext(), mApiCouponCheckEntity.data.notification_id);
                        }
                    }
                    // Cleared even when data is null, so later page finishes do not repeat the
                    // ribbon call.
                    mApiCouponCheckEntity = null;
                }

                ((MainActivity) getActivity()).dismissProgress();
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient());

        // JavaScript is needed for the HTMLOUT read and the change_ribon calls made from
        // onPageFinished.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        // Each load skips the cache, so every page is fetched from the network.
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        // The name HTMLOUT must match window.HTMLOUT in the card page script.
        mWebView.addJavascriptInterface(new MyJavascriptInterface(getActivity()), "HTMLOUT");
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

}
