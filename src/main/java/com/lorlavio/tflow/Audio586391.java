/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, shuffle, repeat and
 * seek controls, and drives a bound AudioService through direct calls and action intents. The
 * playlist is either built from resource arrays or loaded and expanded by
 * Audio586391_PlaylistManager, which answers through local broadcasts that PlaylistManagerReceiver
 * handles; the result is then reconciled with the service's own copy. A bound AudioCacheService
 * tracks downloads, and CacheSyncTask brings its records in line with files on disk and with the
 * player state. Per-track context menus offer sharing, track info, downloads and setting a track
 * as a system sound; the permission prompts for that keep their target in pending fields between
 * callbacks. onStart binds both services and registers the receivers, onStop undoes all of it, and
 * shuffle and repeat modes persist in SharedPreferences.
 */
package com.lorlavio.tflow;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio586391 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Lower-cases the type name and adds a suffix, so "Audio" becomes "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio586391_activity_title);
	}

 	private static boolean defaultEnabled = true;

	@Override protected boolean getHandleCustomWindowColor() { return false; }
	/**
	 * Delegates to the static parentChecker that every instance shares, using the "material"
	 * variant.
	 */
	@Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
	@Override protected boolean isDetailActivity() { return false; }
	@Override protected boolean isToolbarEnabled() { return true; }

	@Override public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * These three receivers are null while unregistered: onStart builds and registers each one
	 * only when it is null, and onStop unregisters it and nulls it again, so the null check also
	 * serves as the registration flag.
	 */
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
    /**
     * At most one sync runs at a time, because startCacheSync cancels any earlier task before
     * starting a new one and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Holds the last toolbar swatch color that was not -1, as applied to the music-controls
     * background.
     */
    private int toolbarColor;

	/**
	 * Acts only on user drags. The service seeks only when it is playing this activity's playlist;
	 * otherwise just the elapsed-time label follows the thumb, so dragging to 90000 shows
	 * TimeFormatter's text for 90000 ms without moving any playback.
	 */
	SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override public void onProgressChanged(SeekBar progress, int value, boolean fromUser)
		{
			if (fromUser && (audioService != null))
			{
				if (isPlayingPlaylist())
				{
					// Seek if already playing track we started
					audioService.seekTo(value);
				}

				// Updated even when no seek is sent, so the user still sees the time the thumb
				// points at.
				setCurrentTimeText(TimeFormatter.format(value));
			}
		}
		@Override public void onStartTrackingTouch(SeekBar progress) { }
		@Override public void onStopTrackingTouch(SeekBar progress) { }
	};

	/**
	 * Builds the share or "listening to" sentence for an item. A title gets the non-empty album,
	 * artist and year appended in that order, comma-separated, inside one pair of parentheses; for
	 * example, title "Song" with only artist "Band" gives "Song (Band)". Stream items also get
	 * their URI appended after a space. With no title, the URI alone is used, and when nothing is
	 * available the result is "" rather than a sentence.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String name = item.title;

			if ((name != null) && (name.length() > 0))
			{
				String album = item.album;
				String artist = item.artist;
				String dateStr = item.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasDate = (dateStr != null) && (dateStr.length() > 0);

				// The parentheses are added only when at least one extra field exists, so a bare
				// title never ends in "()".
				if (hasAlbum || hasArtist || hasDate)
				{
					name += " (";

					if (hasAlbum)
					{
						name += album;

						if (hasArtist)
						{
							name += ", " + artist;
						}

						if (hasDate)
						{
							name += ", " + dateStr;
						}
					}
					else if (hasArtist)
					{
						name += artist;

						if (hasDate)
						{
							name += ", " + dateStr;
						}
					}
					else if (hasDate)
					{
						name += dateStr;
					}

					name += ")";
				}

				text = name;

				// Streams carry their URI so the shared text includes a link that can be opened.
				if (item.isStream())
				{
					if (name.length() > 0)
					{
						text += " ";
					}

					text += item.uri;
				}
			}
			else
			{
				// With no title, the URI is used as-is, without the album, artist or year extras.
				String url = item.uri;

				if ((url != null) && (url.length() > 0))
				{
					text = item.uri;
				}
			}
		}

		// Callers test for length 0 to substitute the app-name sentence, so an empty result must
		// stay "".
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/**
	 * Second step of setting a system sound: the write-settings check has already passed. The
	 * group id and track index are stored in the pending fields first, because both the rationale
	 * dialog and onRequestPermissionsResult read them back later. Without storage permission the
	 * method only prompts and returns. With permission it maps the group to a RingtoneManager type
	 * and calls setAsSound.
	 */
	private void applySoundWithPermission(int type, int index)
	{
		pendingPermissionCode = type;
		pendingTrackIndex = index;

		// The group id (1, 2 or 3) is passed as the request code, so onRequestPermissionsResult
		// can switch on it to pick the sound type.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
								{
									ActivityCompat.requestPermissions(Audio586391.this,
						                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						                pendingPermissionCode);
									break;
								}

								// Cancel and any other button both clear the pending target, so a
								// later settings or permission result does nothing.
								case DialogInterface.BUTTON_NEGATIVE: default:
								{
									// Do nothing and cancel
									pendingPermissionCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override public void onCancel(DialogInterface dialog)
					{
						// Do nothing and cancel
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
					}
				}
	         	);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					type);
			}

			// Returns with the pending fields still set; the permission callback finishes the job.
			return;
		}

		switch (type)
		{
			case GROUP_RINGTONE:
			{
				setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case GROUP_NOTIFICATION:
			{
				setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case GROUP_ALARM:
			{
				setAsSound(index, RingtoneManager.TYPE_ALARM);
				break;
			}
		}

		// Cleared after a direct apply, so a later onActivityResult cannot replay a stale request.
		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to read PLAYLIST_FILENAME and reload it once maxAge
	 * milliseconds have passed. The outcome arrives as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
	 * ERROR broadcast handled by PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.lorlavio.tflow.Audio586391.PlaylistManager.action.LOAD", null, this, Audio586391_PlaylistManager.class);

		// Tell playlist manager file name to use for playlist file
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

		// Tell playlist manager to reload this playlist if so many milliseconds have passed
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(intent);
	}

	/**
	 * Fills the track-info fields and opens the dialog. The work is posted to uiHandler, which was
	 * created on the activity's thread, so dialog calls happen there whichever thread this is
	 * called from. The pending task and item are cleared first, so cancelling the progress dialog
	 * afterwards finds nothing to cancel.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo2 trackInfo)
	{
		pendingTask = null;
		pendingItem = null;

		if (uiHandler != null)
		{
			uiHandler.post(new Runnable() { @Override public void run()
			{
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				// Compares by reference against the shared empty instance, treating it the same as
				// no info.
				if ((trackInfo != null) && (trackInfo != TrackInfo2.empty()))
				{
					String property = System.getProperty("line.separator");

					if (trackInfo.getStreamTitle().length() > 0)
					{
						// The stream's current title goes under the item title, separated by a
						// blank line of two platform line separators.
						trackInfoTitle = item.title + property + property + trackInfo.getStreamTitle();
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Builds one line each for online status, current and unique listeners, peak,
					// maximum and bitrate, in that order.
					trackInfoShoutcast =
						getString((trackInfo.online == 0) ? R.string.metadata_status_offline : R.string.metadata_status_online) + property +
						getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + property +
						getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + property +
						getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + property +
						getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				else
				{
					trackInfoTitle = item.title;
					trackInfoShoutcast = "";
				}

				// Artist, album and year are blanked, so onPrepareDialog hides those sections for
				// this kind of info.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				// New info always opens scrolled to the top; only a restored dialog keeps its
				// saved scroll position.
				trackInfoScrollY = 0;

				trackInfoShowing = true;
				// showDialog triggers onPrepareDialog, which copies these fields into the dialog
				// view because trackInfoShowing is now true.
				showDialog(DIALOG_TRACK_INFO);

				isNewHtml(item.uri);
			}});
		}
	}

	/**
	 * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
	 * ignored.
	 */
	@Override
	public void onTrackClick(final int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the long-press menu for one row. Every entry uses the action group as its group id
	 * and the row position as its item id, which is how onContextItemSelected knows both the
	 * action and the track. The ringtone entry appears only on devices with phone service, and the
	 * track-info entry only when an item exists at the position.
	 */
	@Override public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		if ((playlist == null) || !playlist.isValidIndex(position))
		{
			return;
		}

		AudioItem item = playlist.itemAt(position);

		if (item != null)
		{
			menu.setHeaderTitle(item.title);
			menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		}
		else
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Ringtones are offered only when the device has a phone radio; setAsSound checks this
		// again before acting.
		if (ringtoneEnabled && hasPhoneService())
		{
			menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled)
		{
			menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled)
		{
			menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled)
		{
			menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches on the group id and reads the row position from the item id. The three sound
	 * groups first need the system write-settings grant: with it they go on to the
	 * storage-permission step, and without it the user is asked and the flow resumes in
	 * onActivityResult. Groups that are handled but do nothing fall through to return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int position = item.getItemId();
		Intent intent;

		// An item id of -1 carries no row position, so the item is passed to the base class.
		if (position == -1)
		{
			return super.onContextItemSelected(item);
		}

		switch (item.getGroupId())
		{
			case GROUP_RINGTONE:
				if (ringtoneEnabled)
				{
					// On API 23 and later the app must hold the user's write-settings grant before
					// the sound can be changed.
					if (canWriteSettings())
					{
						applySoundWithPermission(GROUP_RINGTONE, position);
						return true;
					}
					else
					{
						requestWriteSettings(GROUP_RINGTONE, position);
					}
				}
				break;

			case GROUP_NOTIFICATION:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(GROUP_NOTIFICATION, position);
						return true;
					}
					else
					{
						requestWriteSettings(GROUP_NOTIFICATION, position);
					}
				}
				break;

			case GROUP_ALARM:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						applySoundWithPermission(GROUP_ALARM, position);
						return true;
					}
					else
					{
						requestWriteSettings(GROUP_ALARM, position);
					}
				}
				break;

			// Shares the row's now-playing sentence as plain text, or a "listening to" sentence
			// naming the app when the item yields no text.
			case GROUP_SHARE:
				if (shareEnabled)
				{
					intent = null;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.itemAt(position);

						if (audioItem != null)
						{
							String text = buildNowPlayingText(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}
				break;

			// The fetch itself starts in onPrepareDialog for the progress dialog, which reads
			// pendingItem, so pendingItem must be set before showDialog is called.
			case GROUP_TRACK_INFO:
			{
				if (playlist != null)
				{
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null)
					{
						audioItem.source.isLive();

						pendingItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}

				break;
			}

			// Downloads the track and plays it when the download finishes. A PLAY intent for
			// AudioService is wrapped in a PendingIntent and handed to the cache service. Each
			// PendingIntent gets a fresh request code from IdGenerator, because PendingIntents
			// that differ only in extras are otherwise treated as the same one and reuse the first
			// intent's extras.
			case GROUP_PLAY_LATER:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.itemAt(position);

					// Only downloadable, non-live tracks
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						int requestCode = IdGenerator.next();
						Playlist pl = playlist;
						String title = audioItem.title;
						intent = new Intent("com.lorlavio.tflow.audio.action.PLAY", null, this, AudioService.class);

						// Player type 0 is the value this activity sends with every play and bind
						// request.
						intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", position);
						intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

						if (pl != null)
						{
							intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_ID", pl.id);
						}

						// Tell AudioService what playlist manager to use to load correct playlist
						intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_MANAGER_PREFIX", Audio586391_PlaylistManager.getPrefix());

						if ((title != null) && !title.isEmpty())
						{
							intent.putExtra("com.lorlavio.tflow.extra.TITLE", title);
						}

						// Tell AudioService what intent to use to load correct playlist
						Intent loadIntent = Audio586391_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
						// Gives the service its own way to reload this playlist when it runs the
						// play intent later.
						intent.putExtra("com.lorlavio.tflow.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

						// Tell AudioCacheService to autoplay track when download complete
						PendingIntent postDownloadIntent = PendingIntent.getService(this, requestCode, intent, 0);

						if (postDownloadIntent != null)
						{
							// A bound cache service is called directly; otherwise a DOWNLOAD
							// intent starts the service and carries the same autoplay request.
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false, true, postDownloadIntent);
							}
							else
							{
								// Cache service not running, send a download intent which
								// will cause cache service to start
								intent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", true);
								intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY_INTENT", postDownloadIntent);
								startService(intent);
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						getEventName();
						getActivityTitleForAnalytics();
					}
				}

				break;

			// Queues a plain download with no autoplay, either directly on the bound cache service
			// or through a DOWNLOAD intent that starts it. Live sources and non-downloadable items
			// are skipped.
			case GROUP_DOWNLOAD:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.itemAt(position);

					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLive())
					{
						if (cacheService != null)
						{
							cacheService.queueDownload(audioItem.uri);
							return true;
						}

						intent = new Intent("com.lorlavio.tflow.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.lorlavio.tflow.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}

				break;

			// Cancelling needs the bound cache service; without it nothing happens and the item
			// still counts as handled.
			case GROUP_CANCEL_DOWNLOAD:
				if ((playlist != null) && (cacheService != null))
				{
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null)
					{
						cacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}

				break;

			case GROUP_PLAY:
			case GROUP_PLAY_UNCACHED:
				playTrack(position);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			// Removes the cached copy, directly when the cache service is bound or through a
			// DELETE intent otherwise.
			case GROUP_DELETE:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.itemAt(position);

					if (audioItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCached(audioItem.uri);
							return true;
						}

						Intent serviceIntent = new Intent("com.lorlavio.tflow.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						serviceIntent.putExtra("com.lorlavio.tflow.extra.FROM_URI", audioItem.uri);
						startService(serviceIntent);
						return true;
					}
				}

				break;

			// Resets a track's saved position to zero. If the row is the service's current track,
			// the service is also rewound and autoplay turned off; otherwise only the cache
			// service's stored progress for the row's key is reset. Rows are redrawn only when
			// something changed.
			case GROUP_ZERO_POSITION:
			{
				boolean changed = false;

				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress2(playlist.getKey(position), 0);
						}

						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress2(playlist.getKey(position), 0);
						changed = true;
					}

					if (changed)
					{
						RecyclerView.Adapter adapter = playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}

				break;
			}

			// Pause and stop act only when the row is the current track of the service's playlist;
			// pressing them on any other row does nothing.
			case GROUP_PAUSE:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			case GROUP_STOP:
				if ((audioService != null) && (playlist != null))
				{
					if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * The share item becomes an always-visible action when showShareAction is set. The refresh
	 * item is kept only when the playlist can be refreshed, and it is stored in refreshItem so the
	 * refresh animation can expand it. If the animation was requested before the menu existed, it
	 * starts here.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);

			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

    	if (refreshNeeded)
    	{
    		refreshItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
    	}
    	else
    	{
    		refreshItem = null;
    		menu.removeItem(R.id.refresh);
    	}

    	return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Runs each time the menu opens and checks the radio item that matches the persisted shuffle
	 * and repeat modes, since those can change through the indicator buttons as well.
	 */
	@Override public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

		if (shuffleItem != null)
		{
		    SubMenu shuffleMenu = shuffleItem.getSubMenu();

		    if (shuffleMenu != null)
		    {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
			    MenuItem shuffleModeItem = shuffleMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);

				if (shuffleModeItem != null)
				{
					shuffleModeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

		if (repeatItem != null)
		{
		    SubMenu repeatMenu = repeatItem.getSubMenu();

		    if (repeatMenu != null)
		    {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resId = R.id.repeat_mode_off;

				// Any mode other than ALL_TRACKS or ONE_TRACK keeps the "off" item checked.
				switch (repeatMode)
				{
					case ALL_TRACKS: resId = R.id.repeat_mode_all; break;
					case ONE_TRACK: resId = R.id.repeat_mode_single; break;
					default: break;
				}

			    MenuItem repeatModeItem = repeatMenu.findItem(resId);

				if (repeatModeItem != null)
				{
					repeatModeItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Managed dialogs are built once per id and reused. The info dialog's view is kept in
	 * trackInfoView so onPrepareDialog can fill it each time it opens. Both OK and cancel clear
	 * trackInfoShowing, so a dismissed dialog is not saved as open and reopened after recreation.
	 */
	@Override protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which)
					{
						trackInfoShowing = false;
					}})
					.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog)
					{
						trackInfoShowing = false;
					}})
					.create();

					break;
			}

			case DIALOG_TRACK_INFO_PROGRESS:
			{
				ProgressDialog prog = new ProgressDialog(this);
				prog.setMessage(getString(R.string.getting_track_info));
				prog.setIndeterminate(true);
				// Cancelling the progress dialog stops the fetch and removes the dialog, so the
				// next request builds a new one and runs onPrepareDialog again.
				prog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dlg)
				{
					if (pendingTask != null)
					{
						pendingTask.cancel(true);
						pendingTask = null;
						pendingItem = null;
						removeDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}});

				dialog = prog;
				break;
			}

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * Checks whether the given text differs from the last bad HTML seen.
	 * @param html Text to check.
	 * @return True if not null and not equal to the last bad HTML.
	 */
	private boolean isNewHtml(String html)
	{
		if (html != null)
		{
			if (!html.equals(lastBadHtml))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * onPrepareDialog runs on every showDialog, including the automatic re-show after recreation.
	 * For the info dialog it copies the saved strings into the view; for the progress dialog it
	 * starts a fetch for pendingItem.
	 */
	@Override protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The view is filled only while the info is meant to be showing; otherwise it is
				// left as it is.
				if (trackInfoShowing)
				{
					if (trackInfoView != null)
					{
						TextView text = (TextView)trackInfoView.findViewById(R.id.title_text);

						if (text != null)
						{
							if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
							{
								text.setText(trackInfoTitle);
							}
							else
							{
								text.setText(getString(R.string.track_has_no_title));
							}
						}

						View line;
						View heading;
						TextView value = null;

						// Artist, album, year, stream statistics and description each have a
						// heading, a divider and a value. All three are shown together when the
						// value is non-empty and are otherwise GONE, so empty sections take no
						// space.
						heading = trackInfoView.findViewById(R.id.artist_heading);
						line = trackInfoView.findViewById(R.id.artist_line);
						value = (TextView)trackInfoView.findViewById(R.id.artist_text);

						if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (value != null)
							{
								value.setText(this.trackInfoArtist);
								value.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (value != null) value.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						value = (TextView)trackInfoView.findViewById(R.id.album_text);

						if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (value != null)
							{
								value.setText(this.trackInfoAlbum);
								value.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (value != null) value.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						value = (TextView)trackInfoView.findViewById(R.id.year_text);

						if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (value != null)
							{
								value.setText(this.trackInfoYear);
								value.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (value != null) value.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						value = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

						if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (value != null)
							{
								value.setText(this.trackInfoShoutcast);
								value.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (value != null) value.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						value = (TextView)trackInfoView.findViewById(R.id.description_text);

						if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
						{
							if (heading != null) heading.setVisibility(View.VISIBLE);
							if (line != null) line.setVisibility(View.VISIBLE);

							if (value != null)
							{
								value.setText(this.trackInfoDescription);
								value.setVisibility(View.VISIBLE);

								// The saved scroll position is applied in a posted runnable, so it
								// runs after the newly filled text has been laid out.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null) heading.setVisibility(View.GONE);
							if (line != null) line.setVisibility(View.GONE);
							if (value != null) value.setVisibility(View.GONE);
						}
					}
				}

				break;
			}

			// Chooses how to fetch info for pendingItem. Live sources use StreamInfoTask, unless
			// their URI equals lastBadHtml, in which case a runnable for the item is posted
			// instead of fetching again. Asset items are read through an asset file descriptor,
			// and other items through RemoteInfoTask. Each task is stored in pendingTask so the
			// progress dialog's cancel can stop it.
			case DIALOG_TRACK_INFO_PROGRESS:
			{
				final AudioItem item = pendingItem;

				if (item != null)
				{
					if (item.source.isLive())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							StreamInfoTask.Listener listener = new Audio586391TrackListener(this, item);

							StreamInfoTask task = new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							uiHandler.post(new Audio586391ShowInfoRunnable(this, item));
						}
					}
					else
					{
						pendingItem = item;

						TrackInfoListener listener = new Audio586391TrackInfoListener(this, item);

						if (item.isAsset())
						{
							// Use asset task if it looks like local asset
							AssetInfoTask task = new AssetInfoTask(listener);
							pendingTask = task;

							try
							{
								String trackUrl = item.uri;
								String folder = playlist.folder;

								// Asset paths are relative to the playlist folder, so folder
								// "music" and URI "a.mp3" open "music/a.mp3".
								if ((folder != null) && !"".equals(folder))
								{
									trackUrl = folder + "/" + trackUrl;
								}

								AssetFileDescriptor fd = getAssets().openFd(trackUrl);
								task.execute(new AssetFileDescriptor[]{fd});
							}
							catch (IOException ex)
							{
								ex.printStackTrace();
								pendingTask = null;
								pendingItem = null;

				            	if (uiHandler != null) uiHandler.post(new Audio586391ErrorRunnable(this));
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
				       // With no pending item, for example after a restore that had none, the
				       // progress dialog is removed on the next loop pass.
				       if (uiHandler != null) uiHandler.post(new Runnable() { @Override public void run()
				       {
				            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
				       }});
				}

				break;
			}
		}
	}

	/**
	 * Wires the control buttons and the list, restores track-info and refresh state from the saved
	 * bundle, then either builds the playlist from resources or starts a load through the playlist
	 * manager. Services are bound later, in onStart, so playback-dependent setup waits for
	 * onServiceConnected or a playlist broadcast.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set toolbar title
		setToolbarTitle(R.string.Audio586391_activity_title);

		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
		    stub.setLayoutResource(R.layout.music_controls);

		    // Must set inflated ID so it can
		    // be found by findViewById.
		    stub.setInflatedId(View.NO_ID);

		    if (stub.inflate() == null)
		    {
		    	// If could not inflate, hide view stub
		    	stub.setVisibility(View.GONE);
		    }
		}

		// Set click listeners
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton)findViewById(R.id.prev);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.next);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton)findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			button.setOnClickListener(this);
		}

		// Initialize the recycler view
		playlistView = (RecyclerView)findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// The accent color is resolved once and reused for the app-name share text.
		if (accentColor == -1)
		{
			accentColor = AppInfo.getAccentColor(this);
		}

		boolean trackInfoPending;

		if (savedInstanceState != null)
		{
			Bundle savedState = savedInstanceState;

			// A fetch counts as pending when the dialog was open or an item was still being looked
			// up at save time; either case makes the reload below ignore the one-day age limit.
			trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadHtml = savedState.getString("LastBad7Html");
			pendingItem = savedState.getParcelable("GettingTrackInfo");

			if (pendingItem != null)
			{
				trackInfoPending = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
			statusText = savedState.getString("StatusText");

			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// AutoPlayTrack is -1 when absent; a set index is played once the service connects or
			// the adapter is refreshed.
			autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPending = false;

		// When the manager is idle, an expandable playlist is reloaded from the saved file and its
		// refresh item is shown; a fixed playlist is built directly from the resource arrays. When
		// the manager is busy, its pending result will arrive as a broadcast after onStart
		// registers the receiver, so only the refresh UI is set up here.
		if (!Audio586391_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio586391_track_types, R.array.Audio586391_track_files);

			if (playlistExpandable)
			{
				// Tell user we are updating playlist
				refreshNeeded = true;

				// Reload at most once a day unless track info is being shown
				loadPlaylist((!trackInfoShowing && !trackInfoPending) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Create playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The same key, modes and id are used by expandPlaylist, so both paths describe
				// the same playlist.
				builder.key = "Audio586391/playlist_1025188_869760_586391";
				builder = builder.fromResources(this, R.array.Audio586391_track_files,
					R.array.Audio586391_track_titles, R.array.Audio586391_track_descriptions,
					R.array.Audio586391_track_types);
				builder.loadMode = Playlist.LoadMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();

				// Build the recycler view adapter
				refreshPlaylistAdapter();
			}
		}
		else
		{
			// After recreation the restored flags are kept; on a fresh start they are computed
			// from the resources.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio586391_track_types, R.array.Audio586391_track_files);
				refreshNeeded = playlistExpandable;
			}

			if (Audio586391_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks for the colors of the toolbar theme; a later toolbar swatch can override them.
		applyThemeColors(-1);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any in-flight info task and drops the item and service references as the
		// activity goes away.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}

		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override protected void onUserLeaveHint()
	{
	}

	/**
	 * Play hands the local playlist to the service and starts it at the playlist's current index,
	 * or 0 when there is no playlist. Previous and next go to the service only when it is playing
	 * this playlist; otherwise they just move the local cursor and redraw the rows. The repeat
	 * button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}

		int id = v.getId();

		if (id == R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX",
					(playlist != null) ? playlist.currentIndex() : 0);
				intent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		}
		else if (id == R.id.prev)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getPreviousAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if (isPlayingPlaylist())
			{
				Intent intent = new Intent(audioService.getNextAction(),
					null, this, audioService.getClass());
				startService(intent);
			}
			else
			{
				if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.indicator_shuffle)
		{
			Playlist.ShuffleMode mode = getShuffleMode();

			if (mode == Playlist.ShuffleMode.SEQUENTIAL)
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
					getString(R.string.audio_shuffle_is_on));
			}
			else
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
					getString(R.string.audio_shuffle_is_off));
			}
		}
		else if (id == R.id.indicator_repeat)
		{
			Playlist.RepeatMode mode = getRepeatMode();

			switch (mode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Items that leave success false are passed on to the base class afterwards. This includes the
	 * shuffle items, which change the mode first.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean success = false;

		switch (item.getItemId())
		{
			// This screen only shows a toast for this item; it never scrolls the list.
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				success = true;
				break;
			}

			case R.id.refresh:
			{
				// The list position is saved before the expand replaces the playlist and the
				// adapter content.
				savePositionState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				success = true;
				break;
			}

			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				success = true;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}

			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					success = true;
				}

				break;
			}

			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					success = true;
				}

				break;
			}

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					success = true;
				}

				break;
			}

	        case R.id.share:
	        {
				String text = "";

				// Prefers what the service is playing: its title, unless it is the no-track
				// placeholder, plus the URI for streams. Without a service track, the text is
				// built from the local playlist's current item.
				if ((audioService != null) && audioService.hasTrack())
				{
					String name = audioService.getTrackTitle();

					if ((name != null) && (name.length() > 0) &&
						!name.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, name);
					}

					AudioItem currentItem = audioService.getCurrentItem();

					if ((currentItem != null) && currentItem.isStream())
					{
						if (text.length() > 0)
						{
							text += " ";
						}

						text += currentItem.uri;
					}
				}
				else
				{
					if ((playlist != null) && (playlist.currentIndex() != -1))
					{
						text = buildNowPlayingText(playlist.currentItem());
					}
				}

				if (text.length() == 0)
				{
					text = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(intent);

				success = true;
				break;
			}
		}

		if (!success)
		{
			// Call super menu item selected to let it take care of app defaults
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that this instance is being kept across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The keys written here must match the ones onCreate reads back. The dialog's scroll offset is
	 * captured only while the info dialog is showing, so a closed dialog does not overwrite the
	 * stored value.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

		if (trackInfoShowing && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);

			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Final step of setting a system sound. It needs mounted external storage, a valid index and a
	 * non-live item, and for ringtones also phone service; each failed check shows a toast. The
	 * item, the playlist folder and the RingtoneManager type are passed to SetRingtoneService,
	 * which does the work off this screen.
	 */
	private void setAsSound(int index, int type)
	{
		boolean externalStorageWriteable =
	        Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

		if (externalStorageWriteable)
		{
			AudioItem item = null;

			if (playlist != null)
			{
				if (playlist.isValidIndex(index))
				{
					item = playlist.itemAt(index);
				}

				if (item != null)
				{
					if (!item.source.isLive())
					{
						// If setting ringtone and no phone service abort
						if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE))
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}

						// Start intent service to handle this
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.lorlavio.tflow.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.lorlavio.tflow.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
					else
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * On return to the screen, an expandable playlist is refreshed according to the manager's
	 * status: after EXPANDED the expand runs again, and after SAVED the file is reloaded if it is
	 * more than a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio586391_PlaylistManager.getStatus(this);

			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Persists the list scroll position and playback cursor whenever the screen loses focus.
	 */
	@Override protected void onPause()
	{
		super.onPause();
		savePositionState();
		retainingInstance = false;
	}

	/**
	 * Binds AudioService and AudioCacheService, registers the four local receivers and refreshes
	 * the controls; onStop reverses each step. bindRequested stops a second bind from being issued
	 * while the first connection is still pending.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent serviceIntent = new Intent("com.lorlavio.tflow.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// bindService's result is stored, so cacheBound is true from the request onward and onStop
		// unbinds even before the connection callback.
		if (!cacheBound)
			cacheBound = bindService(new Intent("com.lorlavio.tflow.AudioCache.action.START", null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);

		if (audioCacheServiceReceiver == null) {
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, AudioCacheService.createClientFilter());
		}

		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.broadcast.STATE_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.POSITION_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.TRACK_CHANGED");
			filter.addAction("com.lorlavio.tflow.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.lorlavio.tflow.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Update player controls
		updatePlayerControls();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels the sync, unbinds both services, unregisters every receiver and drops the cached
	 * title and seek-bar views. The seek bar goes first so a pending progressUpdater tick finds no
	 * view and stops rescheduling.
	 */
	@Override protected void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Audio586391_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding is needed also when a bind was only requested, because bindService registers
		// the connection at once.
		if (serviceBound || bindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
		blinkTimer.stop();
	}

	/**
	 * -1 means the swatch has no color, in which case the controls keep their background; theme
	 * colors are still reapplied using colorBg.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int colorBg)
	{
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout musicLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (musicLayout != null)
			{
				musicLayout.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(colorBg);
	}

	/**
	 * Updates the UI elements, such as seekbar progress and current time text.
	 */
	private void updatePlayerControls()
	{
		// The seek bar is looked up again on each call because onStop nulls the field.
		progressBar = (SeekBar)findViewById(R.id.seekbar);

		if (progressBar != null)
		{
			// When no service exists or it is playing a different playlist, the controls are reset
			// to an idle state: disabled bar, zero times, the placeholder title and the play
			// button.
			if ((audioService == null) || !isPlayingPlaylist())
			{
				progressBar.setEnabled(false);
				progressBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				progressBar.setEnabled(true);

				if (audioService.hasTrack())
				{
					progressBar.setMax(audioService.getDuration());

					// The service's title replaces only an unset or placeholder status, so a
					// message such as an error shown by the receiver stays visible.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					int milliseconds = audioService.getPosition();

					String position;

					// A position of -1 means the service has none yet, so the bar shows 0 and the
					// label "0:00".
					if (milliseconds != -1)
					{
						progressBar.setProgress(milliseconds);
						position = TimeFormatter.format(milliseconds);
					}
					else
					{
						progressBar.setProgress(0);
						position = "0:00";
					}

					setCurrentTimeText(position);

					milliseconds = audioService.getDuration();

					if (milliseconds != -1)
					{
						position = TimeFormatter.format(milliseconds);
					}
					else
					{
						position = "0:00";
					}

					setTotalTimeText(position);

					// Keep updating progress while the track is playing
					if (audioService.isPlaying())
					{
						// Starts the once-a-second refresh loop; progressUpdater keeps
						// rescheduling itself while the service reports playing.
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					progressBar.setProgress(0);
				}

				progressBar.setOnSeekBarChangeListener(seekBarChangeListener);

				updatePlayPauseButtons(audioService.isPlaying());
			}
		}
	}

	// Keeps the track progress indicator changing while the track is playing
	private Runnable progressUpdater = new Runnable() { @Override public void run()
	{
		if (audioService != null)
		{
			SeekBar progress = progressBar;

			if (progress != null)
			{
				int milliseconds = audioService.getPosition();
				String position;

				if (milliseconds != -1)
				{
					progress.setProgress(milliseconds);
					position = TimeFormatter.format(milliseconds);
				}
				else
				{
					progress.setProgress(milliseconds);
					position = "0:00";
				}

				setCurrentTimeText(position);

				if (audioService.isPlaying())
				{
					progress.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	}};

	/**
	 * Apply theme colors to controls.
	 */
	private void applyThemeColors(int color)
	{
		if (color == -1)
		{
			int themeResId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
			{
				activeColor = AttrResolver.getTextColor(AttrResolver.obtainTheme(this, themeResId));
			}
		}
		else
		{
			activeColor = color;
		}

		inactiveColor = activeColor;
		int themeResId = AttrResolver.resolveResourceId(this, R.attr.toolbar_theme);

		if (themeResId != 0)
		{
			inactiveColor = AttrResolver.getSecondaryTextColor(AttrResolver.obtainTheme(this, themeResId), activeColor);
		}

		ImageView image = (ImageView)findViewById(R.id.play);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.pause);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		TextView title = (TextView)findViewById(R.id.track_title);

		if (title != null)
		{
			title.setTextColor(activeColor);
		}

		TextView time = (TextView)findViewById(R.id.time_current);

		if (time != null)
		{
			time.setTextColor(activeColor);
		}

		image = (ImageView)findViewById(R.id.prev);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.next);

		if (image != null)
		{
			image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_shuffle);

		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		image = (ImageView)findViewById(R.id.indicator_repeat);

		if (image != null)
		{
			image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		time = (TextView)findViewById(R.id.time_total);

		if (time != null)
		{
			time.setTextColor(activeColor);
		}
	}

	/**
	 * Updates play/pause button visibilities.
	 * @param isPlaying Whether a track is playing.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		// Pause is shown only while the service plays this screen's playlist; in every other case
		// play is shown, and exactly one of the two buttons is visible.
		if (isPlaying && isPlayingPlaylist())
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null)
			{
				playButton.setVisibility(View.GONE);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}

			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (playButton == null)
			{
				playButton = (ImageButton)findViewById(R.id.play);
			}

			if (playButton != null)
			{
				playButton.setVisibility(View.VISIBLE);
			}

			if (pauseButton == null)
			{
				pauseButton = (ImageButton)findViewById(R.id.pause);
			}

			if (pauseButton != null)
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The request code is the sound group id set in applySoundWithPermission. A grant completes
	 * the action for pendingTrackIndex, and a denial does nothing more. The pending fields are
	 * cleared in every case, so a request is never replayed.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
		case GROUP_RINGTONE:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			break;
		   	}

		   	case GROUP_NOTIFICATION:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			break;
		   	}

		   	case GROUP_ALARM:
			{
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			break;
		   	}

		   	default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		  	}
		}

		pendingPermissionCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Saves the list scroll position and, if present, the playlist state.
	 */
	private void savePositionState()
	{
		if (layoutManager != null)
		{
			SharedPreferences prefs;
			SharedPreferences.Editor editor;
			int firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (firstPosition == RecyclerView.NO_POSITION)
			{
				firstPosition = 0;
			}

			prefs = getPreferences(MODE_PRIVATE);

			if (prefs != null)
			{
				editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", firstPosition);

					if (playlist != null)
					{
						editor.putString(STATE_KEY, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_KEY, playlist.currentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	private boolean isPlayingPlaylist()
	{
		// The gate for most UI updates: true only when the service's playlist matches this
		// screen's playlist.
		return (audioService != null) && (playlist != null) &&
			playlist.matches(audioService.getPlaylist());
	}

	/**
	 * Sets the elapsed time of the audio track.
	 * @param text Text to set.
	 */
	private void setCurrentTimeText(String text)
	{
		// The view is looked up lazily and cached on first use.
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * Sets the total time of the audio track.
	 * @param text Text to set.
	 */
	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type)
	{
		int resId;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE: resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resId = R.string.alarm_sound; break;

			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	/**
	 * Asks the user to allow modifying system settings.
	 * @param type The sound type requested.
	 * @param index Track index.
	 */
	private void requestWriteSettings(final int type, int index)
	{
		pendingPermissionCode = type;
		pendingTrackIndex = index;
		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.lorlavio.tflow"));
	       				startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
						break;
					}

				case DialogInterface.BUTTON_NEGATIVE: default:
					{
						// Do nothing and cancel
						pendingPermissionCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override public void onCancel(DialogInterface dialog)
			{
				// Do nothing and cancel
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings()
	{
		// Before API 23 the permission is granted at install time, so the check always passes.
		if (Build.VERSION.SDK_INT >= 23)
		{
			return Settings.System.canWrite(this);
		}

		return true;
	}

	/**
	 * When the user returns from the settings screen with the grant, the flow resumes at the
	 * storage-permission step for the stored type and row; without the grant the pending target is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE)
		{
			if (canWriteSettings())
			{
				// Go ahead and set the sound
				if ((pendingPermissionCode != -1) && (pendingTrackIndex != -1))
				{
					applySoundWithPermission(pendingPermissionCode, pendingTrackIndex);
				}
			}
			else
			{
				// Do nothing and cancel and clear data
				pendingPermissionCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The same handler receives both buttons and tells them apart by the which argument;
	 * cancelHandler covers back presses and touches outside the dialog.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener handler,
		DialogInterface.OnCancelListener cancelHandler)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, handler)
			.setNegativeButton(android.R.string.cancel, handler)
			.setOnCancelListener(cancelHandler)
			.create()
			.show();
	}

	private boolean hasPhoneService()
	{
		TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as having phone service; only PHONE_TYPE_NONE, as on
		// devices without a cellular radio, returns false.
		return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Reuses a single Toast, so quick repeated toggles replace the message instead of queueing
	 * several toasts.
	 */
	private void showToast(String text)
	{
		if ((text != null) && (text.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Applies the mode to the local playlist, shuffling it when the mode is SHUFFLE, then to the
	 * service's playlist. The service's copy is shuffled only when isSameOrder reports its order
	 * differs from the local one, or when there is no local playlist. The mode is then shown on
	 * the icon, persisted and, if text is given, toasted.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		Playlist pl;

		if (this.playlist != null)
		{
			this.playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				this.playlist.shuffle();
			}
		}

		pl = null;

		if (audioService != null)
		{
			pl = audioService.getPlaylist();
		}

		if (pl != null)
		{
			pl.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (this.playlist != null)
				{
					if (!pl.isSameOrder(this.playlist))
					{
						pl.shuffle();
					}
				}
				else
				{
					pl.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	private SharedPreferences getPrefs()
	{
		// A shared preferences file for the shuffle and repeat modes, separate from the
		// per-activity preferences that hold the list position.
		return getSharedPreferences(TFLOW_ACTIVITY_KEY, MODE_PRIVATE);
	}

	/**
	 * Reads the persisted mode, defaulting to SEQUENTIAL. valueOf either returns a constant or
	 * throws on an unknown name, so the fallback chain below runs only when getPrefs returns null.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		// SEQUENTIAL shows the shuffle drawable in the inactive color, and SHUFFLE keeps the
		// current drawable but tints it with the active color.
		ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (indicator != null)
		{
    		int color;
			switch (mode)
			{
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;

				case SHUFFLE:
					color = activeColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Pushes the mode to the service and to the local playlist, updates the icon, persists it
	 * under REPEAT_MODE_KEY and toasts the text when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if ((toastText != null) && (toastText.length() > 0))
		{
			showToast(toastText);
		}
	}

	/**
	 * Works like getShuffleMode: the persisted value defaults to OFF, and the fallback chain runs
	 * only without preferences.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
		}

		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		// ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF share the repeat drawable and
		// differ in tint, active versus inactive.
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (indicator != null)
		{
    		int color;
			switch (mode)
			{
				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(AttrResolver.resolveColor(this, R.attr.colorPrimary));
					color = activeColor;
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = activeColor;
					break;

				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;

				default:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}

			indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Run after the service connects and after a playlist loads, so the indicators match the
	 * persisted modes.
	 */
	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * The intent carries only the file name, so the playlist itself is handed to the manager
	 * through its static current-playlist slot before the service starts.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.lorlavio.tflow.Audio586391.PlaylistManager.action.SAVE", null, this, Audio586391_PlaylistManager.class);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Audio586391_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Stops refresh progress animation.
	 */
    private void stopRefreshAnimation()
	{
		// Collapsing the action view stops the spinner; clearing the flag stops
		// onCreateOptionsMenu from restarting it.
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Seeds the manager with an empty playlist that carries the key, modes and id, then passes the
	 * resource array ids so the manager builds the items itself and saves the result. The
	 * application context is used for the intent; the outcome comes back as a PLAYLIST_EXPANDED or
	 * ERROR broadcast.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.lorlavio.tflow.Audio586391.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio586391_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.key = "Audio586391/playlist_1025188_869760_586391";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Audio586391_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILES_RES_ID", R.array.Audio586391_track_files);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio586391_track_titles);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio586391_track_descriptions);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio586391_track_types);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.lorlavio.tflow.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void setTrackTitle(String name)
	{
		// statusText is kept separately from the view because it is saved in the instance state
		// and compared against the placeholder elsewhere.
		statusText = name;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(name);
		}
	}

	/**
	 * Starts blinking the elapsed time.
	 */
	private void startBlink()
	{
		if (blinkTimer != null)
		{
			blinkTimer.start();
		}
	}

	/**
	 * Stops blinking the elapsed time and leaves it visible.
	 */
	private void stopBlink()
	{
		// Without a current-time view the timer keeps running, because the label cannot be
		// restored to visible.
		if ((blinkTimer != null) && (currentTimeView != null))
		{
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetProgress()
	{
		// Shares the lazy lookup with updatePlayerControls, because onStop nulls the field.
		if (progressBar == null)
		{
			progressBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (progressBar != null)
		{
			progressBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}

	/**
	 * Resolves the stored path through the cache service and tests whether that file exists; false
	 * when the service is unbound or the path is null or empty.
	 */
	private boolean isCacheFilePresent(String path)
	{
		AudioCacheService service = cacheService;
		return (service != null) && (path != null) && (path.length() > 0) &&
			new File(service.getPath(path)).exists();
	}

	/**
	 * Brings the given playlist in line with the service's playlist and hands it to the service.
	 */
	private void syncPlaylistWithService(Playlist pl)
	{
		// Without a service or a playlist nothing happens.
		if ((audioService != null) && (pl != null))
		{
			Playlist oldPlaylist = audioService.getPlaylist();

			if (oldPlaylist != null)
			{
				Playlist.logState();

				// When the service's playlist is not the same as this screen's current one, pl is
				// accepted only if it matches; otherwise the method returns and the service keeps
				// its old playlist.
				if (!oldPlaylist.isSame((Object)playlist))
				{
					if (!oldPlaylist.matches(pl))
					{
						return;
					}

					int index = oldPlaylist.currentIndex();

					// The old index is reused only if it still points at the service's current
					// item. Otherwise the item is searched for in pl, first by item and then by
					// URI, so an item that moved from index 3 to 5 is found at 5. The cursor is
					// left alone if no valid index results.
					if ((index == -1) || !AudioItem.areSame(oldPlaylist.itemAt(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();

						if (item != null)
						{
							index = pl.indexOf(item);

							if (index == -1)
							{
								index = pl.indexOfUri(item.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (pl.isValidIndex(index))
					{
						pl.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, so rows and controls
				// show what is really playing.
				pl.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(pl);
			audioService.startIndex = 0;
		}
	}

	/**
	 * The adapter is created on first use and only has its playlist swapped afterwards, which
	 * keeps listeners and layout. A cache sync starts and the list scrolls back to the saved row.
	 * Auto-play then starts the requested track, or track 0 when startPending is set, but only if
	 * the service is stopped or is paused on another playlist, so a paused track of this playlist
	 * is never replaced.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio586391));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();

		SharedPreferences prefs;

		prefs = getPreferences(MODE_PRIVATE);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if ((playlist != null) && (audioService != null))
		{
			if (autoPlayIndex >= 0)
			{
				boolean attached = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !attached))
				{
					playTrack(autoPlayIndex);
				}

				// The requested index is consumed even when it was not played, so it never fires
				// twice.
				autoPlayIndex = -1;
			}
            else
			{
				if (!startPending)
				{
					return;
				}

				boolean attached = playlist.matches(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && !attached))
				{
					playTrack(0);
				}
			}

			startPending = false;
		}
	}

	/**
	 * Starts refresh progress animation, or remembers to start it once the menu item exists.
	 */
	private void startRefreshAnimation()
	{
		// Before onCreateOptionsMenu has supplied the refresh item, the request is only remembered
		// in refreshAnimating; once the item exists the flag is cleared.
		boolean needRefresh = false;

		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else
		{
			needRefresh = true;
		}

		refreshAnimating = needRefresh;
	}

	/**
	 * Handles the service's local broadcasts, but only while it plays this screen's playlist, so
	 * another playlist's events never change these controls. After any state change, the rows are
	 * redrawn so each row's state indicator follows.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.lorlavio.tflow.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.lorlavio.tflow.extra.STATE");
				intent.getIntExtra("com.lorlavio.tflow.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or names an unknown state.
				switch (AudioService.PlaybackState.valueOf(stateName))
				{
		            case Preparing:
					{
						if (audioService != null)
		            	{
							// Preparing shows the pause button and a zeroed position right away,
							// before playback starts.
							setTrackTitle(audioService.getTrackTitle());
		               	}

						updatePlayPauseButtons(true);
						stopBlink();

						if (progressBar != null)
						{
							progressBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						break;
					}

					case Stopped:
					{
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlink();

						// A stopped player clears any real title but leaves the no-track
						// placeholder in place.
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}

						break;
					}

					case Playing:
					{
						// Playing does a full refresh, which also restarts the once-a-second
						// progress loop.
						updatePlayerControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					}

					case Paused:
					{
						updatePlayPauseButtons(false);
						// Paused blinks the elapsed time until playing or stopping calls
						// stopBlink.
						startBlink();
						break;
					}

					default:
						break;
				}

				RecyclerView.Adapter adapter = playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.lorlavio.tflow.broadcast.POSITION_CHANGED".equals(action))
			{
				if (progressBar != null)
				{
					int position = intent.getIntExtra("com.lorlavio.tflow.extra.SEEK_POSITION", 0);
					progressBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.lorlavio.tflow.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.lorlavio.tflow.extra.NOW_PLAYING_TEXT");

				// An empty text shows the placeholder; while the player is stopped, a
				// non-placeholder status is replaced by an empty title.
				if ((title == null) || (title.length() == 0))
				{
					title = getString(R.string.no_track);
				}
				else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
				{
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						title = "";
					}
				}

				setTrackTitle(title);
			}
			else if ("com.lorlavio.tflow.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.lorlavio.tflow.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Registered in onStart for the ringtone service's success and error actions.
			if (!"com.lorlavio.tflow.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.lorlavio.tflow.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(Context context, Intent intent)
		{
			// A download started, ended or went away: the rows show it, and a sync brings the
			// records in line with the files.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
			startCacheSync();
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED adopt the manager's playlist, reapply
	 * the persisted modes, reconcile it with the service and rebuild the rows. NOT_LOADED falls
	 * back to expanding from resources. An ERROR carrying ERROR_EXPANDING stops the refresh
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the local playlist is replaced: the service counts as attached
				// when it has no playlist or still holds this screen's previous one.
				boolean attached = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio586391_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();
					// A loaded playlist is saved back straight away.
					savePlaylist();

					// Update the service directly so changes made to the playlist are not lost
					if (attached)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updatePlayerControls();

					// Restarts the paused-time blink, because updatePlayerControls stopped any
					// blink it found.
					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean attached = (audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().matches(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist pl = Audio586391_PlaylistManager.getCurrentPlaylist();

				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Unlike the loaded branch this one does not save, because the expand request
					// asked the manager to save after expanding.
					syncPlaylistWithService(playlist);
					refreshPlaylistAdapter();
					updateModeIcons();

					if (attached)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				stopRefreshAnimation();
			}
			else if (!"com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.lorlavio.tflow.Audio586391.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.lorlavio.tflow.PlaylistManager.extra.STATUS");

				if (statusText != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);

					// Only an expand failure changes anything, by stopping the spinner; other
					// error statuses are ignored.
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Moves the local cursor to the position, then sends the service a PLAY intent with the
	 * playlist and index. It needs both an adapter item at the position and a service. When the
	 * service is not bound yet, the same intent is used to bind, and the controls refresh in
	 * onServiceConnected instead of here.
	 */
	private void playTrack(int position)
	{
		AudioItem item = null;

		if (playlist != null)
		{
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

		if (adapter != null)
		{
			item = (AudioItem)adapter.getItem(position);
		}

		if ((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.lorlavio.tflow.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulled so the next title update looks the view up again.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			updatePlayerControls();
		}
	}

	/**
	 * On connect, the service is read from the binder, the controls are refreshed, and the
	 * playlists are reconciled: a non-empty service playlist that matches replaces the local one,
	 * including in the adapter, and otherwise the service is given the local one. Any auto-play
	 * request or startPending then runs, and the mode icons are updated.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// serviceRef.get() can yield null, so the later blocks check audioService again before
			// using it.
			audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
			serviceBound = true;
			updatePlayerControls();

			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
				{
					// Adopt the service's copy if it is the same playlist
					if (playlist.matches(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);
						PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
						startCacheSync();
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoPlay(false);
				}

				if (autoPlayIndex >= 0)
				{
					playTrack(autoPlayIndex);
					autoPlayIndex = -1;
					startPending = false;
				}
				else if (startPending)
				{
					playTrack(0);
					startPending = false;
				}
			}

			updateModeIcons();
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			// Only the bound flag is cleared; the service reference stays until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// Points the cache service at its record files and starts a sync so the rows show cached,
		// pinned and playing states.
		@Override public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Audio586391_cache.dat");
			startCacheSync();
		}

		@Override public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			busyIndicator = null;
		}
	};

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** Brings the rows' cache records in line with the files and the player, off the main thread. */
	private void startCacheSync() {
		// cancel(true) also interrupts the running task, so the new run is the only one that can
		// refresh the rows.
		if (cacheSyncTask != null)
			cacheSyncTask.cancel(true);
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * Runs the reconciliation on a background thread, reading the owner's playlist and services
	 * directly, so owner must be set before execute. It returns whether any cache record changed,
	 * and onPostExecute redraws the rows only in that case.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio586391 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			boolean found = false;
			AudioCacheService cacheService = owner.cacheService;
			AudioService audioService = owner.audioService;

			if ((owner.playlist != null) && (cacheService != null))
			{
				int count;
				String url;
				int i;
				CacheItem item;
				// Network state is read once per run and applied to every row.
				boolean cacheUsable = NetworkState.canUseCache();
				boolean isWifi = NetworkState.isWifi();

				if (audioService != null)
				{
				    // When the service plays another playlist, current is AudioItem.empty(), and
				    // the playback-state marking below needs isOurs as well, so no row is marked
				    // as playing.
				    boolean isOurs = owner.playlist.matches(audioService.getPlaylist());
					AudioItem current = isOurs ? audioService.getCurrentItem() : AudioItem.empty();
					AudioItem item2;

					count = owner.playlist.size();

					for (i = 0; (i < count) && !isCancelled(); ++i)
					{
						item2 = owner.playlist.itemAt(i);

						if (item2 != null)
						{
							url = item2.uri;
							boolean isCurrent = item2.matches(current);

							if (cacheService.isTracked(url))
							{
								item = cacheService.getItem(url);

								// A pinned entry stays pinned only while the cache can be used
								// and its cached file still exists. Otherwise the pin is dropped.
								if (item.pinned)
								{
									// Check if cached file still present
									if (!(cacheUsable && owner.isCacheFilePresent(item.path)))
									{
										cacheService.setItemFlag(url, false);
										found = true;
									}
								}
								else if (item.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (cacheUsable && owner.isCacheFilePresent(item.path))
									{
										cacheService.setItemFlag(url, true);
									}
									else
									{
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}

									found = true;
								}

								CacheItem.CacheState state = item.state;

								// On Wi-Fi, records waiting in QUEUED are queued again, provided
								// the item is downloadable and not live.
								if (isWifi && (state == CacheItem.CacheState.QUEUED))
								{
									if (item2.isDownloadable() && !item2.source.isLive())
									{
										cacheService.queueDownload(item2.uri);
									}
								}
								// Else check if no longer playing
								else if (((state == CacheItem.CacheState.PLAYING) ||
									(state == CacheItem.CacheState.STREAMING)) && (!isOurs || !isCurrent))
								{
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									found = true;
								}
							}

							// Mark the current track with the player's state
							if (isOurs && isCurrent)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
									}
									else
									{
										cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
									}

									found = true;
								}
								else if (audioService.isPaused())
								{
									cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
									found = true;
								}
							}
						}
					}
				}
				else
				{
					count = owner.playlist.size();

					for (i = 0; (i < count) && !isCancelled(); ++i)
					{
						AudioItem item2 = owner.playlist.itemAt(i);

						if (item2 != null)
						{
							url = item2.uri;

							if (cacheService.isTracked(url))
							{
								item = cacheService.getItem(url);

								if (item.pinned)
								{
									if (cacheUsable && owner.isCacheFilePresent(item.path))
									{
										continue;
									}

									cacheService.setItemFlag(url, false);
								}
								else
								{
									if (item.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}

									if (cacheUsable && owner.isCacheFilePresent(item.path))
									{
										cacheService.setItemFlag(url, true);
									}
									else
									{
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}

								found = true;
							}
						}
					}
				}
			}

			return new Boolean(found);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean result = (Boolean)object;

			// A cancelled run changes no rows, because a newer sync has replaced it.
			if (!isCancelled() && result && (owner.playlistView != null))
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * The file the playlist manager loads, saves and expands into.
	 */
	private static final String PLAYLIST_FILENAME = "Audio586391_playlist.json";

	/**
	 * Context-menu group ids. Ringtone, notification and alarm (1 to 3) are also reused as
	 * permission request codes, so they must stay distinct from codes meant for the base class's
	 * default branch.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_PLAY_LATER = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_PLAY = 14;
	private static final int GROUP_PLAY_UNCACHED = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_ZERO_POSITION = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Name of the shared preferences file that holds the shuffle and repeat modes.
	 */
	private static final String TFLOW_ACTIVITY_KEY = "com.lorlavio.tflow.AudioActivity";
	/**
	 * Keys in the activity's own preferences, written by savePositionState.
	 */
	private static final String STATE_KEY = "playerState";
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

	/**
	 * Request code for the system write-settings screen, checked in onActivityResult.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * serviceBound becomes true in onServiceConnected, while bindRequested is true from
	 * bindService until onStop; together they prevent double binding and decide whether onStop
	 * must unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private AudioCacheApi busyIndicator;
	private boolean cacheBound;

	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar progressBar;
	private TextView currentTimeView;
	private MenuItem refreshItem;
	private Playlist playlist;

	private View trackInfoView;
	/**
	 * Saved scroll offset of the info dialog, restored by onPrepareDialog after layout.
	 */
	int trackInfoScrollY;

	/**
	 * Texts of the info dialog, kept in fields so they survive recreation through the instance
	 * state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, and the running fetch; the item is saved so a recreated
	 * screen restarts the fetch.
	 */
	AudioItem pendingItem;
	TrackInfoTask pendingTask;

	private TextView totalTimeView;

	protected RecyclerView playlistView;

	protected LinearLayoutManager layoutManager;
	/**
	 * playlistExpandable marks a playlist the manager builds. refreshNeeded keeps the refresh menu
	 * item, and refreshAnimating remembers a spinner requested before that item existed.
	 */
	private boolean playlistExpandable;
	private boolean refreshNeeded;
	private boolean refreshAnimating;

	/**
	 * Cleared in onCreate; when true, the first service connection or adapter refresh starts track
	 * 0.
	 */
	private boolean startPending;

	private boolean retainingInstance;

	/**
	 * Sound group and row waiting for a permission or settings result; -1 means nothing is
	 * pending.
	 */
	private int pendingPermissionCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;
	private TextView trackTitleView;

	/**
	 * Text currently shown as the track title, compared against the no-track placeholder to decide
	 * whether it may be overwritten.
	 */
	private String statusText;
	private Toast toast = null;
	/**
	 * Starting colors, replaced by applyThemeColors in onCreate and again when a toolbar swatch
	 * arrives.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * -1 until onCreate resolves the app's accent color.
	 */
	int accentColor = -1;

	/**
	 * Compared with item URIs by isNewHtml and saved across recreation; volatile so a write from
	 * another thread is visible to the main thread.
	 */
	volatile String lastBadHtml;

	/**
	 * True while the info dialog is open; saved so the dialog's contents are refilled after
	 * recreation.
	 */
	boolean trackInfoShowing;

	/**
	 * Switches that decide which entries the track context menu and the options menu show.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;

	/**
	 * Created with the thread that constructs the activity, so posted runnables run on that
	 * thread.
	 */
	private final Handler uiHandler = new Handler();
	private int autoPlayIndex = -1;

	/**
	 * Screen rotation captured in onCreate.
	 */
	private int displayRotation = -1;

	// Toggles the elapsed time visibility while paused
	private BlinkController blinkTimer = new BlinkController(new Runnable()
	{
		// Each run flips the label between visible and invisible; stopBlink stops the timer and
		// leaves the label visible.
		@Override public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
}
