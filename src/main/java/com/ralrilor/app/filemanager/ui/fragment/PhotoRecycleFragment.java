/*
 * Shows deleted images from PhotoProvider in a three-column grid inside PhotoRecycleActivity, with
 * a row that shows the total and a select-all checkbox. onActivityCreated hands one lazily built
 * adapter to both the RecyclerView and the activity, then loadPhotos fills it synchronously,
 * updates the empty view and count text, and sets MANAGE mode. The selection itself lives in the
 * activity's bottom action: the checkbox switches between SELECT_ALL (every item selected) and
 * MANAGE (selection cleared). Tapping a photo copies the current items into ViewPhotoActivity's
 * static list and opens the viewer at that index.
 */
package com.ralrilor.app.filemanager.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.PhotoRecycleActivity;
import com.ralrilor.app.filemanager.ui.activity.SelectActivity;
import com.ralrilor.app.filemanager.ui.activity.ViewPhotoActivity;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.OnItemClickListener;
import com.ralrilor.app.filemanager.ui.adapter.delegate.RecentMediaDelegate;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.util.ArrayList;

@LayoutId(R.layout.fragment_document)
public class PhotoRecycleFragment extends BaseFragment implements View.OnClickListener {
    private PhotoRecycleActivity activity;
    private RecyclerView recyclerView;
    private View emptyView;
    private ComnAdapter<DocumentInfo> adapter;
    /**
     * The checkbox's checked state is what onSelectChanged reads to choose the mode.
     */
    public View selectLayout;
    public TextView totalCountText;
    public CheckBox selectCheckBox;

    public static PhotoRecycleFragment newInstance() {
        PhotoRecycleFragment fragment = new PhotoRecycleFragment();
        return fragment;
    }

    /**
     * Reads the checkbox state after it has already changed. When checked, it switches to
     * SELECT_ALL and clears the selection before selectAll, so items are not added twice. When
     * unchecked, it switches to MANAGE, empties the selection, reports it to the activity, and
     * disables the save button with a grey background.
     */
    private void onSelectChanged() {
        if (selectCheckBox.isChecked()) {  //已选中全选按钮
            activity.setMode(SelectActivity.SELECT_ALL);
            if (getAdapter() != null) {
                activity.getBottomAction().getSelects().clear();
                activity.getBottomAction().selectAll(getAdapter().getItems());
                getAdapter().notifyDataSetChanged();
            }
        } else {  //未选中
            activity.setMode(SelectActivity.MANAGE);
            if (getAdapter() != null) {
                activity.getBottomAction().getSelects().clear();
                getAdapter().notifyDataSetChanged();
                activity.onSelectionChanged(activity.getSelectedItems());
            }

            activity.tvSave.setEnabled(false);
            activity.tvSave.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
        }
    }


    @Override
    protected void initViews() {
        emptyView = findView(R.id.tv_empty);
        recyclerView = (RecyclerView) findView(R.id.rv_file);
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 3));
        recyclerView.setHasFixedSize(true);
        // Tagging the RecyclerView lets code that only holds the view get back to this fragment
        // through getTag().
        recyclerView.setTag(this);
        selectLayout = findView(R.id.select_layout);
        selectLayout.setOnClickListener(this);
        totalCountText = (TextView) findView(R.id.total_count);
        selectCheckBox = (CheckBox) findView(R.id.cb_select);
    }

    @Override
    public void setEmptyViewVisible(boolean visible) {
        // The empty view and the select row are always opposite: exactly one of them is shown.
        emptyView.setVisibility(visible ? View.VISIBLE : View.GONE);
        selectLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * The query runs on the calling thread, which is the UI thread when called from
     * onActivityCreated.
     */
    public void loadPhotos() {
        PhotoProvider provider = new PhotoProvider();
        final ArrayList<DocumentInfo> list = provider.loadDeletedImages(activity);
        getAdapter().setItems(list);
        setEmptyViewVisible(list.isEmpty());
        if (list.size() > 0) {
            selectLayout.setVisibility(View.VISIBLE);
            String number = list.size() + "";
            // Only the first occurrence of the count in the formatted text is coloured. For 25
            // items, number is "25" and the span covers indexOf("25") up to that index plus 2.
            String prefixText = String.format(getString(R.string.total_count), number);
            SpannableString ss = new SpannableString(prefixText);
            ss.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.color_5168FF)),
                    prefixText.indexOf(number), prefixText.indexOf(number) + number.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            totalCountText.setText(ss);
        }

        // Mode is reset to MANAGE on every load, whatever the checkbox shows.
        activity.setMode(SelectActivity.MANAGE);
    }

    public ComnAdapter<DocumentInfo> getAdapter() {
        if (adapter == null) {
            adapter = new ComnAdapter<DocumentInfo>(activity).addCell(new RecentMediaDelegate(activity))
                    .setListener(new OnItemClickListener() {

                        @Override
                        public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                            Intent intent = new Intent(activity, ViewPhotoActivity.class);
                            // The viewer reads this static list, so it is cleared and refilled
                            // with the adapter's current items, and "Position" indexes into it.
                            ViewPhotoActivity.photoList.clear();
                            ViewPhotoActivity.photoList.addAll(adapter.getItems());
                            intent.putExtra("Position", position);
                            activity.startActivity(intent);
                        }

                        @Override
                        public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                            return false;
                        }
                    });
        }
        return adapter;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The same adapter instance goes to the grid and to the activity, so both see the same
        // items.
        recyclerView.setAdapter(getAdapter());
        activity.setAdapter(getAdapter());
        // The checkbox gets its listener here, while the select row got its listener in initViews;
        // both lead to onClick.
        selectCheckBox.setOnClickListener(this);
        loadPhotos();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (PhotoRecycleActivity) context;
    }

    @Override
    public void onClick(View v) {
        // A CheckBox click has already toggled the box; a click on the surrounding row toggles it
        // by hand, then both cases take the same onSelectChanged path.
        switch (v.getId()) {
            case R.id.cb_select:
                onSelectChanged();
                break;
            case R.id.select_layout:
                selectCheckBox.setChecked(!selectCheckBox.isChecked());
                onSelectChanged();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
