/*
 * Shows a store search screen as an expandable list of checkbox groups, fills it from a server
 * option-data request, and hands the chosen conditions back to whoever listens on the parent
 * fragment manager. onViewCreated attaches the group and item click listeners and starts
 * requestGetOptData. The success or error callback then builds the adapter from
 * createChildrenItemList and expands groups 0 and 2. A click on one of three search button rows
 * reads the adapter's child lists, turns them into a parameter map with SearchRequestParameter,
 * posts it as a fragment result under REQUEST_STORE_SEARCH_INPUT_KEY, and pops the back stack.
 */
package jp.garlaria.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.adapters.StoreSearchExpandableListAdapter;
import jp.garlaria.models.OptDataEntity;
import jp.garlaria.models.StoreCheckBox;
import jp.garlaria.network.ApiClient;
import jp.garlaria.network.DefaultParameter;
import jp.garlaria.network.SearchRequestParameter;
import jp.garlaria.utils.KeyboardUtils;
import jp.garlaria.utils.NetUtils;

import retrofit2.HttpException;
import retrofit2.Response;

public class StoreSearchInputFragment extends BaseFragment {

    /**
     * Result key passed to setFragmentResult; a listener on the parent fragment manager must
     * register under this same string to receive the search parameters.
     */
    public static final String REQUEST_STORE_SEARCH_INPUT_KEY = "800";
    /**
     * Integer form of the same request value, for callers that pass a request code to newInstance.
     */
    public static final int REQUEST_STORE_SEARCH_INPUT = 800;

    /**
     * Assigned in onViewCreated before the request starts, because both request callbacks call
     * setAdapter and expandGroup on it.
     */
    ExpandableListView mExpandableListView;
    /**
     * Replaced on every success or error callback, so it always matches the adapter currently set
     * on the list.
     */
    StoreSearchExpandableListAdapter mStoreSearchExpandableListAdapter;

