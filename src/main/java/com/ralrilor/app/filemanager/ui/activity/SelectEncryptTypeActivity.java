/*
 * Lets the user pick files of one media kind and encrypt them. Four SelectEncryptTypeFragment
 * pages (image, audio, storage files, video) sit in a ViewPager, and the encrypt_file_type extra
 * chooses the first page shown. Each page change clears any selection and binds that fragment's
 * adapter as the activity's selection adapter. BottomAction selection callbacks toggle the save
 * button and the title icon, and the save button hands the selected items to EncryptController. An
 * EventBus ItemInfo event of type 3 clears the selection and reloads the current fragment, and
 * back leaves selection mode before it finishes the screen.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.ItemInfo;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.encrypt.EncryptController;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.SelectEncryptTypeFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;
import com.ralrilor.app.filemanager.view.FileActionPopup;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@LayoutId(R.layout.activity_select_encrypt_type)
public class SelectEncryptTypeActivity extends SelectActivity implements View.OnClickListener, BottomAction.SelectionListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {

    /**
     * Index of the current page, 0 to 3 in createPages order; read from the intent at start and
     * overwritten on every page change.
     */
    public int encryptFileType;
    public List<DocumentInfo> documentList = new ArrayList<>();
    public List<DocumentInfo> selectedDocuments = new ArrayList<>();
    public TextView saveButton;
    /**
     * Attached to the title bar's left button and identical to the back-key branch in onKeyDown,
     * so the two must change together.
     */
    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!resetSelection()) {
                // Glide's in-memory image cache is cleared only when the screen really closes, not
                // when the press just drops a selection.
                GlideUtils.getGlide(SelectEncryptTypeActivity.this).clearMemory();
                finish();
            }
        }
    };

    // Leaves selection mode; returns false when nothing was selected.
    private boolean resetSelection() {
        boolean ret = false;
        if (getAdapter() != null && getBottomAction().getSelects().size() > 0 && getAdapter().getRecyclerView() != null) {
            ret = true;
            ((SelectEncryptTypeFragment) getAdapter().getRecyclerView().getTag()).selectAllBox.setChecked(false);
            setMode(SelectActivity.MANAGE);
            getBottomAction().clearSelection();
            getAdapter().notifyDataSetChanged();
            newTitleBar.setTitle(getTitleText());
        }
        return ret;
    }

    @Override
    protected void initTitleBars() {
        super.initTitleBars();

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        encryptFileType = getIntent().getIntExtra("encrypt_file_type", 0);
        newTitleBar.setLeftClickListener(mBackListener);
        newTitleBar.setTvMoreVisiable(true);
        newTitleBar.setTvLayoutVisiable(true);
        saveButton = (TextView) findViewById(R.id.tv_save);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(this);
        setupPager(encryptFileType);
        setSortListener(this);
    }

    /**
     * Checks the select-all box only when every item is selected: with 5 items, 5 selected checks
     * it and 4 unchecks it, and an empty list with 0 selected stays unchecked because of the
     * nonzero test.
     */
    private void updateSelectAllCheck(int seletedSize) {
        if (getAdapter() != null && getAdapter().getRecyclerView() != null) {
            if (seletedSize == getAdapter().getItems().size() && seletedSize != 0) {
                ((SelectEncryptTypeFragment) getAdapter().getRecyclerView().getTag()).selectAllBox.setChecked(true);
            } else {
                ((SelectEncryptTypeFragment) getAdapter().getRecyclerView().getTag()).selectAllBox.setChecked(false);
            }
        }
    }

    @Override
    public void onActionSelected(int type) {
        // The sort type chosen in the sort menu is applied to whichever adapter is bound for the
        // current page.
        FileHelper.sortAdapterItems(type, getAdapter());
    }

    @Override
    public void onSelectionChanged(List<DocumentInfo> selects) {
        // A nonzero selection enables the blue save button and turns the left icon into cancel; an
        // empty one restores the grey disabled button, the back arrow and the plain title.
        if (selects.size() > 0) {
            saveButton.setEnabled(true);
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_blue));
            newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
        } else {
            saveButton.setEnabled(false);
            saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
            newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
            newTitleBar.setTitle(getTitleText());
        }
        updateSelectAllCheck(selects.size());
    }

    @Override
    public boolean onAction(View sender, int action, List<DocumentInfo> selects) {
        return false;
    }

    @Override
    public void refreshActions() {
        // MANAGE drops the selection and SELECT_ALL selects every item; both keep the title layout
        // shown and the more view hidden, then redraw the list.
        if (getMode() == SelectActivity.MANAGE) {
            getBottomAction().clearSelection();
            if(newTitleBar != null){
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow));
                newTitleBar.setTvLayoutVisiable(true);
                newTitleBar.setTvMoreVisiable(false);
            }
        } else if (getMode() == SelectActivity.SELECT_ALL) {

            selectAllItems();

            if(newTitleBar != null){
                newTitleBar.setTvLayoutVisiable(true);
                newTitleBar.setTvMoreVisiable(false);
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create(this);
        action.setActionListener(this);
        action.setSelectionListener(this);
        // The bottom action buttons stay hidden; BottomAction is used here only for selection
        // tracking, and the save button does the work.
        action.getActionView().setHidden(true);
        return action.show();
    }

    private void setupPager(int index) {

        final ComnPagerIndicator pagerIndicator = (ComnPagerIndicator) findViewById(R.id.pager_indicator);
        final ViewPager vpPager = (ViewPager) findViewById(R.id.vp_pager);

        final PagerIndicatorFragmentAdapter adapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), createPages());
        vpPager.setAdapter(adapter);
        pagerIndicator.setViewPager(vpPager);
        // With the four pages from createPages, a limit of 4 keeps all of them alive while
        // swiping.
        vpPager.setOffscreenPageLimit(4);
        final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The outgoing page is reset first, through the adapter still bound to it: its
                // select-all box, mode and selection are cleared before the new page's adapter is
                // bound.
                encryptFileType = position;
                if (getAdapter() != null && getAdapter().getRecyclerView() != null) {
                    ((SelectEncryptTypeFragment) getAdapter().getRecyclerView().getTag()).selectAllBox.setChecked(false);
                    setMode(SelectActivity.MANAGE);
                    getBottomAction().getSelects().clear();
                    getAdapter().notifyDataSetChanged();
                    newTitleBar.setTitle(getTitleText());
                }
                BaseFragment fragment = adapter.getFragment(position);

                // This local adapter hides the pager adapter of the same name; from here on it is
                // the fragment's list adapter, which may still be null.
                ComnAdapter<DocumentInfo> adapter = ((SelectEncryptTypeFragment) fragment).getAdapter();
                if (adapter != null) {
                    bindAdapter(adapter, 1);
                    List<DocumentInfo> infos = adapter.getItems();
                    // Layout and more controls appear only when the new page has items.
                    if (infos.size() > 0) {
                        newTitleBar.setTvLayoutVisiable(true);
                        newTitleBar.setTvMoreVisiable(true);
                    } else {
                        newTitleBar.setTvLayoutVisiable(false);
                        newTitleBar.setTvMoreVisiable(false);
                    }
                }
                saveButton.setEnabled(false);
                saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));

            }
        };
        vpPager.addOnPageChangeListener(pageListener);
        // ViewPager does not call onPageSelected for the page shown when the adapter is set. For
        // page 0 the listener is therefore called by hand after 500 ms, and only if the user has
        // not swiped away in the meantime. Any other start page is reached with setCurrentItem,
        // which fires the listener itself.
        if (encryptFileType == 0) {
            vpPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vpPager.getCurrentItem() == 0) {
                        pageListener.onPageSelected(0);
                    }
                }
            }, 500);
        } else {
            vpPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vpPager.setCurrentItem(encryptFileType, true);
                }
            }, 0);
        }
    }

    @Override
    public String getTitleText() {
        return getString(R.string.encode_file);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_save:
                EncryptController controller = new EncryptController(SelectEncryptTypeActivity.this);
                // Only the select-all box is reset here; the selection list itself is emptied in
                // onDecryptEvent.
                controller.encryptFiles(getSelectedItems());
                if (getAdapter() != null && getAdapter().getRecyclerView() != null) {
                    ((SelectEncryptTypeFragment) getAdapter().getRecyclerView().getTag()).selectAllBox.setChecked(false);
                }
                break;
        }
    }

    /**
     * Runs on the main thread because it touches views. Only ItemInfo events of type 3 are
     * handled: the selection is emptied, the title and disabled save button are restored, and the
     * current fragment reloads its data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDecryptEvent(ItemInfo info) {
        if (info != null && info.getType() == 3) {
            if (getAdapter() != null) {
                this.getSelectedItems().clear();
                newTitleBar.setTitle(getTitleText());
                saveButton.setEnabled(false);
                saveButton.setBackground(getResources().getDrawable(R.drawable.shape_bg_r5_e0));
                if (getAdapter() != null && getAdapter().getRecyclerView() != null) {
                    ((SelectEncryptTypeFragment) getAdapter().getRecyclerView().getTag()).refreshData();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!resetSelection()) {
                GlideUtils.getGlide(SelectEncryptTypeActivity.this).clearMemory();
                finish();
            }
            // The back key is always consumed, whether it cleared a selection or closed the
            // activity.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Page order fixes the meaning of encryptFileType: 0 image, 1 audio, 2 storage files, 3 video,
     * matching the index passed to newInstance. Each page gets a root built from its title, icon,
     * root id and provider authority.
     */
    public List<Pair<String, ? extends BaseFragment>> createPages() {
        List<Pair<String, ? extends BaseFragment>> pages = new ArrayList<>();
        pages.add(new Pair<String, BaseFragment>(getString(R.string.image), SelectEncryptTypeFragment.newInstance(0, RootInfo.buildRootInfo(getString(R.string.image), R.drawable.ic_menu_image, "images_root", "com.ralrilor.app.filemanager.media.documents"))));
        pages.add(new Pair<String, BaseFragment>(getString(R.string.audio), SelectEncryptTypeFragment.newInstance(1, RootInfo.buildRootInfo(getString(R.string.audio), R.drawable.ic_menu_music, "audio_all", "com.ralrilor.app.filemanager.media.documents"))));
        pages.add(new Pair<String, BaseFragment>(getString(R.string.storage_file), SelectEncryptTypeFragment.newInstance(2, RootInfo.buildRootInfo(getString(R.string.storage_file), R.drawable.ic_menu_doc, "docs", "com.ralrilor.app.filemanager.docs.documents"))));
        pages.add(new Pair<String, BaseFragment>(getString(R.string.video), SelectEncryptTypeFragment.newInstance(3, RootInfo.buildRootInfo(getString(R.string.video), R.drawable.ic_menu_video, "video_all", "com.ralrilor.app.filemanager.media.documents"))));
        return pages;
    }
}
