/*
 * Full-screen photo viewer that pages horizontally through the static photoList, with a thumbnail
 * strip underneath kept in step with the main pager. initTitleBars drops entries without a path,
 * wires both RecyclerViews to their paging helpers and scrolls to the requested start page. Page
 * callbacks then update the title, the page counter and the raised thumbnail. Delete, share,
 * wallpaper and property actions all act on the current position and filePath. A confirmed delete
 * removes the entry from photoList and rebinds both adapters through refreshPhotos. photoList must
 * already hold the photos when the activity starts, since both adapters are built from it.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.ralrilor.app.filemanager.LayoutId;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.prefs.MediaStoreHelper;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.adapter.ViewPhotoAdapter;
import com.ralrilor.app.filemanager.ui.adapter.ViewPhotoBottomAdapter;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;
import com.ralrilor.app.filemanager.view.page.BottomPagingScrollHelper;
import com.ralrilor.app.filemanager.view.page.PagingScrollHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@LayoutId(value = R.layout.activity_photo_view)
public class ViewPhotoActivity extends SelectActivity implements View.OnClickListener, BottomPagingScrollHelper.OnPageChangeListener, PagingScrollHelper.OnPageChangeListener {

    /**
     * Static list shared with whoever launches this screen; the activity removes entries from it
     * directly, so pruning and deletions stay visible through the class after the activity
     * finishes.
     */
    public static ArrayList<DocumentInfo> photoList = new ArrayList<>();
    String displayName;
    /**
     * Path of the photo on the current page; stays null until onPageSelected or refreshPhotos sets
     * it, so sharing before then yields an empty file list.
     */
    String filePath;
    String fileExtension;
    private Context context;
    private ImageView backView;
    private ImageView deleteView;
    private ImageView shareView;
    private TextView titleText;
    private ImageView menuView;
    private RecyclerView photoPager;
    private RecyclerView thumbnailRecycler;
    private ViewPhotoAdapter photoAdapter;
    private ViewPhotoBottomAdapter bottomAdapter;
    /**
     * Index into photoList of the page being shown, seeded from the "Position" extra and updated
     * on each page selection.
     */
    private int position;
    private TextView totalPageText;
    private TextView pageText;
    private PopupWindow moreMenuPopup;
    private final String TAG = "ViewPhotoActivity";
    private View controlView;
    private View contentView;
    private View backgroundView;
    private View titleView;
    private PermissionDialog deleteDialog;
    private PropertyDialog propertyDialog;
    /**
     * Thumbnail view currently raised, kept so the next selection can lower it again.
     */
    private ImageView selectedThumbnail;
    /**
     * Entry captured when the delete dialog opens, used later by showDeleteResult to remove its
     * MediaStore row.
     */
    private DocumentInfo currentDocument;
    private PagingScrollHelper pagingHelper;
    private BottomPagingScrollHelper bottomPagingHelper;
    /**
     * Index whose thumbnail was last highlighted; repeated callbacks for that index are ignored,
     * except for index 0.
     */
    private int animatedPosition = 0;
    // false while the thumbnail strip is still scrolling to a page whose view holder is not laid out yet
    private boolean pendingAnimation = true;

    /**
     * Returns either an empty list or one file: the current photo, only when filePath is set and
     * the file exists on disk.
     */
    private List<File> getShareFiles() {
        ArrayList<File> paths = new ArrayList<>();
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                paths.add(file);
            }
        }
        return paths;
    }

    /**
     * Raises the thumbnail by 20 px over 200 ms and gives it the white frame; unhighlightView
     * plays the same move in reverse and clears the background.
     */
    private void highlightView(View viewItem) {
        ObjectAnimator moveIn = ObjectAnimator.ofFloat(viewItem, "translationY", 0f, -20f);
        moveIn.setDuration(200);
        moveIn.start();
        viewItem.setBackground(getResources().getDrawable(R.drawable.bg_photo_white));
    }

    private void unhighlightView(View viewItem) {
        ObjectAnimator moveOut = ObjectAnimator.ofFloat(viewItem, "translationY", -20f, 0f);
        moveOut.setDuration(200);
        moveOut.start();
        viewItem.setBackground(null);
    }

    /**
     * Reads the start page and the menu flag from the intent, then builds both pagers; without
     * extras position keeps its previous value and the delete icon stays visible.
     */
    @Override
    protected void initTitleBars() {
        context = this;
        boolean isShowMenu = true;
        if (getIntent().getExtras() != null) {
            position = getIntent().getIntExtra("Position", 0);
            isShowMenu = getIntent().getBooleanExtra("isShowMenu", true);
        }
        // Pruning only happens when the requested position is in range. Removing entries shifts
        // indices, so the target document is remembered first and looked up again: Position 3 with
        // one empty path at index 1 becomes position 2.
        if (position < photoList.size()) {
            DocumentInfo document = photoList.get(position);
            for (int i = 0; i < photoList.size(); i++) {
                if (TextUtils.isEmpty(photoList.get(i).path)) {
                    photoList.remove(i);
                    // Steps back so the element that shifted into slot i is checked too; otherwise
                    // two empty paths in a row would leave the second one in the list.
                    i--;
                }
            }
            // indexOf returns -1 when the requested document itself had an empty path and was
            // removed, and the max then falls back to the first page.
            position = Math.max(photoList.indexOf(document), 0);
        }

        totalPageText = (TextView) findViewById(R.id.text_total_page);
        pageText = (TextView) findViewById(R.id.text_page);
        photoPager = (RecyclerView) findViewById(R.id.recycler_view);
        thumbnailRecycler = (RecyclerView) findViewById(R.id.photo_recyclerView);
        backgroundView = findViewById(R.id.bg_view);
        controlView = findViewById(R.id.control_view);
        titleView = findViewById(R.id.title_view);
        contentView = findViewById(R.id.content);
        backView = (ImageView) findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        deleteView = (ImageView) findViewById(R.id.image_delete);
        deleteView.setOnClickListener(this);
        shareView = (ImageView) findViewById(R.id.image_share);
        shareView.setOnClickListener(this);
        titleText = (TextView) findViewById(R.id.text_title);
        menuView = (ImageView) findViewById(R.id.image_menu);
        menuView.setOnClickListener(this);

        // The flag hides only the delete icon; share and the more-menu stay available.
        if (!isShowMenu) {
            deleteView.setVisibility(View.GONE);
        }
        // Tapping a photo toggles the title bar, thumbnail strip and background together, so all
        // three are always either shown or hidden at the same time.
        photoAdapter = new ViewPhotoAdapter(photoList, context, new ViewPhotoAdapter.OnToggleListener() {
            @Override
            public void onPhotoClick() {
                if (titleView.getVisibility() == View.VISIBLE) {
                    titleView.setVisibility(View.GONE);
                    thumbnailRecycler.setVisibility(View.GONE);
                    backgroundView.setVisibility(View.GONE);
                } else {
                    titleView.setVisibility(View.VISIBLE);
                    thumbnailRecycler.setVisibility(View.VISIBLE);
                    backgroundView.setVisibility(View.VISIBLE);
                }
            }
        });
        photoPager.setAdapter(photoAdapter);


        pagingHelper = new PagingScrollHelper();
        bottomPagingHelper = new BottomPagingScrollHelper();

        pagingHelper.attachToRecyclerView(photoPager);
        bottomPagingHelper.attachToRecyclerView(thumbnailRecycler);
        pagingHelper.setOnPageChangeListener(this);

        // The layout manager is set after the helper was attached, so the helper is told to
        // refresh its view of it afterwards.
        photoPager.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        photoPager.setHorizontalScrollBarEnabled(true);
        pagingHelper.updateLayoutManager();

        // Deferred to the view's message queue so the scroll to the start page runs after adapter
        // and layout manager are in place; the total shows the pruned list size.
        photoPager.post(new Runnable() {
            @Override
            public void run() {
                pagingHelper.scrollToPage(position);
                totalPageText.setText("/" + photoList.size());
                if (filePath != null) {
                    displayName = FileUtils.getFileName(filePath);
                    titleText.setText(displayName);
                }
            }
        });

        thumbnailRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Tapping a thumbnail only scrolls the main pager; the resulting page callback then
        // updates the title and highlight.
        bottomAdapter = new ViewPhotoBottomAdapter(photoList, context, new ViewPhotoBottomAdapter.OnPhotoClickListener() {
            @Override
            public void onPhotoClick(int index) {
                pagingHelper.scrollToPage(index);
            }
        });
        thumbnailRecycler.setAdapter(bottomAdapter);
        bottomPagingHelper.setOnPageChangeListener(this);
    }

    /**
     * The index-0 exception matters because animatedPosition starts at 0: without it the first
     * page would be skipped on the initial selection and after returning to page 0.
     */
    @Override
    public void onPageSelected(int index) {
        if (animatedPosition == index && index != 0) {
            return;
        }
        Log.i(TAG, index + "");
        // An index past the end, for example after deletions shrink the list, sends the pager back
        // to the first page.
        if (index >= photoList.size()) {
            pagingHelper.scrollToPage(0);
            position = 0;
        } else {
            position = index;
            pageText.setText("" + (position + 1));

            filePath = photoList.get(position).path;
            if (filePath.contains(".")) {
                // The extension keeps its dot: "/sdcard/a.jpg" gives ".jpg".
                fileExtension = filePath.substring(filePath.lastIndexOf("."), filePath.length());
            } else {
                fileExtension = "";
            }
            if (filePath != null) {
                displayName = FileUtils.getFileName(filePath);
            }
            titleText.setText(displayName);
            // The previous thumbnail is lowered before the new one is looked up, so at most one
            // thumbnail stays raised.
            if (selectedThumbnail != null) {
                unhighlightView(selectedThumbnail);
            }
            ViewPhotoBottomAdapter.ViewHolder holder = (ViewPhotoBottomAdapter.ViewHolder)
                    thumbnailRecycler.findViewHolderForAdapterPosition(index);
            // No holder means the thumbnail is not laid out in the strip yet; pendingAnimation is
            // cleared so onPageChanged raises it after the strip has scrolled there.
            if (holder == null) {
                // the thumbnail is highlighted once the strip has scrolled to it
                pendingAnimation = false;
                bottomPagingHelper.scrollToPage(index);
            } else {
                animatedPosition = index;
                highlightView(holder.thumbnail);
                animatedPosition = index;
                selectedThumbnail = holder.thumbnail;
            }
        }
    }

    /**
     * The more-menu button toggles the popup: a second tap dismisses it instead of stacking
     * another one.
     */
    private void toggleMoreMenu() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        } else {
            showMoreMenu();
        }
    }

    /**
     * Builds a fresh popup on each opening. It is focusable and outside-touchable, so a tap
     * elsewhere dismisses it. Its two entries route back through onClick.
     */
    private void showMoreMenu() {
        View contentView = LayoutInflater.from(context).inflate(R.layout.photo_more_pop, null, false);
        TextView wallpaperView = (TextView) contentView.findViewById(R.id.tv_pop_wallpaper);
        TextView propertyView = (TextView) contentView.findViewById(R.id.tv_pop_property);
        wallpaperView.setOnClickListener(this);
        propertyView.setOnClickListener(this);

        moreMenuPopup = new PopupWindow(contentView, ConvertUtils.dp2px(180), LinearLayout.LayoutParams.WRAP_CONTENT, true);
        moreMenuPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        moreMenuPopup.setOutsideTouchable(true);
        moreMenuPopup.setTouchable(true);
        moreMenuPopup.setFocusable(true);

        // Anchored to the top-end corner of the window holding menuView, offset 20 dp from the end
        // and 55 dp from the top, with dp converted to pixels.
        moreMenuPopup.showAtLocation(menuView, Gravity.TOP | Gravity.END, ConvertUtils.dp2px(20), ConvertUtils.dp2px(55));
    }

    /**
     * Closes the popup and opens the lazily created property dialog for the current filePath.
     */
    private void showProperty() {

        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
        DocumentInfo document = new DocumentInfo();
        document.displayName = displayName;
        document.path = filePath;
        getMoreMenu().bindPath(filePath, new PropertyDialog.OnPropertyActionListener() {

            @Override
            public void onAction() {

            }
        });

    }

    /**
     * Captures the current entry and asks for confirmation, showing the count and total size; when
     * position is out of range the dialog is shown for zero files.
     */
    private void deletePhoto() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }

        final List<DocumentInfo> selected = new ArrayList<>();
        if (photoList.size() > position) {
            currentDocument = photoList.get(position);
            selected.add(photoList.get(position));
        }

        getDialog().showDeleteDialog(selected.size(), FileHelper.getTotalSize(selected), new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                // The size check is repeated on confirm so a stale position never reaches
                // photoList.remove.
                if (photoList.size() > position) {
                    // The delete task runs with the captured list while the entry is removed from
                    // photoList at once, so the viewer moves on without waiting for the task.
                    new BottomAction.DeleteTask(ViewPhotoActivity.this, selected).execute();
                    getDialog().dismiss();

                    photoList.remove(position);

                    refreshPhotos(position);
                }
            }
        });
    }

    /**
     * Rebinds both adapters after a removal and re-points the counter and title. When the list is
     * empty it clears Glide's memory cache and closes the screen.
     */
    private void refreshPhotos(int index) {
        if (photoList.size() == 0) {
            GlideUtils.getGlide(context).clearMemory();
            finish();
        } else {
            totalPageText.setText("/" + photoList.size());
            photoAdapter.setItems(photoList);
            photoAdapter.notifyDataSetChanged();
            bottomAdapter.updateItems(photoList);
            bottomAdapter.notifyDataSetChanged();
            // Deleting the last photo moves to the first page: with 3 photos, deleting index 2
            // leaves size 2, so 2 >= 2 and the counter shows "1". Deleting index 1 instead makes
            // the old third photo current at index 1, and the counter shows "2".
            if (index >= photoList.size()) {
                pageText.setText("1");
                pagingHelper.scrollToPage(0);
                pagingHelper.updateLayoutManager();
            } else {
                pageText.setText("" + (index + 1));
                filePath = photoList.get(index).path;
                displayName = FileUtils.getFileName(filePath);
                titleText.setText(displayName);
            }
        }
    }

    private void sharePhoto() {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
        ShareHelper.shareFiles(this, getShareFiles());
    }

    /**
     * Opens a chooser for ACTION_ATTACH_DATA with the MIME type fixed to image/jpg whatever the
     * file's extension.
     */
    public void setAsWallpaper(String path) {
        if (moreMenuPopup != null && moreMenuPopup.isShowing()) {
            moreMenuPopup.dismiss();
        }
        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
        Uri uri;
        String mimeType = "image/jpg";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = MediaStoreHelper.findMediaUri(this.context, new File(path));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
        }
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("mimeType", mimeType);
        startActivity(Intent.createChooser(intent, "set As"));
    }

    @Override
    protected void setStatusBarStyle() {
    }

    /**
     * Handles the title-bar icons and the popup entries, which share this listener; null views and
     * unknown ids are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.back_view:
                    GlideUtils.getGlide(context).clearMemory();
                    finish();
                    break;
                case R.id.image_share:
                    sharePhoto();
                    break;
                case R.id.image_delete:
                    deletePhoto();
                    break;
                case R.id.image_menu:
                    toggleMoreMenu();
                    break;
                case R.id.tv_pop_wallpaper:
                    setAsWallpaper(filePath);
                    break;
                case R.id.tv_pop_property:
                    showProperty();
                    break;
            }
        }
    }

    /**
     * Called once the delete task reports back; it removes the PhotoProvider image row whose _ID
     * equals the captured document's rootId and then shows a toast.
     */
    @Override
    public void showDeleteResult(ArrayList<DocumentInfo> list, long size) {
        if (currentDocument != null) {
            getContentResolver().delete(PhotoProvider.imageUri, MediaStore.Images.ImageColumns._ID + "=?", new String[]{currentDocument.rootId});
        }
        ToastUtils.showShort(R.string.delete_success);

    }

    /**
     * Completes a highlight that onPageSelected deferred: it acts only while pendingAnimation is
     * false, then sets it back to true so later scrolls of the strip do not raise thumbnails
     * again.
     */
    @Override
    public void onPageChanged(int index) {
        Log.i(TAG, "animatorPosition: " + animatedPosition + "  index: " + index);
        if ((animatedPosition == index && index != 0) || pendingAnimation) {
            return;
        }
        ViewPhotoBottomAdapter.ViewHolder holder = (ViewPhotoBottomAdapter.ViewHolder)
                thumbnailRecycler.findViewHolderForAdapterPosition(index);
        // If the holder is still missing, pendingAnimation stays false and the next callback tries
        // again.
        if (holder != null) {
            highlightView(holder.thumbnail);
            animatedPosition = index;
            selectedThumbnail = holder.thumbnail;
            pendingAnimation = true;
        }
    }

    /**
     * Created on first use and reused afterwards, so deletePhoto's confirm callback dismisses the
     * same dialog it showed.
     */
    @Override
    public PermissionDialog getDialog() {
        if (deleteDialog == null) {
            deleteDialog = new PermissionDialog(this);
        }
        return deleteDialog;
    }

    /**
     * Lazily created like the delete dialog; showProperty rebinds it to the current path on each
     * use.
     */
    @Override
    public PropertyDialog getMoreMenu() {
        if (propertyDialog == null) {
            propertyDialog = new PropertyDialog(this);
        }
        return propertyDialog;
    }

    @Override
    protected BottomAction createBottomAction() {
        BottomAction bottomAction = BottomAction.create(this);
        bottomAction.setActions(0, 1, 8, 3);
        return bottomAction.show();
    }

    /**
     * No title text is supplied through this hook; titleText is set directly from the current file
     * name.
     */
    @Override
    protected String getTitleText() {
        return null;
    }

    /**
     * Back clears the image cache and finishes. Other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GlideUtils.getGlide(context).clearMemory();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
