/*
 * Reads the memos once through RealmManager.selectMemo into a MemoListRecyclerAdapter and handles
 * gestures on each row. A tap swaps the content for InsertMemoFragment in READ mode through
 * MainActivity.replaceFragment. A long press opens CustomDialogFragment with this fragment as its
 * listener, and OK returns the row position for the adapter's remove. Each resume sends the
 * toolbar title and a screen event.
 */
package jp.garlaria.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import jp.garlaria.R;
import jp.garlaria.activityes.MainActivity;
import jp.garlaria.adapters.MemoListRecyclerAdapter;
import jp.garlaria.application.AnalyticsApplication;
import jp.garlaria.consts.MemoViewType;
import jp.garlaria.consts.PageType;
import jp.garlaria.database.RealmManager;
import jp.garlaria.view.CustomDialogFragment;

/**
 * The MEMO tab: saved memos, newest first. A tap opens the memo to read, and a long press asks
 * before deleting it.
 */
public class MemoListFragment extends BaseFragment implements CustomDialogFragment.OnCustomDialogListener {

    /**
     * Bundle key for the long-pressed row's adapter position.
     */
    private static final String POSITION_PARAM = "position";

    private RecyclerView mRecyclerView;
    private MemoListRecyclerAdapter mAdapter;

    /**
     * Fragments need a public no-argument constructor so the system can recreate them.
     */
    public MemoListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_memo_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView = view.findViewById(R.id.memo_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The items must be set before the adapter is attached, because its count reads them.
        mAdapter = new MemoListRecyclerAdapter(getActivity());
        // The list is read only when the view is created, so it reloads only when the view is made
        // again.
        mAdapter.setItems(new RealmManager(getActivity()).selectMemo());
        mRecyclerView.setAdapter(mAdapter);

        // The adapter has no click hooks, so each row gets the listeners when it is attached.
        mRecyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(@NonNull View view) {
                // Recycled rows are attached again and get the same listeners back.
                view.setOnClickListener(onItemClickListener);
                view.setOnLongClickListener(onItemLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(@NonNull View view) {
                view.setOnClickListener(null);
                view.setOnLongClickListener(null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onAttach only when the host implements OnCommonFragmentListener, so without one
        // neither the title nor the analytics event is sent.
        if (mCommonFragmentListener != null) {
            mCommonFragmentListener.fragmentListener(this, "メモ");
            // Sends the screen name "memo".
            new AnalyticsApplication().sendGAScreen(getActivity(), PageType.MEMO.getName());
        }
    }

    View.OnClickListener onItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // NO_POSITION means the row no longer maps to an item, for example while it is being
            // removed, so the tap is ignored.
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            ((MainActivity) getActivity()).replaceFragment(InsertMemoFragment.newInstance(mAdapter.getItem(position), MemoViewType.READ));
        }
    };

    View.OnLongClickListener onItemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            int position = mRecyclerView.getChildAdapterPosition(v);
            if (position == RecyclerView.NO_POSITION) {
                // Returning false leaves the press unconsumed.
                return false;
            }
            // The position travels in the dialog bundle and comes back in onCustomDialogClick.
            Bundle bundle = new Bundle();
            bundle.putString("message", "削除してよろしいですか？");
            bundle.putInt(POSITION_PARAM, position);
            CustomDialogFragment dialogFragment = CustomDialogFragment.newInstance(bundle, MemoListFragment.this);
            dialogFragment.show(getActivity().getSupportFragmentManager(), "CustomDialogFragment");
            // Consuming the long press stops a tap from firing when the finger lifts.
            return true;
        }
    };

    @Override
    public void onCustomDialogClick(int actionId, Bundle bundle) {
        // Only OK calls back, and actionId is ignored; the position is the one captured at the
        // long press.
        mAdapter.remove(bundle.getInt(POSITION_PARAM));
    }
}
