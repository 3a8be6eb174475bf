/*
 * Shows shops on a Google map and in a list. When the map is ready, a default marker is placed at
 * IKEBUKURO_LATLNG and setupMap runs. setupMap either asks for location permission through
 * requestPermissionLauncher, or takes the last known position and calls requestGetShop.
 * requestGetShop fetches shops with RxJava, works out and sorts distances, then replaces the
 * markers and the list rows. The methods share mMap, mMarkers, mIkebukuroMarker, mLocationManager
 * and mRequestParam. mMap is set only in onMapReady, so setupMap, requestGetShop and
 * showZeroCountView must run after it.
 */
package jp.garlaria.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentResultListener;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.adapters.StoreSearchArrayAdapter;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.listener.OnInfoWindowElemTouchListener;
import jp.garlaria.models.ShopEntity;
import jp.garlaria.network.ApiClient;
import jp.garlaria.network.DefaultParameter;
import jp.garlaria.network.SetAppLog;
import jp.garlaria.utils.NetUtils;
import jp.garlaria.utils.SharedPreferencesUtils;
import jp.garlaria.view.MapWrapperLayout;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Response;

/**
 * The fragment is its own OnMapReadyCallback; getMapAsync in onViewCreated hands the map back to
 * onMapReady.
 */
public class StoreSearchFragment extends BaseFragment implements OnMapReadyCallback {
    private ListView mListView;

