/*
 * Shows the documents under a root passed in the intent extra "rootdata" and hosts the selection,
 * bottom-action and sort callbacks for them. initTitleBars reads the root and registers with
 * EventBus. It then starts RootDocumentLoader, which resolves the root document off the main
 * thread and hands it to setupPagers. setupPagers builds a tabbed ViewPager for app, audio and
 * video roots, and a single fragment container for every other root. The activity's current
 * adapter is switched per tab, and getCurrentFragment recovers the owning DocumentFragment through
 * that adapter's RecyclerView tag. Bottom-action ids arrive in onAction, which logs a tracking
 * event per root kind and handles delete and property itself for some roots.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;

import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.event.FileChangeEvent;
import com.ralrilor.app.filemanager.common.event.FileMoveEvent;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.misc.AppExecutors;
import com.ralrilor.app.filemanager.misc.CacheKey;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import android.provider.DocumentsContract;
import com.ralrilor.app.filemanager.model.RootInfo;
import com.ralrilor.app.filemanager.ui.adapter.ComnAdapter;
import com.ralrilor.app.filemanager.ui.adapter.PagerIndicatorFragmentAdapter;
import com.ralrilor.app.filemanager.ui.task.ExtractTask;
import com.ralrilor.app.filemanager.ui.fragment.BaseFragment;
import com.ralrilor.app.filemanager.ui.fragment.DocumentFragment;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.BottomActionView;
import com.ralrilor.app.filemanager.view.ComnPagerIndicator;
import com.ralrilor.app.filemanager.view.FileActionPopup;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The layout comes from the annotation. The activity registers itself as the sort listener in
 * initTitleBars and as both bottom-action listeners in createBottomAction.
 */
@LayoutId(value = R.layout.activity_document)
public class DocumentActivity extends SelectActivity implements BottomAction.SelectionListener, BottomActionView.ActionListener, FileActionPopup.ActionListener {
    private static final String logTag = DocumentActivity.class.getSimpleName();

    /**
     * Set from the intent in initTitleBars. The setup, logging and action methods all dereference
     * it, so they rely on that method having found a non-null root.
     */
    private RootInfo rootInfo;
    /**
     * Assigned only by the app, audio and video branches of setupPagers and null for every other
     * root, which is why onAction checks it before reading the current page.
     */
    private ViewPager viewPager;

    /**
     * Receives the chosen sort action and lets FileHelper reorder the items of whichever adapter
     * is current, so after a tab switch only the visible tab is sorted.
     */
    @Override
    public void onActionSelected(int action) {
        FileHelper.sortAdapterItems(action, getAdapter());
    }

    /**
     * Refreshes the row, rewrites the item's name and path from the destination, then forwards the
     * item with its old path to the fragment. For example, dPath "/sdcard/a/b.txt" gives
     * displayName "b.txt" and path "/sdcard/a/b.txt".
     */
    @Override
    public void removeItemWithPaths(DocumentInfo docInfo, String sPath, String dPath) {

        if (getAdapter() != null) {
            getAdapter().refreshItem(docInfo);
            // The position is looked up by list equality after refreshItem. A result of -1 (not
            // found) falls back to redrawing the whole list instead of one row.
            int iPosition = getAdapter().getItems().indexOf(docInfo);
            docInfo.displayName = new File(dPath).getName();
            docInfo.path = new File(dPath).getPath();
            if (iPosition >= 0)
                adapter.notifyItemChanged(iPosition);
            else adapter.notifyDataSetChanged();
            // updatePaths takes parallel lists: index 0 of the item list pairs with index 0 of the
            // path list, which holds the old path the fragment still knows.
            List<DocumentInfo> list = new ArrayList<>();
            list.add(docInfo);
            List<String> slist = new ArrayList<>();
            slist.add(sPath);
            if(getCurrentFragment()!=null){
                getCurrentFragment().updatePaths(list,slist);
            }
        }
    }

