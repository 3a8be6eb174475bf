/*
 * Shows the user's favorite shops in a list loaded from the server, and lets the user open or
 * remove each one. Once the view exists, requestGetFavoritList fetches the list for the stored
 * jiqooID and attaches the adapter. Tapping a row opens the shop's web page in a new fragment. The
 * delete button opens a confirmation dialog that carries the shop id. Confirming it calls
 * onCustomDialogClick, which sends a delete request and reloads the list if the server reports
 * success. Both requests run on a new thread, deliver their results on the main thread, and add
 * their subscriptions to the inherited disposables.
 */
package jp.garlaria.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.adapters.FavoriteRecyclerViewAdapter;
import jp.garlaria.consts.PageType;
import jp.garlaria.consts.WebUrlConst;
import jp.garlaria.models.FavoriteDestroyEntity;
import jp.garlaria.models.FavoriteEntity;
import jp.garlaria.network.ApiClient;
import jp.garlaria.utils.SharedPreferencesUtils;
import jp.garlaria.view.CustomDialogFragment;

import retrofit2.HttpException;
import retrofit2.Response;

public class FavoriteFragment extends BaseFragment implements CustomDialogFragment.OnCustomDialogListener {

    /**
     * Bundle key that carries the shop id from the delete button through the dialog to
     * onCustomDialogClick.
     */
    private static final String SHOP_ID_PARAM = "shop_id";

    /**
     * Created only in onCreateView, and only when the layout root is a RecyclerView; the load
     * callback later dereferences both this and mRecyclerView.
     */
    FavoriteRecyclerViewAdapter mFavoriteRecyclerViewAdapter = null;

    RecyclerView mRecyclerView;

    public FavoriteFragment() {
    }

    public static FavoriteFragment newInstance() {
        FavoriteFragment fragment = new FavoriteFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favorite_list, container, false);

        // The adapter and recycler are set up only when the inflated root is itself a
        // RecyclerView; otherwise both fields stay null.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            mRecyclerView = (RecyclerView) view;

            mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

            // Both click hooks use position to index the adapter's current FavoriteEntity data, so
            // a click always refers to the list set by the most recent load.
            mFavoriteRecyclerViewAdapter = new FavoriteRecyclerViewAdapter(getActivity()) {

                @Override
                protected void onClicked(View v, int position) {
                    super.onClicked(v, position);
                    FavoriteEntity.Data data = mFavoriteRecyclerViewAdapter.getItems().getData().get(position);
                    String jiqooID = SharedPreferencesUtils.loadJiqooID(getActivity());
                    // The user id is added as a query parameter only when one is stored. For shop
                    // id "7" and user id "42", the URL becomes SHOP_DETAIL_PAGE_URL +
                    // "7&user_id=42". With no stored id it becomes SHOP_DETAIL_PAGE_URL + "7".
                    String uriString = !TextUtils.isEmpty(jiqooID) ? "&user_id=" + jiqooID : "";
                    String linkUrl = WebUrlConst.SHOP_DETAIL_PAGE_URL + data.shop_id + uriString;
                    BaseWebViewFragment webViewFragment = BaseWebViewFragment.newInstance(linkUrl, PageType.SHOP.getId());
                    // Adds the shop name to the web fragment's arguments under "SHOP_NAME", next
                    // to the URL and page type.
                    webViewFragment.getArguments().putString("SHOP_NAME", data.shop_name);

                    ((MainActivity) getActivity()).replaceFragment(webViewFragment);
                }

                @Override
                protected void onDeleteClicked(View v, int position) {
                    super.onDeleteClicked(v, position);
                    FavoriteEntity.Data data = mFavoriteRecyclerViewAdapter.getItems().getData().get(position);
                    Bundle bundle = new Bundle();
                    // onCustomDialogClick reads the shop id from the bundle it receives under
                    // SHOP_ID_PARAM, so the key written here must match the key read there.
                    bundle.putString("message", "削除してよろしいですか？");
                    bundle.putString(SHOP_ID_PARAM, data.shop_id);

                    CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(bundle, FavoriteFragment.this);
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "CustomDialogFragment");
                }
            };
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The request runs every time the view is created, so coming back to this fragment reloads
        // the favorites from the server.
        requestGetFavoritList();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mCommonFragmentListener != null) {
            // Gives the host the screen title again on every resume, so the title is restored
            // after returning from the shop page.
            mCommonFragmentListener.fragmentListener(this, "お気に入り店舗");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCustomDialogClick(int actionId, Bundle bundle) {
        // Every action id leads to a delete. The shop id comes from the dialog bundle and is
        // passed to requestDeleteFavorite.
        requestDeleteFavorite(bundle.getString(SHOP_ID_PARAM));
    }

    /**
     * Loads the favorites for the stored jiqooID. The Retrofit call runs on a new thread, and the
     * observer runs on the main thread, where it can touch the views.
     */
    private void requestGetFavoritList() {
        String jiqooID = SharedPreferencesUtils.loadJiqooID(getActivity());
        ApiClient.jServer().requestGetFavoritList(jiqooID)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<FavoriteEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Adds the subscription to the inherited disposables collection.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<FavoriteEntity> value) {
                        FavoriteEntity entity = value.body();
                        // An error status has no body and goes to onError like a failed request.
                        if (entity == null) {
                            onError(new HttpException(value));
                            return;
                        }
                        // A response without a data list is given an empty one, so the adapter
                        // shows zero rows instead of receiving null.
                        if (entity.getData() == null) {
                            entity.setData(new ArrayList<>());
                        }
                        mFavoriteRecyclerViewAdapter.setItems(entity);
                        // The adapter is attached only once items are set. Each reload sets the
                        // same adapter again and notifies it, so every row is rebound from the new
                        // entity.
                        mRecyclerView.setAdapter(mFavoriteRecyclerViewAdapter);
                        mFavoriteRecyclerViewAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure shows the timeout alert. This includes transport errors and
                        // the HttpException raised above for a response without a body.
                        Log.d("Favorite", "FavoriteEntity error = " + e.toString());
                        ((MainActivity) getActivity()).showAlertOK(getActivity().getString(R.string.alert_title_timeout_error),
                            getActivity().getString(R.string.alert_message_timeout_error));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    /**
     * The shop id is sent as an integer, so "12" becomes 12. If shopId is not numeric,
     * Integer.parseInt throws before any request is made.
     */
    private void requestDeleteFavorite(String shopId) {
        String jiqooID = SharedPreferencesUtils.loadJiqooID(getActivity());
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_id", jiqooID);
        map.put("shop_id", Integer.parseInt(shopId));

        ApiClient.jServer().requestDeleteFavorite(map)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<FavoriteDestroyEntity>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<FavoriteDestroyEntity> value) {
                        FavoriteDestroyEntity entity = value.body();
                        // An error status has no body and goes to onError like a failed request.
                        if (entity == null) {
                            onError(new HttpException(value));
                            return;
                        }
                        // Only a result of 1 triggers a reload. Any other value leaves the list as
                        // it is and shows no alert.
                        if (entity.isResult() == 1) {
                            requestGetFavoritList();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        ((MainActivity) getActivity()).showAlertOK(getActivity().getString(R.string.alert_title_update_error),
                            getActivity().getString(R.string.alert_message_update_error));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
