/*
 * Keeps a map of cached audio items keyed by source URI and drives its downloads, deletions, saves
 * and loads through other services that answer over local broadcasts. onCreate registers four
 * receivers (downloader, saver, loader, updater); their handlers update the current map, relay
 * events under this service's own broadcast names and adjust shared counters. Downloads raise
 * activeDownloads and hold the service in the foreground, and the pending set records URIs in
 * flight; when the count returns to zero, unsaved changes are saved and the foreground ends. Maps
 * are saved and loaded by filename through a static registry, and in-flight names (savingFilename,
 * loadingFilename) stop the same name from being started twice. onDestroy unregisters the
 * receivers before a final save.
 */
package com.mitalin.sourat_youssef;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that also answers CacheManager queries by delegating to whichever map is current, with
 * fallbacks for the time after onDestroy has cleared it.
 */
public class AudioCacheService extends Service implements CacheManager {

    /**
     * Process-wide registry from cache filename to map, created on first registration and
     * outliving any one service instance. ConcurrentHashMap rejects null keys and values, so
     * registerCache filters empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheRegistry;

    /**
     * Puts or removes the map for a filename. A null or empty filename is ignored. A null map
     * deletes the entry, so registerCache("a", null) makes a later findCache("a") return null.
     */
    public static void registerCache(String filename, AudioCacheMap map) {
        if(filename == null || filename.length() <= 0)
            return;

        if(cacheRegistry == null)
            cacheRegistry = new ConcurrentHashMap<>();

        if(cacheRegistry != null) {
            if(map != null){
                cacheRegistry.put(filename, map);
            } else {
                cacheRegistry.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty filename, before any registration has created the registry,
     * or when nothing is stored under the name.
     */
    public static AudioCacheMap findCache(String filename) {
        if(filename != null && filename.length() > 0 && cacheRegistry != null)
            return cacheRegistry.get(filename);
        return null;
    }

    /**
     * Preference file name and key prefix for not-found flags. The key for a filename is the
     * prefix plus the name, so "x.cache" is stored as "notfound_x.cache".
     */
    private final static String PREF_NAME = "AudioCacheService";
    private final static String PREF_NOTFOUND_PREFIX = "notfound_";

    /**
     * Reports whether markNotFound has flagged this filename. An empty name returns false without
     * reading preferences. Unlike markNotFound, this method has no null check, so callers must
     * pass a non-null filename.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean result = false;

        if(filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if(pref != null) {
                result = pref.getBoolean(PREF_NOTFOUND_PREFIX +filename, false);
            }
        }

        return result;
    }

    /**
     * Stores a true flag for the filename with apply(), which writes in the background. Null or
     * empty names are skipped. Nothing in this class sets the flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
            if(pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if(editor != null) {
                    editor.putBoolean(PREF_NOTFOUND_PREFIX +filename, true);
                    editor.apply();
                }
            }
        }

    }

    /**
     * Android creates services through a public no-argument constructor, so all setup is done in
     * onCreate.
     */
    public AudioCacheService() {

    }



    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder that wraps this instance.
        return new LocalBinder<AudioCacheService>(this);
    }
    /**
     * The manager is set in onCreate and used for progress updates. The builder is created lazily
     * by getNotificationBuilder.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Millisecond timestamps compared by hasUnsavedChanges. Both start at 0, so a new instance has
     * no unsaved changes until a status change or a load bumps lastChangeTime.
     */
    private long lastSaveTime, lastChangeTime;

    /**
     * A strict comparison. A change and a save stamped in the same millisecond count as saved:
     * change 1000, save 1000 gives false, and change 1001 gives true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }



    @Override
    public void onCreate() {
        // localBroadcastManager must be set before the receivers are registered below and before
        // statusListener can broadcast. Every send in this class goes through it.
        super.onCreate();

        // Initialised here because download and deleteCachedFile ask
        // ConnectivityChecker.isConnected before they do anything else.
        ConnectivityChecker.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // channel id passed to the builder in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);

        }

        // The field initializer already created a map. It is replaced here only if it is null or
        // the shared EMPTY map, so a map set before onCreate is kept.
        if(cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap(deleteListener);

        // With the listener attached, every status change on the map stamps lastChangeTime and
        // goes out as a STATUS_CHANGE broadcast.
        cache.statusListener = statusListener;

        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering. The filters list exactly the actions that the matching onReceive
        // checks.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitalin.sourat_youssef.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.mitalin.sourat_youssef.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.mitalin.sourat_youssef.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.mitalin.sourat_youssef.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.mitalin.sourat_youssef.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // An empty name means no save is in flight. startSave and the saver receiver
                // compare against this value.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // An empty name means no load is in flight. loadFile and the loader receiver
                // compare against this value.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }

    }

    /**
     * Receives status changes from whichever map is current, including maps adopted in
     * setCurrentFile or in the merge branch.
     */
    private CacheManager.StatusListener statusListener = new CacheManager.StatusListener() {
        @Override
        public void onStatusChanged(final String path, CacheItem.Status status) {
            // Each status change marks the map as changed, so the next saveCurrentIfChanged writes
            // it out.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction(AudioCacheService.SERVICE_NAME+".broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status goes out as its enum name, and the item path goes out under EXTRA_FILE.
            intent.putExtra("com.mitalin.sourat_youssef.extra.STATUS", status.name());
            intent.putExtra(AudioCacheService.EXTRA_FILE, path);
            localBroadcastManager.sendBroadcast(intent);

            if(listener != null)
                listener.onStatusChanged(path, status);
        }
    };

    /**
     * Turns the map's delete result into either a DELETED broadcast or an error broadcast whose
     * message is formatted with the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDelete(String key, String path, boolean success) {
            if(success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };


    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late broadcast can change state while the service
        // is being torn down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs while cache is still set, because startSave does nothing for a null map.
        saveCurrentIfChanged();

        // The map can stay in the static registry after this service is gone, so its listeners are
        // detached to stop callbacks into the destroyed instance.
        if(cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the intent action. The START and SET_ITEM branches are empty, so those
        // actions only start the service.
        String action = intent.getAction();
        if(action.equals(AudioCacheService.ACTION_START)) {

        } else if(action.equals(AudioCacheService.ACTION_SAVE_CACHE)) {
            String filename = intent.getStringExtra("com.mitalin.sourat_youssef.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. If both are empty,
            // startSave rejects the empty name and nothing is saved.
            if((filename == null || filename.length() == 0) && (currentFilename!=null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.mitalin.sourat_youssef.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED absent or false, the save always runs. With it true, the save
            // runs only when lastChangeTime is later than lastSaveTime.
            if(!onlyIfChanged || hasUnsavedChanges())
                saveFile(filename);
        } else if(action.equals(AudioCacheService.ACTION_LOAD_CACHE)) {
            String filename = intent.getStringExtra("com.mitalin.sourat_youssef.extra.FILENAME");
            // The same fallback as for saving. loadFile ignores an empty name and a name that is
            // already loading.
            if((filename == null || filename.length() == 0) && (currentFilename!=null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if(action.equals(AudioCacheService.ACTION_SET_ITEM)) {

        } else if(action.equals(AudioCacheService.ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
            PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals(AudioCacheService.ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            deleteCachedFile(fromUri);
        }

        // START_NOT_STICKY: if the system kills the process, it does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind instead of onBind when clients bind again.
        return true;
    }

    /**
     * URIs with a download started or reported as DOWNLOADING. Each handler sets the field back to
     * null when the set becomes empty, so isPending also checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Creates the set on first use. Adding a URI that is already present leaves the set unchanged.
     */
    private void addPending(String fromUri) {
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<>();

        pendingDownloads.add(fromUri);
    }

    /**
     * A single builder is reused for every download notification. Values set on it stay between
     * builds, and download() resets only the content text.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        // The builder uses the "audio_cache" channel, shows the system download icon, is ongoing
        // and alerts only the first time.
        return notificationBuilder;
    }

    /**
     * Number of downloads that currently hold the foreground. Every decrement clamps the value at
     * 0. Reaching 0 saves any changes and stops the foreground.
     */
    private int activeDownloads;


    ///////////////////////////////////////////////////////
    /////// Download Requests                        /////
    ///////////////////////////////////////////////////////
    @SuppressWarnings("UnusedReturnValue")
    public boolean queueDownload(String fromUri) {
        // Download with no overwrite and no autoplay. The boolean result is the same as
        // download's.
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or handed to the downloader,
     * and false when the request cannot start. Example: two started downloads raise the count to
     * 2; the first DOWNLOADED brings it to 1 and keeps the foreground; the second brings it to 0,
     * saves, and stops the foreground.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // An already-pending URI returns before the increment, so it is counted only once.
        if(isPending(fromUri))
            return true;

        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count is raised and the service goes foreground before the checks below. The
        // cache-hit and false returns undo both.
        activeDownloads++;
        // The same notification id is updated later by PROGRESS broadcasts and removed by
        // stopForeground(true).
        startForeground(R.id.audio_download_notification, notification);

        // A null map or an empty URI skips both paths and falls through to the undo at the end.
        if(cache != null && fromUri != null && fromUri.length() > 0) {
            String filePath;

            // The shortcut needs the map's cached flag and the file on disk. If the file is
            // missing, the code continues to a fresh download. Passing overwrite skips the
            // shortcut.
            if(!overwrite && cache.isCached(fromUri)) {
                filePath = cache.getFilePath(fromUri);
                File file = new File(filePath);
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                    intent.putExtra(AudioCacheService.EXTRA_TO_PATH, filePath);
                    localBroadcastManager.sendBroadcast(intent);
                    // Undoes this request's increment. The clamp and stop run only if no other
                    // download is still active.
                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                    return true;
                }
            }

            // When offline, the status is left unchanged and the request falls through to the undo
            // and returns false.
            if (ConnectivityChecker.isConnected()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The mkdirs result is ignored. An existing directory is fine, and a failure would
                // only show up when the file is written.
                new File(cache.getDirectory()).mkdirs();
                filePath = cache.generateFilePath(fromUri);
                // The new path is stored in the map before the intent is built, and the intent
                // reads it back from the map, so both hold the same target.
                cache.setFilePath(fromUri, filePath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                intent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getFilePath(fromUri));
                intent.putExtra("com.mitalin.sourat_youssef.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // The file that is current now travels with the download. The receiver compares it
                // with currentFilename when the results arrive, in case the current file has
                // changed meanwhile.
                intent.putExtra("com.mitalin.sourat_youssef.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mitalin.sourat_youssef.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets OVERWRITE false. The overwrite argument only decides
                // whether the cache-hit shortcut above is skipped.
                intent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mitalin.sourat_youssef.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                startService(intent);
                // The URI is added to the pending set only after the downloader starts. The count
                // stays raised until a downloader or updater broadcast for this URI lowers it.
                addPending(fromUri);
                return true;
            }
        }

        activeDownloads--;
        if(activeDownloads <= 0) {
            activeDownloads = 0;
            saveCurrentIfChanged();
            stopForeground(true);
        }
        return false;
    }

    /**
     * Returns false when there is no map, the name is empty, the device is offline, or the item is
     * not cached. true means the request was handled, not that a file was removed; an asynchronous
     * delete reports its result through broadcasts.
     */
    public boolean deleteCachedFile(final String filename) {
        if(cache == null
                || filename == null || filename.length() <= 0
                || !ConnectivityChecker.isConnected()
                || !cache.isCached(filename)
        )
            return false;

        final String path = cache.getFilePath(filename);

        // With no path recorded there is nothing to delete, and the map is left as it is.
        if(path == null || path.length() <= 0)
            return true;

        // If the file is already gone, the item is only marked uncached and READY, with no
        // broadcast.
        if(!new File(path).exists()) {
            cache.setCached(filename, false);
            cache.setStatus(filename, CacheItem.Status.READY);
            return true;
        }

        // FileDeleter runs with the path and reports back through the callback. The map is updated
        // only on success; on failure it is left unchanged and an error is broadcast.
        new FileDeleter(new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                if(success) {
                    cache.setCached(filename, false);
                    cache.setStatus(filename, CacheItem.Status.READY);
                    broadcastDeleted(filename, path);
                } else {
                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                }
            }
        }).execute(path);

        return true;
    }

    public boolean isPending(String fromUri) {
        // false for a null URI, or when the pending set is null.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }




    /**
     * Filename of the map in use. Only setCurrentFile assigns it; the empty string means none.
     * Downloads, saves and receiver checks are tied to it.
     */
    String currentFilename = "";
    /**
     * Field initializers run in the order they are written, so deleteListener, declared above, is
     * already set when this map is built.
     */
    AudioCacheMap cache = new AudioCacheMap(deleteListener);
    private CacheManager.StatusListener listener;



    ///////////////////////////////////////////////////////
    /////// Download Broadcast Receiver              /////
    ///////////////////////////////////////////////////////
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Handles the five downloader actions. A broadcast counts as relevant if it names the current
     * file or if the current map contains the URI; otherwise it is dropped or only forwarded to
     * the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mitalin.sourat_youssef.extra.AUDIO_CACHE_FILENAME");
            // Missing extras compare as false. Example: a download started while "a" was current
            // and finished after a switch to "b" gives false.
            final boolean isCurrentFilename = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if ("com.mitalin.sourat_youssef.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Drops the broadcast for a bad URI, or for one that neither belongs to the
                // current file nor is in the map.
                if(fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !cache.contains(fromUri))) {
                    return;
                }
                String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);

                // Also records downloads that this service did not start, so later handling sees
                // them as pending.
                addPending(fromUri);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_DOWNLOADING);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
                broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            // Marks the item cached and downloaded, fires autoplay, clears the pending entry and
            // relays DOWNLOADED. For a file other than the current one, the result is also passed
            // to the updater below.
            if ("com.mitalin.sourat_youssef.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(fromUri==null || fromUri.length() <= 0) {
                    return;
                }