    /**
     * Without a "rootdata" extra the activity finishes at once, skipping super.initTitleBars,
     * EventBus registration and the loader. With one, it registers for events before the loader
     * starts, so setupPagers runs with subscriptions in place.
     */
    @Override
    protected void initTitleBars() {
        rootInfo = getIntent().getParcelableExtra("rootdata");
        if (rootInfo != null) {
            super.initTitleBars();
            EventBus.getDefault().register(this);
            RootDocumentLoader rootDocumentLoader = new RootDocumentLoader(rootInfo);
            rootDocumentLoader.execute();
            setSortListener(this);
            // The title-bar back arrow goes through the same handleBackPress check as the hardware
            // back key, so both exit paths behave alike.
            newTitleBar.setLeftClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!handleBackPress()) {
                        GlideUtils.getGlide(DocumentActivity.this).clearMemory();
                        DocumentActivity.this.finish();
                    }
                }
            });
            newTitleBar.setTvLayoutVisiable(true);
        } else {
            finish();
        }
    }

    /**
     * Maps the root kind to a viewer tracking position, taking the first matching branch. The
     * result is null when no kind matches or a check throws, and that null is still passed to
     * TrackerHub by propertyOpenEvent.
     */
    private EventPosition getViewerAction() {
        EventPosition eventPosition = null;
        try {
            if (rootInfo.isImages()) {
                eventPosition = EventPosition.POSITION_IMAGE_VIEWER;
            } else if (rootInfo.isAudio()) {//音频
                eventPosition = EventPosition.POSITION_AUDIO_VIEWER;
            } else if (rootInfo.isVideos()) {//视频
                eventPosition = EventPosition.POSITION_VIDEO_VIEWER;
            } else if (rootInfo.isDoc()) {//文档
                eventPosition = EventPosition.POSITION_DOC_VIEWER;
            } else if (rootInfo.isDownload()) {
                eventPosition = EventPosition.POSITION_DOWNLOAD_VIEWER;
            } else if (rootInfo.isCompress()) {
                eventPosition = EventPosition.POSITION_UNZIP_VIEWER;
            }
        } catch (Exception e) {

        }
        return eventPosition;
    }

    /**
     * Each DocumentFragment is stored as the tag of its adapter's RecyclerView. This returns null
     * before any adapter or RecyclerView exists, so callers null-check it.
     */
    private DocumentFragment getCurrentFragment() {
        return getAdapter() != null && getAdapter().getRecyclerView() != null ?
                ((DocumentFragment) getAdapter().getRecyclerView().getTag()) : null;
    }

    /**
     * Drains the list from the front, deleting one document per pass, so the caller's list is
     * empty afterwards. A null or empty list deletes nothing.
     */
    private void deleteDocuments(List<DocumentInfo> docs) {
        while (docs != null && !docs.isEmpty()) {
            FileHelper.deleteDocument(this, docs.remove(0));
        }
    }

    /**
     * The select-all box is checked only when every item is selected and there is at least one.
     * With 5 items, 5 selected checks it and 4 selected clears it; with 0 items and 0 selected it
     * stays cleared.
     */
    private void updateCheckedState(int checked) {
        if (getAdapter() != null) {
            if (checked == getAdapter().getItems().size() && checked != 0) {
                if(getCurrentFragment()!=null) {
                    getCurrentFragment().selectAllCheckBox.setChecked(true);
                }
            } else {
                if(getCurrentFragment()!=null) {
                    getCurrentFragment().selectAllCheckBox.setChecked(false);
                }
            }
        }
    }

    /**
     * Called from the loader with the resolved root document. A ViewStub can be inflated only once
     * and then leaves the view tree, so the null checks make a repeated call do nothing.
     */
    private void setupPagers(DocumentInfo root) {
        if (rootInfo.isApp()) {
            ViewStub viewStub = findViewById(R.id.vs_app);
            if (viewStub != null) {
                View view = viewStub.inflate();
                ComnPagerIndicator tabLayout = (ComnPagerIndicator) view.findViewById(R.id.pager_indicator);
                viewPager = (ViewPager) view.findViewById(R.id.vp_pager);
                // Declared final so the page listener can look up the fragment for the selected
                // position.
                final PagerIndicatorFragmentAdapter pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), buildAppTabs(root));
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);

                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        // For app roots, a tab switch only swaps the activity's current adapter.
                        // Unlike the audio and video listeners, it keeps the selection mode and
                        // does not refresh the fragment.
                        ComnAdapter<DocumentInfo> adapter = ((DocumentFragment) pagerAdapter.getFragment(position)).getAdapter();
                        if (adapter != null) {
                            toggleLayout(adapter.getRecyclerView(), false);
                            setAdapter(adapter);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                });
            }
        } else if (rootInfo.isAudio()) {
            ViewStub viewStub = findViewById(R.id.vs_app);
            if (viewStub != null) {
                View view = viewStub.inflate();
                ComnPagerIndicator tabLayout = (ComnPagerIndicator) view.findViewById(R.id.pager_indicator);
                viewPager = (ViewPager) view.findViewById(R.id.vp_pager);
                PagerIndicatorFragmentAdapter pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), buildAudioTabs(root));
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);
                // With three tabs, every other tab lies within two pages of the current one, so a
                // limit of 3 keeps all tab fragments alive while switching.
                viewPager.setOffscreenPageLimit(3);
                final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Only positions 1 and 2 fire a tracking event; the first tab fires none.
                        if (position == 1) {
                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_RECORD_BROWSE);
                        } else if (position == 2) {
                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_RECORD);
                        }

                        // leave selection mode when switching tabs
                        if (getAdapter() != null) {
                            // This reset acts on the previously current adapter, because
                            // setAdapter for the new tab only runs further down. Swapping the two
                            // steps would clear the wrong tab.
                            if (getCurrentFragment() != null) {
                                getCurrentFragment().selectAllCheckBox.setChecked(false);
                            }
                            setMode(SelectActivity.NORMAL);
                            getBottomAction().getSelects().clear();
                            getAdapter().notifyDataSetChanged();
                            newTitleBar.setTitle(getTitleText());
                        }
                        // The newly selected tab's fragment is refreshed, made current, and the
                        // title-bar text area is shown only when that tab has items.
                        ComnAdapter adapter = ((DocumentFragment) pagerAdapter.getFragment(position)).getAdapter();
                        if (adapter != null) {
                            if (adapter.getRecyclerView() != null) {
                                ((DocumentFragment) adapter.getRecyclerView().getTag()).refresh();
                            }
                            setAdapter(adapter);
                            if (adapter.getItems().size() > 0) {
                                newTitleBar.setTvLayoutVisiable(true);
                            } else {
                                newTitleBar.setTvLayoutVisiable(false);
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                viewPager.addOnPageChangeListener(pageListener);
                // ViewPager does not report its initial page to onPageSelected, so page 0 is
                // triggered by hand after a post. The position check skips it if the user has
                // already moved to another tab.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager.getCurrentItem() == 0) {
                            pageListener.onPageSelected(0);
                        }
                    }
                }, 0);
            }
        } else if (rootInfo.isVideos()) {
            ViewStub viewStub = findViewById(R.id.vs_app);
            if (viewStub != null) {
                View view = viewStub.inflate();
                ComnPagerIndicator tabLayout = (ComnPagerIndicator) view.findViewById(R.id.pager_indicator);
                viewPager = (ViewPager) view.findViewById(R.id.vp_pager);
                PagerIndicatorFragmentAdapter pagerAdapter = new PagerIndicatorFragmentAdapter(getSupportFragmentManager(), buildVideoTabs(root));
                viewPager.setAdapter(pagerAdapter);
                tabLayout.setViewPager(viewPager);
                // With two tabs, a limit of 2 keeps the other tab's fragment alive.
                viewPager.setOffscreenPageLimit(2);
                final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (position == 1) {
                            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_VIDEO_RECORD_BROWSE);
                        }
                        if (getAdapter() != null) {
                            if (getCurrentFragment() != null)
                                getCurrentFragment().selectAllCheckBox.setChecked(false);
                            setMode(SelectActivity.NORMAL);
                            getBottomAction().getSelects().clear();
                            getAdapter().notifyDataSetChanged();
                            newTitleBar.setTitle(getTitleText());
                        }
                        ComnAdapter adapter = ((DocumentFragment) pagerAdapter.getFragment(position)).getAdapter();
                        if (adapter != null) {
                            if (adapter.getRecyclerView() != null) {
                                ((DocumentFragment) adapter.getRecyclerView().getTag()).tabIndex = position;
                                ((DocumentFragment) adapter.getRecyclerView().getTag()).refresh();
                            }
                            setAdapter(adapter);
                            if (adapter.getItems().size() > 0) {
                                newTitleBar.setTvLayoutVisiable(true);
                            } else {
                                newTitleBar.setTvLayoutVisiable(false);
                            }
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }
                };
                viewPager.addOnPageChangeListener(pageListener);
                // Same manual first-page trigger as for audio, but posted with a 500 ms delay.
                viewPager.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewPager.getCurrentItem() == 0) {
                            pageListener.onPageSelected(0);
                        }
                    }
                }, 500);
            }
        } else {
            // For every other root there are no tabs. The fragment is shown only if the activity
            // is not already finishing, which avoids a transaction on a closing activity.
            ViewStub viewStub = findViewById(R.id.vs_other);
            if (viewStub != null) {
                viewStub.inflate();
                if (!isFinishing()) {
                    showFragment(DocumentFragment.newInstance(rootInfo, root));
                }
            }
        }
    }

    

    /**
     * Returns true when back is consumed here: while a bottom-action task runs, during
     * extraction, or when leaving selection mode. Returns false when the caller should finish.
     * While a bottom-action task runs, a toast is shown.
     */
    private boolean handleBackPress() {
        if (getBottomAction().isTaskRunning()) {
            ToastUtils.showShort(R.string.deleting_file);
            return true;
        }
        // extractFinished is a static flag on ExtractTask, so an extraction started anywhere in
        // the app blocks leaving this screen.
        if (!ExtractTask.extractFinished) {
            ToastUtils.showShort(R.string.unziping_file);
            return true;
        }
        // Leaving selection mode clears the select-all box, the mode, the selection, the row
        // rendering and the title, in that order, and consumes the back press.
        if (getMode() != SelectActivity.NORMAL) {
            if (getCurrentFragment() != null)
                getCurrentFragment().selectAllCheckBox.setChecked(false);
            setMode(SelectActivity.NORMAL);
            getBottomAction().clearSelection();
            getAdapter().notifyDataSetChanged();
            newTitleBar.setTitle(getTitleText());
            return true;
        }
        return false;

    }

    /**
     * The checks run in a fixed order and the first match wins. The app-package and recents
     * branches also exist in the delete, property and rename loggers, but getViewerAction has
     * neither.
     */
    private void logShareAction() {
        if (rootInfo.isImages()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_IMAGE_SHARE);
        } else if (rootInfo.isAudio()) {//音频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_SHARE);
        } else if (rootInfo.isVideos()) {//视频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_VIDEO_SHARE);
        } else if (rootInfo.isAppPackage()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APP_SHARE);
        } else if (rootInfo.isDoc()) {//文档
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOC_SHARE);
        } else if (rootInfo.isDownload()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOWNLOAD_SHARE);
        } else if (rootInfo.isRecents()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_RECENT_SHARE);
        } else if (rootInfo.isCompress()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_UNZIP_SHARE);
        }
    }

    private void logDeleteAction() {
        if (rootInfo.isImages()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_IMAGE_DELETE);
        } else if (rootInfo.isAudio()) {//音频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_DELETE);
        } else if (rootInfo.isVideos()) {//视频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_VIDEO_DELETE);
        } else if (rootInfo.isAppPackage()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APP_UNINSTALL);
        } else if (rootInfo.isDoc()) {//文档
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOC_DELETE);
        } else if (rootInfo.isDownload()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOWNLOAD_DELETE);
        } else if (rootInfo.isRecents()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_RECENT_DELETE);
        } else if (rootInfo.isCompress()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_UNZIP_DELETE);
        }
    }

    /**
     * Unlike the other loggers, move has no app-package branch, so moves under such a root log
     * nothing.
     */
    private void logMoveAction() {
        if (rootInfo.isImages()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_IMAGE_MOVE);
        } else if (rootInfo.isAudio()) {//音频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_MOVE);
        } else if (rootInfo.isVideos()) {//视频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_VIDEO_MOVE);
        } else if (rootInfo.isDoc()) {//文档
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOC_MOVE);
        } else if (rootInfo.isDownload()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOWNLOAD_MOVE);
        } else if (rootInfo.isRecents()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_RECENT_MOVE);
        } else if (rootInfo.isCompress()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_UNZIP_MOVE);
        }
    }

    private void logPropertyAction() {
        if (rootInfo.isImages()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_IMAGE_PROPERTY);
        } else if (rootInfo.isAudio()) {//音频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_PROPERTY);
        } else if (rootInfo.isVideos()) {//视频
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_VIDEO_PROPERTY);
        } else if (rootInfo.isAppPackage()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_APP_PROPERTY);
        } else if (rootInfo.isDoc()) {//文档
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOC_PROPERTY);
        } else if (rootInfo.isDownload()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOWNLOAD_PROPERTY);
        } else if (rootInfo.isRecents()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_RECENT_PROPERTY);
        } else if (rootInfo.isCompress()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_UNZIP_PROPERTY);
        }
    }

    /**
     * The loader gets the root through its constructor; the field shadows the activity's own
     * rootInfo but holds the same object.
     */
    private class RootDocumentLoader extends AppExecutors<Void, Void, DocumentInfo> {
        private RootInfo rootInfo;

        public RootDocumentLoader(RootInfo rootInfo) {
            this.rootInfo = rootInfo;
        }

        @Override
        protected DocumentInfo doInBackground(Void... args) {
            DocumentInfo rootDocInfo = null;
            try {
                // The root's authority and document id are combined into a document URI and
                // resolved through the content resolver. A FileNotFoundException leaves the result
                // null.
                Uri rootDocUri = DocumentsContract.
                        buildDocumentUri(rootInfo.authority, rootInfo.documentId);
                rootDocInfo = DocumentInfo.fromUri(getContentResolver(), rootDocUri);
            } catch (FileNotFoundException e) {
            }
            return rootDocInfo;
        }

        @Override
        protected void onPreExecute() {
            // Runs before the background work, so the loading view appears before the document is
            // resolved.
            showLoading();
        }

        @Override
        protected void onPostExecute(DocumentInfo rootDocInfo) {
            // With a null result nothing is built, and the screen keeps whatever onPreExecute
            // showed.
            if (rootDocInfo != null) setupPagers(rootDocInfo);
        }
    }

    /**
     * After the base class reports the outcome, the current fragment is told to update its list,
     * but only when an adapter and its fragment exist.
     */
    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> failedList, long errList) {
        super.showDeleteResult(failedList, errList);
        if (getAdapter() != null && getCurrentFragment() != null)
            getCurrentFragment().onDeleted();
    }


    /**
     * Only the selection count matters here; it drives the select-all checkbox through
     * updateCheckedState.
     */
    @Override
    public void onSelectionChanged(List<DocumentInfo> selects) {
        updateCheckedState(selects.size());
    }

    /**
     * Once an adapter exists, the right-side control belongs to the current fragment, and nothing
     * happens if that fragment cannot be found. Before that, the base class handles it.
     */
    @Override
    protected void setRightVisible(boolean visible) {
        if (adapter != null) {
            DocumentFragment documentFragment = getCurrentFragment();
            if (documentFragment != null)
                documentFragment.setRightVisible(visible);
        } else super.setRightVisible(visible);
    }

    /**
     * Returns true only for the cases handled here. Case 1 is delete, case 3 is property, and
     * cases 2, 0, 11 and 4 only log a tracking event. Case 5 and any unlisted id do nothing and
     * return false.
     */
    @Override
    public boolean onAction(View view, int id, final List<DocumentInfo> docs) {
        boolean flag = false;
        switch (id) {
            case 1:
                logDeleteAction();
                // App roots delete at once with no dialog, which empties docs via deleteDocuments.
                // Other roots qualify only on the second audio or video tab, and only when an
                // adapter exists; every other case returns false.
                if (rootInfo.isApp()) {
                    deleteDocuments(docs);
                    flag = true;
                } else if ((rootInfo.isAudio() || rootInfo.isVideos()) && viewPager != null && viewPager.getCurrentItem() == 1 && getAdapter() != null) {
                    // docs is final because the dialog's confirm callback captures it, and the
                    // actual removal is delegated to the current fragment only after confirmation.
                    getDialog().showDeleteDialog(docs.size(), FileHelper.getTotalSize(docs), new PermissionDialog.PermissionDialogListener() {
                        @Override
                        public void onCancel() {

                        }

                        @Override
                        public void onConfirm() {
                            getDialog().dismiss();

                            if (getCurrentFragment() != null) {
                                getCurrentFragment().deleteItems(docs);
                            }
                        }
                    });

                    flag = true;
                }
                break;
            case 3:
                logPropertyAction();
                // Only the first selected document is used. A null item or path, or a plain file
                // under a non-app, non-compress root, falls through with false.
                final DocumentInfo info = docs.get(0);
                if (info == null || info.path == null) {

                } else if (rootInfo.isApp()) {
                    getMoreMenu().bindApp(info);
                    flag = true;
                } else if (rootInfo.isCompress()) {
                    FileHelper.showOpenOptions(this, info, true);
                    flag = true;
                } else if (new File(info.path).isDirectory()) {
                    // For a directory, the property dialog gets an action that opens that
                    // directory as a new fragment on the back stack.
                    getMoreMenu().bindFile(info, new PropertyDialog.OnPropertyActionListener() {
                        @Override
                        public void onAction() {
                            showFragment(DocumentFragment.newInstance(rootInfo, info));
                        }
                    });
                    flag = true;
                } else {
                }
                break;
            case 2:
                logMoveAction();
                break;
            case 5:
                break;
            case 0:
            case 11:
                logShareAction();
                break;
            case 4:
                logRenameAction();
                break;
        }
        return flag;
    }

    private void logRenameAction() {
        if (rootInfo.isImages()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_IMAGE_RENAME);
        } else if (rootInfo.isAudio()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_AUDIO_RENAME);
        } else if (rootInfo.isVideos()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_VIDEO_RENAME);
        } else if (rootInfo.isDoc()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOC_RENAME);
        } else if (rootInfo.isDownload()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_DOWNLOAD_RENAME);
        } else if (rootInfo.isRecents()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_RECENT_RENAME);
        } else if (rootInfo.isCompress()) {
            TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_UNZIP_RENAME);
        }
    }

    /**
     * Two tabs, both built from the same root, differ only in the boolean passed to
     * newAppListInstance: false for the installed-app tab, true for the system-app tab.
     */
    public List<Pair<String, ? extends BaseFragment>> buildAppTabs(DocumentInfo root) {
        List<Pair<String, ? extends BaseFragment>> tabs = new ArrayList<>(2);
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.installed_app), DocumentFragment.newAppListInstance(rootInfo, root, false)));
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.system_app), DocumentFragment.newAppListInstance(rootInfo, root, true)));
        return tabs;
    }

    @Override
    protected void refreshActions() {
        // Normal mode clears the selection and restores the back-arrow icon and plain title.
        // Manage mode shows the selected count in the title with a cancel icon. For example, 3
        // selected items format selected_num with "3".
        if (getMode() == SelectActivity.NORMAL) {
            if (getCurrentFragment() != null)
                getCurrentFragment().selectAllCheckBox.setChecked(false);
            getBottomAction().clearSelection();
            if (newTitleBar != null) {
                newTitleBar.setLeftIcon(getResources().getDrawable(R.drawable.left_black_arrow)).setTitle(getTitleText()).setTvLayoutVisiable(true);
                newTitleBar.setRightVisiable(false);
            }

        } else if (getMode() == SelectActivity.MANAGE) {
            if (newTitleBar != null) {
                newTitleBar.setRightText("").setTitle(String.format(getString(R.string.selected_num), "" + getSelectedItems().size()))
                        .setLeftIcon(getResources().getDrawable(R.drawable.left_black_cancel));
                newTitleBar.setTvLayoutVisiable(true);
                newTitleBar.setRightVisiable(false);
            }
        }

        // Either mode ends with a full redraw so rows pick up the new checkbox state.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The tab indices 0, 1 and 2 given to newTabInstance match the pager positions that
     * onPageSelected tracks and that onAction tests for deletion.
     */
    public List<Pair<String, ? extends BaseFragment>> buildAudioTabs(DocumentInfo root) {
        List<Pair<String, ? extends BaseFragment>> tabs = new ArrayList<>(3);
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.audio_all), DocumentFragment.newTabInstance(rootInfo, root, 0)));
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.browse_record), DocumentFragment.newTabInstance(rootInfo, root, 1)));
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.audio_record), DocumentFragment.newTabInstance(rootInfo, root, 2)));
        return tabs;
    }

    /**
     * For app roots, selecting again while in manage mode drops back to normal mode instead of
     * running the base behaviour.
     */
    @Override
    protected void onSelectAction() {
        if (rootInfo.isApp() && getMode() == SelectActivity.MANAGE) {
            setMode(SelectActivity.NORMAL);
        } else {
            super.onSelectAction();
        }
    }

    public List<Pair<String, ? extends BaseFragment>> buildVideoTabs(DocumentInfo root) {
        List<Pair<String, ? extends BaseFragment>> tabs = new ArrayList<>(2);
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.video_all), DocumentFragment.newTabInstance(rootInfo, root, 0)));
        tabs.add(new Pair<String, BaseFragment>(getString(R.string.browse_record), DocumentFragment.newTabInstance(rootInfo, root, 1)));
        return tabs;
    }

    /**
     * App roots get a shorter action set, with action 1 relabelled as uninstall. Compress roots
     * use 5 where other roots use 0. The casts pick which listener interface each setter receives.
     */
    @Override
    protected BottomAction createBottomAction() {
        BottomAction action = BottomAction.create(this);
        if (rootInfo.isApp()) {
            action.setActions(0, 1, 3, 12);
            action.setLabel(1, getString(R.string.uninstall_app));
        } else if (rootInfo.isCompress()) {
            action.setActions(21, 5, 1, 2, 3, 4, 12, 13);
        } else {
            action.setActions(21, 0, 1, 2, 3, 4, 12, 13);
        }

        action.setActionListener((BottomActionView.ActionListener) this);
        action.setSelectionListener((BottomAction.SelectionListener) this);
        return action.show();
    }

    /**
     * Besides returning the root's title, this also writes it into the title bar when present, so
     * callers that pass the result to setTitle set it twice.
     */
    @Override
    public String getTitleText() {
        if (newTitleBar != null)
            newTitleBar.setTitle(rootInfo.title);
        return rootInfo.title;
    }

    /**
     * Each fragment replaces the container's content and goes on the back stack, including the
     * first one. Slide animations are applied only when the back stack already has entries. A
     * failing commit is caught and dropped.
     */
    public void showFragment(DocumentFragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (fm.getBackStackEntryCount() > 0)
            ft.setCustomAnimations(R.anim.anim_enter_right_to_left, R.anim.anim_exit_right_to_left,
                    R.anim.anim_enter_left_to_right, R.anim.anim_exit_left_to_right);
        ft.replace(R.id.fl_container, fragment).addToBackStack(null);
        try {
            ft.commitAllowingStateLoss();
        } catch (Exception e) {
        }
    }


    /**
     * Delivered on the main thread. Each map entry becomes a placeholder DocumentInfo holding only
     * the new path, paired by index with the old path, so the fragment can match old items to new
     * locations.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void moveFileEnd(FileMoveEvent event) {
        List<DocumentInfo> list = new ArrayList<>();
        List<String> slist = new ArrayList<>();
        // keys are the old paths, values the new ones
        for (Map.Entry entry : event.pathMap.entrySet()) {
            Object key = entry.getKey();
            String value = entry.getValue().toString();
            String sPath = key.toString();
            String dPath = value;
            DocumentInfo documentInfo = new DocumentInfo();
            documentInfo.path = dPath;
            list.add(documentInfo);
            slist.add(sPath);
            Log.i("SRLog", "newPath: " + dPath + "   oldPath: " + sPath);
        }
        if (getAdapter() != null && getCurrentFragment() != null)
            getCurrentFragment().updatePaths(list, slist);
    }

    /**
     * Any FileChangeEvent records the viewer event for this root kind, which can be null when no
     * kind matches.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void propertyOpenEvent(FileChangeEvent event) {
        TrackerHub.getInstance().notifyEvent(getViewerAction());
    }

    /**
     * Only the completion key of the extraction task causes a redraw; other cache keys are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unZipFileEnd(CacheKey key) {
        if (key.key.equals(ExtractTask.extractKey) && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unregisters from EventBus, matching the registration done in initTitleBars.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Back is always consumed here. If handleBackPress does not take it, Glide's memory cache is
     * cleared and the activity finishes. Other keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!handleBackPress()) {
                GlideUtils.getGlide(this).clearMemory();
                finish();
                return true;
            } else {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