    /**
     * newInstance stores the flag under this argument key, onCreate reads it back into mIsVacant,
     * and onViewCreated passes it to the list adapter.
     */
    private static final String FLAG_VACANT = "flag_vacant";
    private StoreSearchArrayAdapter mStoreSearchArrayAdapter;
    private LocationManager mLocationManager;
    /**
     * Registered in a field initializer, so it is in place before the fragment starts, as the
     * Activity Result API requires; a result arrives as a map from each permission name to granted
     * or not.
     */
    private ActivityResultLauncher<String[]> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(),
            permissions -> {
                // 未許可
                if (permissions.containsValue(false)) {
                    // One false value, such as coarse granted but fine refused, leads here; both
                    // calls below pass mRequestParam with no position, so distances stay blank and
                    // no sorting happens.
                    Map<String, Object> requestParam = this.mRequestParam;
                    if (requestParam == null) {
                        requestGetShop(null, null);
                    } else {
                        requestGetShop(null, requestParam);
                    }
                }
                // 許可済み
                else {
                    // Stored search conditions are passed on, as in the refused branch. setupMap
                    // checks the permission again before it uses location.
                    setupMap(this.mRequestParam);
                }
            });
    private RelativeLayout mMessegeView;
    
    /**
     * Width and height in pixels of the scaled map_logo bitmap used for the default marker and
     * every result marker.
     */
    private static final int MARKER_WH = 130;
    /**
     * Tag of the default marker; infoWindowClickListener appends it to SHOP_DETAIL_PAGE_URL like
     * any shop id.
     */
    private static final String IKEBUKURO_SHOP_ID = "9931233";
    private static final String IKEBUKURO_TITLE = "サンプル店";
    private static final String IKEBUKURO_SNIPEET = "tel:00-0000-0000\n〒000-0000 サンプル県サンプル市1-2-3 サンプルビル4F(サンプル駅から徒歩2分)";

    /**
     * The default marker; showZeroCountView replaces it, and a successful search keeps it or
     * removes it.
     */
    private Marker mIkebukuroMarker;

    /**
     * Result markers from the last non-empty search, kept so that the next search or
     * showZeroCountView can remove them before drawing.
     */
    private ArrayList<Marker> mMarkers = new ArrayList<>();
    private boolean mIsVacant;

    private static final int MY_LOCATION_REQUEST_CODE = 1000;

    private MapView mMapView;
    /**
     * Null until onMapReady; the location listener, setupMap, requestGetShop and showZeroCountView
     * all dereference it.
     */
    private GoogleMap mMap;
    private static final LatLng IKEBUKURO_LATLNG = new LatLng(35.7325279, 139.7087735);

    /**
     * Builds the fragment with the vacant flag in its arguments, so the flag is read back in
     * onCreate.
     */
    public static StoreSearchFragment newInstance(boolean isVacant) {
        StoreSearchFragment fragment = new StoreSearchFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(FLAG_VACANT, isVacant);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Search conditions, or null when none are set; besides being sent to the API, a non-null
     * value stops the location listener moving the camera and makes a search center on its first
     * result.
     */
    private Map<String, Object> mRequestParam;

    /**
     * Set up in onMapReady and given each info window view by infoWindowAdapter.
     */
    private MapWrapperLayout mMapWrapperLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mIsVacant = getArguments().getBoolean(FLAG_VACANT);
        }

        // Search conditions posted under REQUEST_STORE_SEARCH_INPUT_KEY are only stored here. They
        // are used at the next setupMap or search, not applied straight away.
        getParentFragmentManager().setFragmentResultListener(StoreSearchInputFragment.REQUEST_STORE_SEARCH_INPUT_KEY, this, new FragmentResultListener() {
            @Override
            public void onFragmentResult(@NonNull String key, @NonNull Bundle bundle) {
                if (key.equals(StoreSearchInputFragment.REQUEST_STORE_SEARCH_INPUT_KEY)) {
                    // The bundle holds the conditions as a Serializable under "request", cast back
                    // to the same map type used for the API query.
                    mRequestParam = (Map<String, Object>) bundle.getSerializable("request");

                }
            }
        });

        SetAppLog.execute(getActivity().getApplicationContext(), "", "0", "shop");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_store_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMessegeView = view.findViewById(R.id.rl_error_message_view);
        mListView = (ListView) view.findViewById(R.id.list_view);

        // The adapter is attached to mListView only after a successful search, in requestGetShop.
        mStoreSearchArrayAdapter = new StoreSearchArrayAdapter(getActivity(), R.layout.layout_store_search_list_item);
        mStoreSearchArrayAdapter.setIsVacant(mIsVacant);
        mListView.setOnItemClickListener(onItemClickListener);

        mMapWrapperLayout = view.findViewById(R.id.map_relative_layout);

        // googlemap setting
        mMapView = (MapView) view.findViewById(R.id.map);
        // MapView needs its host's lifecycle calls forwarded, starting with onCreate here;
        // onResume, onPause, onStop and onDestroy below pass on the rest.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mMapView != null) {
            mMapView.onResume();
        }

        // mCommonFragmentListener is inherited from BaseFragment; when present, it receives the
        // header text and a screen view is sent for PageType.SHOP.
        if (null != mCommonFragmentListener) {
            // ヘッダー情報変更
            mCommonFragmentListener.fragmentListener(this, "店舗検索");
            new AnalyticsApplication().sendGAScreen(getActivity(),PageType.SHOP.getName());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mMapView != null) {
            mMapView.onStop();
        }

        // Updates are removed when either permission is granted, as setupMap registers them then.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListener);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Last MapView lifecycle call, paired with the onCreate in onViewCreated.
        mMapView.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        mMap = map;

        // 50 dp is converted with getPixelsFromDp; at density 3.0 that is 150 pixels.
        mMapWrapperLayout.init(mMap, getPixelsFromDp(getActivity(), 50));
        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        UiSettings settings = mMap.getUiSettings();
        settings.setZoomControlsEnabled(true);
        // 池袋に移動
        CameraUpdate camera2 = CameraUpdateFactory.newCameraPosition(new CameraPosition(IKEBUKURO_LATLNG, 16f, 0, 0));
        mMap.moveCamera(camera2);


        MarkerOptions marker = new MarkerOptions();
        marker.position(IKEBUKURO_LATLNG);
        // The custom adapter and the click listener are set before any marker opens its window, so
        // the first window already uses getInfoContents.
        mMap.setInfoWindowAdapter(infoWindowAdapter);
        mMap.setOnInfoWindowClickListener(infoWindowClickListener);
        marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_logo), MARKER_WH, MARKER_WH, false)));
        marker.title(IKEBUKURO_TITLE);
        marker.snippet(IKEBUKURO_SNIPEET);
        // The default marker is shown before any search result exists, so the map is never empty
        // while setupMap and the request run.
        mIkebukuroMarker = mMap.addMarker(marker);
        mIkebukuroMarker.setTag(IKEBUKURO_SHOP_ID);
        mIkebukuroMarker.showInfoWindow();
        // Passes any conditions already stored in onCreate's listener or onActivityResult.
        setupMap(mRequestParam);
    }

    /**
     * setupMap registers this listener. Each fix only re-centers the map and starts no new search.
     */
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // With search conditions set, the camera stays on the searched results instead of
            // following the device.
            if (mRequestParam != null) {
                return;
            }

            LatLng mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
            float defaultZoom;
            float defaultTilt;
            float defaultBearing;
            // The current zoom, tilt and bearing are reused, so only the center changes and any
            // zoom the user chose is kept.
            defaultZoom = mMap.getCameraPosition().zoom;
            defaultTilt = mMap.getCameraPosition().tilt;
            defaultBearing = mMap.getCameraPosition().bearing;
            CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, defaultZoom, defaultTilt, defaultBearing));
            mMap.moveCamera(camera);
        }

        // プロバイダーのステータスが変更された場合のイベント時処理
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * getInfoWindow returns null, so the Maps library keeps its default window frame and fills it
     * with the view from getInfoContents.
     */
    GoogleMap.InfoWindowAdapter infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            Context context = getContext();
            // When the fragment is detached there is no context; a null return here makes the
            // library use its default contents.
            if (context == null) {
                return null;
            }
            View v = LayoutInflater.from(context).inflate(R.layout.layout_map_info_window, null);

            TextView tvInfo = v.findViewById(R.id.info_text_view);
            SpannableString spannableString = new SpannableString(marker.getTitle());
            // Underlines the whole title, from index 0 to its length.
            spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);
            tvInfo.setText(spannableString);

            TextView tvSnippet = v.findViewById(R.id.snippet_text_view);
            tvSnippet.setText(marker.getSnippet());

            Button closeButton = v.findViewById(R.id.close_button);
            // The Maps library draws an info window as a still image, so the close button gets its
            // touches through this listener. The listener is bound to the marker, and the view is
            // handed to mMapWrapperLayout. Both drawables passed are menu_close, and a confirmed
            // click only hides the window.
            OnInfoWindowElemTouchListener onInfoWindowElemTouchListener = new OnInfoWindowElemTouchListener(closeButton,
                    ResourcesCompat.getDrawable(getResources(), R.drawable.menu_close, null),
                    ResourcesCompat.getDrawable(getResources(), R.drawable.menu_close, null)) {
                @Override
                protected void onClickConfirmed(View v, Marker marker) {
                    marker.hideInfoWindow();
                }
            };
            closeButton.setOnTouchListener(onInfoWindowElemTouchListener);
            onInfoWindowElemTouchListener.setMarker(marker);
            mMapWrapperLayout.setMarkerWithInfoWindow(marker, v);
            return v;
        }
    };

    /**
     * A tap on an info window opens the shop detail page for the marker's tag; unlike the list
     * click, no user_id is appended.
     */
    GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
        @Override
        public void onInfoWindowClick(Marker marker) {
            // Every marker in this class is tagged with a String: IKEBUKURO_SHOP_ID or a shop's
            // shop_id.
            String shopId = (String) marker.getTag();

            // A null or blank tag opens nothing.
            if (StringUtils.isBlank(shopId)) {
                return;
            }

            BaseWebViewFragment fragment = BaseWebViewFragment.newInstance(WebUrlConst.SHOP_DETAIL_PAGE_URL + shopId, PageType.SHOP.getId());
            ((MainActivity) getActivity()).replaceFragment(fragment);
        }
    };

    /**
     * A second way to receive conditions. As with the fragment result listener, they are only
     * stored and are used by the next setupMap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {
            case StoreSearchInputFragment.REQUEST_STORE_SEARCH_INPUT:
                if (resultCode == Activity.RESULT_OK) {
                    // REQUEST_CODEでフラグメントを識別
                    mRequestParam = (Map<String, Object>) data.getSerializableExtra("request");
                }
                // The result for this request code is handled here and never passed to super.
                return;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void requestLocationPermission() {
        String[] permissionList = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // The answer goes to requestPermissionLauncher's callback, which runs setupMap again or
        // searches without a position.
        requestPermissionLauncher.launch(permissionList);
    }

    /**
     * 位置情報による店舗情報の表示
     *
     * @param shopRequestParam 店舗検索条件
     */
    private void setupMap(final Map<String, Object> shopRequestParam) {
        // 位置情報の許可チェック
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED && ActivityCompat
                .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Runs only when neither permission is granted; setupMap stops here and the permission
            // callback continues the flow.
            requestLocationPermission();
            return;
        }

        // ロケーションマネージャーの生成
        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);

        // 利用可能なプロバイダーを確認
        boolean gpsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Both providers are checked, so a device with only network location still gets a
        // position.
        boolean networkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // no location provider enabled
        if (!gpsEnabled && !networkEnabled) {
            // With both providers off, shops are searched without a position: distances stay blank
            // and the list is not sorted.
            requestGetShop(null, shopRequestParam);
            return;
        }

        // The cached fix is read from the network provider whenever it is on, while updates below
        // prefer GPS. With both on, the first position comes from network and later fixes come
        // from GPS.
        String method = (networkEnabled == true) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;

        if (gpsEnabled) {
            // Updates come at most every 3000 ms and only after a move of at least 10 m.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3000, 10, locationListener);
        } else if (networkEnabled) {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 3000, 10, locationListener);
        }

        // Shows the device's position layer; the permission check at the top of setupMap guards
        // this call.
        mMap.setMyLocationEnabled(true);
        Location location = mLocationManager.getLastKnownLocation(method);

        // With no cached fix, the search runs without a position, but the registered listener can
        // still move the camera once a fix arrives.
        if (location == null) {
            requestGetShop(null, shopRequestParam);
            return;
        }

        double latitude = location.getLatitude();
        double longitude = location.getLongitude();

        final LatLng currentLatLng = new LatLng(latitude, longitude);
        // The first position centers the map at zoom 16 with tilt and bearing 0, replacing the
        // default view.
        float defaultZoom = 16;
        float defaultTilt = 0;
        float defaultBearing = 0;
        CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(currentLatLng, defaultZoom, defaultTilt, defaultBearing));
        mMap.moveCamera(camera);

        // Both branches pass shopRequestParam as it is, so the search carries both the position
        // and any conditions.
        if (shopRequestParam == null) {
            requestGetShop(currentLatLng, null);
        } else {
            requestGetShop(currentLatLng, shopRequestParam);
        }
    }


    /**
     * 店舗情報取得API
     */
    private void requestGetShop(final LatLng myLatLng, Map<String, Object> shopRequestParam) {
        // When offline, no request is made: the progress dialog is dismissed, an alert is shown,
        // and the map falls back to the default marker.
        if (!NetUtils.isOnline(getActivity())) {
            ((MainActivity) getActivity()).dismissProgress();
            ((MainActivity) getActivity()).showAlertOK(getActivity()
                    .getString(R.string.alert_title_network_error), getActivity().getString(R.string.alert_message_network_error));
            showZeroCountView();
            return;
        }

        ((MainActivity) getActivity()).showProgress("", getString(R.string.progress_message_load));

        // With no conditions, an empty query map is sent; otherwise the given map object itself is
        // sent.
        Map<String, Object> map = new HashMap<>();

        if (shopRequestParam != null) {
            map = shopRequestParam;
        }

        // The request runs on a new thread and results arrive on the main thread, where markers,
        // the list and the dialogs are touched.
        ApiClient.jServer().requestGetShop(DefaultParameter.createDefaultParameter(getActivity()), map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<retrofit2.Response<ShopEntity>>() {
                    @Override
                    public void onError(Throwable e) {
                        ((MainActivity) getActivity()).dismissProgress();
                        ((MainActivity) getActivity()).showAlertOK(getActivity()
                                .getString(R.string.alert_title_timeout_error), getActivity().getString(R.string.alert_message_timeout_error));
                        // A failed request is shown as a timeout alert, then the default view is
                        // restored.
                        showZeroCountView();
                    }

                    @Override
                    public void onSubscribe(Disposable d) {
                        // The subscription is kept in disposables, inherited from BaseFragment.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<ShopEntity> responce) {
                        ShopEntity shopEntity = responce.body();
                        // A missing body, a false result flag, null data or an empty list are all
                        // treated as zero shops.
                        if (shopEntity == null || !shopEntity.isResult() || shopEntity.getData() == null || shopEntity.getData().size() == 0) {
                            // 店舗が0件の場合googlemapも初期化
                            ((MainActivity) getActivity()).dismissProgress();
                            showZeroCountView();
                            return;
                        }

                        // Old markers are cleared only once a non-empty result has arrived; for an
                        // empty result, showZeroCountView removes them.
                        for (Marker marker : mMarkers) {
                            marker.remove();
                        }
                        mMarkers.clear();

                        // 各店舗の緯度経度を取得
                        for (ShopEntity.Data data : shopEntity.getData()) {
                            // lat and lng come as strings and are parsed here to compute
                            // distances, then parsed again when the markers are built.
                            double latitude = Double.parseDouble(data.lat);
                            double longitude = Double.parseDouble(data.lng);

                            // 距離を計算
                            if (myLatLng == null) {
                                // An empty distance marks that no position was known.
                                data.distance = "";
                            } else {
                                float distance = calDistance(myLatLng.latitude,myLatLng.longitude,latitude,longitude);
                                // Distance in kilometres with one decimal and a '.' separator from
                                // Locale.US, so sortToDistance can parse it back; 1234.5 m gives
                                // 1.2345, shown as "1.2".
                                data.distance = String.format(Locale.US, "%.1f", distance);
                            }
                        }

                        // 距離を計算していたら並び替える
                        if (myLatLng != null) {
                            // Sorting happens only when every entry got a formatted distance, that
                            // is, when a position was known.
                            final ArrayList<ShopEntity.Data> shopList = shopEntity.getData();
                            shopEntity.setData(sortToDistance(shopList));
                        }

                        // One scaled bitmap is decoded once and shared by every result marker.
                        Bitmap bitmapMarker = Bitmap.createScaledBitmap(
                                BitmapFactory
                                        .decodeResource(getResources(), R.drawable.map_logo), MARKER_WH, MARKER_WH, false);

                        for (int i = 0; i < shopEntity.getData().size(); i++) {

                            final ShopEntity.Data data = shopEntity.getData().get(i);

                            double latitude = Double.parseDouble(data.lat);
                            double longitude = Double.parseDouble(data.lng);

                            LatLng latLng = new LatLng(latitude, longitude);

                            MarkerOptions marker = new MarkerOptions();
                            marker.position(latLng);

                            marker.icon(BitmapDescriptorFactory.fromBitmap(bitmapMarker));

                            marker.title(data.shop_name);
                            // The snippet is "tel:" plus the phone number, then on a new line the
                            // postal mark, zip, a space and the address parts joined without
                            // separators.
                            marker.snippet("tel:" + data.tel + "\n〒" + data.zip + " "  + data.pref + data.city + data.address1 + data.address2);
                            Marker mapMarker = mMap.addMarker(marker);
                            // The shop id tag is what infoWindowClickListener reads.
                            mapMarker.setTag(data.shop_id);
                            mMarkers.add(mapMarker);

                            // Only the first shop's window opens; after sorting, that is the
                            // nearest shop.
                            if (i == 0) {
                                mapMarker.showInfoWindow();
                            }
                        }


                        // 指定があれば地図中心移動
                        if (mRequestParam != null) {
                            // With conditions set, the map centers on the first returned shop at
                            // zoom 16, replacing the position-based camera from setupMap.
                            double latitude = Double.parseDouble(shopEntity.getData().get(0).lat);
                            double longitude = Double.parseDouble(shopEntity.getData().get(0).lng);
                            LatLng latLng = new LatLng(latitude, longitude);
                            moveMapCamera(latLng);
                        }

                        // 位置情報がない場合はデフォルト店舗の位置に
                        if (myLatLng == null && mRequestParam == null) {
                            mIkebukuroMarker.showInfoWindow();

                            for (Marker marker : mMarkers) {
                                if (marker.getTitle().equals(mIkebukuroMarker.getTitle())) {
                                    marker.remove();
                                }
                            }
                            moveMapCamera(IKEBUKURO_LATLNG);
                        } else {
                            // With a position or conditions, the default marker is dropped and
                            // only result markers remain.
                            mIkebukuroMarker.remove();
                        }

                        // The adapter is emptied, given the whole ShopEntity (sorted when a
                        // position was known), and attached to the list again.
                        mStoreSearchArrayAdapter.clear();
                        mStoreSearchArrayAdapter.setItems(shopEntity);
                        mListView.setAdapter(mStoreSearchArrayAdapter);
                        mStoreSearchArrayAdapter.notifyDataSetChanged();
                        ((MainActivity) getActivity()).dismissProgress();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * Always resets to zoom 16 with tilt and bearing 0; only the center comes from the argument.
     */
    private void moveMapCamera(LatLng mLatLng) {
        // 中心の移動
        CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(mLatLng, 16, 0, 0));
        mMap.moveCamera(camera);
    }

    /**
     * A tap on a row opens that shop's detail page. The position indexes the adapter's data, which
     * is in the same order as the rows.
     */
    AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            StoreSearchArrayAdapter adapter = (StoreSearchArrayAdapter)((ListView) parent).getAdapter();
            ShopEntity.Data data = adapter.getItems().getData().get(position);
            String qrcode = SharedPreferencesUtils.loadJiqooID(getActivity());
            // user_id is appended only when loadJiqooID returns a non-empty value; otherwise the
            // URL ends with the shop id.
            String user_id = TextUtils.isEmpty(qrcode) ? "" : "&user_id="+qrcode;
            BaseWebViewFragment fragment = BaseWebViewFragment.newInstance(WebUrlConst.SHOP_DETAIL_PAGE_URL + data.shop_id + user_id, PageType.SHOP.getId());
            // SHOP_NAME is put into the new fragment's existing arguments before replaceFragment
            // shows it.
            Bundle b = fragment.getArguments();
            b.putString("SHOP_NAME", data.shop_name);
            ((MainActivity) getActivity()).replaceFragment(fragment);
        }
    };

    /**
     * 店舗情報なし 表示
     */
    private void showZeroCountView() {
        // Shows the no-shops message view, then resets the map to the default marker at
        // IKEBUKURO_LATLNG.
        mMessegeView.setVisibility(View.VISIBLE);

        // Location updates are stopped so a later fix does not pull the camera away from the
        // default place.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED || ActivityCompat
                .checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (mLocationManager != null) {
                mLocationManager.removeUpdates(locationListener);
            }
        }

        CameraUpdate camera = CameraUpdateFactory.newCameraPosition(new CameraPosition(IKEBUKURO_LATLNG, 16f, 0, 0));
        mMap.moveCamera(camera);

        MarkerOptions marker = new MarkerOptions();
        marker.position(IKEBUKURO_LATLNG);
        // The custom adapter is set again so the new default marker's window uses getInfoContents.
        mMap.setInfoWindowAdapter(infoWindowAdapter);
        marker.icon(BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_logo), MARKER_WH, MARKER_WH, false)));
        marker.title(IKEBUKURO_TITLE);
        marker.snippet(IKEBUKURO_SNIPEET);
        // Result markers and the earlier default marker are removed first, so only the new
        // default marker stays on the map.
        for (Marker oldMarker : mMarkers) {
            oldMarker.remove();
        }
        mMarkers.clear();
        mIkebukuroMarker.remove();
        // The new default marker gets the same tag and an open window, matching the one made in
        // onMapReady.
        mIkebukuroMarker = mMap.addMarker(marker);
        mIkebukuroMarker.setTag(IKEBUKURO_SHOP_ID);
        mIkebukuroMarker.showInfoWindow();
    }

    /**
     * 距離計算
     * @param lat1 自分の緯度
     * @param lng1 自分の経度
     * @param lat2 比較先の緯度
     * @param lng2 比較先の経度
     * @return 自分（lat1, lng1）の位置から比較先（lat2, lng2）の距離
     */
    private float calDistance(double lat1, double lng1, double lat2, double lng2){
        // distanceBetween fills index 0 with the distance in metres; the array has room for three
        // values. Dividing by 1000 gives kilometres, so 2500 m becomes 2.5.
        float[] results = new float[3];
        Location.distanceBetween(lat1, lng1, lat2, lng2, results);
        return results[0]/1000;
    }

    /**
     * 距離で並び替え
     * @param shopList 店舗一覧
     * @return 近い順で並び替え
     */
    private ArrayList<ShopEntity.Data> sortToDistance(final ArrayList<ShopEntity.Data> shopList) {
        Collections.sort(shopList, new Comparator<ShopEntity.Data>(){
            @Override
            public int compare(ShopEntity.Data data1, ShopEntity.Data data2) {
                // Compares parsed kilometres ascending, so "0.8" sorts before "1.2"; a null
                // distance on either side counts as equal.
                if (data1.distance != null && data2.distance != null) {
                    Float f1 = Float.parseFloat(data1.distance);
                    Float f2 = Float.parseFloat(data2.distance);
                    return f1.compareTo(f2);
                }
                return 0;
            }
        });

        // The list is sorted in place, and the same list object is returned.
        return shopList;
    }
    /**
     * Converts dp to pixels by screen density and rounds half up with +0.5 before truncation; 50
     * dp at density 2.625 gives 131.25 + 0.5 = 131.75, so 131.
     */
    public static int getPixelsFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

}
