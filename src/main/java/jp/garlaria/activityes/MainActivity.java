/*
 * Runs the app's main screen: a five-tab bar, a side drawer menu, a toolbar with context buttons,
 * and a single content area whose fragment is swapped by tab selection, deep-link intents and
 * toolbar actions. Tabs, scheme intents and drawer items either replace the content fragment, push
 * a fragment on the back stack, open a modal web dialog or open an outside browser. Hosted
 * fragments call back through fragmentListener and onBaseWebViewStatus, which reset and then
 * re-show only the toolbar buttons that fit the current screen, and tag the back and order-history
 * buttons with the view they act on. At most one progress dialog, one tracked alert and one modal
 * web dialog exist at a time, and every Rx subscription is added to one CompositeDisposable that
 * is cleared when the activity is destroyed. The QR flow checks the biometric state first, then
 * refreshes the stored Jiqoo ID, then scans, and after a scan refreshes the ID again.
 */
package jp.garlaria.activityes;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;

import java.io.File;
import java.util.List;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.garlaria.R;
import jp.garlaria.adapters.DrawerLayoutArrayAdapter;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.consts.MemoViewType;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.consts.WebViewStatus;
import jp.garlaria.database.RealmManager;
import jp.garlaria.file.ImageFileManager;
import jp.garlaria.file.StaticContentsFileManager;
import jp.garlaria.fragments.BaseFragment;
import jp.garlaria.fragments.BaseWebViewFragment;
import jp.garlaria.fragments.CacheMembersCardFragment;
import jp.garlaria.fragments.FavoriteFragment;
import jp.garlaria.fragments.InsertMemoFragment;
import jp.garlaria.fragments.MemoListFragment;
import jp.garlaria.fragments.StoreSearchFragment;
import jp.garlaria.fragments.StoreSearchInputFragment;
import jp.garlaria.listener.OnCommonFragmentListener;
import jp.garlaria.models.AdInfoEntity;
import jp.garlaria.models.DrawerList;
import jp.garlaria.models.LoginJiqooEntity;
import jp.garlaria.models.Memo;
import jp.garlaria.network.ApiClient;
import jp.garlaria.network.AppBootRequest;
import jp.garlaria.network.AppRebootRequest;
import jp.garlaria.network.DefaultParameter;
import jp.garlaria.network.LogoutRequest;
import jp.garlaria.utils.DateUtils;
import jp.garlaria.utils.NetUtils;
import jp.garlaria.utils.NotificationsUtils;
import jp.garlaria.utils.SharedPreferencesUtils;
import jp.garlaria.view.WebDialogFragment;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * Fragments report back through both implemented interfaces: fragmentListener when a fragment
 * becomes current, and onBaseWebViewStatus when a web page's navigation state changes.
 */
public class MainActivity extends AppCompatActivity implements OnCommonFragmentListener, BaseWebViewFragment.OnBaseWebViewFragmentListener {
    public final static String EXTRA_TITLE = "title";
    public final static String EXTRA_MESSAGE = "message";
    public final static String EXTRA_URL = "url";

    ImageButton mAddMemoButton;
    Button mSaveMemoButton;
    Button mEditMemoButton;
    Button mSearchDetailButton;
    Button mCartHistoryButton;
    private ImageButton mToggleButton;
    private LinearLayout mBackButton;
    private RelativeLayout mForwardButoon;
    /**
     * Holds the last transaction begun here; onTabSelected replaces it with a fresh transaction on
     * each selection before committing.
     */
    private FragmentTransaction mFragmentTransaction;
    private FragmentManager mFragmentManager;
    private ImageView mTitleImageView;
    private TextView mTitleTextView;
    /**
     * The single spinner dialog; null when none is showing, and showProgress always dismisses the
     * old one before making a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * The tracked alert from showAlertOK and showAlertOKorCancel; each new alert dismisses the
     * previous one, so at most one is tracked.
     */
    private AlertDialog mDialog;
    /**
     * The current modal web dialog, or null; showModalWebView dismisses it before opening another.
     */
    private WebDialogFragment mWebDialogFragment;
    /**
     * One-shot flag set by a SHOP_VACANT deep link; onTabSelected passes it to the shop search
     * fragment and then resets it to false.
     */
    private boolean mIsVacant = false;
    /**
     * Every network, save and login subscription is added here so that onDestroy can dispose of
     * all of them together.
     */
    CompositeDisposable compositeDisposable = new CompositeDisposable();
    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it reaches the started state.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Cached manager used by onTabSelected to clear the back stack.
        mFragmentManager = getSupportFragmentManager();
        mFragmentTransaction = getSupportFragmentManager().beginTransaction();
        // toolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");

