package jp.garlaria.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import io.reactivex.disposables.CompositeDisposable;

import jp.garlaria.listener.OnCommonFragmentListener;

/**
 * Base of every fragment: the host activity as toolbar listener, and the requests to cancel when
 * the fragment goes.
 */
public class BaseFragment extends Fragment {
    protected OnCommonFragmentListener mCommonFragmentListener;
    protected CompositeDisposable disposables = new CompositeDisposable();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCommonFragmentListener) {
            mCommonFragmentListener = (OnCommonFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCommonFragmentListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.clear();
    }
}
