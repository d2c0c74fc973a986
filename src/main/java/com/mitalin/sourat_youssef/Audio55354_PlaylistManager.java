/*
 * An IntentService that loads, expands and saves playlists one intent at a time on its worker
 * thread. Callers send intents whose actions start with IPM (createLoadIntent builds LOAD), and
 * results go out as local broadcasts. Each step's status is also committed to SharedPreferences,
 * so other components can poll it through readStatus and the is* helpers. LOAD and EXPAND leave
 * their result in a static current playlist, which EXPAND and SAVE then read, so one of those (or
 * setCurrentPlaylist) must come first. CANCEL is handled in onStartCommand on the calling thread:
 * it flags the in-flight file or expander and stops the service.
 */
package com.mitalin.sourat_youssef;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

//////////////////////////////////////////////////////////////////////
// Audio55354_PlaylistManager
// 
//////////////////////////////////////////////////////////////////////
public class Audio55354_PlaylistManager extends IntentService
{
    /**
     * Actions and broadcasts use this prefix, but extras use IPM_EXTRA, a different string;
     * senders and receivers must use the matching prefix for each.
     */
    private static final String IPM = "com.mitalin.sourat_youssef.Audio55354.PlaylistManager.";
    private static final String IPM_EXTRA = "com.mitalin.sourat_youssef.PlaylistManager.";
    private static final String PREFS_NAME = "com.mitalin.sourat_youssef.Audio55354.PlaylistManager";

    // 此静态成员保持最后一次操作的清单，以便快速检索（不重新加载）
	
	private static Playlist currentPlaylist = null;

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread, and both sides read and write them.
     */
    private volatile Playlist.PlaylistFile playlistFile = null;
    private volatile Playlist.PlaylistExpander playlistExpander = null;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Once set by a CANCEL intent it stays true for the rest of this service instance.
     */
    private volatile boolean cancelled = false;
	