        // tabLayout
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tabs are added in this order so that their positions 0 to 4 match what
        // PageType.getPageType(position) in onTabSelected and the ids passed to selectTab expect;
        // reordering them breaks both mappings.
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_top).setIcon(R.drawable.tab_icon_selector_top));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_coupon).setIcon(R.drawable.tab_icon_selector_coupon));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_search).setIcon(R.drawable.tab_icon_selector_campaign));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_card).setIcon(R.drawable.tab_icon_selector_search));
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_title_memo).setIcon(R.drawable.tab_icon_selector_memo));
        // The listener is attached after the tabs, so the first tab that addTab selects
        // automatically during setup reaches no listener and creates no content here.
        tabLayout.addOnTabSelectedListener(onTabSelectedListener);

        // drawerLayout
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(actionBarDrawerToggle);
        actionBarDrawerToggle.syncState();
        // Hides the toggle's built-in drawer icon; the custom mToggleButton opens and closes the
        // drawer instead.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        mToggleButton = (ImageButton) findViewById(R.id.toggle_button);
        mToggleButton.setOnClickListener(onToggleClickListener);
        mBackButton = (LinearLayout) findViewById(R.id.drawer_back_button);
        mBackButton.setOnClickListener(onBackButtonClickListener);
        mForwardButoon = (RelativeLayout) findViewById(R.id.webview_forward_button);
        mForwardButoon.setOnClickListener(onForwardButtonListener);
        mAddMemoButton = (ImageButton) findViewById(R.id.memo_add_button);
        mAddMemoButton.setOnClickListener(onAddMemoButtonClickListener);
        mSaveMemoButton = (Button) findViewById(R.id.memo_save_button);
        mSaveMemoButton.setOnClickListener(onSaveMemoButtonClickListener);
        mEditMemoButton = (Button) findViewById(R.id.memo_edit_button);
        mEditMemoButton.setOnClickListener(onEditMemoButtonClickListener);
        mSearchDetailButton = (Button) findViewById(R.id.search_detail_button);
        mSearchDetailButton.setOnClickListener(onSearchDetailButtonClickListener);
        mCartHistoryButton = (Button) findViewById(R.id.cart_history_button);
        mCartHistoryButton.setOnClickListener(onCartHistoryButtonClickListener);

        //DrawerLayout表示設定
        DrawerLayoutArrayAdapter adapter = new DrawerLayoutArrayAdapter(getApplicationContext(), R.layout.layout_drawer_list_item);
        ListView listView = (ListView) findViewById(R.id.drawer_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(onItemClickListener);

        mTitleImageView = (ImageView) findViewById(R.id.toolbar_title_image_view);
        mTitleTextView = (TextView) findViewById(R.id.toolbar_title_text_view);

        // Registers and starts the inline ad spot and places it in rl_ad; fragmentListener later
        // hides or shows that layout for each screen.
        ImobileSdkAd.registerSpotInline(this, getString(R.string.top_pid), getString(R.string.top_mid), getString(R.string.top_sid));
        ImobileSdkAd.start(getString(R.string.top_sid));
        ImobileSdkAd.showAd(this, getString(R.string.top_sid), ((RelativeLayout) findViewById(R.id.rl_ad)), true);

        // Maintenance info is fetched only when online; offline launches get a network-error alert
        // instead.
        if (NetUtils.isOnline(getApplicationContext())) {
            AppBootRequest.getMaintenanceInfo(this, compositeDisposable);
        } else {
            showAlertOK(getString(R.string.alert_title_network_error), getString(R.string.alert_message_network_error));
        }

        askNotificationPermission();

    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // A return from the background runs the reboot variant of the maintenance check, again
        // only when online.
        if (NetUtils.isOnline(getApplicationContext())) {
            AppRebootRequest.getMaintenanceInfo(this, compositeDisposable);
        } else {
            showAlertOK(getString(R.string.alert_title_network_error), getString(R.string.alert_message_network_error));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shown on every resume for as long as the notification check reports true.
        if (NotificationsUtils.isNotificationAlert(getApplicationContext())) {
            showAlertOK("", getString(R.string.alert_message_notifications));
        }

        // firebase get deviceToken
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("ContentValues", "Fetching FCM registration token failed ", task.getException());
                    return;
                }
                // Get new FCM registration token
                String token = task.getResult();
                SharedPreferencesUtils.saveDeviceTokenSP(getApplicationContext(), token);
                Log.d("ContentValues", "onNewToken");
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes of pending requests so that their callbacks no longer run against this
        // destroyed activity.
        compositeDisposable.clear();
    }

    private void askNotificationPermission() {
        // The runtime notification permission exists only from API 33 (TIRAMISU), so older devices
        // skip the request entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {

            } else if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                //NOT IMPLEMENT
            } else {
                // Directly ask for the permission
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("onNewIntent", " onNewIntent => ");

        // Push intents carry a url extra and get a confirmation alert; all other intents are
        // treated as scheme deep links.
        if (intent.hasExtra(EXTRA_URL)) {
            showPushAlert(intent.getStringExtra(EXTRA_TITLE), intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_URL));
        } else {
            schemeStart(intent);
        }
    }

    public void schemeStart(Intent intent) {
        // A non-blank browser extra takes priority: it opens that URI in an outside app and
        // ignores any page extra.
        String browser = intent.getStringExtra("browser");
        if (StringUtils.isNoneBlank(browser)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(browser)));
            return;
        }
        String schemePage = intent.getStringExtra("page");
        // Without a page extra there is nothing to route, so open dialogs are left as they are.
        if (StringUtils.isBlank(schemePage)) return;

        // Clears any modal web view and alert so that the page being routed to is not hidden
        // behind them.
        dismissModalWebView();
        dismissAlert();
        PageType pageType = PageType.getPageType(schemePage);

        // Tab pages only select a tab; the content comes from onTabSelected. If that tab is
        // already selected, TabLayout reports a reselection instead, which does nothing here.
        if (pageType.isTab()) {

            // SHOP_VACANT has no tab of its own: it raises mIsVacant and selects the SHOP tab, and
            // onTabSelected hands the flag to StoreSearchFragment.
            if (pageType == PageType.SHOP_VACANT) {
                mIsVacant = true;
                selectTab(PageType.SHOP.getId());
            } else {
                mIsVacant = false;
                selectTab(pageType.getId());
            }
        } else if (pageType == PageType.FOOD) {
            // Non-tab web pages first select TOP, which clears the back stack, and then push a web
            // view on top. The two commits run in that order, so back returns to TOP. The URL is
            // the page URL with the stored app ID appended.
            selectTab(PageType.TOP.getId());
            replaceFragment(BaseWebViewFragment.newInstance(PageType.FOOD.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()), PageType.FOOD.getId()));
            return;
        } else if (pageType == PageType.FOOD_TUTORIAL) {
            selectTab(PageType.TOP.getId());
            // Same as FOOD, but "&showTutorial=true" is appended after the app ID, so FOOD's base
            // URL must already end inside a query string.
            replaceFragment(BaseWebViewFragment.newInstance(PageType.FOOD.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()) + "&showTutorial=true", PageType.FOOD.getId()));
            return;
        } else if (pageType == PageType.GAME) {
            selectTab(PageType.TOP.getId());
            replaceFragment(BaseWebViewFragment.newInstance(PageType.GAME.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()), PageType.GAME.getId()));
            return;
        } else if (pageType == PageType.POINT) {
            selectTab(PageType.TOP.getId());
            replaceFragment(BaseWebViewFragment.newInstance(PageType.POINT.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()), PageType.POINT.getId()));
            return;
        } else if (pageType == PageType.DARTS) {
            selectTab(PageType.TOP.getId());
            replaceFragment(BaseWebViewFragment.newInstance(PageType.DARTS.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()), PageType.DARTS.getId()));
            return;
        } else if (pageType == PageType.FAVORITE) {
            selectTab(PageType.TOP.getId());
            // A blank stored Jiqoo ID counts as logged out and shows the login error page instead
            // of favorites.
            if (StringUtils.isBlank(SharedPreferencesUtils.loadJiqooID(getApplicationContext()))) {
                replaceFragment(BaseWebViewFragment.newInstance(PageType.LOGIN_ERROR.getUrl(), PageType.LOGIN_ERROR.getId()));
            } else {
                replaceFragment(FavoriteFragment.newInstance());
            }
            return;
        } else if (pageType == PageType.COLABO) {
            selectTab(PageType.TOP.getId());
            replaceFragment(BaseWebViewFragment.newInstance(PageType.COLABO.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()), PageType.COLABO.getId()));
            return;
        } else if (pageType == PageType.QR_CAMERA) {
            selectTab(PageType.TOP.getId());
            if (StringUtils.isBlank(SharedPreferencesUtils.loadJiqooID(getApplicationContext()))) {
                replaceFragment(BaseWebViewFragment.newInstance(PageType.LOGIN_ERROR.getUrl(), PageType.LOGIN_ERROR.getId()));
            } else {
                // Stops here when biometrics or fingerprint hardware are unusable; biometricCheck
                // has already shown the reason.
                if (biometricCheck()) return;
                showProgress("", getString(R.string.progress_message_load));
                String appID = SharedPreferencesUtils.loadAppIDSP(getApplicationContext());
                // Refreshes the login state on a new thread and delivers the result on the main
                // thread before any scan starts.
                ApiClient.jServer().requestGetLoginJiqooID(appID)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Response<LoginJiqooEntity>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                compositeDisposable.add(d);
                            }

                            @Override
                            public void onNext(Response<LoginJiqooEntity> responseEntityResponse) {
                                LoginJiqooEntity entity = responseEntityResponse.body();
                                // A result of 1 is success, and the returned ID replaces the
                                // stored one. A null body (an HTTP error status) is a failure.
                                if (entity != null && entity.getResult() == 1) {
                                    SharedPreferencesUtils.saveJiqooID(getApplicationContext(), entity.data.jiqoo_id);
                                    // The QR scanner starts only after a successful ID refresh;
                                    // its result returns through onActivityResult.
                                    new IntentIntegrator(MainActivity.this).initiateScan();
                                } else {
                                    //code : 203の場合 未登録として処理する
                                    String errorMsg = getString(R.string.alert_message_timeout_error);

                                    // Error code "203" also clears the stored Jiqoo ID, so later
                                    // checks treat the user as logged out. Any other failure keeps
                                    // the ID and shows the timeout message.
                                    if (entity != null && entity.getErrorCode().equals("203")){
                                        SharedPreferencesUtils.removeJiqooID(getApplicationContext());
                                        errorMsg = getString(R.string.fido_error_login_check);
                                    }
                                    showAlertOK(getString(R.string.fido_error_title), errorMsg);
                                }
                            }

                            @Override
                            public void onError(Throwable e) {
                                dismissProgress();
                                showAlertOK(getString(R.string.fido_error_title), getString(R.string.alert_message_timeout_error));
                            }

                            @Override
                            public void onComplete() {
                                // The success path does not dismiss the progress dialog in onNext;
                                // it closes here when the single response completes, or in
                                // onError.
                                dismissProgress();
                            }
                        });
            }
            return;
        } else if (pageType.isSlideMenu()) {
            // Slide-menu pages: CONTACT goes to an outside browser, LOGOUT asks for confirmation,
            // and the rest open in the modal web dialog.
            if (pageType == PageType.CONTACT) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PageType.CONTACT.getUrl())));
            } else if (pageType == PageType.LOGOUT) {
                showAlertOKorCancel(getString(R.string.alert_title_logout), getString(R.string.alert_message_logout_before));
            } else if (pageType == PageType.HOETO) {
                // HOETO's URL gets the app version appended before it opens in the modal web view.
                showModalWebView(pageType.getUrl() + DefaultParameter.getAppVersion(getApplicationContext()), pageType.getId());
            } else {
                showModalWebView(pageType.getUrl(), pageType.getId());
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a closed drawer lets the default back handling
        // run.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for request codes that the scanner did not start, and
        // those results go to super below.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null && result.getContents() != null) {
            // A scan with contents repeats the biometric check and the login refresh that preceded
            // the scan.
            if (biometricCheck()) return;
            showProgress("", getString(R.string.progress_message_load));
            String appID = SharedPreferencesUtils.loadAppIDSP(getApplicationContext());
            ApiClient.jServer().requestGetLoginJiqooID(appID)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Response<LoginJiqooEntity>>() {
                        @Override
                        public void onSubscribe(Disposable d) {
                            compositeDisposable.add(d);
                        }

                        @Override
                        public void onNext(Response<LoginJiqooEntity> responseEntityResponse) {
                            LoginJiqooEntity entity = responseEntityResponse.body();
                            // Here success only stores the returned ID; unlike the pre-scan
                            // request, no further step follows.
                            if (entity != null && entity.getResult() == 1) {
                                SharedPreferencesUtils.saveJiqooID(getApplicationContext(), entity.data.jiqoo_id);
                            } else {
                                //code : 203の場合 未登録として処理する
                                String errorMsg = getString(R.string.alert_message_timeout_error);
                                if (entity != null && entity.getErrorCode().equals("203")){
                                    errorMsg = getString(R.string.fido_error_login_check);
                                    SharedPreferencesUtils.removeJiqooID(getApplicationContext());
                                }
                                showAlertOK(getString(R.string.fido_error_title), errorMsg);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            dismissProgress();
                            showAlertOK(getString(R.string.fido_error_title), getString(R.string.alert_message_timeout_error));
                        }

                        @Override
                        public void onComplete() {
                            dismissProgress();
                        }
                    });
        } else {
            // Results that are not scanner results, and scans with no contents, such as a
            // cancelled scan, go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Returns true when the caller must stop because an error alert has been shown, and false when
     * biometrics are enrolled and the device has fingerprint hardware.
     */
    private boolean biometricCheck() {
        BiometricManager biometricManager = BiometricManager.from(getApplicationContext());
        // Any status other than BIOMETRIC_SUCCESS is an error. Only NONE_ENROLLED gets the "not
        // enrolled" text; hardware errors and every other code fall back to the "not available"
        // text.
        int checkCode = biometricManager.canAuthenticate();
        if (checkCode != BiometricManager.BIOMETRIC_SUCCESS) {
            String errorMessage = getString(R.string.fido_touch_id_not_available);
            if (checkCode == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                errorMessage = getString(R.string.fido_touch_id_not_available);
            } else if (checkCode == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                errorMessage = getString(R.string.fido_touch_id_not_enrolled);
            } else if (checkCode == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
                errorMessage = getString(R.string.fido_touch_id_not_available);
            }
            showAlertOK(getString(R.string.fido_error_title), errorMessage);
            return true;
        } else {
            // Even with biometrics available, the device must also report FEATURE_FINGERPRINT, or
            // the fingerprint alert is shown and the caller stops.
            PackageManager packageManager = getPackageManager();
            if (packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            } else {
                showAlertOK(getString(R.string.fido_error_title), getString(R.string.fido_fingerprint_check));
                return true;
            }
        }
        return false;
    }


    /**
     * リスナー処理
     */

    @Override
    public void fragmentListener(Fragment fragment, String title) {
        // First hides every title view and context button, unlocks the drawer and hides the ad.
        // The checks below then re-show only what the new fragment needs, so no button stays over
        // from the previous screen.
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mTitleImageView.setVisibility(View.GONE);
        mTitleTextView.setVisibility(View.GONE);
        mAddMemoButton.setVisibility(View.GONE);
        mSaveMemoButton.setVisibility(View.GONE);
        mEditMemoButton.setVisibility(View.GONE);
        mBackButton.setVisibility(View.GONE);
        mForwardButoon.setVisibility(View.GONE);
        mToggleButton.setVisibility(View.GONE);
        mSearchDetailButton.setVisibility(View.GONE);
        mCartHistoryButton.setVisibility(View.GONE);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        RelativeLayout imobileAdLayout = (RelativeLayout) findViewById(R.id.rl_ad);
        imobileAdLayout.setVisibility(View.GONE);

        // A blank title shows the logo image; otherwise the text title is shown at 21sp.
        if (StringUtils.isBlank(title)) {
            mTitleImageView.setVisibility(View.VISIBLE);
        } else {
            mTitleTextView.setText(title);
            mTitleTextView.setVisibility(View.VISIBLE);
            mTitleTextView.setTextSize(21.f);
        }

        if (fragment instanceof BaseWebViewFragment) {
            mToggleButton.setVisibility(View.VISIBLE);

            // A web page with a shop name shrinks the title from 21sp to 14sp.
            if (StringUtils.isNoneBlank(((BaseWebViewFragment) fragment).getShopName())) {
                mTitleTextView.setTextSize(14.f);
            }

            // The ad-visibility request is made only for untitled web pages. Its result is applied
            // later on the main thread.
            if(StringUtils.isBlank(title)){
                ApiClient.server().requestGetAdInfo(DefaultParameter.createDefaultParameter(getApplicationContext()))
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Observer<Response<AdInfoEntity>>() {
                            @Override
                            public void onSubscribe(Disposable d) {
                                compositeDisposable.add(d);
                            }

                            @Override
                            public void onNext(Response<AdInfoEntity> responseEntityResponse) {
                                AdInfoEntity entity = responseEntityResponse.body();
                                // The ad shows only when the response's visible field is exactly
                                // "1".
                                if(entity != null && entity.data != null && StringUtils.equals(entity.data.visible, "1")){
                                    // The response arrives after a delay, so the fragment visible
                                    // now is checked again, and the ad shows only if that fragment
                                    // is still the TOP web page.
                                    Fragment fragment = getVisibleFragment();
                                    if (fragment instanceof BaseWebViewFragment) {
                                        PageType pageType = PageType.getPageType(((BaseWebViewFragment) fragment).mPage);
                                        if (PageType.TOP.getId() == pageType.getId()) {
                                            imobileAdLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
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
        if (fragment instanceof CacheMembersCardFragment) {
            mToggleButton.setVisibility(View.VISIBLE);
        }
        if (fragment instanceof MemoListFragment) {
            mAddMemoButton.setVisibility(View.VISIBLE);
            mToggleButton.setVisibility(View.VISIBLE);
        }
        if (fragment instanceof InsertMemoFragment) {
            // The memo screen's mode is read from its title: NEW and UPDATE show Save, and READ
            // shows Edit and hides the logo.
            if (StringUtils.equals(title, MemoViewType.NEW.getTitle())) {
                mSaveMemoButton.setVisibility(View.VISIBLE);
            } else if (StringUtils.equals(title, MemoViewType.READ.getTitle())) {
                mEditMemoButton.setVisibility(View.VISIBLE);
                mTitleImageView.setVisibility(View.GONE);
            } else if (StringUtils.equals(title, MemoViewType.UPDATE.getTitle())) {
                mSaveMemoButton.setVisibility(View.VISIBLE);
            }
            // Tags the back button with the memo fragment so that onBackButtonClickListener pops
            // the back stack for it.
            mBackButton.setTag(fragment);
            mBackButton.setVisibility(View.VISIBLE);
            mBackButton.findViewById(R.id.title_text_view).setVisibility(View.VISIBLE);
            // Sub-screens lock the drawer closed, so only the back button leads away from them.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (fragment instanceof StoreSearchFragment) {
            mSearchDetailButton.setVisibility(View.VISIBLE);
            mToggleButton.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (fragment instanceof StoreSearchInputFragment) {
            mBackButton.setTag(fragment);
            mBackButton.setVisibility(View.VISIBLE);
            mBackButton.findViewById(R.id.title_text_view).setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
        if (fragment instanceof FavoriteFragment) {
            mBackButton.setTag(fragment);
            mBackButton.setVisibility(View.VISIBLE);
            mBackButton.findViewById(R.id.title_text_view).setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }
    /**
     * Each selection builds a new root fragment, clears the whole back stack and replaces the
     * content, so switching tabs never keeps pages pushed under the old tab.
     */
    TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {

            BaseFragment fragment = null;
            // The tab position is mapped straight to a PageType, which relies on the tab order set
            // in onCreate.
            PageType pageType = PageType.getPageType(tab.getPosition());
            switch (pageType) {
                case TOP:

                    // TOP loads the downloaded static copy when one exists, and the bundled assets
                    // otherwise; see getStaticContentsPath.
                    fragment = BaseWebViewFragment.newInstance(getStaticContentsPath(), PageType.TOP.getId());

                    break;
                case COUPON:
                    fragment = BaseWebViewFragment.newInstance(PageType.COUPON.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()), PageType.COUPON.getId());

                    break;
                case SHOP:
                    // The vacancy flag is read once and cleared, so a later plain selection of the
                    // tab opens the normal search.
                    fragment = StoreSearchFragment.newInstance(mIsVacant);
                    mIsVacant = false;
                    break;
                case MEMO:
                    fragment = new MemoListFragment();
                    break;
                case CARD:
                    // ログインしてるか否か
                    if (StringUtils.isBlank(SharedPreferencesUtils.loadJiqooID(getApplicationContext()))) {
                        fragment = BaseWebViewFragment.newInstance(PageType.CARD.getUrl() + SharedPreferencesUtils.loadAppIDSP(getApplicationContext()),PageType.CARD.getId());
                    } else {
                        fragment = new CacheMembersCardFragment();
                    }
                    break;

                default:
                    break;
            }
            // The transaction is begun after the current one has been committed, because a
            // committed transaction cannot be reused.
            mFragmentTransaction = getSupportFragmentManager().beginTransaction();
            // A null name with POP_BACK_STACK_INCLUSIVE pops every back-stack entry, so the new
            // tab starts from an empty stack.
            mFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            mFragmentTransaction.replace(R.id.content_fragment_main, fragment);
            mFragmentTransaction.commit();
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }
    };

    /**
     * Each item is found by position in the adapter's list. Items with a blank URL only close the
     * drawer.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            DrawerLayoutArrayAdapter adapter = (DrawerLayoutArrayAdapter) ((ListView) parent).getAdapter();
            DrawerList item = adapter.getItems().get(position);

            if (StringUtils.isNotBlank(item.getUrl())) {
                // Contact, amusement and comics URLs open in an outside browser instead of the
                // modal web view.
                if (StringUtils.equals(item.getUrl(), PageType.CONTACT.getUrl())
                        || StringUtils.equals(item.getUrl(), PageType.AMUSEMENT.getUrl())
                        || StringUtils.equals(item.getUrl(), PageType.COMICS.getUrl())) {
                    Uri uri = Uri.parse(item.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                } else if (StringUtils.equals(item.getUrl(), getString(R.string.alert_title_logout))) {
                    // The logout and withdrawal items carry their alert title string as their URL,
                    // which is how they are recognized here.
                    showAlertOKorCancel(getString(R.string.alert_title_logout), getString(R.string.alert_message_logout_before));
                } else if (StringUtils.equals(item.getUrl(), getString(R.string.alert_title_withdrawal))) {
                    // Withdrawal needs a stored Jiqoo ID; without one a login-required notice is
                    // shown instead of the confirmation.
                    if(StringUtils.isBlank(SharedPreferencesUtils.loadJiqooID(getApplicationContext()))) {
                        showAlertOK("", "アプリにログインする事で利用可能になります。");
                    } else {
                        showAlertOKorCancel(getString(R.string.alert_title_withdrawal), getString(R.string.alert_message_withdrawal_before));
                    }
                } else {
                    // Any other URL opens in the modal web view, with its page id looked up from
                    // the URL.
                    PageType pageType = PageType.getPageTypeUrl(item.getUrl());
                    showModalWebView(item.getUrl(), pageType.getId());
                }
            }
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

            // The drawer closes after every item click, whatever the item was.
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            }
        }
    };

    View.OnClickListener onToggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        }
    };

    View.OnClickListener onBackButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tagged WebView goes back in its own history first, then pops the fragment back
            // stack. When it can do neither, the click does nothing.
            if (v.getTag() instanceof WebView) {
                WebView webView = (WebView) v.getTag();

                if (webView.canGoBack()) {
                    webView.goBack();
                    return;
                } else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                    getSupportFragmentManager().popBackStack();
                    return;
                }

            }

            // Fragment tags come from fragmentListener, and each one pops a single back-stack
            // entry.
            if (v.getTag() instanceof InsertMemoFragment) {
                popBackStackFragment();
            }
            if (v.getTag() instanceof StoreSearchFragment) {
                popBackStackFragment();
            }
            if (v.getTag() instanceof StoreSearchInputFragment) {
                popBackStackFragment();
            }
            if (v.getTag() instanceof FavoriteFragment) {
                popBackStackFragment();
            }

        }
    };
    View.OnClickListener onForwardButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finds the first view with the web_view id in the current hierarchy and moves it
            // forward one page.
            WebView webView = (WebView) findViewById(R.id.web_view);
            webView.goForward();
        }
    };
    View.OnClickListener onAddMemoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A null memo with the NEW view type opens an empty editor, pushed on the back stack.
            replaceFragment(InsertMemoFragment.newInstance(null, MemoViewType.NEW));
        }
    };

    View.OnClickListener onEditMemoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Edit reopens the memo shown in read mode as a new UPDATE screen on top, carrying the
            // same memo object.
            Fragment fragment = getVisibleFragment();
            if (fragment instanceof InsertMemoFragment) {
                Memo entity = ((InsertMemoFragment) getVisibleFragment()).getEntity();
                replaceFragment(InsertMemoFragment.newInstance(entity, MemoViewType.UPDATE));
            }
        }
    };


    View.OnClickListener onSaveMemoButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = getVisibleFragment();
            if (fragment instanceof InsertMemoFragment) {
                // The edit fields are read from the current hierarchy by id, so they must belong
                // to the visible memo fragment.
                EditText titleEditText = (EditText) findViewById(R.id.title_edit_text);
                EditText bodyEditText = (EditText) findViewById(R.id.body_edit_text);
                ImageView imageView = (ImageView) findViewById(R.id.body_image_view);

                InsertMemoFragment insertMemoFragment = (InsertMemoFragment) getVisibleFragment();

                //Insert goes here
                final Realm realm = Realm.getDefaultInstance();
                realm.beginTransaction();

                final Memo entity = insertMemoFragment.getEntity();
                entity.setTitle(titleEditText.getText().toString());
                entity.setBody(bodyEditText.getText().toString());
                entity.setSavedAt(DateUtils.getNowDate());

                // No drawable means no image: the image path is saved as an empty string and the
                // memo is written at once.
                BitmapDrawable bitmapDrawable = ((BitmapDrawable) imageView.getDrawable());
                if (bitmapDrawable == null) {
                    entity.setImageUrl("");
                    realm.commitTransaction();
                    realm.close();
                    RealmManager realmManager = new RealmManager(getApplicationContext());
                    // After the transaction is committed and closed, the memo is written through
                    // RealmManager and the editor is popped.
                    realmManager.insertOrUpdateMemo(entity);

                    popBackStackFragment();

                } else {
                    Bitmap bitmap = bitmapDrawable.getBitmap();

                    // The image file name is derived from the memo's id, so saving the same memo
                    // again reuses the same name.
                    final String fileName = ImageFileManager.generateImageFileName(entity.getId());
                    showProgress("", getString(R.string.progress_message_save));
                    // The bitmap is written off the main thread. observeOn brings the callbacks
                    // back to the main thread, where the Realm was opened, so the still-open
                    // transaction can be committed or cancelled there.
                    ImageFileManager.saveBitmapLocalStorage(getApplicationContext(), bitmap, fileName)
                            .subscribeOn(Schedulers.newThread())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Boolean>() {
                                @Override
                                public void onSubscribe(Disposable d) {
                                    compositeDisposable.add(d);
                                }

                                @Override
                                public void onNext(Boolean result) {
                                    // Only a successful write stores the file name and commits;
                                    // the progress dialog and the editor both close after the memo
                                    // is persisted.
                                    if (result) {
                                        entity.setImageUrl(fileName);
                                        realm.commitTransaction();
                                        realm.close();
                                        RealmManager realmManager = new RealmManager(getApplicationContext());
                                        realmManager.insertOrUpdateMemo(entity);

                                        dismissProgress();
                                        popBackStackFragment();
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // A failed save always reports false and then this error, so
                                    // the transaction opened before the save is cancelled here.
                                    realm.cancelTransaction();
                                    realm.close();
                                    dismissProgress();

                                }

                                @Override
                                public void onComplete() {
                                }
                            });
                }
            }
        }
    };
    View.OnClickListener onSearchDetailButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The detail button is hidden before the input screen is pushed. That screen gets the
            // current fragment and a request code.
            mSearchDetailButton.setVisibility(View.GONE);
            replaceFragment(StoreSearchInputFragment.newInstance(getVisibleFragment(), StoreSearchInputFragment.REQUEST_STORE_SEARCH_INPUT));
        }
    };

    View.OnClickListener onCartHistoryButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag is set by onBaseWebViewStatus; when it holds a WebView, that page loads the
            // order history URL.
            if (v.getTag() instanceof WebView) {
                WebView webView = (WebView) v.getTag();
                webView.loadUrl(WebUrlConst.FOOD_HISTORY_URL);
            }

        }
    };


    /**
     * CallBack
     */



    @Override
    public void onBaseWebViewStatus(WebView webView, WebViewStatus status) {
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Tags the back button with the reporting WebView so that a back click navigates this
        // page's history first.
        mBackButton.setTag(webView);
        // The order history button acts on the same page and shows only on food order pages.
        mCartHistoryButton.setTag(webView);
        mCartHistoryButton.setVisibility(status == WebViewStatus.GO_FOOD_HISTORY ? View.VISIBLE : View.GONE);

        // Each status sets the toggle, back and forward buttons and the drawer lock. The states
        // that can go back lock the drawer and hide the back button's label.
        switch (status) {
            case NONE:
                mToggleButton.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.GONE);
                mForwardButoon.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            case GO_FORWARD:
                mToggleButton.setVisibility(View.VISIBLE);
                mBackButton.setVisibility(View.GONE);
                mForwardButoon.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                break;
            case GO_BACK:
                mToggleButton.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.findViewById(R.id.title_text_view).setVisibility(View.INVISIBLE);
                mForwardButoon.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
            case GO_BACK_AND_GO_FORWARD:
                mToggleButton.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.findViewById(R.id.title_text_view).setVisibility(View.INVISIBLE);
                mForwardButoon.setVisibility(View.VISIBLE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
            case GO_FOOD_HISTORY:
                mToggleButton.setVisibility(View.GONE);
                mBackButton.setVisibility(View.VISIBLE);
                mBackButton.findViewById(R.id.title_text_view).setVisibility(View.INVISIBLE);
                mForwardButoon.setVisibility(View.GONE);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                break;
            default:
                break;
        }
        // A non-empty back stack overrides the switch: the back button with its label replaces the
        // toggle and the drawer stays locked, so back can leave the pushed screen.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            mToggleButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.VISIBLE);
            mBackButton.findViewById(R.id.title_text_view).setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }


    private String getStaticContentsPath() {
        // Uses the downloaded top page only when the started flag is set and the file exists on
        // disk.
        boolean isStarted = SharedPreferencesUtils.loadIsStartedSP(getApplicationContext());
        File top = new File(StaticContentsFileManager.getStaticContentsPathNone(getApplicationContext(), PageType.TOP.getUrl()));
        if (isStarted && top.exists()) {
            return StaticContentsFileManager.getStaticContentsPath(getApplicationContext(), PageType.TOP.getUrl());
        } else {
            // Otherwise the saved contents time and the started flag are reset, so the bundled
            // assets stay in use until the started flag is saved as true again.
            SharedPreferencesUtils.saveContentsTimesSP(getApplicationContext(), "");
            SharedPreferencesUtils.saveIsStartedSP(getApplicationContext(), false);
            return StaticContentsFileManager.getAssetsContentsPath();
        }
    }

    /**
     * Closes any progress dialog and puts the TOP page in place without touching the back stack.
     * commitAllowingStateLoss lets the call succeed even after the activity's state has been
     * saved.
     */
    public void startFragment() {
        dismissProgress();
        String path = getStaticContentsPath();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_fragment_main, BaseWebViewFragment.newInstance(path, PageType.TOP.getId()))
                .commitAllowingStateLoss();
    }

    public void replaceFragment(Fragment fragment) {
        // Pushes onto the back stack so back returns to the previous fragment. It slides in from
        // the right on entry and slides out to the right on pop.
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(null)
                .setCustomAnimations(R.anim.slide_in_right_info, 0, 0, R.anim.slide_out_right_info)
                .replace(R.id.content_fragment_main, fragment)
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .commit();
    }

    public void popBackStackFragment() {
        // The empty-stack guard makes extra calls harmless.
        if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
            getSupportFragmentManager().popBackStack();
        }
    }

    private Fragment getVisibleFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragmentList = fragmentManager.getFragments();
        // Returns the first visible fragment in the manager's list order, or null when none is
        // visible; callers check its type with instanceof.
        for (Fragment fragment : fragmentList) {
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    public void showProgress(String title, String message) {
        // Replaces any open spinner, so repeated calls never stack dialogs.
        dismissProgress();
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setTitle(title);
        mProgressDialog.setMessage(message);
        // Not cancelable, so it stays until dismissProgress runs from a callback.
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }

    public void dismissProgress() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Confirms a push message. OK hands the pushed URL to SchemeActivity as the intent data, and
     * Cancel only closes. The dialog is not stored in mDialog, so dismissAlert does not close it.
     */
    public void showPushAlert(String title, String message, String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getApplicationContext(), SchemeActivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });
        builder.setNegativeButton("キャンセル", null);
        builder.show();
    }

    public void showAlertOKorCancel(final String title, String message) {
        // The logout confirmation also reports the logout screen to analytics when it is shown.
        if (StringUtils.equals(title, getString(R.string.alert_title_logout))) {
            AnalyticsApplication application = new AnalyticsApplication();
            application.sendGAScreen(this, PageType.LOGOUT.getName());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The OK action is chosen by the title string: logout and withdrawal send their
                // requests, and any other title, such as the back-key confirmation, finishes the
                // activity.
                if (StringUtils.equals(title, getString(R.string.alert_title_logout))) {
                    LogoutRequest.request(MainActivity.this, compositeDisposable);
                } else if (StringUtils.equals(title, getString(R.string.alert_title_withdrawal))) {
                    LogoutRequest.withdrawalRequest(MainActivity.this, compositeDisposable);
                } else {
                    finish();
                }
            }
        });
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        // The previous tracked alert is closed before the new one is shown, so only the newest
        // stays on screen.
        dismissAlert();
        mDialog = builder.create();
        mDialog.show();
    }

    public void showAlertOK(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        // Same replacement rule as showAlertOKorCancel; OK only closes the dialog.
        dismissAlert();
        mDialog = builder.create();
        mDialog.show();
    }

    public void dismissAlert() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    public void showModalWebView(String url, int id) {
        // Any earlier modal is closed first. Offline, a network alert takes the place of the web
        // dialog.
        dismissModalWebView();
        if (NetUtils.isOnline(getApplicationContext())) {
            mWebDialogFragment = WebDialogFragment.newInstance(url, id);
            mWebDialogFragment.show(getSupportFragmentManager(), "WebDialogFragment");
        } else {
            showAlertOK(getString(R.string.alert_title_network_error),getString(R.string.alert_message_network_error));
        }
    }

    public void dismissModalWebView() {
        if (mWebDialogFragment != null) {
            mWebDialogFragment.dismiss();
            mWebDialogFragment = null;
        }
    }

    public void selectTab(int position) {
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // position must be a tab index from 0 to 4, matching the five tabs added in onCreate.
        tabLayout.getTabAt(position).select();
    }

    /**
     * Only the back key is handled here; other keys go to super. The open drawer is closed first.
     * Then web history, then the back stack, and only then the exit confirmation. The back key is
     * always reported as not consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // The first web_view in the hierarchy is used; it matters only when the visible fragment
        // is a web view fragment.
        WebView webView = (WebView) findViewById(R.id.web_view);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {

            drawer.closeDrawer(GravityCompat.START);
            return false;

        }

        // For web pages, back goes through the page history, then the back stack, and only then
        // asks whether to exit.
        if (getVisibleFragment() instanceof BaseWebViewFragment) {
            if (webView.canGoBack()) {
                webView.goBack();
                return false;
            } else if (getSupportFragmentManager().getBackStackEntryCount() != 0) {
                getSupportFragmentManager().popBackStack();
                return false;
            }
            // The back-key title falls into the last branch of showAlertOKorCancel, so OK finishes
            // the activity.
            showAlertOKorCancel(getString(R.string.alert_title_backkey), getString(R.string.alert_message_backkey));
        } else if (getVisibleFragment() instanceof StoreSearchInputFragment) {
            // Search input and memo editor screens just pop one entry instead of asking whether to
            // exit.
            popBackStackFragment();
        } else if (getVisibleFragment() instanceof InsertMemoFragment) {
            popBackStackFragment();
        } else {
            showAlertOKorCancel(getString(R.string.alert_title_backkey), getString(R.string.alert_message_backkey));
        }
        return false;
    }
}