                if(isCurrentFilename || cache.contains(fromUri)){
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                    // The cached flag is set before the status change, so listeners of the status
                    // change already see the item as cached.
                    cache.setCached(fromUri, true);

                    cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                    if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if (autoplayIntent != null) {
                            try {
                                // If the sender cancelled the PendingIntent, the exception is
                                // swallowed and only playback is skipped.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Must be read before the removal below, which would otherwise make isPending
                    // false.
                    final boolean performUpdate = isCurrentFilename || isPending(fromUri);
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if(performUpdate){
                        // Lowers the count only for downloads this service counted, that is ones
                        // for the current file or ones still pending.
                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }

                }

                // Downloads for another cache file are recorded in that file by the updater
                if(!isCurrentFilename){
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    // The updater starts only when the file, URI and path are all non-empty. When
                    // the current map also contains the URI, both the block above and this one
                    // run.
                    if(audioCacheFilename!=null && !audioCacheFilename.isEmpty()
                            && fromUri!=null && !fromUri.isEmpty()
                            && toPath != null && !toPath.isEmpty()
                            ){
                        Intent updaterIntent = new Intent("com.mitalin.sourat_youssef.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null) {
                            // All of the downloader's extras, including autoplay, are copied
                            // first. The three explicit extras below are written after them and so
                            // override any copied value.
                            updaterIntent.putExtras(intent.getExtras());
                        }
                        updaterIntent.putExtra("com.mitalin.sourat_youssef.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_KEY, fromUri);
                        updaterIntent.putExtra(AudioCacheService.EXTRA_PATH, toPath);
                        // ContextCompat uses startForegroundService on API 26 and later, and
                        // startService below that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                    }
                }

            }

            // Updates the notification only. Neither the map nor the pending set changes.
            if ("com.mitalin.sourat_youssef.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFilename || cache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.mitalin.sourat_youssef.extra.PROGRESS_BYTES", 0);
                    // Both byte values default to 0 when missing. They are cast to int for
                    // setProgress, so values above 2147483647 wrap.
                    long totalBytes = intent.getLongExtra("com.mitalin.sourat_youssef.extra.TOTAL_BYTES", 0);

                    String filename = "";
                    String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                    if (toPath != null) {
                        // The shown name is the text after the last '/', or else after the last
                        // '\\'. "/data/files/abc.mp3" gives "abc.mp3", and a path with no
                        // separator is shown whole.
                        int pos = toPath.lastIndexOf('/');
                        if(pos < 0)
                            pos = toPath.lastIndexOf('\\');
                        if(pos>=0)
                            filename = toPath.substring(pos+1);
                        else
                            filename = toPath;
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // Posts under the foreground id, so the existing download notification is
                    // replaced instead of a new one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.mitalin.sourat_youssef.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !cache.contains(fromUri))) {
                    return;
                } else {
                    // The status is always set for a relevant URI. The pending set and the count
                    // change only when this service was tracking the download.
                    cache.setStatus(fromUri, CacheItem.Status.CANCELLED);

                    if(isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.mitalin.sourat_youssef.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFilename && !cache.contains(fromUri))) {
                    return;
                } else {
                    // Mirrors CANCELLED with status ERROR, after relaying an error broadcast.
                    cache.setStatus(fromUri, CacheItem.Status.ERROR);

                    String errorLongMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                    if (errorLongMessage != null && errorLongMessage.length() > 0) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_ERROR);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The downloader's message goes out under EXTRA_FILE. Without a message,
                        // broadcastError sends EXTRA_FILE as an empty string.
                        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILE, errorLongMessage);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        broadcastError();
                    }

                    if(isCurrentFilename || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        activeDownloads--;
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////
    /////// Broadcasts                               /////
    ///////////////////////////////////////////////////////

    public final static String BROADCAST_ALREADY_IN_CACHE = AudioCacheService.SERVICE_NAME+".broadcast.ALREADY_IN_CACHE";
    /**
     * SERVICE_NAME is a compile-time constant, so these concatenations are fixed at compile time
     * even though it is declared further down.
     */
    public final static String BROADCAST_DOWNLOADING = AudioCacheService.SERVICE_NAME+".broadcast.DOWNLOADING";
    public final static String BROADCAST_DOWNLOADED = AudioCacheService.SERVICE_NAME+".broadcast.DOWNLOADED";
    public final static String BROADCAST_DELETED = AudioCacheService.SERVICE_NAME+".broadcast.DELETED";
    public final static String BROADCAST_LOADED = AudioCacheService.SERVICE_NAME+".broadcast.LOADED";
    public final static String BROADCAST_SAVED = AudioCacheService.SERVICE_NAME+".broadcast.SAVED";
    public final static String BROADCAST_CANCELLED = AudioCacheService.SERVICE_NAME+".broadcast.CANCELLED";
    public final static String BROADCAST_ERROR = AudioCacheService.SERVICE_NAME+".broadcast.ERROR";
    /**
     * Set in onCreate. Every broadcast helper uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Relays a finished download: DOWNLOADED with the source URI and the local path.
     */
    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used for both the map's delete listener and deleteCachedFile's callback, with the same
     * extras as DOWNLOADED.
     */
    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a load or a merge is applied. EXTRA_FILENAME carries the cache filename.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty EXTRA_FILE. Receivers cannot tell which item or file failed.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the message under EXTRA_ERROR_MESSAGE and the key under EXTRA_FILE.
     */
    void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    ///////////////////////////////////////////////////////
    /////// Implements CacheManager                  /////
    ///////////////////////////////////////////////////////

    @Override
    public CacheItem getItem(String path) {
        // After onDestroy sets cache to null, queries return CacheItem.empty(), false or ""
        // instead of failing.
        if(cache != null)
            return cache.getItem(path);
        return CacheItem.empty();
    }

    @Override
    public boolean isDownloaded(String path) {
        // Reports whether the map has any entry for the path, which is not the same as its cached
        // flag.
        if(cache != null)
            return cache.contains(path);
        return false;
    }

    @Override
    public boolean isCached(String path) {
        if(cache != null)
            return cache.isCached(path);
        return false;
    }

    @Override
    public String getFilePath(String path) {
        if(cache != null)
            return cache.getFilePath(path);
        return "";
    }

    @Override
    public void setPlaybackPosition(String filename, int progress) {
        // The playback position is stored through the map's setProgress.
        if(cache != null)
            cache.setProgress(filename, progress);
    }

    @Override
    public void setStatus(String filename, CacheItem.Status status) {
        if(cache != null)
            cache.setStatus(filename, status);
    }

    @Override
    public void setCached(String filename, boolean cached) {
        if(cache != null)
            cache.setCached(filename, cached);
    }


    ///////////////////////////////////////////////////////
    /////// Saver Broadcast Receiver              /////
    ///////////////////////////////////////////////////////
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the save in flight, or empty. startSave will not start a second save of the same
     * name, and only a saver broadcast for this name clears it.
     */
    private String savingFilename;
    /**
     * Ignores saver broadcasts for any name other than savingFilename. After SAVED, CANCELLED or
     * ERROR it clears the in-flight name and starts the queued nextFilename load, if there is one.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime. After a cancel or an error the
                    // changes stay unsaved, so a later saveCurrentIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);

                    savingFilename = "";

                    // The queued load is started first and then cleared; loadFile also clears
                    // nextFilename when the name matches.
                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {

                    broadcastCancelled(filename);

                    savingFilename = "";

                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

            if ("com.mitalin.sourat_youssef.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(savingFilename)) {

                    broadcastError();

                    savingFilename = "";

                    if(nextFilename != null && nextFilename.length() > 0) {
                        loadFile(nextFilename);
                        nextFilename = "";
                    }
                }
            }

        }
    }

    /**
     * Saves under currentFilename only when there is a newer change. With no current file,
     * startSave rejects the empty name.
     */
    private void saveCurrentIfChanged() {
        if(hasUnsavedChanges()) {
            startSave(currentFilename, cache);
        }
    }

    void saveFile(String filename) {
        startSave(filename, cache);
    }

    /**
     * Starts a save only for a non-empty name, a non-null map and a name that is not already
     * saving. Example: saveFile("a") twice before SAVED starts one save; saveFile("b") in between
     * starts a second and sets savingFilename to "b", so the later SAVED for "a" is ignored.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if((filename!=null && filename.length() > 0) && cache != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The map is registered under the filename before the saver starts, so
            // findCache(filename) returns it while the save runs.
            registerCache(filename, cache);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(AudioCacheService.this, intent);
        }
    }


    ///////////////////////////////////////////////////////
    /////// Loader Broadcast Receiver              /////
    ///////////////////////////////////////////////////////
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the load in flight, or empty. loadFile uses it to refuse a second load of the same
     * name.
     */
    private String loadingFilename;
    /**
     * Applies loader results. MERGE_AND_DELETE loads fold another file into the current map and
     * then delete that file. Plain loads apply only when they are for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename == null || filename.length() <= 0)
                    return;
                // Merge branch: needs a registered map under a name other than the current one.
                // Otherwise it returns without broadcasting.
                boolean mergeAndDelete = intent.getBooleanExtra("com.mitalin.sourat_youssef.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    boolean merged = false;
                    if(filename.length() > 0 && !filename.equals(currentFilename)){
                        AudioCacheMap miniCache = findCache(filename);
                        if(miniCache != null) {

                            if(miniCache != null) {
                                miniCache.deleteListener = deleteListener;
                                miniCache.statusListener = statusListener;
                                // merge is called on the loaded map with the old current map as
                                // its argument. The loaded map then becomes current and is
                                // registered under currentFilename.
                                if(miniCache != cache && cache != null)
                                    miniCache.merge(cache);
                                cache = miniCache;
                                registerCache(currentFilename, cache);
                            }

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete result is ignored.
                            final String path = getFileStreamPath(filename).getAbsolutePath();
                            if(new File(path).exists()) {
                                new FileDeleter(new FileDeleter.DeleteCallback() {
                                    @Override
                                    public void onResult(boolean success) {

                                    }
                                }).execute(path);
                            }

                            // After the merge, the old file is flagged as not found and its
                            // registry entry is removed, so it cannot be merged a second time.
                            markNotFound(AudioCacheService.this, filename);
                            if(filename.length() > 0 && cacheRegistry != null)
                                cacheRegistry.remove(filename);

                            merged = true;
                        }
                    }

                    if(merged){
                        // Stamping a change makes the merged map eligible for the next
                        // saveCurrentIfChanged.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }

                    return;
                }

                // Plain loads apply only to the current file. Another file's map stays registered
                // for setCurrentFile, and its load is over.
                if(filename.equals(currentFilename)) {
                    // Adopts whatever map is registered under the name, calling merge on it with
                    // the old map if they differ, or loads again if none is registered.
                    setCurrentFile(filename, true);
                } else {
                    if(filename.equals(loadingFilename))
                        loadingFilename = "";
                    return;
                }

                if(filename.equals(nextFilename)) {
                    nextFilename = "";
                }

                // The load counts as a change, so the result is written back on the next
                // conditional save.
                lastChangeTime = System.currentTimeMillis();

                broadcastLoaded(filename);
                loadingFilename = "";
                return;
            }

            if ("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Only the load in flight is reported as cancelled. Cancellations for other names
                // are ignored.
                if(filename!=null && filename.equals(loadingFilename)) {

                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
                return;
            }

            if ("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mitalin.sourat_youssef.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    // A missing merge source is flagged so isNotFound reports it. markNotFound
                    // skips a null name.
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                if(filename!=null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
                return;
            }

            if ("com.mitalin.sourat_youssef.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra("com.mitalin.sourat_youssef.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete) {
                    // Failures of merge loads are dropped without any broadcast.
                    return;
                }

                if(filename!=null && filename.equals(loadingFilename)) {

                    broadcastError();

                    loadingFilename = "";
                }
                return;
            }

        }
    }

    /**
     * Ignores an empty name or the name already loading. loadingFilename is set before the loader
     * starts and is cleared by its LOADED, CANCELLED, FILE_NOT_FOUND or ERROR broadcast.
     */
    void loadFile(String filename) {
        if((filename!=null && filename.length() > 0) && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
            loadingFilename = filename;
            startService(intent);

            // A direct load of the queued name means the saver receiver must not load it again.
            if(filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Switches the current file. A registered map is adopted with this service's listeners, and
     * merge is called on it with the old map when requested and the maps differ. With none
     * registered, an empty map is registered and a load starts.
     */
    void setCurrentFile(String newFile, boolean merge) {
        AudioCacheMap miniCache = findCache(newFile);
        if(miniCache == null) {
            cache = new AudioCacheMap(deleteListener);
            cache.statusListener = statusListener;
            // Registered before the load starts, so the LOADED handler's setCurrentFile call finds
            // a map under the name.
            registerCache(newFile, cache);
            loadFile(newFile);
        } else {
            miniCache.deleteListener = deleteListener;
            miniCache.statusListener = statusListener;
            if(merge && cache != null && miniCache != cache)
                miniCache.merge(cache);
            cache = miniCache;
        }
        // Assigned last. A later LOADED for newFile matches currentFilename and comes back through
        // setCurrentFile.
        currentFilename = newFile;
    }


    ///////////////////////////////////////////////////////
    /////// UpdaterReceiver                          /////
    ///////////////////////////////////////////////////////
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handles the updater's results for downloads that finished while another file was current.
     * The pending set and the count change only for keys still pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if(key==null || key.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra(AudioCacheService.EXTRA_PATH);

                // The updater's broadcast carries its own autoplay extras, and a cancelled
                // PendingIntent is ignored.
                if (intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }

                if(isPending(key)){
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    // DOWNLOADED is relayed either way. Only a pending key also lowers the count
                    // and may end the foreground.
                    broadcastDownloaded(key, toPath);

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(key, toPath);
                }

            }

            if ("com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if(key==null || key.length() <= 0) {
                    return;
                }

                // A cancelled update releases the pending entry and the count, with no broadcast.
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }

            }

            if ("com.mitalin.sourat_youssef.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
                if(key==null || key.length() <= 0) {
                    return;
                }

                // The same as CANCELLED: the pending entry and the count are released, and no
                // error is broadcast.
                if(isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }

                    activeDownloads--;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentIfChanged();
                        stopForeground(true);
                    }
                }

            }

        }
    }

    /**
     * Name to load once the save in flight ends. The saver receiver starts the load and clears it.
     * A direct loadFile, or a LOADED for the same name, clears it as well.
     */
    private String nextFilename = "";


    /**
     * Prefix for this service's actions and for the broadcasts it sends.
     */
    public static final String SERVICE_NAME = "com.mitalin.sourat_youssef.AudioCache";

    /**
     * onStartCommand takes no action for START or SET_ITEM; sending them only starts the service.
     */
    public static final String ACTION_START = SERVICE_NAME+".action.START";

    public static final String ACTION_SAVE_CACHE = SERVICE_NAME+".action.SAVE_CACHE";

    public static final String ACTION_LOAD_CACHE = SERVICE_NAME+".action.LOAD_CACHE";

    public static final String ACTION_DOWNLOAD = SERVICE_NAME+".action.DOWNLOAD";

    public static final String ACTION_DELETE = SERVICE_NAME+".action.DELETE";

    public static final String ACTION_SET_ITEM = SERVICE_NAME+".action.SET_ITEM";



    /**
     * The key and path sent to the updater and read back from its broadcasts.
     */
    private static final String EXTRA_KEY = "com.mitalin.sourat_youssef.extra.KEY";

    /**
     * Matches the literal FILENAME extra that onStartCommand reads for save and load requests.
     */
    private static final String EXTRA_FILENAME = "com.mitalin.sourat_youssef.extra.FILENAME";


    public static final String EXTRA_FROM_URI = "com.mitalin.sourat_youssef.extra.FROM_URI";

    public static final String EXTRA_TO_PATH = "com.mitalin.sourat_youssef.extra.TO_PATH";

    public static final String EXTRA_OVERWRITE = "com.mitalin.sourat_youssef.extra.OVERWRITE";

    /**
     * Used for two things: the item path in STATUS_CHANGE and error broadcasts, and the error text
     * relayed from the downloader.
     */
    public static final String EXTRA_FILE = "com.mitalin.sourat_youssef.extra.FILE";

    public static final String EXTRA_AUTOPLAY = "com.mitalin.sourat_youssef.extra.AUTOPLAY";

    public static final String EXTRA_AUTOPLAY_INTENT = "com.mitalin.sourat_youssef.extra.AUTOPLAY_INTENT";

    private static final String EXTRA_PATH = "com.mitalin.sourat_youssef.extra.PATH";

    public static final String EXTRA_ERROR_MESSAGE = "com.mitalin.sourat_youssef.extra.ERROR_MESSAGE";

}