    private LocalBroadcastManager broadcastManager;
	
// ---------------------------------------------------------------------------------------------
	public Audio55354_PlaylistManager()
	{
		super("Audio55354_PlaylistManager");
		
	}
// ---------------------------------------------------------------------------------------------
    @Override
    public void onCreate()
    {
        super.onCreate();

        // Every result broadcast goes through this manager, so it must exist before the first
        // intent is handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
// ---------------------------------------------------------------------------------------------
    @Override
    public void onDestroy()
    {
        // An in-flight load is marked cancelled on destroy, but a save is not, so a file being
        // written is not flagged cancelled.
        if (this.status != PlaylistStatus.SAVING &&
            this.playlistFile != null &&
            (this.playlistFile.state == Playlist.PlaylistFile.State.IDLE ||
             this.playlistFile.state == Playlist.PlaylistFile.State.RUNNING))
        {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (this.playlistExpander != null &&
            (this.playlistExpander.state == Playlist.PlaylistExpander.State.IDLE ||
             this.playlistExpander.state == Playlist.PlaylistExpander.State.RUNNING))
        {
            this.playlistExpander.cancel();
        }

        super.onDestroy();
    }
// ---------------------------------------------------------------------------------------------
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // UNKNOWN is returned when nothing has been stored yet; stored values are only written by
        // setStatus as enum names, so valueOf can parse them.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // read status from shared preferences

        SharedPreferences sharedPreferences =
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences != null &&
            sharedPreferences.contains("STATUS"))
        {
            status =
                PlaylistStatus.valueOf(
                    sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        // EXPANDING counts as loading here and as saving in isSaving, so an expand blocks both.
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }
// ---------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist()
    {
		return currentPlaylist;
	}
// ---------------------------------------------------------------------------------------------
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
// ---------------------------------------------------------------------------------------------

	public static String getActionPrefix()
    {
		return IPM;
	}
    
	static Intent createLoadIntent(Context context, String filename)
    {
		// The explicit component targets this service, and a max age of 0 turns off the staleness
		// check in loadPlaylist.
		Intent i = new Intent(IPM + "action.LOAD", null, context, Audio55354_PlaylistManager.class);
		i.putExtra(IPM_EXTRA+"extra.FILENAME", filename);
		i.putExtra(IPM_EXTRA+"extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}
// ---------------------------------------------------------------------------------------------  
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;
        
        // Each load gets a fresh PlaylistFile, and it is stored in the field so onStartCommand or
        // onDestroy can cancel it mid-load.
        this.playlistFile = new Playlist.PlaylistFile();
        
        if (this.playlistFile == null)
        {
            return playlist;
        }

        try
        {
            // The time is taken before loading, so the time spent reading does not count toward
            // the playlist's age.
            long currentTime = System.currentTimeMillis();

            this.playlistFile.load(this, filename);

            // A cancelled or failed load returns null without changing the status; onHandleIntent
            // then checks for cancellation and otherwise broadcasts PLAYLIST_NOT_LOADED.
            if (!this.playlistFile.isCancelled() &&
                this.playlistFile.state != Playlist.PlaylistFile.State.FAILED)
            {
                // Example: with the one-day default (86400000 ms) and a file stamped two hours
                // ago, age is 7200000 and the playlist is FRESH. A timestamp in the future gives a
                // negative age, which is STALE unless maxAge <= 0.
                long age = currentTime - this.playlistFile.timestamp;
                
                // maxAge less than or equal to 0 means, no checking of playlist age

                if (maxAge <= 0L ||
                    (age >= 0L &&
                     age <= maxAge))
                {
                    playlist = new Playlist(this.playlistFile, this);
                    
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told before onHandleIntent sets the current playlist and
                    // broadcasts.
                    AudioService.onPlaylistLoaded(playlist);
                }
                else
                {
                    setStatus(PlaylistStatus.STALE);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        
        return playlist;
    }
// ---------------------------------------------------------------------------------------------  
    private void savePlaylist(Playlist playlist, String filename)
    {        
        // Missing input is reported as ERROR_SAVING with an error broadcast, and nothing is
        // written.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        // SAVING is set before the file object exists, so onDestroy treats this PlaylistFile as a
        // save and leaves its state alone.
        setStatus(PlaylistStatus.SAVING);
        
        this.playlistFile = new Playlist.PlaylistFile(playlist);
        
        if (this.playlistFile == null)
        {
            return;
        }
        
        try
        {
            this.playlistFile.state = Playlist.PlaylistFile.State.RUNNING;
            
			DataOutputStream stream = null;
			
			try
			{
				stream =
					new DataOutputStream(
						new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));

                this.playlistFile.write(stream);
                
                // DONE is set after write and before the finally block flushes and closes.
                this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
			}
			catch (IOException e)
			{
			    this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;
				// Rethrown so the outer handler sets ERROR_SAVING and broadcasts the error.
				throw e;
			}
			finally
			{
				if (stream != null)
				{
					// An IOException from flush or close also reaches the outer catch and is
					// reported as ERROR_SAVING. The stream is closed even when flush fails.
					try
					{
						stream.flush();
					}
					finally
					{
						stream.close();
					}
				}
			}
		}
		catch (IOException e)
		{
		    e.printStackTrace();
		    setStatus(PlaylistStatus.ERROR_SAVING);
		    broadcastError(filename, null);
		    return;
		}

        // Reached only when write, flush and close all succeeded.
        setStatus(PlaylistStatus.SAVED);
        
        Intent intent = new Intent();
        intent.setAction(IPM + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(IPM_EXTRA+"extra.FILENAME", filename);
        
        this.broadcastManager.sendBroadcast(intent);
    }
// ---------------------------------------------------------------------------------------------  
    private void setStatus(PlaylistStatus status)
    {
        // The field is set first because broadcastError reads it, so the broadcast reports the
        // status even if preferences are unavailable. commit() writes synchronously, so readStatus
        // elsewhere sees the new value once this returns.
        this.status = status;
        
        // set status, persisted in shared preferences

        SharedPreferences sharedPreferences =
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPreferences == null)
        {
            return;
        }

        SharedPreferences.Editor sharedPreferencesEditor =
            sharedPreferences.edit();
        
        if (sharedPreferencesEditor != null)
        {
            sharedPreferencesEditor.putString("STATUS", status.name());

            sharedPreferencesEditor.commit();
        }
    }
// ---------------------------------------------------------------------------------------------  
    private void broadcastError(String filename, String playlistID)
    {
        Intent intent = new Intent();
        intent.setAction(IPM + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the current status field, so every caller sets its status before calling this.
        intent.putExtra(IPM_EXTRA+"extra.STATUS", status.name());

        if (filename != null)
        {
            intent.putExtra(IPM_EXTRA+"extra.FILENAME", filename);
        }
        
        if (playlistID != null)
        {
            intent.putExtra(IPM_EXTRA+"extra.PLAYLIST_ID", playlistID);
        }

        this.broadcastManager.sendBroadcast(intent);
    }
// ---------------------------------------------------------------------------------------------  
	@Override
	protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        
        final String action = intent.getAction();
        
        if ((IPM + "action.LOAD").equals(action))
        {
            setStatus(PlaylistStatus.LOADING);
            
            final String filename = intent.getStringExtra(IPM_EXTRA+"extra.FILENAME");
            // Without the extra, the max age defaults to one day; createLoadIntent always passes
            // 0, which disables the check.
            final long maxAgeMillisecs = intent.getLongExtra(IPM_EXTRA+"extra.MAX_AGE_MILLISECS", 1000L * 60 * 60 * 24); 

            if (filename == null || "".equals(filename))
            {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                
                return;
            }

            final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked after loading, first through the service-wide flag and then
            // through the file's or expander's own state, and it overrides whatever the load
            // produced.
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if ((this.playlistFile != null && this.playlistFile.isCancelled()) ||
                (this.playlistExpander != null && this.playlistExpander.isCancelled()))
            {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            
            if (playlist != null)
            {
                if (playlist != null)
                {
                    Intent notify = new Intent();
                    notify.setAction(IPM + "broadcast.PLAYLIST_LOADED");
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    // The current playlist is set before broadcasting, so receivers that call
                    // getCurrentPlaylist get the new one.
                    Audio55354_PlaylistManager.currentPlaylist = playlist;

                    notify.putExtra(IPM_EXTRA+"extra.FILENAME", filename);
                    notify.putExtra(IPM_EXTRA+"extra.PLAYLIST_ID", playlist.id);
                    
                    this.broadcastManager.sendBroadcast(notify);
                }
                
                return;
            }

            // Reached for STALE, NOT_FOUND and ERROR_LOADING, and also when a load failed without
            // an exception (status still LOADING); the STATUS extra tells receivers which case it
            // was.
            Intent notify = new Intent();
            notify.setAction(IPM + "broadcast.PLAYLIST_NOT_LOADED");
            notify.addCategory(Intent.CATEGORY_DEFAULT);
            notify.putExtra(IPM_EXTRA+"extra.STATUS", this.status.name());
            notify.putExtra(IPM_EXTRA+"extra.FILENAME", filename);
            
            this.broadcastManager.sendBroadcast(notify);
        }
        else if ((IPM + "action.EXPAND").equals(action))
        {
            setStatus(PlaylistStatus.EXPANDING);
            
            // EXPAND works on the playlist left by an earlier LOAD or setCurrentPlaylist, and
            // fails with ERROR_EXPANDING when there is none.
            Playlist playlist = Audio55354_PlaylistManager.getCurrentPlaylist();

            if (playlist == null)
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            
            String playlistID = playlist.id;
            
            // The four resource ids default to 0, which is not a valid resource, so getStringArray
            // throws unless the caller supplies all four.
            int filesStringsArrayResID = intent.getIntExtra(IPM_EXTRA+"extra.FILES_RES_ID", 0);
            int titlesStringsArrayResID = intent.getIntExtra(IPM_EXTRA+"extra.TITLES_RES_ID", 0);
            int descriptionsStringsArrayResID = intent.getIntExtra(IPM_EXTRA+"extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesStringsArrayResID = intent.getIntExtra(IPM_EXTRA+"extra.TRACK_TYPES_RES_ID", 0);
            String filename = intent.getStringExtra(IPM_EXTRA+"extra.FILENAME");
            
            boolean saveAfterExpanding = false;
            
            // A null filename also passes this test, because "".equals(null) is false;
            // savePlaylist then reports ERROR_SAVING.
            if (!"".equals(filename))
            {
                saveAfterExpanding = intent.getBooleanExtra(IPM_EXTRA+"extra.SAVE_AFTER_EXPANDING", false);
            }
            
    		Playlist expandedPlaylist = null;

            // A cancelled service skips expansion, and expandedPlaylist stays null.
            if (this.cancelled)
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
            }
            else if (playlist != null)
            {
                Resources resources = getResources();

                if (resources != null)
                {
                    // Stored in the field so a CANCEL arriving on the main thread can stop this
                    // expansion.
                    this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (this.playlistExpander != null)
                    {
                        String[] files = resources.getStringArray(filesStringsArrayResID);
                        String[] titles = resources.getStringArray(titlesStringsArrayResID);
                        String[] descriptions = resources.getStringArray(descriptionsStringsArrayResID);
                        String[] trackTypes = resources.getStringArray(trackTypesStringsArrayResID);

                        // copy the playlist's properties to the expander before building the expanded playlist

                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.title = playlist.title;
                        expander.author = playlist.author;
                        expander.description = playlist.description;
                        expander.imageUrl = playlist.imageUrl;

                        // expand consumes the four parallel string arrays, and build produces the
                        // new Playlist.
                        expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // Cancellation during expansion takes priority over any result, so a cancelled
            // expansion is never published or saved.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled())
            {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            }
            
            if (expandedPlaylist != null)
            {
                // Order: set status, notify AudioService, replace the current playlist, broadcast,
                // then optionally save.
                setStatus(PlaylistStatus.EXPANDED);
                
                AudioService.onPlaylistExpanded(expandedPlaylist);
                
                if (expandedPlaylist != null)
                {
                    Intent notify = new Intent();
                    notify.setAction(IPM + "broadcast.PLAYLIST_EXPANDED");
                    notify.addCategory(Intent.CATEGORY_DEFAULT);
                    
                    Audio55354_PlaylistManager.currentPlaylist = expandedPlaylist;

                    notify.putExtra(IPM_EXTRA+"extra.PLAYLIST_ID", expandedPlaylist.id);
                    
                    this.broadcastManager.sendBroadcast(notify);
                }

                if (saveAfterExpanding)
                {
                    // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, and sends its own
                    // broadcast.
                    savePlaylist(expandedPlaylist, filename);
                }
            }
            else
            {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistID);
            }
        }
        else if ((IPM + "action.SAVE").equals(action))
        {
            // SAVE writes whatever playlist is current at this moment to the given file.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(
                Audio55354_PlaylistManager.getCurrentPlaylist(),
                intent.getStringExtra(IPM_EXTRA+"extra.FILENAME"));
        }
        else if ((IPM + "action.CANCEL").equals(action))
        {  
            // cancelling is handled in onStartCommand
        }
    }
// ---------------------------------------------------------------------------------------------  
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread when the intent arrives, while a LOAD or EXPAND may still
        // be running on the worker thread, so the flags reach work that is in progress.
        if (intent != null &&
            (IPM + "action.CANCEL").equals(intent.getAction()))
        {
            this.cancelled = true;
            
            if (this.playlistFile != null)
            {
                this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            
            if (this.playlistExpander != null)
            {
                this.playlistExpander.cancel();
            }

            // stopSelf() without a start id stops the service even if other starts are pending;
            // onDestroy then cancels anything still running.
            stopSelf();
        }
        
        // The CANCEL intent is still queued by the superclass, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
// --------------------------------------------------------------------------------------------- 
}
