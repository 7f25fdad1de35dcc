/*
 * Shows one unsorted photo at a time as a card, and lets the user drag it onto an album in a
 * horizontal strip to file it or swipe it away to mark it deleted. The card layout reports
 * gestures through the CardDismissListener callbacks, which read and change the shared photos list
 * and currentIndex. onCreate wires the views, purges expired deletions, sets up the guide and
 * seeds albums. Each onResume reloads photos on a worker thread and rebuilds the album strip. A
 * move or delete removes the entry at currentIndex, so the next photo slides into the same index.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ralrilor.app.filemanager.GlideUtils;
import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.cleaner.util.DateFormatter;
import com.ralrilor.app.filemanager.cleaner.util.FileDeleter;
import com.ralrilor.app.filemanager.common.utils.AppPreferences;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.activity.drag.listener.CardDismissListener;
import com.ralrilor.app.filemanager.ui.activity.drag.data.DragDataManager;
import com.ralrilor.app.filemanager.ui.activity.drag.data.DragPosition;
import com.ralrilor.app.filemanager.ui.activity.drag.view.ImageLayout;
import com.ralrilor.app.filemanager.ui.activity.drag.view.ImageLayoutGestureListenerView;
import com.ralrilor.app.filemanager.ui.adapter.AlbumAdapter;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;
import com.ralrilor.app.filemanager.view.DrawableTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SettlePhotoActivity extends AppCompatActivity implements View.OnClickListener, CardDismissListener {

    private PhotoProvider photoProvider = new PhotoProvider();

    private List<String> albumNames = new ArrayList<>();
    private List<String> albumPaths = new ArrayList<>();
    private List<DocumentInfo> photos = new ArrayList<>();
    private ImageLayout inboxLayout;
    public int currentIndex = 0;
    private int recycleCount = 0;
    private RecyclerView albumRecycler;
    private AlbumAdapter albumAdapter;
    private View recycleIconView;
    private TextView recycleCountView;
    private TextView pageText;
    private TextView totalPageText;
    private DrawableTextView createAlbumButton;

    private View guideView;

    private Context context;

    private TextView guideOkButton;
    private ImageView backView;

    private ImageLayoutGestureListenerView gestureListenerView;

    private ContentResolver contentResolver;

    private String selectedAlbumName;
    private int albumImageWidth;
    private int albumImageHeight;
    private int selectedAlbumIndex;

    private DragDataManager dragManager;
    private boolean isDragging = false;
    private View hoveredView = null;
    private ImageView ivIconHand;
    private ImageView ivArrowsUp;
    private ImageView ivArrowsDown;
    private View emptyPhotoView;
    private ImageView emptyPhotoIcon;
    private TextView emptyPhotoText;

    /**
     * Every stage of the guide hand animation shares this fixed 2000 ms duration.
     */
    private void runAnimator(ObjectAnimator animator){
        animator.setDuration(2000);
        animator.start();
    }

    /**
     * Lifts a view 20 px (fromNormal true) or drops it back to rest over 200 ms; it marks the
     * album a dragged card hovers over.
     */
    private void animateTranslation(View view, boolean fromNormal) {
        if (view == null) {
            return;
        }
        ObjectAnimator animator;
        AnimatorSet animatorSet = new AnimatorSet();

        if (fromNormal) {
            animator = ObjectAnimator.ofFloat(view, "translationY", 0, -20f);
        }else{
            animator = ObjectAnimator.ofFloat(view, "translationY", -20f, 0);
        }
        animatorSet.setDuration(200);
        animatorSet.play(animator);
        animatorSet.start();

    }

    /**
     * Resets an album's cover to its first image after a photo is filed there. The index check
     * skips positions past the loaded names, and an empty album keeps its old cover.
     */
    private void refreshAlbumCover(int index) {
        if(index < albumNames.size() &&
            FileHelper.isNotEmpty(photoProvider.loadImagesByAlbum(context,albumNames.get(index)))){
            String newCover = photoProvider.loadImagesByAlbum(context,albumNames.get(index)).get(0).path;
            albumPaths.set(index,newCover);
            albumAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        contentResolver = getContentResolver();
        setContentView(R.layout.activity_settle_photo);
        // Views must be bound first, since every later step and callback touches them.
        initViews();
        // The purge runs before onResume loads the recycle count.
        removeExpiredPhotos();
        updateGuideState();
        createDefaultAlbums();
    }

    /**
     * Finds items in the recycle list whose deletion time has run out and removes their records.
     * Files are removed on a worker thread, and the media store is updated after all of them are
     * gone.
     */
    private void removeExpiredPhotos() {
        List<DocumentInfo> deleteList = photoProvider.loadDeletedImages(SettlePhotoActivity.this);
        final List<DocumentInfo> expiredList = new ArrayList<>();
        for(int i=0;i<deleteList.size();i++){
            int days = DateFormatter.daysLeft(deleteList.get(i).dateDelete);
            // A result of 0 or less counts as expired. An item with one day left stays; at zero
            // days it goes.
            if(days <= 0){
                expiredList.add(deleteList.get(i));
            }
        }
        if(expiredList.size()>0){
            photoProvider.deleteImages(context,expiredList);
            // The files go too, as in the recycle bin's own purge, and off the UI thread as there
            // (an SD card file may wait for its grant); otherwise the next scan of the media store
            // brings them back as unsorted photos.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    for (DocumentInfo info : expiredList) {
                        FileDeleter.deleteWithAuth(new File(info.path), context);
                    }
                    FileUtils.updateMediaStore(context, expiredList);
                }
            }).start();
        }
    }

    private void initViews() {
        emptyPhotoView = findViewById(R.id.empty_photo);
        emptyPhotoIcon = (ImageView) findViewById(R.id.iv_empty_photo);
        emptyPhotoText = (TextView) findViewById(R.id.tv_empty_photo);
        inboxLayout = (ImageLayout) findViewById(R.id.inbox_activity_layout);
        gestureListenerView = (ImageLayoutGestureListenerView) findViewById(R.id.gesture_listener_view);
        inboxLayout.setInboxActionListener(this);
        gestureListenerView.addListener(inboxLayout);
        inboxLayout.setInboxGestureListenerView(gestureListenerView);
        guideOkButton = (TextView) findViewById(R.id.guide_ok);
        guideOkButton.setOnClickListener(this);
        guideView = (View) findViewById(R.id.guide_view);
        createAlbumButton = (DrawableTextView) findViewById(R.id.dtv_create_album);
        createAlbumButton.setOnClickListener(this);
        albumRecycler = (RecyclerView) findViewById(R.id.recycler_album);
        pageText = (TextView) findViewById(R.id.text_page);
        totalPageText = (TextView) findViewById(R.id.text_total_page);
        recycleCountView = (TextView) findViewById(R.id.num_recycle);
        recycleIconView = (View) findViewById(R.id.image_recycle);
        backView = (ImageView) findViewById(R.id.back_view);

        backView.setOnClickListener(this);
        recycleCountView.setOnClickListener(this);
        recycleIconView.setOnClickListener(this);

        ivIconHand = (ImageView) findViewById(R.id.iv_icon_hand);
        ivArrowsUp = (ImageView) findViewById(R.id.iv_arrows_up);
        ivArrowsDown = (ImageView) findViewById(R.id.iv_arrows_down);

    }

    /**
     * Clears the list at once, then reloads photos and the recycled count on a worker thread; all
     * view changes go back to the UI thread.
     */
    private void loadPhotosAsync() {
        photos.clear();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The whole list is replaced rather than filled in place, so the card callbacks
                // see the new list only after this assignment.
                photos = queryPhotos();
                final int deletedCount = photoProvider.loadDeletedImages(context).size();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recycleCount = deletedCount;
                        // With no photos the empty view shows the "empty" icon. Otherwise it is
                        // hidden but primed with the "last photo" text, which updatePageIndicator
                        // reveals once the user moves past the final card.
                        if(photos.size() == 0){
                            emptyPhotoIcon.setImageDrawable(getResources().getDrawable(R.drawable.empty_photo));
                            emptyPhotoText.setText(R.string.empty_photo);
                            emptyPhotoView.setVisibility(View.VISIBLE);

                        }else{
                            emptyPhotoIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_last_photo));
                            emptyPhotoText.setText(R.string.last_photo);
                            emptyPhotoView.setVisibility(View.GONE);
                        }
                        // A fresh drag manager is made on each reload, before any page change
                        // reaches onNextPage or onPrevPage.
                        dragManager = new DragDataManager<>();
                        Log.i("settle","recycleCount: " + recycleCount);
                        recycleCountView.setText(""+ recycleCount);
                        updatePageIndicator();
                        // Posting waits for the layout pass, so the card is shown at its measured
                        // size.
                        inboxLayout.post(() -> inboxLayout.showCardAt(currentIndex));
                    }
                });
            }
        }).start();

    }

    /**
     * Rebuilds the album strip from the distinct album names. Each name gets a cover path at the
     * same index: the first image's path, or an empty string for an empty album. The two lists
     * stay the same length.
     */
    private void loadAlbums(){
        albumPaths.clear();
        albumNames.clear();
        albumNames = photoProvider.loadDistinctColumn(context,"album_name");
        for(int i=0;i<albumNames.size();i++){
            if(photoProvider.loadImagesByAlbum(context,albumNames.get(i)).size() > 0){
                albumPaths.add(photoProvider.loadImagesByAlbum(context,albumNames.get(i)).get(0).path);
            }else{
                albumPaths.add("");
            }
        }
        albumAdapter = new AlbumAdapter(albumNames,albumPaths,context);
        albumRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        albumRecycler.setAdapter(albumAdapter);
        albumAdapter.notifyDataSetChanged();
    }

    private List<DocumentInfo> queryPhotos() {
        return photoProvider.loadImagesByType(context,1);
    }

    private boolean shouldShowGuide() {
        return AppPreferences.isGuideFirst(context);
    }

    /**
     * Runs when the guide's OK button is tapped. It clears the first-run flag so the guide won't
     * show again, then reveals the strip, the cards and the matching empty-state view.
     */
    private void showMainContent(){
        AppPreferences.setGuideFirst(context,false);
        createAlbumButton.setVisibility(View.VISIBLE);
        recycleCountView.setVisibility(View.VISIBLE);
        albumRecycler.setVisibility(View.VISIBLE);
        guideView.setVisibility(View.GONE);
        ivArrowsDown.setVisibility(View.GONE);
        inboxLayout.setVisibility(View.VISIBLE);
        gestureListenerView.setVisibility(View.VISIBLE);
        if(photos.size() == 0){
            emptyPhotoIcon.setImageDrawable(getResources().getDrawable(R.drawable.empty_photo));
            emptyPhotoText.setText(R.string.empty_photo);
            emptyPhotoView.setVisibility(View.VISIBLE);

        }else{
            emptyPhotoIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_last_photo));
            emptyPhotoText.setText(R.string.last_photo);
            emptyPhotoView.setVisibility(View.GONE);
        }
    }

    /**
     * While the guide shows, the gesture view is made invisible, so cards cannot be swiped behind
     * it.
     */
    private void updateGuideState(){
        if(shouldShowGuide()){
            guideView.setVisibility(View.VISIBLE);
            ivArrowsDown.setVisibility(View.VISIBLE);
            emptyPhotoView.setVisibility(View.GONE);
            gestureListenerView.setVisibility(View.INVISIBLE);
            startHandAnimation();
        }else {
            albumRecycler.setVisibility(View.VISIBLE);
            guideView.setVisibility(View.INVISIBLE);
            ivArrowsDown.setVisibility(View.INVISIBLE);
            inboxLayout.setVisibility(View.VISIBLE);
            gestureListenerView.setVisibility(View.VISIBLE);

        }
    }

    // Rocks the guide hand through three rotations while fading the arrows in and out.
    private void startHandAnimation() {
        // Posting delays the work until the hand has a size, so the pivot sits at its bottom-right
        // corner.
        ivIconHand.post(new Runnable() {
            @Override
            public void run() {
                ivIconHand.setPivotX(ivIconHand.getWidth());
                ivIconHand.setPivotY(ivIconHand.getHeight());
                ObjectAnimator raiseAnimator = ObjectAnimator.ofFloat(ivIconHand, "rotation", 0, 20);
                runAnimator(raiseAnimator);
                raiseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Raise stage from 0 to 20 degrees: v runs 0 to 1, so the up arrow's alpha
                        // goes 0.5 to 1. At 10 degrees, v is 0.5 and alpha is 0.75.
                        float value = (float) animation.getAnimatedValue();
                        float v = value / 20f;
                        ivArrowsUp.setAlpha(0.5f + v/2);
                        // The next stage starts from the update whose value equals the end of this
                        // range.
                        if (v == 1f) {
                            ObjectAnimator swipeAnimator = ObjectAnimator.ofFloat(ivIconHand, "rotation", 20, -75);
                            runAnimator(swipeAnimator);
                            swipeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    float value = (float) animation.getAnimatedValue();
                                    // Swipe stage from 20 to -75 degrees, a span of 95. At -27.5
                                    // degrees, v is 0.5, so the up arrow fades to 0.75 and the
                                    // down arrow rises to 0.75.
                                    float v = Math.abs((value - 20) / -95f);
                                    ivArrowsUp.setAlpha(1 - v / 2);
                                    ivArrowsDown.setAlpha(0.5f + v/2);
                                    if (v == 1f) {
                                        ObjectAnimator resetAnimator = ObjectAnimator.ofFloat(ivIconHand, "rotation", -75, 0);
                                        runAnimator(resetAnimator);
                                        resetAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            @Override
                                            public void onAnimationUpdate(ValueAnimator animation) {
                                                float value = (float) animation.getAnimatedValue();
                                                // Reset stage from -75 back to 0: v goes 0 to 1 and
                                                // the down arrow fades from 1 to 0.5. At -37.5
                                                // degrees, v is 0.5.
                                                float v = 1 - Math.abs(value / 75);
                                                ivArrowsDown.setAlpha(1 - v / 2);
                                                if (v == 1f) {
                                                    // When the reset reaches 0 degrees, all three
                                                    // animators are cancelled, so the sequence plays
                                                    // once.
                                                    raiseAnimator.cancel();
                                                    swipeAnimator.cancel();
                                                    resetAnimator.cancel();
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Seeds the "People" and "Places" albums as rows holding only an album name. It runs only
     * while the preference flag is set and no album exists, then clears the flag so later launches
     * skip it.
     */
    private void createDefaultAlbums(){
        if(AppPreferences.isInsertAlbum(context) == true &&
                photoProvider.loadDistinctColumn(context,"album_name").size() <= 0){
            DocumentInfo documentInfo = new DocumentInfo();
            documentInfo.albumName = "People";
            contentResolver.insert(PhotoProvider.imageUri,PhotoProvider.toContentValues(documentInfo));
            documentInfo.albumName = "Places";
            contentResolver.insert(PhotoProvider.imageUri,PhotoProvider.toContentValues(documentInfo));
            AppPreferences.setInsertAlbum(context,false);
        }
    }

    /**
     * Runs when a card is dropped on an album. It lowers the raised album and stamps the photo
     * with the album chosen by findAlbumRectAt and the time in seconds. It then writes the row by
     * id and drops the photo from the list.
     */
    private void moveToAlbum(){
        try {
            isDragging = false;
            animateTranslation(hoveredView,false);
            DocumentInfo documentInfo = photos.get(currentIndex);
            documentInfo.albumName = selectedAlbumName;
            documentInfo.dateAlbumAdd = System.currentTimeMillis() / 1000;
            contentResolver.update(PhotoProvider.imageUri, PhotoProvider.toContentValues(documentInfo),
                    "_id=?",new String[]{photos.get(currentIndex).rootId});
            // currentIndex is not advanced, because the removal shifts the next photo into the
            // same index.
            photos.remove(currentIndex);
            updatePageIndicator();
            refreshAlbumCover(selectedAlbumIndex);
            Log.i("SettlePhotoActivity","import into nowIndex: " + currentIndex);
        }catch (Exception e){

        }
    }

    /**
     * Hit-tests a screen point against the album items. Only items with a laid-out view holder
     * count, and points on an item's edge fall outside, since the comparisons are strict. A hit
     * records the album's name and index for moveToAlbum, and returns its screen rectangle; a miss
     * returns null.
     */
    @Override
    public Rect findAlbumRectAt(float x, float y){
        for (int i = 0; i < albumAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = albumRecycler.findViewHolderForAdapterPosition(i);
            if(vh!= null) if (vh instanceof AlbumAdapter.ViewHolder) {
                AlbumAdapter.ViewHolder albumHolder = (AlbumAdapter.ViewHolder)vh;
                int[] listLocation = new int[2];
                albumHolder.itemView.getLocationOnScreen(listLocation);
                Rect itemRect = new Rect();
                itemRect.top = listLocation[1];
                itemRect.left = listLocation[0];
                itemRect.right = itemRect.left+albumHolder.itemView.getWidth();
                itemRect.bottom = itemRect.top+albumHolder.itemView.getHeight();
                Log.i("SettlePhotoActivity","Rect Left: " + listLocation[0] + "  Top: " + listLocation[1]
                        + "  Right: " + albumHolder.itemView.getWidth() + "  Bottom: " + albumHolder.itemView.getHeight());
                if(x > listLocation[0] && x< listLocation[0]+albumHolder.itemView.getWidth()
                        && y>listLocation[1] && y<listLocation[1]+albumHolder.itemView.getHeight()){
                    Log.i("SettlePhotoActivity","in: "+i);
                    selectedAlbumName = albumNames.get(i);
                    selectedAlbumIndex = i;
                    return itemRect;
                }
            }
        }
        return null;
    }

    /**
     * Shows "n/total" for the current card. If currentIndex has reached the list size, it hides
     * the counter and shows the empty view. With 3 photos at index 2, filing that photo leaves
     * size 2, so 2 >= 2 shows the empty view.
     */
    public void updatePageIndicator() {
        try {
            if(currentIndex >= photos.size()){
                totalPageText.setVisibility(View.INVISIBLE);
                pageText.setVisibility(View.INVISIBLE);
                emptyPhotoView.setVisibility(View.VISIBLE);
            }else {
                emptyPhotoView.setVisibility(View.GONE);
                if(photos.size()>0) {
                        totalPageText.setVisibility(View.VISIBLE);
                        pageText.setVisibility(View.VISIBLE);
                        pageText.setText(currentIndex + 1 + "");
                        totalPageText.setText("/" + photos.size());

                }else {
                    totalPageText.setVisibility(View.INVISIBLE);
                    pageText.setVisibility(View.INVISIBLE);
                }

            }
        }catch (Exception e){

        }
    }

    @Override
    public void setPageNumber(int i) {
        pageText.setText(i+1 + "");
    }

    /**
     * Empties a card container and gives it a fresh ImageView. loadCardImage later expects that
     * view at child index 0.
     */
    public void addImageToCard(ViewGroup group, DocumentInfo item){
        group.removeAllViewsInLayout();
        Log.i("SettlePhotoActivity","addViewToCardView");
        ImageView imageView = new ImageView(this);
        // An index of -1 appends, which after the removal makes it the only child.
        group.addView(imageView,-1,group.getLayoutParams());
    }

    @Override
    public void addCardToGroup(ViewGroup group, Object item) {
        addImageToCard(group, (DocumentInfo) item);

    }

    /**
     * Loads a photo into the card's first child, if that child is an ImageView. Posting waits for
     * measurement, so only positive sizes are recorded.
     */
    public void loadCardImage(DocumentInfo item,View view){
        View child = ((ViewGroup)view).getChildAt(0);
        if(child instanceof ImageView){
            child.post(new Runnable() {
                @Override
                public void run() {
                    if(child.getWidth() > 0){
                        albumImageWidth = child.getWidth();
                    }
                    if(child.getHeight()>0){
                        albumImageHeight = child.getHeight();
                    }
                    // A 0.2 thumbnail shows first. The disk cache is skipped, so each card is
                    // decoded from the file.
                    GlideUtils.getGlideFromView(child)
                            .load(item.path)
                            .thumbnail(0.2f)
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .into((ImageView) child);
                    // After the load, the image is set to fill its parent with margins of 20 dp at
                    // the sides, 75 dp on top and 90 dp at the bottom.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1,-1);
                    layoutParams.setMargins(ConvertUtils.dp2px(20), ConvertUtils.dp2px(75),
                            ConvertUtils.dp2px(20), ConvertUtils.dp2px(90));
                    child.setLayoutParams(layoutParams);
                }
            });
        }
    }

    @Override
    public void bindCard(Object item, View card) {
        onCardBind((DocumentInfo) item,card);
    }

    @Override
    public void onBottomAction(String action, float touchX, float touchY) {
        Log.i("SettlePhotoActivity","bottomAction");
        Rect rect = findAlbumRectAt(touchX,touchY);
        // A drop counts only when it lands on a visible album item and the strip has at least one
        // album.
        if (rect != null && albumAdapter.getItemCount() > 0) {
            moveToAlbum();
        }
    }

    @Override
    public void setGestureEnabled(boolean enabled) {
        if(enabled){
            gestureListenerView.enableTouch();
        }else {
            gestureListenerView.disableTouch();
        }
    }

    public void onCardBind(DocumentInfo item, View card){
    }

    @Override
    public void onCardBindObject(Object item, View card) {
        loadCardImage((DocumentInfo) item,card);
    }

    @Override
    public Object getItem(int nowIndex) {
        return getPhotoAt(nowIndex);
    }

    /**
     * Returns null for an index at or past the end, which lets the card layout stop at the last
     * photo.
     */
    public DocumentInfo getPhotoAt(int nowIndex){
        return photos!=null && nowIndex<photos.size()?photos.get(nowIndex):null;
    }

    /**
     * Marks the current photo deleted, with the time in seconds that the expiry check in
     * removeExpiredPhotos later reads. It bumps the badge and removes the photo from the list.
     * Out-of-range indexes do nothing.
     */
    public void deleteCurrentPhoto(){
        if(currentIndex < photos.size()){
            recycleCount += 1;
            DocumentInfo documentInfo = photos.get(currentIndex);
            documentInfo.isDelete = "1";
            documentInfo.dateDelete = System.currentTimeMillis() / 1000;
            contentResolver.update(PhotoProvider.imageUri, PhotoProvider.toContentValues(documentInfo),
                    "_id=?",new String[]{photos.get(currentIndex).rootId});
            recycleCountView.setText(""+recycleCount);
            photos.remove(currentIndex);
            playTrashAnimation();
            updatePageIndicator();
        }
    }

    /**
     * Tracks which album a dragged card is over, in the same screen coordinates and with the same
     * strict hit test as findAlbumRectAt.
     */
    @Override
    public void updateHoverState(float touchX, float touchY) {
        for (int i = 0; i < albumAdapter.getItemCount(); i++) {
            RecyclerView.ViewHolder vh = albumRecycler.findViewHolderForAdapterPosition(i);
            if (vh != null) if (vh instanceof AlbumAdapter.ViewHolder) {
                AlbumAdapter.ViewHolder albumHolder = (AlbumAdapter.ViewHolder) vh;
                int[] listLocation = new int[2];
                albumHolder.itemView.getLocationOnScreen(listLocation);
                Rect itemRect = new Rect();
                itemRect.top = listLocation[1];
                itemRect.left = listLocation[0];
                itemRect.right = itemRect.left + albumHolder.itemView.getWidth();
                itemRect.bottom = itemRect.top + albumHolder.itemView.getHeight();
                if (touchX > listLocation[0] && touchX < listLocation[0] + albumHolder.itemView.getWidth()
                        && touchY > listLocation[1] && touchY < listLocation[1] + albumHolder.itemView.getHeight()) {
                    Log.i("SettlePhotoActivity", "in: " + i);
                    hoveredView = albumHolder.itemView;
                    // The album lifts only when the drag first enters an album. isDragging then
                    // stays true, so repeated move events don't restart the animation.
                    if(!isDragging) {
                        Log.i("SettlePhotoActivity", "放大");
                        animateTranslation(hoveredView, true);
                    }
                    isDragging = true;
                    return;                }
            }
        }
        // Reached only when no visible album contains the point: the raised album is lowered and
        // the hover state is cleared.
        if(hoveredView!=null && isDragging){
            Log.i("SettlePhotoActivity", "缩小");
            animateTranslation(hoveredView,false);
            hoveredView = null;
            isDragging = false;
        }
    }

    /**
     * Page turns shift currentIndex by one and refresh the counter.
     */
    @Override
    public void onNextPage() {
        currentIndex += 1;
        dragManager.moveNext(DragPosition.create(),"");
        updatePageIndicator();
    }

    @Override
    public void onPrevPage() {
        currentIndex -= 1;
        dragManager.movePrevious(DragPosition.create(),"");
        updatePageIndicator();
    }

    @Override
    public void onDeleteSwipe() {
        deleteCurrentPhoto();
    }
    /**
     * Tips the trash lid up to 30 degrees over 200 ms, pivoting 25 dp from its left edge at the
     * top.
     */
    public void playTrashAnimation(){
        RotateAnimation ra = new RotateAnimation(0, 30, ConvertUtils.dp2px(25), 0);
        ra.setDuration(200);
        ra.setRepeatMode(ValueAnimator.REVERSE);
        findViewById(R.id.image_trash_head).startAnimation(ra);
    }
    @Override
    public String getSettleTitle() {
        return null;
    }

    @Override
    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public void onLeftFirst() {
        Log.i("SettlePhotoActivity","leftFirstAction");
    }

    /**
     * Gives the recycle counter's bounds in screen coordinates, matching the album rectangles.
     */
    @Override
    public Rect getRecycleRect() {
        Rect recycleRect = new Rect();
        int[] listLocation = new int[2];
        recycleCountView.getLocationOnScreen(listLocation);
        recycleRect.top = listLocation[1];
        recycleRect.left = listLocation[0];
        recycleRect.right = recycleRect.left+recycleCountView.getWidth();
        recycleRect.bottom = recycleRect.top+recycleCountView.getHeight();
        return recycleRect;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.guide_ok:
                showMainContent();
                break;
            case R.id.image_recycle:
            case R.id.num_recycle:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_SETTLE_RECYCLE);
                startActivity(new Intent(context,PhotoRecycleActivity.class));
                break;
            case R.id.dtv_create_album:
                TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_PHOTO_CREATE_ALBUM);
                startActivity(new Intent(context,CreateAlbumActivity.class));
                break;
            // Both the back arrow and the Back key clear Glide's memory cache before finishing,
            // dropping the decoded card images.
            case R.id.back_view:
                GlideUtils.getGlide(context).clearMemory();
                finish();
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs on first start and after returning from the recycle bin or album creation, so counts,
     * photos and covers reflect changes made there.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadPhotosAsync();
        loadAlbums();
    }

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
