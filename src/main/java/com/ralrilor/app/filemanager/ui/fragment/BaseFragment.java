package com.ralrilor.app.filemanager.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;

/**
 * Base of the app's pager pages: the layout comes from the class's @LayoutId, and initViews runs
 * once the view is made, so subclasses look their views up there with findView.
 */
public class BaseFragment extends Fragment {
    /** The activity the page is attached to; null while detached. */
    protected Activity activity;
    private View contentView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        contentView = inflater.inflate(FileHelper.getLayoutId(this), container, false);
        return contentView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /** Subclasses look up and bind their views here. */
    protected void initViews() {
    }

    /** The view with this id in the page's layout, or null before the view exists. */
    public View findView(int id) {
        return contentView == null ? null : contentView.findViewById(id);
    }

    /** Shows or hides the page's empty hint (tv_empty), where the layout has one. */
    public void setEmptyViewVisible(boolean visible) {
        View emptyView = findView(R.id.tv_empty);
        if (emptyView != null) {
            emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
