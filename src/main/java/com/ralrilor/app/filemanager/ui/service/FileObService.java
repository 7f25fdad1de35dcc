/*
 * Watches the public Downloads directory while started, logs each file event, and posts a
 * notification when a file is created there. A START action intent replaces any existing observers
 * with one FileObserver per watched path, and once per service instance it starts a thread that
 * logs the observer count. A STOP action intent only drops the observers; onDestroy drops them and
 * interrupts that thread. The main thread and the logging thread share the observers list, so each
 * access holds its monitor.
 */
package com.ralrilor.app.filemanager.ui.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import com.ralrilor.app.filemanager.R;

import java.util.ArrayList;

public class FileObService extends Service {
    /**
     * Filled in onCreate; startWatchingPaths makes one observer per entry.
     */
    private ArrayList<String> watchedPaths = new ArrayList<String>();
    private ArrayList<FileObserver> observers = new ArrayList<FileObserver>();
    /**
     * Holds the most recently created observer; stopWatchingAll walks the observers list instead.
     */
    FileObserver observer;
    private Thread logThread;


    public FileObService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only by start intents.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        watchedPaths.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
    }

    /**
     * Must follow stopWatchingAll, as onStartCommand does, or a repeated START would add a second
     * observer for the same path and each event would be logged twice.
     */
    private void startWatchingPaths() {
        for (int i = 0; i < watchedPaths.size(); i++) {
            String path = watchedPaths.get(i);
            log("watching path:" + path);
            // onEvent runs on FileObserver's own thread, and file names the entry relative to the
            // watched directory.
            observer = new FileObserver(path, FileObserver.ALL_EVENTS) {
                @Override
                public void onEvent(int event, String file) {
                    // 0x8000 marks an ignored event (watch removed)
                    if ((0x8000 & event) != 0) {
                        log("return !!!!!");
                    } else {
                        // Bits outside ALL_EVENTS, such as the inotify flag that marks a
                        // directory, are dropped so a single event matches its constant; a mask
                        // still holding two event bits falls to default.
                        int code = (event & FileObserver.ALL_EVENTS);
                        switch (code) {
                            case FileObserver.ACCESS:
                                log("EVENT: ACCESS: File: " + file + "\n");
                                break;
                            case FileObserver.MODIFY:
                                log("EVENT: MODIFY: File: " + file + "\n");
                                break;
                            case FileObserver.ATTRIB:
                                log("EVENT: ATTRIB: File: " + file + "\n");
                                break;
                            case FileObserver.CLOSE_WRITE:
                                log("EVENT: CLOSE_WRITE: File: " + file + "\n");
                                break;
                            case FileObserver.CLOSE_NOWRITE:
                                log("EVENT: CLOSE_NOWRITE: File: " + file + "\n");
                                break;
                            case FileObserver.OPEN:
                                log("EVENT: OPEN: File: " + file + "\n");
                                break;
                            case FileObserver.MOVED_FROM:
                                log("EVENT: MOVED_FROM: File: " + file + "\n");
                                break;
                            case FileObserver.MOVED_TO:
                                log("EVENT: MOVED_TO: File: " + file + "\n");
                                break;
                            case FileObserver.CREATE:
                                log("EVENT: CREATE: File: " + file + "\n");
                                // Only creation notifies; a file moved into the folder arrives as
                                // MOVED_TO and is just logged.
                                showNotification(file);
                                break;
                            case FileObserver.DELETE:
                                log("EVENT: DELETE: File: " + file + "\n");
                                break;
                            case FileObserver.DELETE_SELF:
                                log("EVENT: DELETE_SELF: File: " + file + "\n");
                                break;
                            case FileObserver.MOVE_SELF:
                                log("EVENT: MOVE_SELF: File: " + file + "\n");
                                break;
                            default:
                                log("EVENT: UNKNOWN (" + code + "): File: " + file + "\n");
                                break;
                        }
                    }
                }
            };
            // Added under the lock because the logging thread may be reading the list at the same
            // time.
            synchronized (observers) {
                observers.add(observer);
            }
            observer.startWatching();


        }
        log("onStart watching...");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Watching stops here too, since no STOP intent may have arrived.
        stopWatchingAll();
        if (logThread != null) {
            logThread.interrupt();
            logThread = null;
        }
        log("onDestory");
    }

    private void log(String msg) {
        Log.d("FileObService", msg);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, which the system can pass when it restarts a START_STICKY service,
        // matches neither action, so watching resumes only when another START intent arrives.
        if (intent != null) {
            if ("com.svgs.ACTION_COMMAND_START".equals(intent.getAction())) {
                stopWatchingAll();
                startWatchingPaths();

                // Runs until the service is destroyed and logs every 6000 ms. An interrupt is
                // logged and ends the loop.
                if (logThread == null) {
                    // Created only when absent, so repeated START intents share one logging
                    // thread.
                    logThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            while (true) {
                                synchronized (observers) {
                                    log("observer:" + observers.size() +","+ (observers.isEmpty() ? null : observers.get(0)));
                                }
                                try {
                                    Thread.sleep(6000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                    return;
                                }
                            }
                        }
                    });
                    logThread.start();
                }
            } else if ("com.svgs.ACTION_COMMAND_STOP".equals(intent.getAction())) {
                stopWatchingAll();
            }
        }
        return START_STICKY;
    }

    /**
     * Stops every observer and empties the list under its lock; the loop variable shadows the
     * observer field, which keeps its last reference.
     */
    private void stopWatchingAll() {
        synchronized (observers) {
            for (FileObserver observer : observers) {
                observer.stopWatching();
                log("STOP: Observing: " + (Object) null + "\n");
            }
            observers.clear();
        }
    }

    private void showNotification(String path){
        log("nofity file add path:"+path);
        // The empty intent with request code 0 and FLAG_UPDATE_CURRENT reuses one PendingIntent on
        // each call; FLAG_IMMUTABLE stops holders from filling in its intent.
        PendingIntent pi= PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(this).setAutoCancel(true).setContentTitle(path)
                .setContentText("describe").setContentIntent(pi).setSmallIcon(R.mipmap.ic_launcher).setWhen(System.currentTimeMillis()).build();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each newly created file replaces the previous notification instead of
        // adding another.
        manager.notify(0, notification);
    }
}
