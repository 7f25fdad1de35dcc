/*
 * Plays one local video with ExoPlayer and adds a top bar, a popup menu (delete, share, rename,
 * properties) and touch gestures for brightness and volume. onCreate checks storage permission,
 * then onPermissionGranted reads the intent URI, turns it into a file path, picks the orientation
 * from the first frame, builds the views and media source, and restores or resets the playback
 * fields. onResume creates the player from those fields. onPause and onStop release it and write
 * its position back into them, and onSaveInstanceState stores them in the bundle. onDown records
 * the starting volume and brightness, and the move callbacks that follow work relative to those
 * values.
 */
package com.ralrilor.app.filemanager;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Log;
import com.google.android.exoplayer2.util.Util;
import com.ralrilor.app.filemanager.analytics.EventPosition;
import com.ralrilor.app.filemanager.analytics.TrackerHub;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.common.utils.UriUtils;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.provider.VideoProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;
import com.ralrilor.app.filemanager.view.exo.BrightnessReader;
import com.ralrilor.app.filemanager.view.exo.ShowChangeLayout;
import com.ralrilor.app.filemanager.view.exo.VideoGestureRelativeLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The activity is its own click listener for the back button, the menu icon and the four popup
 * items, and also receives controller visibility changes and touch gestures.
 */
