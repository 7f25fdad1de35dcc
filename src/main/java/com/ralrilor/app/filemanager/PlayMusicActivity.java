/*
 * Plays one audio file, named by the intent's data URI, with ExoPlayer. It shows the file's
 * embedded cover art as a slowly rotating circle over a blurred backdrop, and a popup menu offers
 * delete, share, rename and properties. After the storage permission check, onPermissionGranted
 * resolves the path, builds the views and media source, restores or resets the playback fields,
 * and logs the file to the audio provider. The player is built in onResume and released in
 * onPause, onStop, onDestroy and onNewIntent; each release copies its position into fields, so the
 * next build resumes there. A player listener keeps the cover rotation in step with playback.
 */
package com.ralrilor.app.filemanager;

import android.Manifest.permission;
import android.animation.ObjectAnimator;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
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
import com.ralrilor.app.filemanager.common.utils.FileUtils;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.common.utils.UriUtils;
import com.ralrilor.app.filemanager.misc.ShareHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.provider.AudioProvider;
import com.ralrilor.app.filemanager.view.BottomAction;
import com.ralrilor.app.filemanager.view.transform.BlurTransform;
import com.ralrilor.app.filemanager.view.transform.CircleTransform;
import com.ralrilor.app.filemanager.view.PermissionDialog;
import com.ralrilor.app.filemanager.view.PropertyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@LayoutId(R.layout.activity_play_music)
public class PlayMusicActivity extends FileBrowseBaseActivity implements View.OnClickListener, PlayerControlView.VisibilityListener {

    /**
     * Used only to run delete tasks. With 10 core threads and an unbounded deque, extra tasks wait
     * in the queue rather than adding threads. It is shut down in onDestroy.
     */
    public ThreadPoolExecutor executor;
    private PlayerView playerView;
    private Uri mediaUri;
    private SimpleExoPlayer player;
    private DataSource.Factory dataSourceFactory;
    private MediaSource mediaSource;
    private ImageView backView;
    private TextView titleView;
    private String fileName;
    private String filePath;
    private ImageView menuView;
    private PopupWindow popupWindow;
    private Context context;
    private String fileExtension = "";
    private ImageView coverView;

    private PermissionDialog renameDialog;
    private PropertyDialog propertyPopup;
    private ImageView backgroundView;
    private ObjectAnimator rotateAnimator;
    /**
     * Rotation progress in milliseconds, taken when playback or the activity pauses. It is
     * restored when playback becomes ready again, so the cover resumes from the same angle instead
     * of jumping back to zero.
     */
    private long pausedPlayTime;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Holds the onCreate bundle so that onPermissionGranted can still restore from it when called
     * later. onNewIntent clears it, so a newly opened file starts fresh.
     */
    private Bundle savedState;
    /**
     * These three fields carry playback state across player releases. windowIndex equal to
     * C.INDEX_UNSET means there is no position to resume from.
     */
    private boolean playWhenReady;
    private int windowIndex;
    private long windowPosition;

    public PlayMusicActivity() {
        // Pool arguments: 10 core threads, 15 maximum threads, and a 2 second keep-alive for idle
        // threads above the core count.
        this.executor = new ThreadPoolExecutor(10, 15, 2L, TimeUnit.SECONDS, new LinkedBlockingDeque());
    }

    private void initViews() {
        playerView = (PlayerView) findViewById(R.id.player_view);
        playerView.setControllerVisibilityListener(this);
        backView = (ImageView) findViewById(R.id.back_view);
        backView.setOnClickListener(this);
        titleView = (TextView) findViewById(R.id.text_title);
        titleView.setText(fileName);
        menuView = (ImageView) findViewById(R.id.image_menu);
        menuView.setOnClickListener(this);
        coverView = (ImageView)findViewById(R.id.cover_view);
        coverView.setVisibility(View.VISIBLE);
        backgroundView = (ImageView)findViewById(R.id.background_image);
        // Inflated without a parent, so it is not added to the layout here. Clicks on it and on
        // its pause button go to onClick.
        controlView = LayoutInflater.from(context).inflate(R.layout.exo_music_control_view, null);
        controlView.setOnClickListener(this);

        controlView.findViewById(R.id.exo_pause).setOnClickListener(this);
        // Files whose path contains ".bignox", or intents carrying a true "isHideMenu" extra, get
        // no menu button. This hides delete, share and rename for them.
        if (filePath.contains(".bignox")) {
            menuView.setVisibility(View.GONE);
        }
        if (getIntent() != null && getIntent().getBooleanExtra("isHideMenu", false)) {
            menuView.setVisibility(View.GONE);
        }
    }

