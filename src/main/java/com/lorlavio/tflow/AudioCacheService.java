/*
 * Keeps an in-memory map of cached audio items for one named cache file at a time, and drives
 * helper services that load, save and update those files and download items into the cache.
 * Requests arrive through the AudioCacheApi methods, a bound binder or start intents; each step is
 * handed to another service by intent, and the result comes back as a local broadcast handled by
 * one of the four inner receivers, which update the map and re-announce the outcome under
 * AudioCache.broadcast actions. Maps are shared by file name through a static registry, while
 * currentFile names the one in use. The fields savingFile and loadingFile block a second save or
 * load of the same file. The pendingDownloads set and the activeTransfers counter decide when the
 * foreground download notification is removed and unsaved changes are written.
 */
package com.lorlavio.tflow;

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
 * Audio file cache management service
 * 
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    
    /**
     * Assigned in onCreate. Every broadcast helper and the receiver registration use it, so none
     * of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Static registry from cache file name to map, shared by every instance of the service and
     * created on first use by putCacheMap. A ConcurrentHashMap accepts no null key or value, which
     * is why putCacheMap skips empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * hasChanges compares this with lastChangeTime. It is set only when the saver confirms a save
     * of savingFile.
     */
    private long lastSaveTime;
    /**
     * Set by every status change reported through serviceListener, and after a load or a
     * background merge. Any change later than the last confirmed save makes hasChanges true.
     */
    private long lastChangeTime;
    /**
     * Name of the file whose save is in flight, or "" when idle. startSaving ignores a new request
     * for the same name until the saver receiver clears it.
     */
    private String savingFile;
    /**
     * Name of the file whose foreground load is in flight, or "" when idle. It keeps loadFile from
     * starting the same load twice and lets the loader receiver ignore results for other names.
     */
    private String loadingFile;
    /**
     * Name of the cache file that cacheMap belongs to. It stays "" until setCurrentFile picks a
     * file, and while it is empty saves are skipped.
     */
    private String currentFile = "";
    /**
     * Name of a file to load once the save in flight ends. Whichever of loadFile or the saver
     * receiver handles it resets it to "".
     */
    private String queuedFile = "";
    /**
     * Number of downloads counted as running for the foreground notification. It rises once per
     * download started by download(), falls on each terminal broadcast the service manages, and is
     * clamped at zero.
     */
    private int activeTransfers;
    /**
     * When non-null, receives every status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheApi.AudioCacheListener clientListener;
    /**
     * URIs of downloads still in flight. The receivers set it back to null when it empties, so
     * every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    
    /**
     * Turns a deletion result reported by a map into a DELETED broadcast or an ERROR broadcast
     * with a message. It is attached to each map that becomes the map in use.
     */
    private AudioCacheMap.FileDeleteListener mapListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(final String uri, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    
    /**
     * Starts with only the delete listener. onCreate attaches serviceListener, so status changes
     * are reported only after the service is created.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    
    /**
     * Connects a map's status changes to the service. It records that there are unsaved changes,
     * tells local broadcast receivers and then tells the client listener, if one is set.
     */
    private AudioCacheApi.AudioCacheListener serviceListener = new AudioCacheApi.AudioCacheListener() {
        @Override
        public final void onStatusChanged (final String uri, final CacheItem.CacheState state) {
            // Stamping the time here is what makes hasChanges true, so the next saveIfChanged
            // writes the map after any status change.
            lastChangeTime = System.currentTimeMillis();

            Intent broadcast = new Intent();
            broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

            // The state is sent as its enum constant name, so a receiver can turn it back into the
            // state with CacheState.valueOf.
            broadcast.putExtra("com.lorlavio.tflow.extra.STATUS", state.name());
            broadcast.putExtra("com.lorlavio.tflow.extra.FILE", uri);

            broadcastManager.sendBroadcast(broadcast);
            if (clientListener != null) {
                clientListener.onStatusChanged(uri, state);
            }
        }
    };
    
    /**
     * Registers a map under a file name, or removes the entry when the map is null. Null or empty
     * names are ignored, and the registry is created on the first call.
     */
    public static void putCacheMap(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    
    /**
     * The local broadcasts by which a client learns that a download started, ended, was cancelled
     * or went away, or that the cache was loaded or failed.
     */
    public static IntentFilter createClientFilter() {
        IntentFilter filter = new IntentFilter("com.lorlavio.tflow.AudioCache.broadcast.DOWNLOADING");
        // Each short name is prefixed to form the full action that the broadcast helpers send.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ALREADY_IN_CACHE", "LOADED", "ERROR", "STATUS_CHANGE", "CANCELLED"}) {
            filter.addAction("com.lorlavio.tflow.AudioCache.broadcast." + action);
        }
        // Every broadcast here carries CATEGORY_DEFAULT, and a filter matches only when it lists
        // all the intent's categories, so without this line the filter would match none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }
    
    /**
     * Returns a cache map with a given filename
     * 
     * @param filename filename for which to get map
     * @return cache map identified by the filename
     */
    public static AudioCacheMap getCacheMap(final String filename) {
        // Returns null for a null or empty name, for an unknown name and before any map has been
        // registered.
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null) {
                map = cacheMaps.get(filename);
            }
        }
        return map;
    }
    
    /**
     * Writes the map in use under currentFile only when a status change came after the last
     * confirmed save. It runs when the last managed transfer ends and in onDestroy.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            System.currentTimeMillis();
            // startSaving skips an empty currentFile, so nothing is written before a file has been
            // chosen.
            this.startSaving(this.currentFile, this.cacheMap);
        }
    }
    
    /**
     * Stores a persistent flag of the form notfound_ followed by the file name in private
     * preferences. preloadFile reads it and does not load that file again. apply writes to disk in
     * the background.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    
    /**
     * Registers the map under the file name, records the name in savingFile and starts
     * AudioCacheSaver with only the name as an extra. While savingFile still holds the same name,
     * a repeat request is dropped.
     */
    private void startSaving(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null) {
            if (!filename.equals(this.savingFile)) {
                Intent service = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, map);
                service.putExtra("com.lorlavio.tflow.extra.FILENAME", filename);
                savingFile = filename;
                // On API 26 and above this starts the saver as a foreground service, which then
                // has to call startForeground promptly; on older releases it is a plain start.
                ContextCompat.startForegroundService(this, service);
            }
        }
    }
    
    /**
     * Changes currently managed file
     * 
     * @param filename filename of the file to switch to
     */
    private void switchToFile(final String filename, boolean fromActive) {
        
        // A map already in the registry is taken over. Otherwise an empty map is put in place and
        // the file is loaded in the background.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {

            /* No cache map for this file yet: start with an empty one
             * and load the file
             */
            this.cacheMap = new AudioCacheMap(mapListener);
            // The empty map gets the status listener and is registered before the load starts. The
            // LOADED broadcast for this name later calls switchToFile again with fromActive true,
            // and that call takes whatever map is then registered under the name.
            this.cacheMap.audioCacheListener = this.serviceListener;
            putCacheMap(filename, this.cacheMap);
            this.loadFile(filename);
            
        } else {
            
            map.fileDeleteListener = mapListener;
            map.audioCacheListener = serviceListener;
            // With fromActive, the outgoing map is merged into the registered one before replacing
            // it, so its entries go into the map taken over. setCurrentFile passes false after it
            // has registered and saved the outgoing map under its own name, so no merge is done
            // then.
            if (fromActive) {
                if (this.cacheMap != null && map != cacheMap) {
                    map.merge(this.cacheMap); 
                }
            }

            this.cacheMap = map;
        }
        // Set on both paths, even while the load is still running. The loader receiver accepts a
        // LOADED result only when it names currentFile, so the name has to change here first.
        this.currentFile = filename;
    }
    
    /**
     * The comparison is strict. For example, a change at 2000 after a save confirmed at 1500 gives
     * true, while a change at 1000 after the same save gives false.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }
    
    /**
     * Built once and reused for every download notification, on the audio_cache channel that
     * onCreate creates. Ongoing with alert-only-once, so each progress update replaces the
     * notification without alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                                    .setContentTitle(getString(R.string.status_downloading))
                                    .setCategory(Notification.CATEGORY_SERVICE)
                                    .setSmallIcon(android.R.drawable.stat_sys_download)
                                    .setTicker("")
                                    .setOnlyAlertOnce(true)
                                    .setOngoing(true)
                                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Saves the map in use under the given name, which need not be currentFile when a SAVE_CACHE
     * intent names a different file.
     */
    private void saveFile(final String filename) {
        this.startSaving(filename, this.cacheMap);
    }
    
    /**
     * The set is created lazily, and adding a URI already present changes nothing.
     */
    private void addPendingDownload(final String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    
    /**
     * Generic ERROR with an empty FILE extra and no message. It is used for failed loads and saves
     * and for download errors that arrive without a message.
     */
    final void broadcastError() {
        
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlavio.tflow.extra.FILE", "");
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Starts AudioCacheLoader for a foreground load unless that same name is already loading.
     * Empty names are ignored. The loader receiver clears loadingFile when a result arrives.
     */
    final void loadFile(final String filename) {
        
        if (filename != null && filename.length() > 0) {

            if (!filename.equals(this.loadingFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.lorlavio.tflow.extra.FILENAME", filename);
                loadingFile = filename;
                // Unlike the saver, the loader is started as an ordinary service.
                this.startService(service);
                // A load that starts directly no longer needs to wait in queuedFile for a save to
                // finish.
                if (filename.equals(this.queuedFile)) {
                    this.queuedFile = "";
                }
            }
        }
    }
    
    /**
     * Tells clients where a downloaded URI was stored: FROM_URI is the source and TO_PATH the
     * local file.
     */
    final void broadcastDownloaded(final String uri, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
        broadcast.putExtra("com.lorlavio.tflow.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Same extras as DOWNLOADED, naming the URI and the file that was removed.
     */
    final void broadcastDeleted(final String uri, final String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
        broadcast.putExtra("com.lorlavio.tflow.extra.TO_PATH", path);
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Unlike broadcastError, this puts the item's URI in FILE and adds a readable message.
     */
    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.lorlavio.tflow.extra.FILE", uri);
        
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * LOADED names the cache file. For a background merge it is the preloaded file's name, not
     * currentFile.
     */
    final void broadcastLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlavio.tflow.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * Used for loads and saves that were cancelled for the file currently loading or saving.
     */
    final void broadcastCancelled(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.lorlavio.tflow.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
    
    /**
     * True only when the set exists, the URI is non-null and the set contains it. A null set or
     * null URI gives false.
     */
    final boolean isPending(final String uri) {
        return !(pendingDownloads == null || uri == null || !pendingDownloads.contains(uri));
    }

    /**
     * Like the two setters that follow, this passes the call to the map in use and does nothing
     * once onDestroy has cleared it.
     */
    @Override
    public final void setProgress2 (final String uri, final int percent) {
        if (this.cacheMap != null) {
            this.cacheMap.setProgress(uri, percent);
        }
    }
    
    @Override
    public final void setItemStatus (final String uri, final CacheItem.CacheState status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }
    
    @Override
    public final void setItemFlag(final String uri, final boolean flag) {
        if (this.cacheMap != null) {
            this.cacheMap.setCached(uri, flag);
        }
    }
    
    /**
     * Loads another cache file in the background with MERGE_AND_DELETE, so the loader receiver
     * folds it into the current map and deletes it. Names flagged as not found and currentFile
     * itself are skipped. loadingFile is not set, so these loads are not blocked by loadFile's
     * check.
     */
    @Override
    public final void preloadFile(final String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound && !filename.equals(this.currentFile)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.lorlavio.tflow.extra.FILENAME", filename);
                
                // Load in background and merge and delete
                service.putExtra("com.lorlavio.tflow.extra.MERGE_AND_DELETE", true);
                this.startService(service);
            }
        }
    }
    
    /**
     * Three cases. The same name does nothing. With no current file yet, it switches and merges,
     * so entries made before a file was chosen are kept. Otherwise the outgoing map is registered
     * and saved under its old name before switching without a merge; for example, moving from "a"
     * to "b" saves the map as "a", then takes or loads "b".
     */
    @Override
    public final void setCurrentFile(final String filename) {
        if (filename.length() > 0) {
            if (this.cacheMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }
                if (currentFile == null || currentFile.length() <= 0) {
                    this.switchToFile(filename, true);
                    return;
                }
                putCacheMap(currentFile, cacheMap);
                saveFile(currentFile);
            }
            // Also reached when cacheMap is null after onDestroy, in which case nothing is saved
            // first.
            this.switchToFile(filename, false);
        }
    }
    
    /**
     * A plain download: it does not replace a cached copy, does not autoplay and sends no intent.
     */
    @Override
    public final boolean queueDownload(final String uri) {
        
        return this.download(uri, false, false, null);
    }
    
    /**
     * Queues a download of an item into the cache
     * 
     * @param uri The URI to download
     * @param replace If download replaces existing
     * @param autoplay immediately plays after downloading 
     * @param intent Intent to broadcast (can be null)
     * @return success
     */
    public final boolean download(final String uri, boolean replace, boolean autoplay, PendingIntent intent) {
        
        // A URI already in flight is reported as accepted and no second download starts.
        if (this.isPending(uri)) {
            return true;
        }
        
        if (cacheMap != null && uri != null && uri.length() > 0) {

            // Without replace, a URI flagged as cached whose file still exists is served from the
            // cache: its status becomes READY, ALREADY_IN_CACHE is broadcast and the autoplay
            // intent is sent, all without the network. If the flag is set but the file is gone,
            // the code falls through and downloads it again.
            if (!replace && cacheMap.isCached(uri)) {
                final String outputPath = cacheMap.getPath(uri);
                if (new File(outputPath).exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                    
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
                    broadcast.putExtra("com.lorlavio.tflow.extra.TO_PATH", outputPath);

                    this.broadcastManager.sendBroadcast(broadcast);

                    // Download-then-play plays the file already in the cache.
                    if (autoplay && intent != null) {
                        try {
                            // A cancelled PendingIntent throws here. The error is ignored and the
                            // call still reports success.
                            intent.send();
                        } catch (PendingIntent.CanceledException ex) {
                        }
                    }
                    return true;
                }
            }
            
            // While offline nothing changes and false is returned, as it is for a null map or an
            // empty URI.
            if (NetworkState.isConnected()) {
                this.cacheMap.setStatus(uri, CacheItem.CacheState.QUEUED);
                
                // mkdirs creates any missing parent directories and does nothing when the
                // directory already exists.
                File cacheDir = new File(cacheMap.getDirectory());
                cacheDir.mkdirs();
                
                // The new name is stored in the map and then read back through getPath for
                // TO_PATH, so the downloader writes to the path the map will later look up.
                final String path = cacheMap.newFileName(uri);
                this.cacheMap.setFileName(uri, path);
                
                final Intent service = new Intent(this, FileDownloader.class);
                service.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
                service.putExtra("com.lorlavio.tflow.extra.TO_PATH", this.cacheMap.getPath(uri));
                service.putExtra("com.lorlavio.tflow.extra.ACCEPT_HEADER", "audio/*");
                service.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares this extra, as it comes back on download
                // broadcasts, with currentFile to decide whether the download belongs to the map
                // in use.
                service.putExtra("com.lorlavio.tflow.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                service.putExtra("com.lorlavio.tflow.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) {
                    service.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", intent);
                }
                service.putExtra("com.lorlavio.tflow.extra.OVERWRITE", replace);
                ArrayList<String>unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                service.putStringArrayListExtra("com.lorlavio.tflow.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                
                // Each started download raises activeTransfers and posts the foreground
                // notification. Terminal download broadcasts lower the counter again, and the
                // notification is removed when it reaches zero.
                final Notification notification = getNotificationBuilder().setContentText("").build();
                // Every call reuses the same notification id, so repeated startForeground calls
                // update one notification instead of adding more.
                ++activeTransfers;
                startForeground(R.id.audio_download_notification, notification);

                this.startService(service);
                
                // Recorded only once the downloader has been started. Terminal broadcasts remove
                // the URI and lower activeTransfers.
                this.addPendingDownload(uri);
                
                return true;
            }
        } // valid parameters
        
        return false;
    }
    
    /**
     * Only QUEUED or DOWNLOADING items can be cancelled; any other state is ignored. The item's
     * status changes only when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(final String uri) {
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheState state = this.cacheMap.getStatus(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                final Intent service = new Intent("com.lorlavio.tflow.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
                service.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
                service.putExtra("com.lorlavio.tflow.extra.TIMESTAMP", System.currentTimeMillis());
                service.putExtra("com.lorlavio.tflow.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                this.startService(service);
            }
        }
    }
    
    /**
     * Deletes an individual item from cache
     * 
     * @param uri URI or ID of the item to delete
     * @return true if the item was cached
     */
    public final boolean deleteCached(final String uri) {

        // Nothing is deleted while offline, and in that case false is returned as for invalid
        // input.
        if (this.cacheMap != null && uri != null && uri.length() > 0) {
            if (NetworkState.isConnected()) {
                
                if (this.cacheMap.isCached(uri)) {
                    final String path = this.cacheMap.getPath(uri);
                    
                    if (path != null && path.length() > 0) {
                    
                        // The file is deleted in the background and true is returned at once. The
                        // callback later clears the cached flag, sets READY and sends DELETED, or
                        // sends ERROR with a message.
                        if (new File(path).exists()) {
                            new FileDeleter(new FileDeleter.DeleteResultListener() {
                                @Override
                                public void onDeleteResult (boolean success) {
                                    if (success) {
                                        cacheMap.setCached(uri, false);
                                        cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                                        broadcastDeleted(uri, path);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(new String[] {path});
                            return true;
                        } else {
                            // The file is already gone, so the flags are cleared right away and no
                            // DELETED broadcast is sent.
                            cacheMap.setCached(uri, false);
                            cacheMap.setStatus(uri, CacheItem.CacheState.READY);
                        }
                    }
                    // Also reached when the stored path is empty; the item counts as cached, so
                    // true is returned with no change.
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Get last known item status
     * 
     * @param uri uri
     * @return stored item if known, else an empty item
     */
    public final CacheItem getItem(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        // Used once onDestroy has cleared the map.
        return CacheItem.empty();
    }
    
    /**
     * Tells if we have the item in our cache map
     * 
     * @param uri uri
     * @return true if in cache map
     */
    public final boolean isTracked(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.contains(uri);
        }
        return false;
    }
    
    @Override
    public final boolean isCached(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.isCached(uri);
        }
        return false;
    }
    
    @Override
    public final String getPath(final String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getPath(uri);
        }
        return "";
    }
    
    
    /**
     * Service overrides
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        // Must come first, since the receivers below are registered with it and every broadcast
        // goes through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkState.init(this);
        
        notificationManager = (NotificationManager)this.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        
        // Notification channels exist from API 26 on. The channel is low importance, hidden on the
        // lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel("audio_cache", 
                                                        getString(R.string.audio_manager_notification_channel), 
                                                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        
        // Replaces a missing map or the shared EMPTY one, so the listener below is attached to a
        // map owned by this instance.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        this.cacheMap.audioCacheListener = this.serviceListener;
        
        // Each receiver is registered only if not already present, and onDestroy unregisters each
        // one and sets it to null. The actions match the broadcasts each helper service answers
        // with.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlavio.tflow.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.lorlavio.tflow.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.lorlavio.tflow.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.lorlavio.tflow.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorlavio.tflow.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
            }
        }
        
        if (this.saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlavio.tflow.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheSaver.broadcast.ERROR");
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                this.broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // "" marks no save in flight, so startSaving's name comparison starts from a known
                // idle value.
                this.savingFile = "";
            }
        }
        
        if (this.loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlavio.tflow.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheLoader.broadcast.ERROR");
            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                this.broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Same idle marker for loads, checked by loadFile and the loader receiver.
                this.loadingFile = "";
            }
        }
        
        if (this.updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.lorlavio.tflow.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.lorlavio.tflow.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            
            updaterReceiver = new AudioCacheUpdaterReceiver();
            
            if (updaterReceiver != null) {
                this.broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Dispatches on the start action. START and SET_ITEM do nothing; the other actions map
        // onto the same methods the API uses.
        String action = intent.getAction();
        
        if (action.equals("com.lorlavio.tflow.AudioCache.action.START")) {
            // none at the moment
        } else if (action.equals("com.lorlavio.tflow.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
            // A missing name falls back to currentFile. If both are empty, startSaving ignores the
            // request.
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = this.currentFile;
                }
            }
            // With ONLY_IF_CHANGED true, the save happens only when hasChanges; without the extra
            // it always happens.
            if (!intent.getBooleanExtra("com.lorlavio.tflow.extra.ONLY_IF_CHANGED", false)
                    || this.hasChanges()) {
                this.saveFile(filename);
            }
        } else if (action.equals("com.lorlavio.tflow.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (this.currentFile != null && this.currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // An empty name left after the fallback is ignored by loadFile.
            this.loadFile(filename);
        } else if (action.equals("com.lorlavio.tflow.AudioCache.action.SET_ITEM")) {
            // none at the moment
        } else if (action.equals("com.lorlavio.tflow.AudioCache.action.DOWNLOAD")) {

            String uri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorlavio.tflow.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT");
            
            this.download(uri, overwrite, autoplay, pendingIntent);

        } else if (action.equals("com.lorlavio.tflow.AudioCache.action.DELETE")) {
            this.deleteCached(intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI"));
        }
        
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again later.
        return true;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    
    /**
     * Unregisters the receivers, saves unsaved changes, then detaches the map's listeners. The map
     * may stay in the static registry, so it must not call back into a destroyed service.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared because it saves cacheMap under currentFile. The SAVED
        // broadcast for this save is not handled by this instance, since its receiver was already
        // unregistered.
        this.saveIfChanged();

        if (cacheMap != null) {
            cacheMap.audioCacheListener = null;
            cacheMap.fileDeleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    
    /**
     * Broadcast receiver for file loader intents
     *
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        
        /**
         * With MERGE_AND_DELETE the result comes from preloadFile and is handled silently in the
         * background. Otherwise it belongs to a foreground load and is matched against currentFile
         * or loadingFile.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            
            if ("com.lorlavio.tflow.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // In background
                    if (intent.getBooleanExtra("com.lorlavio.tflow.extra.MERGE_AND_DELETE", false)) {
                        
                        boolean deleted = false;

                        // The background merge runs only for a file other than the current one
                        // that has a map registered under its name.
                        if (filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                            if (map != null) {
                                
                                if (map != null) {
                                    map.fileDeleteListener = mapListener;
                                    map.audioCacheListener = serviceListener;
                                    // The current map is merged into the preloaded one, which then
                                    // becomes the map in use and is registered under currentFile.
                                    // For example, preloading "old" while on "new" leaves the
                                    // "old" entries in the map registered as "new".
                                    if (map != cacheMap) {
                                        if (cacheMap != null) {
                                            map.merge(cacheMap); 
                                        }
                                    }
                                    cacheMap = map;
                                    putCacheMap(AudioCacheService.this.currentFile, cacheMap);
                                }
                                
                                // delete from storage
                                final File loadedFile = getFileStreamPath(filename);
                                final String fileName = loadedFile.getAbsolutePath();
                                if (loadedFile.exists()) {
                                    new com.lorlavio.tflow.FileDeleter(new FileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onDeleteResult (boolean success) {
                                            return;
                                        }
                                    }).execute(new String[] {fileName});
                                }
                                // The flag stops preloadFile from loading this name again, and the
                                // registry entry for it is dropped below.
                                markNotFound(AudioCacheService.this, filename);
                                // remove from cacheMaps
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                
                                deleted = true;
                            }
                        }
                        
                        if (deleted) {
                            // The merged map now differs from what was saved, so the next
                            // saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                        
                    } else if (filename.equals(currentFile)) {
                        // Passing true merges the map used while loading into the registered one,
                        // so its entries are kept in the map taken over.
                        switchToFile(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFile = "";
                    }
                }
            } else if ("com.lorlavio.tflow.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                // Only the load in flight is reported and cleared.
                if (filename != null && filename.equals(loadingFile)) {
                    broadcastCancelled(filename);
                    loadingFile = "";
                }
                
            } else if ("com.lorlavio.tflow.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                
                if (intent.getBooleanExtra("com.lorlavio.tflow.extra.MERGE_AND_DELETE", false)) {

                    // A missing background file is only flagged, so preloadFile skips it next
                    // time; no error is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    
                    // Not in background
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
                
            } else if ("com.lorlavio.tflow.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                // Background load errors are not reported.
                if (!intent.getBooleanExtra("com.lorlavio.tflow.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Broadcast receiver for cache saver intents
     *
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        
        /**
         * Each outcome is handled only for the file in savingFile. Each clears savingFile and then
         * starts any load waiting in queuedFile, so that load starts only after the save has
         * ended.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            
            final String action = intent.getAction();
            
            if ("com.lorlavio.tflow.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    // Stamped when the broadcast arrives. For example, a change at 1000 and SAVED
                    // received at 1200 give hasChanges false, since 1000 is not greater than 1200,
                    // until another change comes.
                    lastSaveTime = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.lorlavio.tflow.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    savingFile = "";
                    // The queued load starts only after the save has been announced and savingFile
                    // has been cleared.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                
            } else if ("com.lorlavio.tflow.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastCancelled(filename);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
                
            } else if ("com.lorlavio.tflow.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                
                final String filename = intent.getStringExtra("com.lorlavio.tflow.extra.FILENAME");
                if (filename != null && filename.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }
    
    /**
     * Handles the results of AudioCacheUpdater, which the downloader receiver starts to record a
     * download in a cache file other than the current one. It sends any autoplay intent and
     * releases pending downloads the same way the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (final Context context, final Intent intent) {
            
            final String action = intent.getAction();
            
            
            if ("com.lorlavio.tflow.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.KEY");
                if (uri != null && uri.length() > 0) {

                    final String path = intent.getStringExtra("com.lorlavio.tflow.extra.PATH");

                    if (intent.getBooleanExtra("com.lorlavio.tflow.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }

                    // For a download in flight, the result also removes the URI from the set and
                    // lowers the transfer counter. For any other download it only broadcasts
                    // DOWNLOADED.
                    if (AudioCacheService.this.isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        broadcastDownloaded(uri, path);

                        // At zero, unsaved changes are written and the foreground notification is
                        // removed. The clamp keeps an extra terminal broadcast from driving the
                        // count negative.
                        --activeTransfers;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
                
            } else if ("com.lorlavio.tflow.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.KEY");
                
                // A cancelled or failed update matters only for a download still in flight, and it
                // releases the download without any client broadcast.
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeTransfers;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
                
            } else if ("com.lorlavio.tflow.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.KEY");
                
                if (uri != null && uri.length() > 0 && AudioCacheService.this.isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    --activeTransfers;
                    if (activeTransfers <= 0) {
                        activeTransfers = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    
    /**
     * Broadcast receiver for downloads
     *
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        
        /**
         * Every downloader broadcast carries the cache file name given when the download was
         * queued. Item changes are applied when that file is current or the map in use already
         * tracks the URI.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        
            final String action = intent.getAction();
            
            final String audioCacheFilename = intent.getStringExtra("com.lorlavio.tflow.extra.AUDIO_CACHE_FILENAME");
            final boolean isCurrent = (audioCacheFilename != null && audioCacheFilename.equals(currentFile));
            
            if ("com.lorlavio.tflow.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                    
                        final String path = intent.getStringExtra("com.lorlavio.tflow.extra.TO_PATH");

                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // The set ignores duplicates, so a URI already added by download() remains
                        // a single entry.
                        addPendingDownload(uri);

                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.DOWNLOADING");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra("com.lorlavio.tflow.extra.FROM_URI", uri);
                        broadcast.putExtra("com.lorlavio.tflow.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                
            } else if ("com.lorlavio.tflow.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {

                        final String path = intent.getStringExtra("com.lorlavio.tflow.extra.TO_PATH");

                        cacheMap.setCached(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        
                        if (intent.getBooleanExtra("com.lorlavio.tflow.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = (PendingIntent)intent.getParcelableExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }

                        // Read before the URI is removed from the set, because removal makes
                        // isPending false. For example, a pending URI on a non-current file gives
                        // true here, and the counter is lowered; read after the removal it would
                        // give false.
                        final boolean manages = isCurrent || isPending(uri);
                        
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        
                        broadcastDownloaded(uri, path);

                        if (manages) {
                            --activeTransfers;
                            if (activeTransfers <= 0) {
                                activeTransfers = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    
                    // For a download that belongs to another cache file, AudioCacheUpdater is
                    // started to record it in that file. This also happens when the map in use
                    // tracks the URI and was updated above.
                    if (!isCurrent) {
                        // record the download in the cache file it belongs to
                        final String path = intent.getStringExtra("com.lorlavio.tflow.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (uri != null && uri.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent updater = new Intent("com.lorlavio.tflow.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // The updater gets every extra of the downloader
                                        // broadcast, including any autoplay extras, plus its own
                                        // file name, key and path.
                                        updater.putExtras(intent.getExtras());
                                    }
                                    updater.putExtra("com.lorlavio.tflow.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    updater.putExtra("com.lorlavio.tflow.extra.KEY", uri);
                                    updater.putExtra("com.lorlavio.tflow.extra.PATH", path);

                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                            }
                        }
                    }
                }
                
            } else if ("com.lorlavio.tflow.FileDownloader.broadcast.PROGRESS".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {

                        // Progress is shown on the same notification id used by startForeground,
                        // so the foreground notification is updated in place.
                        final long bytesProgressed = intent.getLongExtra("com.lorlavio.tflow.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.lorlavio.tflow.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.lorlavio.tflow.extra.TO_PATH");

                        String shortName = "";
                        if (path != null) {
                            // Keeps the text after the last '/' and falls back to '\'. For
                            // example, /data/cache/abc.mp3 gives abc.mp3, a path with no separator
                            // is used whole, and a null path gives "".
                            int slash = path.lastIndexOf('/');
                            if (slash < 0) {
                                slash = path.lastIndexOf('\\');
                            }
                            if (slash >= 0) {
                                shortName = path.substring(slash + 1);
                            } else {
                                shortName = path;
                            }
                        }

                        final Notification notification = getNotificationBuilder()
                            .setContentText(shortName)
                            .setProgress((int) bytesTotal, (int) bytesProgressed, false).build();

                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                
            } else if ("com.lorlavio.tflow.FileDownloader.broadcast.CANCELLED".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {

                        // Only the status changes; clients learn of it through the STATUS_CHANGE
                        // broadcast sent by the status listener.
                        cacheMap.setStatus(uri, CacheItem.CacheState.CANCELLED);
                    }

                    // As for DOWNLOADED, this is read before the uri leaves pendingDownloads. A
                    // pending uri is released even when the map in use no longer tracks it.
                    final boolean manages = isCurrent || isPending(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (manages) {
                        --activeTransfers;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                
            } else if ("com.lorlavio.tflow.FileDownloader.broadcast.ERROR".equals(action)) {
                
                final String uri = intent.getStringExtra("com.lorlavio.tflow.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrent || cacheMap.contains(uri)) {
                
                        // The status listener reports the ERROR state. A separate ERROR broadcast
                        // carries the downloader's message when there is one, and otherwise the
                        // generic broadcastError is sent.
                        cacheMap.setStatus(uri, CacheItem.CacheState.ERROR);

                        String errorMessage = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");

                        // broadcast if errorMessage available
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.lorlavio.tflow.AudioCache.broadcast.ERROR");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            broadcast.putExtra("com.lorlavio.tflow.extra.FILE", uri);
                            broadcast.putExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE", errorMessage);

                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            broadcastError();
                        }
                    }

                    // As for CANCELLED, this is read before the URI leaves the set, so a pending
                    // download is released even when the map in use no longer tracks it.
                    final boolean manages = isCurrent || isPending(uri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (manages) {
                        --activeTransfers;
                        if (activeTransfers <= 0) {
                            activeTransfers = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    
}