@LayoutId(R.layout.activity_play)
public class PlayActivity extends FileBrowseBaseActivity implements View.OnClickListener,
        PlayerControlView.VisibilityListener, VideoGestureRelativeLayout.GestureListener {

    private static final String TAG = "PlayActivity";

    /**
     * Set to this activity in onCreate and used as the Context for retrievers, inflaters and the
     * data source factory.
     */
    private Context context;
    private AudioManager audioManager;
    /**
     * Rebuilt on every prepareSource call together with mediaSource.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Null whenever no player is live, and onResume uses that to decide whether to create one.
     */
    private SimpleExoPlayer player;
    private PlayerView playerView;

    private ImageView backView;
    private TextView titleView;

    private ImageView menuView;
    /**
     * A new popup is built on every open, and every menu action dismisses any popup that is
     * showing before it runs.
     */
    private PopupWindow popupWindow;
    /**
     * initAudioFocus assigns a listener whose callback has an empty body.
     */
    private AudioManager.OnAudioFocusChangeListener afChangeListener = null;

    /**
     * Only set for file URIs. A null value after URI resolution makes onPermissionGranted show a
     * toast and finish.
     */
    private String filePath;
    /**
     * Appended to the typed name on rename. Nothing here assigns it, so with the empty default the
     * typed text becomes the whole new file name.
     */
    private String extension = "";
    private Uri uri;
    private String title;
    private MediaSource mediaSource;
    /**
     * The four fields below hold the resume state. savePlayerState fills them, onSaveInstanceState
     * persists them and initPlayer reads them.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private boolean startAutoPlay;
    /**
     * C.INDEX_UNSET here means no saved position, so initPlayer starts from the source's default
     * position.
     */
    private int startWindow;
    private long startPosition;

    /**
     * Created lazily by getDialog, and the same instance serves both the rename and the delete
     * confirmation.
     */
    private PermissionDialog renameDialog;
    private PropertyDialog propertyDialog;
    private VideoGestureRelativeLayout videoGestureRelativeLayout; // 触屏监听层

    private ShowChangeLayout brightnessLayout;
    private ShowChangeLayout volumeLayout;
    private AudioManager systemAudioManager;

    /**
     * Divisor in onVolumeGesture, read from the music stream in initViews.
     */
    private int maxVolume = 0;
    private int initialVolume = 0; // 滑动开始时的音量
    private int initialPosition = 0; // 滑动开始时的进度
    /**
     * Copied from initialPosition in onDown at the start of each gesture.
     */
    private int gestureStartPosition = 0;
    /**
     * Window brightness on a 0–1 scale. A value of -1 means the window follows the system setting,
     * and onDown replaces it with the system value.
     */
    private float initialBrightness = 1;//屏幕的曝光度
    private BrightnessReader brightnessHelper;
    private Window window;
    private WindowManager.LayoutParams layoutParams;

    /**
     * Runs delete tasks. Because the deque is unbounded, extra tasks wait in the queue instead of
     * starting threads beyond the 10 core ones.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>());

    /**
     * Kept so onPermissionGranted can restore playback state. onNewIntent clears it so a new file
     * starts fresh.
     */
    private Bundle savedState;

    /**
     * Player callbacks, of which only onPlayerStateChanged acts, and it only logs.
     */
    private class PlayerEventListener implements Player.EventListener{

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

        }

        @Override
        public void onLoadingChanged(boolean isLoading) {

        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, @Player.State int playbackState) {
            // Logs only while playWhenReady is set: once when the player becomes ready (playback
            // starts) and once when it ends.
            if (playWhenReady && playbackState == Player.STATE_READY) {
                Log.i(TAG, "开始播放");
            } else if (playWhenReady && playbackState == Player.STATE_ENDED) {
                Log.i(TAG, "停止播放");
            }
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {

        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {

        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {

        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

        }

        @Override
        public void onSeekProcessed() {

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The analytics event is sent before the permission check, so it fires even when setup
        // does not continue.
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_BROWSE_VIDEO);
        context = this;
        savedState = savedInstanceState;
        // Setup continues here only when checkStoragePermissions returns true. Otherwise nothing
        // further happens in onCreate.
        if (checkStoragePermissions()) {
            onPermissionGranted();
        }
    }

    /**
     * Order matters: the path and title must exist before initViews uses them, and uri must be set
     * before prepareSource builds the source from it.
     */
    @Override
    protected void onPermissionGranted() {
        initAudioFocus();
        Intent intent = getIntent();
        if(intent.getData()!=null){
            uri = intent.getData();
            // Only file URIs yield a path. For any other URI, filePath stays null (onNewIntent
            // resets it) and the activity finishes below.
            if(UriUtils.isFileUri(uri.toString())){
                filePath = UriUtils.getPathFromUri(context,uri);
            }
            if (filePath==null){
                ToastUtils.showShort(R.string.open_file_fail);
                finish();
                return;
            }
            title = com.blankj.utilcode.util.FileUtils.getFileName(filePath);
            // isLandscapeVideo may itself show a toast and call finish when the frame cannot be
            // read. It then returns true and setup still runs to the end.
            if (isLandscapeVideo()){
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            initViews();
            prepareSource();
            // A restored bundle brings back the saved track parameters and position. Otherwise
            // resetPlayback makes the next initPlayer autoplay from the start.
            if (savedState != null) {
                trackSelectorParameters = savedState.getParcelable("track_selector_parameters");
                startAutoPlay = savedState.getBoolean("auto_play");
                startWindow = savedState.getInt("window");
                startPosition = savedState.getLong("position");
            } else {
                trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
                resetPlayback();
            }
        } else{
            ToastUtils.showShort(R.string.open_file_fail);
            finish();
        }
    }

    /**
     * savePlayerState runs first so a still-live player's position is captured. If the player was
     * already released, the fields keep the values written at release.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePlayerState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", startAutoPlay);
        outState.putInt("window", startWindow);
        outState.putLong("position", startPosition);
    }

    @Override
    protected BottomAction createBottomAction() {
        return BottomAction.create(this).show();
    }

    @Override
    protected String getTitleText() {
        return null;
    }

    /**
     * Dispatches by view id: the back button, the menu icon, and the four items inflated into the
     * popup by initMoreMenu.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back_view:
                closeActivity();
                break;
            case R.id.image_menu:
                toggleMoreMenu();
                break;
            case R.id.tv_pop_delete:
                showDeleteDialog();
                break;
            case R.id.tv_pop_share:
                shareFile();
                break;
            case R.id.tv_pop_property :
                showProperties();
                break;
            case R.id.tv_pop_rename :
                showRenameDialog();

                break;

        }

    }

    /**
     * The state is saved before release because the player is gone afterwards. With player already
     * null the call does nothing, so onPause, onStop, onDestroy and onNewIntent can all call it.
     */
    private void releasePlayer() {
        if (player != null) {
            savePlayerState();
            player.release();
            player = null;
        }
    }

    private void savePlayerState() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
            startWindow = player.getCurrentWindowIndex();
            // Clamped at 0 so a negative content position is never stored as the resume point.
            startPosition = Math.max(0, player.getContentPosition());
        }
    }
    /**
     * Reads the frame at 1 µs and compares its size: 1920x1080 gives landscape, while 720x1280 and
     * square frames give portrait. Any exception, including a null frame from getFrameAtTime,
     * shows a toast, finishes the activity and returns the default true.
     */
    private boolean isLandscapeVideo() {
        boolean isLandscape = true;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context,uri);
            Bitmap bitmap = retriever.getFrameAtTime(1);
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            if(width > height){
                isLandscape = true;
            } else{
                isLandscape = false;
            }
            return isLandscape;
        }catch(Exception e){
            ToastUtils.showShort(getString(R.string.open_file_fail));
            finish();
            return isLandscape;
        }finally {
            try {
                retriever.release();
            } catch (java.io.IOException ignored) {
                // release() declares IOException from API 29 on
            }
        }
    }



    /**
     * Only builds the listener, with an empty focus-change callback.
     */
    private void initAudioFocus(){
        afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {

            }
        };
    }

    /**
     * Dismisses the popup, then hands filePath to the lazily created PropertyDialog through
     * bindPath with an empty action listener.
     */
    private void showProperties() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.displayName=title;
        documentInfo.path = filePath;
        getMoreMenu().bindPath(filePath, new PropertyDialog.OnPropertyActionListener() {
            @Override
            public void onAction() {

            }
        });
    }

    /**
     * On confirm, the trimmed text is checked against the parent directory before the rename. For
     * example, "/sdcard/Movies/a.mp4" with input "b.mp4" becomes "/sdcard/Movies/b.mp4". The
     * dialog is dismissed whether the name was invalid, the rename failed or it succeeded.
     */
    private void showRenameDialog() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        getDialog().showRenameDialog(title, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                String newName = getDialog().getEditText().getText().toString().trim();
                File oldFile = new File(filePath);
                if (FileHelper.isValidNewName(oldFile.getParent(), newName + extension)) {
                    File newFile = new File(oldFile.getParent(), newName + extension);
                    if (oldFile.renameTo(newFile)) {
                        // The media store is updated for both the old and the new path, so the old
                        // entry and the new one are each rescanned.
                        FileUtils.updateMediaStore(DApp.getInstance(), filePath);
                        FileUtils.updateMediaStore(DApp.getInstance(), newFile.getPath());
                        // The title bar shows the typed name, while the title field below gets the
                        // full new file name.
                        titleView.setText(newName);
                        filePath = newFile.getPath();
                        title = newFile.getName();
                        uri = Uri.parse(filePath);
                        // This only replaces mediaSource. A running player keeps the old source
                        // until initPlayer runs again after a release.
                        prepareSource();
                    } else {
                        ToastUtils.showShort(R.string.file_rename_failed);
                    }
                }
                getDialog().dismiss();
            }
        });
    }

    /**
     * Wraps the current file in a one-item list, so the dialog shows a count of 1 and that file's
     * size.
     */
    private void showDeleteDialog() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.path =filePath;
        List<DocumentInfo> selected = new ArrayList<>();
        selected.add(documentInfo);
        getDialog().showDeleteDialog(selected.size(), FileHelper.getTotalSize(selected),
                new PermissionDialog.PermissionDialogListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onConfirm() {
                        // The delete runs on the executor and the activity finishes at once,
                        // without waiting for the task.
                        new BottomAction.DeleteTask(PlayActivity.this, selected).executeOnExecutor(executor);
                        finish();
                    }
                });
    }

    private void shareFile() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        ShareHelper.shareFiles(this, getFileList());
    }

    /**
     * Returns an empty list when the file no longer exists, so the share helper receives nothing
     * in that case.
     */
    private List<File> getFileList() {
        ArrayList<File> mFileList = new ArrayList<>();
        File videoFile = new File(filePath);
        if (videoFile.exists()){

            mFileList.add(videoFile);
        }
        return mFileList;
    }

    /**
     * The controller is shown together with the popup because onVisibilityChange dismisses the
     * popup whenever the controller hides.
     */
    private void toggleMoreMenu() {
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }else {
            initMoreMenu();
            playerView.showController();
        }
    }

    private void closeActivity() {
       finish();
    }

    /**
     * Builds the popup as 180 dp wide, focusable and outside-touchable, so a tap outside it
     * dismisses it. It is anchored to the top end of the window, offset 20 dp and 40 dp.
     */
    private void initMoreMenu() {
        View view = LayoutInflater.from(context).inflate(R.layout.exo_more_button,null,false);
        TextView delete = view.findViewById(R.id.tv_pop_delete);
        TextView share = view.findViewById(R.id.tv_pop_share);
        TextView rename = view.findViewById(R.id.tv_pop_rename);
        TextView property = view.findViewById(R.id.tv_pop_property);
        delete.setOnClickListener(this);
        share.setOnClickListener(this);
        rename.setOnClickListener(this);
        property.setOnClickListener(this);
        popupWindow = new PopupWindow(view,ConvertUtils.dp2px(180),ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(menuView, Gravity.END | Gravity.TOP, ConvertUtils.dp2px(20),ConvertUtils.dp2px(40));
    }


    /**
     * INDEX_UNSET makes initPlayer skip the seek and prepare with a position reset, and autoplay
     * is switched on.
     */
    private void resetPlayback() {
        startAutoPlay = true;
        startWindow = C.INDEX_UNSET;
        startPosition = C.TIME_UNSET;
    }
    /**
     * Builds a local-capable data source with the app name in the user agent and wraps the current
     * uri in an extractor source.
     */
    private void prepareSource() {
        dataSourceFactory =
                new DefaultDataSourceFactory(
                        context, Util.getUserAgent(context, getString(R.string.app_name)));
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
    }

    /**
     * Needs filePath to be non-null for the ".bignox" check. insertVideoRecord runs last, so a
     * record is written each time the views are set up.
     */
    private void initViews() {
        playerView = findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
        backView = findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        titleView = findViewById(R.id.text_title);
        titleView.setText(title);
        menuView = findViewById(R.id.image_menu);
        menuView.setOnClickListener(this);
        // 触屏控件的初始化与设置
        videoGestureRelativeLayout = findViewById(R.id.ly_VG);
        videoGestureRelativeLayout.setVideoGestureListener(this);


        brightnessLayout = findViewById(R.id.scl_bright);
        volumeLayout = findViewById(R.id.scl_volume);
        systemAudioManager=(AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = systemAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        brightnessHelper = new BrightnessReader(this);
        window = getWindow();
        layoutParams = window.getAttributes();
        // The starting window brightness, which may be -1 until onDown converts it.
        initialBrightness = layoutParams.screenBrightness;
        if (filePath.contains(".bignox")){
            menuView.setVisibility(View.GONE);
        }
        // Either a path containing ".bignox" or the isHideMenu extra hides the menu icon, and with
        // it all four file actions.
        if(getIntent()!=null && getIntent().getBooleanExtra("isHideMenu",false)){
            menuView.setVisibility(View.GONE);
        }
        insertVideoRecord();
    }

    /**
     * Inserts one row per open, with the current time in milliseconds. The file path is stored as
     * the path and also in the authority and root_id columns.
     */
    private void insertVideoRecord() {
        ContentValues values = new ContentValues();
        values.put("lastModified", System.currentTimeMillis());
        values.put("path", filePath);
        values.put("title", title);
        values.put("authority", filePath);
        values.put("root_id", filePath);
        values.put("flags", 0);
        getContentResolver().insert(VideoProvider.getContentUri(),values);
    }

    /**
     * Creates the player only when none exists. With a saved window it seeks first and then
     * prepares without resetting position or state, so the seek holds. For example, after a pause
     * at window 0 and 42000 ms, playback resumes at 42 s. With INDEX_UNSET it prepares with a
     * position reset.
     */
    private void initPlayer() {
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(
                    context);
            playerView.setPlayer(player);
            PlayerEventListener playEvent = new PlayerEventListener();
            player.addListener(playEvent);
        }
        Log.i(TAG, "startPosition:" + startPosition);
        boolean haveStartPosition = startWindow != C.INDEX_UNSET;
        if (haveStartPosition){
            player.seekTo(startWindow,startPosition);
        }
        // Applied before prepare so playback starts, or stays paused, as soon as the source is
        // ready.
        player.setPlayWhenReady(startAutoPlay);
        player.prepare(mediaSource,!haveStartPosition,false);
        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "player_view onClick");
            }
        });
    }


    /**
     * onPause has normally released the player already, in which case releasePlayer does nothing
     * here.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playerView !=null){
            playerView.onPause();
        }
        releasePlayer();
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        // shutdown stops new tasks but lets queued ones, such as a pending delete, run to
        // completion.
        executor.shutdown();
    }
    /**
     * Releases on every pause, so returning to the activity always builds a fresh player in
     * onResume from the saved window and position.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (playerView !=null){
            playerView.onPause();
        }
        releasePlayer();
    }

    /**
     * Checks the read permission directly rather than through checkStoragePermissions. A player is
     * created only when none is live.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED){
            if (player == null) {
                initPlayer();
                if (playerView != null) {
                    playerView.onResume();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.i("PlayActivity", "onNewIntent");
        // The old player is released and the intent is replaced. The source is rebuilt from the
        // new intent, and a new player is created in onResume.
        releasePlayer();
        setIntent(intent);
        // Reset so that a non-file URI in the new intent fails instead of reusing the previous
        // path.
        filePath = null;
        // Cleared so the new file starts from resetPlayback rather than from the old bundle.
        savedState = null;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED){
            onPermissionGranted();
        }
    }


    /**
     * Hides the popup whenever the controller stops being visible, keeping the menu from outliving
     * the controls.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility != View.VISIBLE && popupWindow!=null && popupWindow.isShowing() ){
            popupWindow.dismiss();
        }
    }

    /**
     * Each tap toggles the controller's visibility.
     */
    @Override
    public void onSingleTapGesture(MotionEvent e1) {
        Log.i(TAG, "onSingleTapGesture:" + e1.toString());
        if (playerView.isControllerVisible()) {
            playerView.hideController();
        } else {
            playerView.showController();
        }
    }

    @Override
    public void onDoubleTapGesture(MotionEvent e1) {
        Log.i(TAG, "onDoubleTapGesture:" + e1.toString());
    }

    /**
     * An upward drag raises brightness by its share of the layout height. With a height of 1000
     * px, a drag from y=800 to y=500 adds 0.3, so a start of 0.5 becomes 0.8 and the progress
     * shows 80. Results are clamped to 0–1.
     */
    @Override
    public void onBrightnessGesture(MotionEvent firstEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        Log.i(TAG, "distanceX:" + distanceX);
        float value = (float) videoGestureRelativeLayout.getHeight();
        android.util.Log.d(TAG, "onBrightnessGesture: old" + initialBrightness);
        //新的曝光度 = 起始的曝光度 + 滑动的百分比
        float newBrightness = (float) (firstEvent.getY() - moveEvent.getY()) / value + initialBrightness;
        android.util.Log.d(TAG, "onBrightnessGesture: new" + newBrightness);
        if (newBrightness < 0) {
            newBrightness = 0;
        } else if (newBrightness > 1.0f) {
            newBrightness = 1.0f;
        }
        layoutParams.screenBrightness = newBrightness;
        window.setAttributes(layoutParams);
        brightnessLayout.setProgress((int) (newBrightness * 100));
        brightnessLayout.setImageResource(R.drawable.brightness_w);
        brightnessLayout.show();
    }

    /**
     * Each volume step spans height/maxVolume pixels, using integer division. With a height of
     * 1500 and maxVolume 15 a step is 100 px, so a 300 px upward drag from 5 sets 8. 8/15 gives
     * 53, which picks the higher icon. Results of 50 or more pick the higher icon, 1–49 the lower
     * one, and 0 or less the off icon.
     */
    @Override
    public void onVolumeGesture(MotionEvent firstEvent, MotionEvent moveEvent, float distanceX, float distanceY) {
        Log.i(TAG, "distanceX:" + distanceX);
        int value = videoGestureRelativeLayout.getHeight() / maxVolume;
        int newVolume = (int) ((firstEvent.getY() - moveEvent.getY()) / value + initialVolume);
        systemAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,newVolume,AudioManager.FLAG_PLAY_SOUND);
        Log.i(TAG, "onVolumeGesture: value" + value);
        Log.i(TAG, "onVolumeGesture: newVolume " + newVolume);
        float ps = newVolume / Float.valueOf(maxVolume);
        int result = (int) (100 * ps);
        if (result >= 50) {
            volumeLayout.setImageResource(R.drawable.volume_higher_w);
        } else if (result > 0) {
            volumeLayout.setImageResource(R.drawable.volume_lower_w);
        } else {
            volumeLayout.setImageResource(R.drawable.volume_off_w);
        }
        volumeLayout.setProgress(result);
        volumeLayout.show();
    }

    @Override
    public void onSeekGesture(MotionEvent firstEvent, MotionEvent moveEvent, float distanceX, float distanceY) {

    }

    @Override
    public void onDown(MotionEvent e) {
        // 首次按下屏幕时，将当前进度保存到gestureStartPosition中
        Log.i(TAG, "onDown:" + e.toString());
        gestureStartPosition = initialPosition;
        // 保存当前音量，按比例显示
        initialVolume = systemAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 当前亮度
        initialBrightness=layoutParams.screenBrightness;
        // -1 means the window follows the system setting, so the system brightness is read and
        // divided by 255 to fit the 0–1 window scale.
        if (initialBrightness==-1){
            initialBrightness = brightnessHelper.getBrightness() / 255f;
        }
    }

    @Override
    public void onEndGesture(MotionEvent e) {
        Log.i(TAG, "MotionEvent:" + e.toString());
    }

    /**
     * A single lazily created dialog, shared by the rename and delete flows.
     */
    @Override
    public PermissionDialog getDialog() {
        if (renameDialog == null) {
            renameDialog = new PermissionDialog(this);
        }
        return renameDialog;
    }

    /**
     * A single lazily created PropertyDialog, used by showProperties.
     */
    @Override
    public PropertyDialog getMoreMenu() {
        if (propertyDialog == null) {
            propertyDialog = new PropertyDialog(this);
        }
        return propertyDialog;
    }
}