    private View controlView;

    /**
     * Creates the player and its listener only once, then applies the saved state. Example: after
     * pausing at 42 s in window 0, windowIndex is 0 and windowPosition is 42000. The player seeks
     * there and prepare keeps that position. On a fresh start windowIndex is INDEX_UNSET, so there
     * is no seek and prepare resets to the default start. mediaSource must already have been built
     * by prepareMediaSource.
     */
    private void initPlayer() {
        if (player == null) {
            player = ExoPlayerFactory.newSimpleInstance(context);

            playerView.setPlayer(player);
            playerView.setOnClickListener(this);
            PlayerEventListener playerListener = new PlayerEventListener();
            player.addListener(playerListener);
        }

        Log.i("PlayActivity", "startPosition:"+windowPosition);
        boolean haveStartPosition = windowIndex != C.INDEX_UNSET;
        if (haveStartPosition) {
            player.seekTo(windowIndex, windowPosition);
        }
        player.setPlayWhenReady(playWhenReady);
        // The second argument resets the position only when there is no start position. The third
        // keeps the seek and playWhenReady that were just set.
        player.prepare(mediaSource, !haveStartPosition, false);
    }

    /**
     * Saves state before release so initPlayer can resume. Because player becomes null, repeated
     * calls from onPause, onStop and onDestroy do nothing after the first.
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
            playWhenReady = player.getPlayWhenReady();
            windowIndex = player.getCurrentWindowIndex();
            // Clamps a negative content position to 0, so the later seek never gets a negative
            // time.
            windowPosition = Math.max(0, player.getContentPosition());
        }
    }

    /**
     * Closes the menu popup first. Only filePath is passed to the shared PropertyDialog, and its
     * action callback does nothing here.
     */
    private void showPropertyDialog() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.displayName = fileName;
        documentInfo.path = filePath;
        getMoreMenu().bindPath(filePath, new PropertyDialog.OnPropertyActionListener() {
            @Override
            public void onAction() {

            }
        });
    }

    /**
     * On confirm, the trimmed input plus fileExtension becomes the new name in the same directory,
     * if FileHelper accepts it. After a successful rename, both the old and new paths are sent to
     * the media store. The title and path fields are updated, and the media source is rebuilt from
     * the new plain path, which also reloads the cover art. The dialog is dismissed whether or not
     * the name was valid.
     */
    private void showRenameDialog() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        getDialog().showRenameDialog(fileName, new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                String newFileName = getDialog().getEditText().getText().toString().trim();
                File oldFile = new File(filePath);
                String dirPath = oldFile.getParent();
                if (FileHelper.isValidNewName(dirPath, newFileName+fileExtension)) {
                    File newFile = new File(oldFile.getParent(), newFileName+fileExtension);
                    boolean renameResult = oldFile.renameTo(newFile);
                    if (renameResult) {
                        FileUtils.updateMediaStore(DApp.getInstance(), filePath);
                        FileUtils.updateMediaStore(DApp.getInstance(), newFile.getPath());
                        titleView.setText(newFileName);
                        fileName = newFile.getName();
                        filePath = newFile.getPath();
                        // Uri.parse of a bare path yields a URI with no scheme. That URI is what
                        // prepareMediaSource hands to ExtractorMediaSource.
                        mediaUri = Uri.parse(filePath);
                        prepareMediaSource();
                    } else {
                        ToastUtils.showShort(R.string.file_rename_failed);
                    }

                }
                getDialog().dismiss();
            }
        });
    }

    /**
     * Creates one PermissionDialog lazily and reuses it for both rename and delete. This is why
     * onConfirm reads the edit text back through getDialog().
     */
    @Override
    public PermissionDialog getDialog() {
        if (renameDialog == null) {
            renameDialog = new PermissionDialog(this);
        }
        return renameDialog;
    }

    /**
     * Creates one PropertyDialog lazily and reuses it on each property request.
     */
    @Override
    public PropertyDialog getMoreMenu() {
        if (propertyPopup == null) {
            propertyPopup = new PropertyDialog(this);
        }
        return propertyPopup;
    }

    /**
     * Wraps the current path in a one-item list so the dialog can show a count of 1 and the file's
     * size. On confirm, the delete task is queued on executor and the activity finishes at once,
     * without waiting for the task.
     */
    private void showDeleteDialog() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        DocumentInfo documentInfo = new DocumentInfo();
        documentInfo.path = filePath;
        final List<DocumentInfo> files=new ArrayList<>();
        files.add(documentInfo);
        getDialog().showDeleteDialog(files.size(), FileHelper.getTotalSize(files), new PermissionDialog.PermissionDialogListener() {
            @Override
            public void onCancel() {

            }

            @Override
            public void onConfirm() {
                new BottomAction.DeleteTask(PlayMusicActivity.this, files).executeOnExecutor(PlayMusicActivity.this.executor, new Void[0]);
                finish();
            }
        });
    }

    private void shareFile() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        // getFileList returns an empty list if the file no longer exists, so ShareHelper then
        // receives nothing to share.
        ShareHelper.shareFiles(this, getFileList());

    }

    private List<File> getFileList() {
        ArrayList<File> files = new ArrayList<>();
        File file = new File(filePath);
        if (file.exists()) {
            files.add(file);
        }
        return files;
    }

    private void closeActivity() {
        finish();
    }



    /**
     * Handles both the activity's own views and the items in the popup menu. showMoreMenu
     * registers this activity as the listener for those items.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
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
            case R.id.tv_pop_property:
                showPropertyDialog();
                break;
            case R.id.tv_pop_rename:
                showRenameDialog();
                break;
            // The pause button only logs. Pausing itself is left to the player's controls.
            case R.id.exo_pause:
                Log.i("PlayActivity", "暂停");
                break;
            default:
                break;
        }
    }

    /**
     * A second tap on the menu button closes the open popup instead of opening another.
     */
    private void toggleMoreMenu() {
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        } else {
            showMoreMenu();
        }
    }

    /**
     * Inflates a new popup each time, 180 dp wide, anchored to the top end of the window and
     * offset 20 dp and 40 dp. Being focusable and outside-touchable, it closes when the user taps
     * elsewhere.
     */
    private void showMoreMenu() {
        View view = LayoutInflater.from(context).inflate(R.layout.exo_more_button, null, false);
        TextView deleteText = (TextView) view.findViewById(R.id.tv_pop_delete);
        TextView shareText = (TextView) view.findViewById(R.id.tv_pop_share);
        TextView renameText = (TextView) view.findViewById(R.id.tv_pop_rename);
        TextView propertyText = (TextView) view.findViewById(R.id.tv_pop_property);
        deleteText.setOnClickListener(this);
        shareText.setOnClickListener(this);
        renameText.setOnClickListener(this);
        propertyText.setOnClickListener(this);
        popupWindow = new PopupWindow(view, ConvertUtils.dp2px(180), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        popupWindow.setOutsideTouchable(true);
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.showAtLocation(menuView, Gravity.TOP | Gravity.END, ConvertUtils.dp2px(20), ConvertUtils.dp2px(40));
    }

    /**
     * Records the audio-browse analytics event and keeps the saved bundle. Loading starts here
     * only if checkStoragePermissions returns true.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TrackerHub.getInstance().notifyEvent(EventPosition.POSITION_BROWSE_AUDIO);
        context = this;
        savedState = savedInstanceState;
        if (checkStoragePermissions()) {
            onPermissionGranted();
        }
    }

    @Override
    protected void onPermissionGranted() {
        // A missing data URI leaves nothing to play, so the activity shows a failure toast and
        // closes.
        if (getIntent().getData() == null) {
            ToastUtils.showShort(R.string.open_file_fail);
            finish();
            return;
        }
        mediaUri = getIntent().getData();
        Log.i("PlayActivity", "fileUri:"+mediaUri.toString());
        // Only file URIs are turned into a path. Any other URI leaves filePath null, so the check
        // below closes the activity.
        if (UriUtils.isFileUri(mediaUri.toString())) {
            filePath = UriUtils.getPathFromUri(context, mediaUri);
        }
        Log.i("PlayActivity", "filePath:"+filePath);
        if (filePath == null) {
            ToastUtils.showShort(R.string.open_file_fail);
            finish();
            return;
        }
        fileName = com.blankj.utilcode.util.FileUtils.getFileName(filePath);
        Log.i("SRLog", "fileName: " + fileName);
        initViews();
        prepareMediaSource();
        // With a saved bundle, the track parameters and the resume state come from the keys
        // written in onSaveInstanceState. Otherwise it starts with default parameters and autoplay
        // from the start.
        if (savedState != null) {
            trackSelectorParameters = savedState.getParcelable("track_selector_parameters");
            playWhenReady = savedState.getBoolean("auto_play");
            windowIndex = savedState.getInt("window");
            windowPosition = savedState.getLong("position");
        } else {
            trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder().build();
            resetPlayerState();
        }
        // Runs every time a file is opened, including through onNewIntent, so the same path can be
        // inserted more than once.
        insertAudioRecord();
    }

    /**
     * Builds a row for AudioProvider with the path, title and current time in milliseconds. The
     * path is also used as authority and root_id, and flags is 0.
     */
    private void insertAudioRecord() {
        ContentValues values = new ContentValues();
        values.put("lastModified", System.currentTimeMillis());
        values.put("path", filePath);
        values.put("title", fileName);
        values.put("authority", filePath);
        values.put("root_id", filePath);
        values.put("flags", 0);
        getContentResolver().insert(AudioProvider.getContentUri(), values);
    }

    /**
     * Autoplay from the start: with the index unset, initPlayer skips the seek and prepare resets
     * the position.
     */
    private void resetPlayerState() {
        playWhenReady = true;
        windowIndex = C.INDEX_UNSET;
        windowPosition = C.TIME_UNSET;
    }

    /**
     * Returns null, so no title text is given to the base class.
     */
    @Override
    protected String getTitleText() {
        return null;
    }

    /**
     * Builds the bottom action bar and shows it right away.
     */
    @Override
    protected BottomAction createBottomAction() {
        return BottomAction.create(this).show();
    }

    /**
     * Builds a fresh local data source factory and extractor source for mediaUri on every call. It
     * then reloads the cover art, which restarts the rotation.
     */
    private void prepareMediaSource() {
        dataSourceFactory = new DefaultDataSourceFactory(context,
                Util.getUserAgent(context, getString(R.string.app_name)));
        mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory)
                .createMediaSource(mediaUri);
        loadCoverArt();
    }

    /**
     * Reads the embedded picture from filePath. If there is one, it is circle-cropped onto the
     * cover, blurred with radius 25 onto the background, and darkened with a semi-transparent
     * black filter. With no picture, or on any exception, the default icon is used instead. Both
     * paths start the rotation.
     */
    private void loadCoverArt() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            byte[] artRaw = retriever.getEmbeddedPicture();
            if (artRaw != null) {
                GlideUtils.getGlideFromView(coverView).load(artRaw).transform(new CircleTransform(context)).into(coverView);
                GlideUtils.getGlideFromView(backgroundView).load(artRaw)
                        .transform(new BlurTransform(context, 25)).into(backgroundView);
                backgroundView.setColorFilter(Color.parseColor("#88000000"), PorterDuff.Mode.DARKEN);
            } else {
                GlideUtils.getGlideFromView(coverView).load(Integer.valueOf(R.drawable.icon_play_default)).
                        transform(new CircleTransform(context)).into(coverView);
            }
            startRotateAnimation();
        } catch (Exception e) {
            e.printStackTrace();
            GlideUtils.getGlideFromView(coverView).load(Integer.valueOf(R.drawable.icon_play_default)).
                    transform(new CircleTransform(context)).into(coverView);
            startRotateAnimation();
        } finally {
            // The release call has its own try, so a failure in release cannot escape the finally
            // block.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cancels any earlier animator so two animators never rotate the same view. The cover turns
     * from 0 to 359 degrees every 20000 ms, about 18 degrees per second, repeating forever at a
     * steady speed.
     */
    private void startRotateAnimation() {
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
        }
        rotateAnimator = ObjectAnimator.ofFloat(coverView, "rotation", 0.0f, 359.0f);
        rotateAnimator.setDuration(20000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        LinearInterpolator linearInterpolator = new LinearInterpolator();
        rotateAnimator.setInterpolator(linearInterpolator);
        rotateAnimator.start();
    }

    /**
     * The player has usually been released in onPause already, so releasePlayer does nothing here
     * in that case.
     */
    @Override
    public void onStop() {
        super.onStop();
        Log.i("PlayActivity", "onStop");
        if (playerView != null) {
            playerView.onPause();
        }
        releasePlayer();
    }

    /**
     * Back always finishes the activity and reports the key as handled. Other keys go to the base
     * class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }

        return result;
    }

    /**
     * Releases the current player and swaps in the new intent. filePath and savedState are cleared
     * so onPermissionGranted resolves the new file and resets the playback fields. It does this
     * only if the views already exist; onResume then builds the new player.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.i("PlayActivity", "onNewIntent");
        releasePlayer();
        setIntent(intent);
        if (playerView != null) {
            filePath = null;
            savedState = null;
            onPermissionGranted();
        }
    }

    /**
     * Saves the rotation time before cancel, because cancel stops the animator. Releasing the
     * player here also stores the playback position for onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.i("PlayActivity", "onPause");
        if (rotateAnimator != null) {
            pausedPlayTime = rotateAnimator.getCurrentPlayTime();
            rotateAnimator.cancel();
        }
        if (playerView != null) {
            playerView.onPause();
        }
        releasePlayer();
    }

    /**
     * Builds the player only when storage can be read and no player exists. This keeps an already
     * running player from being rebuilt.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i("PlayActivity", "onResume");
        if (ContextCompat.checkSelfPermission(this, permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED && player == null) {
            initPlayer();
            if (playerView != null) {
                playerView.onResume();
            }
        }
    }

    /**
     * savePlayerState first pulls the live values from the player, if one exists. The keys written
     * here match those read in onPermissionGranted.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.i("PlayActivity", "onSaveInstanceState");
        savePlayerState();
        outState.putParcelable("track_selector_parameters", trackSelectorParameters);
        outState.putBoolean("auto_play", playWhenReady);
        outState.putInt("window", windowIndex);
        outState.putLong("position", windowPosition);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i("PlayActivity", "onDestroy");
        releasePlayer();
        // shutdown still runs delete tasks that were already queued but accepts no new ones.
        executor.shutdown();
    }

    /**
     * When the player controls hide, the menu popup closes with them.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        if (visibility != View.VISIBLE && popupWindow != null) {
            if (popupWindow.isShowing()) {
                popupWindow.dismiss();
            }
        }
    }

    /**
     * Only onPlayerStateChanged adds behaviour. The other callbacks pass straight to the interface
     * defaults.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {
            Player.EventListener.super.onTimelineChanged(timeline, manifest, reason);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Player.EventListener.super.onTracksChanged(trackGroups, trackSelections);
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Player.EventListener.super.onLoadingChanged(isLoading);
        }

        // Playback state 3 is ready, 4 is ended; the cover rotation follows playback.
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Playing and ready restarts the animator at the saved time. Paused while ready saves
            // the time and cancels. Reaching the end while playing calls end(), which leaves the
            // cover at its final 359 degree angle.
            if (playWhenReady && playbackState == 3) {
                Log.i("PlayActivity", "开始播放");
                rotateAnimator.start();
                // Must come after start. Example: a pausedPlayTime of 5000 is 5000/20000 of a
                // turn, so the cover resumes at 0.25 × 359 = 89.75 degrees.
                rotateAnimator.setCurrentPlayTime(pausedPlayTime);
            } else if (!playWhenReady && playbackState == 3) {
                Log.i("PlayActivity", "停止播放");
                pausedPlayTime = rotateAnimator.getCurrentPlayTime();
                rotateAnimator.cancel();
            } else if (playWhenReady && playbackState == 4) {
                Log.i("PlayActivity", "停止播放");
                rotateAnimator.end();
            }
        }

        @Override
        public void onRepeatModeChanged(@Player.RepeatMode int repeatMode) {
            Player.EventListener.super.onRepeatModeChanged(repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            Player.EventListener.super.onShuffleModeEnabledChanged(shuffleModeEnabled);
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Player.EventListener.super.onPlayerError(error);
        }

        @Override
        public void onPositionDiscontinuity(@Player.DiscontinuityReason int reason) {
            Player.EventListener.super.onPositionDiscontinuity(reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            Player.EventListener.super.onPlaybackParametersChanged(playbackParameters);
        }

        @Override
        public void onSeekProcessed() {
            Player.EventListener.super.onSeekProcessed();
        }
    }
}
