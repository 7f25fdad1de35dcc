/*
 * Loads photo records through PhotoProvider and writes their counts to the log. onCreate sets up
 * the create-album button, reads the distinct city names and a type-0 image list, then logs each
 * city's photo count on the main thread. onStart runs LoadPhotosTask on the activity's own thread
 * pool; the task loads all images in the background and logs how many came back on the main
 * thread. onDestroy shuts that pool down.
 */
package com.ralrilor.app.filemanager.ui.activity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.ralrilor.app.filemanager.R;
import com.ralrilor.app.filemanager.common.utils.FileHelper;
import com.ralrilor.app.filemanager.model.DocumentInfo;
import com.ralrilor.app.filemanager.ui.provider.PhotoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class PhotoActivity extends AppCompatActivity {

    private final String TAG = PhotoActivity.class.getSimpleName();

    private Context context;

    private List<DocumentInfo> photoList;
    private List<String> cityNames;
    private PhotoProvider provider = new PhotoProvider();
    /**
     * Core size 10, maximum 15, and a 2 second keep-alive for threads above the core. Because the
     * deque has no capacity limit, tasks are queued rather than starting extra threads, so at most
     * 10 threads run.
     */
    public ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 15, 2, TimeUnit.SECONDS, new LinkedBlockingDeque<>());


    private void initCreateAlbumButton() {
        findViewById(R.id.create_album).setOnClickListener(view -> {
            startActivity(new Intent(context, CreateAlbumActivity.class));
        });
    }

    /**
     * The provider query runs on the calling thread. Because onCreate loops over every city, each
     * city costs one query on the main thread.
     */
    private void logCityPhotoCount(String city) {
        List<?> cityPhotos = provider.loadImagesByCity(context, city);
        Log.i(TAG, "cityPhotos size: " + cityPhotos.size());
    }

    private void logRefreshSize(List<DocumentInfo> result) {
        Log.i(TAG, "refresh size:" + result.size());
    }

    /**
     * Moves loadPhotos off the main thread and passes its list back to onPhotosLoaded on the main
     * thread, where only the list's size is logged.
     */
    private class LoadPhotosTask extends AsyncTask<Void, Void, List<DocumentInfo>> {

        @Override
        protected List<DocumentInfo> doInBackground(Void... voids) {
            return queryPhotos(voids);
        }

        @Override
        protected void onPostExecute(List<DocumentInfo> result) {
            onPhotosLoaded(result);
        }

        protected void onPhotosLoaded(List<DocumentInfo> result) {
            super.onPreExecute();
            logRefreshSize(result);
        }

        protected List<DocumentInfo> queryPhotos(Void... voids) {
            return loadPhotos();
        }
    }

    /**
     * Sets context, which every provider call in this class reads, so it must run before
     * logAllCityPhotoCounts and before onStart starts the task. cityNames ends up holding the list
     * that loadDistinctColumn returns for the city column.
     */
    private void initData() {
        context = this;
        photoList = new ArrayList<>();
        cityNames = new ArrayList<>();
        cityNames = provider.loadDistinctColumn(context, "city");

        //查询所有照片
        ContentResolver resolver = getContentResolver();
        FileHelper.closeCursor(resolver.query(PhotoProvider.imageUri, null, null, null, "_id DESC"));
        photoList = provider.loadImagesByType(context, 0);

    }

    private List<DocumentInfo> loadPhotos() {
        return provider.loadImages(context);
    }

    private void logAllCityPhotoCounts() {
        for (String name : cityNames) {
            logCityPhotoCount(name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);
        initCreateAlbumButton();
        initData();
        logAllCityPhotoCounts();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A new task is created on every onStart, so the full image list is reloaded each time the
        // activity comes back to the foreground.
        new LoadPhotosTask().executeOnExecutor(executor);
    }

    @Override
    protected void onDestroy() {
        // shutdown lets tasks that are already queued finish but refuses any new ones.
        executor.shutdown();
        super.onDestroy();
    }

}