    /**
     * Hides the keyboard on any group click. Returning true consumes the click, which stops
     * ExpandableListView's default expand or collapse, so groups 0 and 2 stay expanded once the
     * callback opens them.
     */
    ExpandableListView.OnGroupClickListener groupClickListener = new ExpandableListView.OnGroupClickListener() {

        @Override
        public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
            KeyboardUtils.hide(getActivity());

            if (groupPosition == 1) {
                // only group 1 expands and collapses on click
                return false;
            }
            return true;
        }
    };

    /**
     * The third argument is a flat list position and is not used. The action is chosen from the id
     * of the clicked row view, and clicks on any other row do nothing.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,  int childPosition, long id) {
            KeyboardUtils.hide(getActivity());

            // adapter扱い
            ExpandableListView expandableListView = (ExpandableListView) parent;
            // The adapter is always the StoreSearchExpandableListAdapter set in the request
            // callbacks, so the cast holds once either callback has run.
            StoreSearchExpandableListAdapter storeSearchExpandableListAdapter = (StoreSearchExpandableListAdapter) expandableListView.getExpandableListAdapter();
            // One inner list per group, in the order createChildrenItemList built them; the
            // parameter builder reads its conditions from these lists.
            ArrayList<ArrayList<StoreCheckBox>> childrenItemList = storeSearchExpandableListAdapter.getChildren();

            // 店舗メインボタン
            if (view.getId() == R.id.rl_pref_search_button) {
                // The result is posted before popping, so getParentFragmentManager is still called
                // while this fragment is attached.
                searchSubmit(SearchRequestParameter.createSearchRequestParameter(childrenItemList));
                ((MainActivity) getActivity()).popBackStackFragment();
                return;
            }
            // ネット検索ボタン
            if (view.getId() == R.id.rl_online_search_button) {
                // Builds the same parameter map and takes the same steps as the store button.
                searchSubmit(SearchRequestParameter.createSearchRequestParameter(childrenItemList));
                ((MainActivity) getActivity()).popBackStackFragment();
                return;
            }
            // フリーワード検索ボタン
            if (view.getId() == R.id.rl_freeword_search_button) {
                // Also identical to the other two buttons; all three send every group's current
                // state.
                searchSubmit(SearchRequestParameter.createSearchRequestParameter(childrenItemList));
                ((MainActivity) getActivity()).popBackStackFragment();
                return;
            }
        }
    };

    public StoreSearchInputFragment() {
        // Required empty public constructor
    }

    /**
     * Sets the target fragment with the given request code and attaches an empty argument bundle.
     */
    public static StoreSearchInputFragment newInstance(Fragment targetFragment, int requestCode) {
        StoreSearchInputFragment instance = new StoreSearchInputFragment();
        instance.setTargetFragment(targetFragment, requestCode);

        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_store_search_input, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Listeners are attached before the request, so the list responds to clicks as soon as an
     * adapter arrives.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mExpandableListView = view.findViewById(R.id.expandable_list_view);
        mExpandableListView.setOnGroupClickListener(groupClickListener);
        mExpandableListView.setOnItemClickListener(itemClickListener);
        requestGetOptData();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStop() {
        super.onStop();
        // キーボードを隠す
        KeyboardUtils.hide(getActivity());
    }

    /**
     * Each time the fragment resumes, it reports itself and the screen title to the listener, if
     * one is set.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mCommonFragmentListener != null) {
            mCommonFragmentListener.fragmentListener(this, "店舗検索");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The map is stored under "request". The cast requires the map's runtime class to be
     * Serializable, or a ClassCastException is thrown here.
     */
    private void searchSubmit(Map<String, Object> parameters) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("request", (Serializable) parameters);
        getParentFragmentManager().setFragmentResult(REQUEST_STORE_SEARCH_INPUT_KEY, bundle);
    }

    /**
     * その他設備一覧取得
     */
    private void requestGetOptData() {
        // When offline, the progress dialog is dismissed and a network alert is shown. No adapter
        // is set, so the list stays empty.
        if (!NetUtils.isOnline(getActivity())) {
            ((MainActivity) getActivity()).dismissProgress();
            ((MainActivity) getActivity()).showAlertOK(getActivity().getString(R.string.alert_title_network_error),
                    getActivity().getString(R.string.alert_message_network_error));
            return;
        }
        ((MainActivity) getActivity()).showProgress("", getString(R.string.progress_message_load));

        // The network call runs on a new thread, and the callbacks run on the main thread, where
        // they can touch views.
        ApiClient.jServer().requestGetOptData(DefaultParameter.createDefaultParameter(getActivity()))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<OptDataEntity>>() {

                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registers the subscription in the inherited disposables container.
                        disposables.add(d);
                    }

                    @Override
                    public void onNext(Response<OptDataEntity> responseEntity) {
                        OptDataEntity optDataEntity = responseEntity.body();
                        // An error status has no body and goes to onError like a failed request.
                        if (optDataEntity == null) {
                            onError(new HttpException(responseEntity));
                            return;
                        }

                        // Facility ids are their list indices, so three facilities get ids 0, 1
                        // and 2.
                        ArrayList<StoreCheckBox> facilityItems = new ArrayList<>();
                        ArrayList<OptDataEntity.FacilityName> facilityNameList = optDataEntity.data.facilityNames;
                        for (int i = 0; i < facilityNameList.size(); i++) {
                            facilityItems.add(new StoreCheckBox(facilityNameList.get(i).facility_name, i));
                        }
                        // the first online game entry is a blank placeholder, so game ids start at 1
                        ArrayList<StoreCheckBox> onlineGameItems = new ArrayList<>();
                        onlineGameItems.add(new StoreCheckBox("", 0));
                        ArrayList<OptDataEntity.GameName> gameNameList = optDataEntity.data.gameNames;
                        // Game ids are shifted by one past the placeholder, so two games get ids 1
                        // and 2.
                        for (int i = 0; i < gameNameList.size(); i++) {
                            onlineGameItems.add(new StoreCheckBox(gameNameList.get(i).game_name, i + 1));
                        }
                        // The facility items become child group 1. The game list is passed
                        // separately from the three child groups.
                        mStoreSearchExpandableListAdapter = new StoreSearchExpandableListAdapter(createChildrenItemList(facilityItems), onlineGameItems, getActivity());
                        mExpandableListView.setAdapter(mStoreSearchExpandableListAdapter);
                        // Only groups 0 and 2 are opened at the start; group 1 is the one that can
                        // be toggled by clicking its header.
                        mExpandableListView.expandGroup(0);
                        mExpandableListView.expandGroup(2);
                        ((MainActivity) getActivity()).dismissProgress();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Any failure, including a response with no body, falls back to a single
                        // blank facility and a single blank game. The list is expanded the same
                        // way, and the timeout alert is shown whatever the error was.
                        mStoreSearchExpandableListAdapter = new StoreSearchExpandableListAdapter(createChildrenItemList(null), createOnlineGameItemList(), getActivity());
                        mExpandableListView.setAdapter(mStoreSearchExpandableListAdapter);
                        mExpandableListView.expandGroup(0);
                        mExpandableListView.expandGroup(2);
                        ((MainActivity) getActivity()).dismissProgress();
                        ((MainActivity) getActivity()).showAlertOK(getActivity().getString(R.string.alert_title_timeout_error),
                                getActivity().getString(R.string.alert_message_timeout_error));
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }

    /**
     * Builds the three child groups: fixed items, facility items (a blank placeholder when null)
     * and three blank entries.
     */
    private ArrayList<ArrayList<StoreCheckBox>> createChildrenItemList(ArrayList<StoreCheckBox> facilityItems) {

        // The fixed group always has the same nine items, with ids 0 to 8 in display order.
        ArrayList<StoreCheckBox> fixedFacilityItems = new ArrayList<>();
        fixedFacilityItems.add(new StoreCheckBox("カラオケ", 0));
        fixedFacilityItems.add(new StoreCheckBox("ダーツ", 1));
        fixedFacilityItems.add(new StoreCheckBox("ビリヤード", 2));
        fixedFacilityItems.add(new StoreCheckBox("卓球", 3));
        fixedFacilityItems.add(new StoreCheckBox("禁煙席", 4));
        fixedFacilityItems.add(new StoreCheckBox("Wi-Fiサービス", 5));
        fixedFacilityItems.add(new StoreCheckBox("ファミリールーム", 6));
        fixedFacilityItems.add(new StoreCheckBox("シャワールーム", 7));
        fixedFacilityItems.add(new StoreCheckBox("クレジットカード", 8));

        // With null input, group 1 still gets one blank item with id 0, so it is never empty.
        if (facilityItems == null) {
            facilityItems = new ArrayList<>();
            facilityItems.add(new StoreCheckBox("", 0));
        }
        // Group 2 is always three blank items that all have id 0.
        ArrayList<StoreCheckBox> onlineGameItems = new ArrayList<>();
        onlineGameItems.add(new StoreCheckBox("", 0));
        onlineGameItems.add(new StoreCheckBox("", 0));
        onlineGameItems.add(new StoreCheckBox("", 0));

        ArrayList<ArrayList<StoreCheckBox>> searchChildrenItems = new ArrayList<>();

        searchChildrenItems.add(fixedFacilityItems);
        searchChildrenItems.add(facilityItems);
        searchChildrenItems.add(onlineGameItems);

        return searchChildrenItems;
    }

    /**
     * Online game list used when the option data could not be loaded.
     */
    private ArrayList<StoreCheckBox> createOnlineGameItemList() {

        ArrayList<StoreCheckBox> onlineGameItems = new ArrayList<>();
        onlineGameItems.add(new StoreCheckBox("", 0));
        return onlineGameItems;
    }
}
