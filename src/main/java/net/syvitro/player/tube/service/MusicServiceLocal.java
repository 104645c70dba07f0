/*
 * Runs playback as an Android service that owns one MusicPlayer, a playlist and a current song;
 * in-process clients reach it through LocalBinder to set the playlist, song, shuffle and repeat
 * mode and to call play, pause, next and previous. Each state change the player reports calls back
 * into updateNotification, broadcastStateChange and updateRemoteControl, so the foreground
 * notification, listening screens and lock-screen controls follow the player. Track changes go
 * through findSongIndex, which finds the current song in the playlist by value. Media-key
 * commands, notification buttons, a sleep-timer alarm and audio-focus changes all end in the same
 * public methods.
 */
package net.syvitro.player.tube.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Random;

import net.syvitro.player.tube.MainActivity;
import net.syvitro.player.tube.R;
import net.syvitro.player.tube.ads.BitmapUtils;
import net.syvitro.player.tube.model.Song;

public class MusicServiceLocal extends Service {

  private IBinder binder;

  /**
   * Set by setPlaylist; playNext, playPrevious and handleCompletion index into it, so it must be
   * set before any of them runs.
   */
  private List<Song> playlist;
  private String sourceName;
  private Song currentSong;

  /**
   * Only stored and returned by setPosition and getPosition; no playback logic here reads it.
   */
  private int position;
  private boolean shuffle;
  /**
   * Starts null; handleCompletion turns null into REPEAT_NONE, while playNext and playPrevious
   * simply fail their REPEAT_ALL test.
   */
  private RepeatMode repeatMode;
  private MusicPlayer mediaPlayer;
  private Random random;

  // Notification.
  private Notification notification;
  private NotificationActionReceiver notificationReceiver;
  /**
   * True once buildNotification has run; stopPlayback clears it so the next reported state builds
   * a fresh notification.
   */
  private boolean notificationShown = false;

  // Alarms and Timers.
  private long sleepTimerMillis;
  /**
   * Non-null exactly while the sleep-timer receiver is registered; cancelSleepTimer uses this to
   * decide whether there is an alarm and receiver to remove.
   */
  private SleepTimerReceiver timerReceiver;
  private AlarmManager alarmManager;


  // Audio focus and remote control.
  private AudioManager audioManager;
  /**
   * Changed only by audioFocusListener, so it stays null until the first focus change arrives, and
   * play and playCurrent keep requesting focus until a gain is recorded.
   */
  private AudioFocusState audioFocusState;
  /**
   * Set only when a transient loss paused running playback, so the following gain resumes just
   * that case.
   */
  private boolean pausedByFocusLoss = false;
  private RemoteControlClient remoteControlClient; // For API 14+.
  private RemoteControlCompat remoteControlCompat; // For API lower than 14.

  @Override
  public IBinder onBind(Intent intent) {

    // stopPlayback releases and drops the player, so a later bind recreates it here.
    if (mediaPlayer == null) {
      mediaPlayer = new MusicPlayer(this);
    }

    return binder;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    binder = new LocalBinder();
    mediaPlayer = new MusicPlayer(MusicServiceLocal.this);
    // Registered here and unregistered in onDestroy, so notification taps reach the service for
    // its whole life.
    registerNotificationReceiver();
    // Init the random number generator.
    random = new Random();
    // Register for media button.
    initMediaButton();
  }

  @Override
  public void onDestroy() {
    if (mediaPlayer != null) {
      // Releasing reports RELEASE, which updateNotification ignores, so no notification is posted
      // again while the service shuts down.
      mediaPlayer.release();
      mediaPlayer = null;
    }
    unregisterReceiver(notificationReceiver);
    cancelSleepTimer();
    stopForeground(true);

    // Give up audio focus.
    audioManager.abandonAudioFocus(audioFocusListener);

    // Only one of the two remote-control objects exists, chosen by the same API check in
    // initMediaButton.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      audioManager.unregisterRemoteControlClient(remoteControlClient);
    }
    audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(),
        MediaButtonIntentReceiver.class.getName()));
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    // With START_STICKY the system may restart the service with a null intent, which has to be
    // skipped.
    if (intent != null) {
      String action = intent.getAction();
      if ("ACTION_MEDIA_KEY_EVENT_ALM".equals(action)) {
        MediaKeyCommand cmdKeyEvent = (MediaKeyCommand) intent.getSerializableExtra("MEDIA_KEY_EVENT_ALM");

        // The extra is a MediaKeyCommand enum sent as a Serializable; each command maps onto the
        // same method that notification and binder clients call.
        switch (cmdKeyEvent) {
          case CMDNEXT:
            playNext();
            break;

          case CMDPREVIOUS:
            playPrevious();
            break;

          case CMDPLAY:
            playCurrent();
            break;

          case CMDPAUSE:
            pause();
            break;

          case CMDSTOP:
            stop();
            break;

          case CMDTOGGLEPAUSE:
            togglePlayPause();
            break;

          default:
            break;
        }
      }
    }

    // START_STICKY asks the system to recreate the service after it is killed, without
    // redelivering the last intent.
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    // Returning false means onRebind is not called when clients bind again.
    return false;
  }

  /**
   * Find the index of a given song in the given playlist.
   *
   * @param song
   * @param songs
   * @return the index, or -1 when the song is not in the list
   */
  private int findSongIndex(Song song, List<Song> songs) {

    // Stays -1 when no entry matches. A match needs title, artist and path all equal, and the
    // first such entry wins: with songs A, B, B the index for B is 1.
    int index = -1;

    for (int i = 0; i < songs.size(); i++) {

      Song current = songs.get(i);

      String strTitle = song.getTitle();
      String strCurrTitle = current.getTitle();

      String strArtist = song.getArtist();
      String strCurrArtist = current.getArtist();

      String strPath = song.getPath();
      String strCurrPath = current.getPath();

      if (strTitle.equals(strCurrTitle) && strArtist.equals(strCurrArtist) &&
          strPath.equals(strCurrPath)) {
        index = i;
        break;
      }
    }

    return index;
  }

  /**
   * Writes artwork, title and artist into the given views. Artwork bytes are decoded at the
   * thumbnail dimension, and the default song image is used when there are no bytes or decoding
   * returns null.
   */
  private void updateNotificationViews(Song currentSong, RemoteViews remoteViews) {

    // Set album art in the notification.
    byte[] imageData = currentSong.getArtwork();
    if (imageData != null) {
      int dimensionImageSize = (int) getResources().getDimension(R.dimen.dp_thumbnail_image_size);
      Bitmap bitmap = BitmapUtils.decodeSampledBitmap(imageData, dimensionImageSize, dimensionImageSize);
      if (bitmap != null) {
        remoteViews.setImageViewBitmap(R.id.app_icon, bitmap);
      } else {
        remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
      }

    } else {
      remoteViews.setImageViewResource(R.id.app_icon, R.drawable.ic_img_song_default);
    }

    remoteViews.setTextViewText(R.id.notify_song_name, currentSong.getTitle());
    remoteViews.setTextViewText(R.id.notify_artist, currentSong.getArtist());
  }

  /**
   * Mirrors the player state on the lock-screen client: states without sound show as paused, while
   * PREPARING and STARTED show as playing and refresh title, artist and duration. PREPARED, ERROR
   * and RELEASE leave the client unchanged.
   */
  private void updateRemoteClient(PlayerState playerState) {

    switch (playerState) {
      case IDLE:
      case INITIALIZED:
      case PAUSED:
      case STOPPED:
      case COMPLETED:
        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        break;

      case PREPARING:
      case STARTED:
        remoteControlClient.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        // Passing true clears the earlier metadata before the new values are applied; getDuration
        // gives 0 while PREPARING, so the duration can be 0 at that point.
        RemoteControlClient.MetadataEditor editor = remoteControlClient.editMetadata(true);

        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist());
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
        editor.apply();

        break;

      default:
        break;
    }

  }

  /**
   * Same mapping as updateRemoteClient, applied to the compatibility object used below API 14.
   */
  private void updateLegacyRemoteControl(PlayerState playerState) {

    switch (playerState) {
      case IDLE:
      case INITIALIZED:
      case PAUSED:
      case STOPPED:
      case COMPLETED:
        remoteControlCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
        break;

      case PREPARING:
      case STARTED:
        remoteControlCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        RemoteControlCompat.MetadataEditor editor = remoteControlCompat.editMetadata(true);

        editor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, currentSong.getTitle());
        editor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, currentSong.getArtist());
        editor.putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, getDuration());
        editor.apply();

        break;

      default:
        break;
    }

  }

  /**
   * The filter lists the same action strings that buildNotification's button intents broadcast, so
   * button taps reach NotificationActionReceiver.
   */
  private void registerNotificationReceiver() {

    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction(NotificationAction.ACTION_CLOSE.name);
    intentFilter.addAction(NotificationAction.ACTION_PLAY_PAUSE.name);
    intentFilter.addAction(NotificationAction.ACTION_NEXT.name);
    intentFilter.addAction(NotificationAction.ACTION_PREVIOUS.name);

    notificationReceiver = new NotificationActionReceiver(this);
    registerReceiver(notificationReceiver, intentFilter);
  }

  private void buildNotification() {

    RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.notification_remoteview);

    Intent intent = new Intent(NotificationAction.ACTION_PLAY_PAUSE.name);
    // All four broadcasts use request code 0; they stay distinct because their actions differ, and
    // FLAG_UPDATE_CURRENT reuses the existing one for the same action.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(MusicServiceLocal.this,
        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    remoteViews.setOnClickPendingIntent(R.id.notify_btn_play, pendingIntent);

    intent = new Intent(NotificationAction.ACTION_PREVIOUS.name);
    pendingIntent = PendingIntent.getBroadcast(MusicServiceLocal.this,
        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    remoteViews.setOnClickPendingIntent(R.id.notify_btn_prev, pendingIntent);

    intent = new Intent(NotificationAction.ACTION_NEXT.name);
    pendingIntent = PendingIntent.getBroadcast(MusicServiceLocal.this,
        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    remoteViews.setOnClickPendingIntent(R.id.notify_btn_next, pendingIntent);

    intent = new Intent(NotificationAction.ACTION_CLOSE.name);
    pendingIntent = PendingIntent.getBroadcast(MusicServiceLocal.this,
        0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    remoteViews.setOnClickPendingIntent(R.id.notif_btn_close_notif, pendingIntent);

    // Create the main activity intent.
    intent = new Intent(getApplicationContext(), MainActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
        Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a new one
    // when the notification body is tapped.
    pendingIntent = PendingIntent.getActivity(getApplicationContext(), 99, intent, PendingIntent.FLAG_UPDATE_CURRENT);

    // Build notification.
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      mBuilder.setSmallIcon(R.mipmap.app_icon_small_transparent);
    } else {
      mBuilder.setSmallIcon(R.mipmap.app_icon_small);
    }

    mBuilder.setContentIntent(pendingIntent);


    // Needs currentSong to be set; the ongoing flag keeps the notification from being swiped away.
    mBuilder.setTicker(currentSong.getTitle())
        .setOngoing(true)
        .setContent(remoteViews)
        .setContentTitle(currentSong.getTitle())
        .setShowWhen(false)
        .setContentText(currentSong.getArtist());
    // The built notification is kept so updateNotification can change its contentView and post it
    // again.
    notification = mBuilder.build();

    // Make sure the notification reflects the current song.
    updateNotificationViews(currentSong, remoteViews);
  }

  /**
   * Sets audioManager, which playCurrent, play and onDestroy depend on, and prepares the
   * lock-screen controls for this API level.
   */
  private void initMediaButton() {

    // Register the media button receiver.
    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    ComponentName mediaButtonComponentName = new ComponentName(getPackageName(),
        MediaButtonIntentReceiver.class.getName());
    audioManager.registerMediaButtonEventReceiver(mediaButtonComponentName);

    // Create and register the remote control client.

    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
    mediaButtonIntent.setComponent(mediaButtonComponentName);
    // Remote-control button presses are delivered as ACTION_MEDIA_BUTTON broadcasts to the same
    // receiver component registered above.
    PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0,
        mediaButtonIntent, 0);

    // RemoteControlClient exists from API 14; older devices get RemoteControlCompat, which is not
    // registered with the AudioManager here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      remoteControlClient = new RemoteControlClient(mediaPendingIntent);
      audioManager.registerRemoteControlClient(remoteControlClient);
      remoteControlClient.setTransportControlFlags(
          RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
              RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
              RemoteControlClient.FLAG_KEY_MEDIA_STOP);
    } else {
      remoteControlCompat = new RemoteControlCompat(mediaPendingIntent);
      remoteControlCompat.setTransportControlFlags(
          RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
              RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
              RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
              RemoteControlClient.FLAG_KEY_MEDIA_STOP);
    }

  }


  /**
   * Lets clients in the same process reach the service object directly and call its public
   * methods.
   */
  public class LocalBinder extends Binder {
    public MusicServiceLocal getService() {
      return MusicServiceLocal.this;
    }
  }

  /**
   * Loads currentSong from its path with a synchronous prepare, which reports PREPARED through
   * MusicPlayer.
   */
  public void playCurrent() {

    // Request audio focus for playback.
    if (audioFocusState != AudioFocusState.AUDIOFOCUS_GAIN) {
      audioManager.requestAudioFocus(audioFocusListener,
          AudioManager.STREAM_MUSIC,
          AudioManager.AUDIOFOCUS_GAIN);
    }

    if (mediaPlayer == null) {
      mediaPlayer = new MusicPlayer(MusicServiceLocal.this);
    } else {
      // A reused player must be reset first, because MediaPlayer accepts setDataSource only in the
      // idle state.
      mediaPlayer.reset();
    }

    try {
      String path = currentSong.getPath();
      File file = new File(path);
      // A missing file leaves the player reset with nothing loaded and only shows a short centered
      // message.
      if (file.exists()) {
        mediaPlayer.setDataSource(path);
        mediaPlayer.prepare();
      } else {
        Toast toast = Toast.makeText(MusicServiceLocal.this, R.string.msg_song_not_exist, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
      }
    } catch (Exception exObj) {
      // Any loading failure is printed and swallowed; callers get no exception.
      exObj.printStackTrace();
    }
  }

  /**
   * Moves currentSong one step and plays it. In shuffle mode repeat mode is ignored and a random
   * different song is chosen; otherwise the end of the list wraps to the first song only under
   * REPEAT_ALL.
   */
  public void playNext() {

    int index = findSongIndex(currentSong, playlist);

    if (shuffle) {

      // The retry loop needs at least two songs to find a different index; with one song that song
      // is replayed.
      if (playlist.size() > 1) {
        // currentSong does not change inside the loop, so it keeps drawing until the index differs
        // from the current one. Example: four songs, current at 2, draws of 2 then 0 end with
        // index 0.
        while (index == findSongIndex(currentSong, playlist)) {
          index = random.nextInt(this.playlist.size());
        }
      }

      currentSong = playlist.get(index);
      playCurrent();
    } else if (++index < this.playlist.size()) {
      currentSong = playlist.get(index);
      playCurrent();
    } else if (repeatMode == RepeatMode.REPEAT_ALL) {
      // Example: three songs with the current at index 2 give 3 above, which fails the size test,
      // so REPEAT_ALL wraps to index 0.
      currentSong = playlist.get(0);
      playCurrent();
    } else {
      // currentSong and playback are left unchanged; only a message is shown.
      Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_last_song, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }

  }

  /**
   * Mirror of playNext stepping backwards; shuffle also picks a random different song here.
   */
  public void playPrevious() {

    int index = findSongIndex(currentSong, playlist);

    if (shuffle) {

      if (playlist.size() > 1) {
        while (index == findSongIndex(currentSong, playlist)) {
          index = random.nextInt(this.playlist.size());
        }
      }

      currentSong = playlist.get(index);
      playCurrent();

    } else if (--index >= 0) {
      currentSong = playlist.get(index);
      playCurrent();
    } else if (this.repeatMode == RepeatMode.REPEAT_ALL) {
      // Example: the current at index 0 gives -1 above, so REPEAT_ALL wraps to the last index,
      // size minus one.
      currentSong = playlist.get(playlist.size() - 1);
      playCurrent();
    } else {
      Toast toast = Toast.makeText(getApplicationContext(), R.string.msg_first_song, Toast.LENGTH_SHORT);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }

  }

  /**
   * Called from MusicPlayer's completion callback to choose what follows a finished track.
   */
  public void handleCompletion() {

    int index = findSongIndex(currentSong, playlist);

    // A switch cannot take null, so an unset mode is treated as REPEAT_NONE before the switch
    // below.
    if (repeatMode == null) {
      repeatMode = RepeatMode.REPEAT_NONE;
    }

    if (shuffle) {

      // In shuffle mode REPEAT_CURRENT still replays the same song; any other mode draws a random
      // different song.
      if (repeatMode == RepeatMode.REPEAT_CURRENT) {
        playCurrent();
      } else {

        if (playlist.size() > 1) {
          while (index == findSongIndex(currentSong, playlist)) {
            index = random.nextInt(this.playlist.size());
          }
        }

        currentSong = playlist.get(index);
        playCurrent();
      }

    } else {

      switch (repeatMode) {
        case REPEAT_NONE:

          // On the last song nothing is started, so playback ends there. Example: three songs,
          // index 2 fails 2 < 2.
          if (index < this.playlist.size() - 1) {
            playNext();
          }

          break;
        case REPEAT_ALL:

          // Before the end playNext does the step; at the end the list restarts at index 0
          // directly.
          if (index < this.playlist.size() - 1) {
            playNext();
          } else {
            currentSong = playlist.get(0);
            playCurrent();
          }

          break;
        case REPEAT_CURRENT:
          playCurrent();
          break;
      }

    }
  }

  /**
   * Runs for the notification's close button: it drops the foreground notification and frees the
   * player, so state checks report RELEASE until a play call creates a new one.
   */
  public void stopPlayback() {

    cancelSleepTimer();
    stopForeground(true);
    // Cleared so the next reported state rebuilds and reposts the notification.
    notificationShown = false;

    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
  }

  /**
   * STARTED pauses, PAUSED and COMPLETED resume the loaded track, and INITIALIZED and STOPPED
   * reload through playCurrent, since a stopped MediaPlayer must be prepared again. IDLE,
   * PREPARING, PREPARED, ERROR and RELEASE are ignored.
   */
  public void togglePlayPause() {
    PlayerState playerState = getPlayerState();
    switch (playerState) {
      case STARTED:
        pause();
        break;
      case PAUSED:
      case COMPLETED:
        play();
        break;
      case INITIALIZED:
      case STOPPED:
        playCurrent();
        break;
    }
  }

  /**
   * Broadcast after notification-driven track changes so open screens can refresh the current
   * song.
   */
  public void notifyTrackChanged() {
    Intent intent = new Intent("ACTION_NEXT_PREV_FROM_SERVICE_ALM");
    sendBroadcast(intent);
  }

  /**
   * Zero cancels the timer. Any other value goes to AlarmManager.set with ELAPSED_REALTIME_WAKEUP,
   * so it must be an absolute time on the since-boot clock, not a delay.
   */
  public void setSleepTimer(long milliSeconds) {

    // Save timer milliseconds.
    sleepTimerMillis = milliSeconds;

    if (sleepTimerMillis == 0) {
      cancelSleepTimer();
    } else {

      // The receiver is registered once and kept until cancelSleepTimer unregisters it.
      if (timerReceiver == null) {
        IntentFilter receiverFilter = new IntentFilter();
        receiverFilter.addAction("ACTION_SET_TIMER_ALM");
        timerReceiver = new SleepTimerReceiver();
        timerReceiver.setService(MusicServiceLocal.this);
        registerReceiver(timerReceiver, receiverFilter);
      }

      Intent alarmIntent = new Intent();
      alarmIntent.setAction("ACTION_SET_TIMER_ALM");
      // The same action and request code with FLAG_UPDATE_CURRENT yield the existing
      // PendingIntent, and setting an alarm for it replaces the earlier alarm.
      PendingIntent timerIntent = PendingIntent.getBroadcast(this, 0,
          alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
      alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
          sleepTimerMillis, timerIntent);
    }

  }

  public long getSleepTimer() {
    return sleepTimerMillis;
  }

  /**
   * Resets the stored time to 0 in all cases, but the alarm is only cancelled while a receiver is
   * registered.
   */
  public void cancelSleepTimer() {

    sleepTimerMillis = 0;

    if (timerReceiver != null) {

      //Cancel the pending sleep timer alarm.
      Intent intent = new Intent();
      intent.setAction("ACTION_SET_TIMER_ALM");
      // FLAG_NO_CREATE returns the pending intent only if it already exists and null otherwise, so
      // none is created just to cancel it.
      PendingIntent sender = PendingIntent.getBroadcast(MusicServiceLocal.this,
          0, intent, PendingIntent.FLAG_NO_CREATE);
      if (sender != null) {
        sender.cancel();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
      }
      // Unregistering and nulling the receiver lets a later setSleepTimer register a new one.
      unregisterReceiver(timerReceiver);
      timerReceiver = null;
    }

  }

  public boolean isPlaying() {
    return mediaPlayer != null && mediaPlayer.isPlaying();
  }

  public boolean isShuffle() {
    return shuffle;
  }

  public RepeatMode getRepeatMode() {
    return repeatMode;
  }

  /**
   * A missing player is reported as RELEASE, which getDuration, togglePlayPause and
   * updateNotification treat as nothing to act on.
   */
  public PlayerState getPlayerState() {

    if (mediaPlayer != null) {
      return mediaPlayer.getState();
    } else {
      return PlayerState.RELEASE;
    }

  }

  public int getCurrentPosition() {
    return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
  }

  /**
   * Requires mediaPlayer to be non-null.
   */
  public int getAudioSessionId() {
    return mediaPlayer.getAudioSessionId();
  }

  /**
   * Returns 0 in states where MediaPlayer cannot report a duration; RELEASE also covers the case
   * where mediaPlayer is null.
   */
  public int getDuration() {
    PlayerState playerState = getPlayerState();
    int duration;
    switch (playerState) {
      // The duration is not available in these states.
      case IDLE:
      case INITIALIZED:
      case PREPARING:
      case RELEASE:
      case ERROR:
        duration = 0;
        break;
      default:
        duration = mediaPlayer.getDuration();
        break;
    }
    return duration;
  }

  /**
   * Called on each reported player state. RELEASE is skipped so freeing the player does not bring
   * the notification back; otherwise the notification is built once per shown cycle, its views are
   * adjusted to the state and it is posted again in the foreground.
   */
  public void updateNotification(PlayerState playerState) {

    if (playerState == PlayerState.RELEASE) {
      return;
    }

    // Build and show notification when not shown.
    if (!notificationShown) {
      buildNotification();
      notificationShown = true;
    }

    // Only the play button image changes in the later cases: pause while STARTED, play in
    // PREPARING, STOPPED, PAUSED and COMPLETED. PREPARED and ERROR keep the current views.
    switch (playerState) {
      case INITIALIZED:
      case IDLE:
        // IDLE and INITIALIZED mark a newly loaded song, so art, title and artist are refreshed.
        updateNotificationViews(currentSong, notification.contentView);
        break;
      case PREPARING:
        notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
        break;
      case STARTED:
        notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_pause_min);
        break;
      case STOPPED:
      case PAUSED:
      case COMPLETED:
        notification.contentView.setImageViewResource(R.id.notify_btn_play, R.drawable.ic_play_min);
        break;
    }

    // Show the notification.
    startForeground(1111, notification);
  }

  public Song getCurrentSong() {
    return currentSong;
  }

  /**
   * Resumes the existing player with start, without reloading; only when no player exists is the
   * current song loaded from scratch.
   */
  public void play() {

    // Request audio focus for playback.
    if (audioFocusState != AudioFocusState.AUDIOFOCUS_GAIN) {
      audioManager.requestAudioFocus(audioFocusListener,
          // Use the music stream.
          AudioManager.STREAM_MUSIC,
          // Request permanent focus.
          AudioManager.AUDIOFOCUS_GAIN);
    }

    if (mediaPlayer == null) {
      playCurrent();
    } else {
      mediaPlayer.start();
    }
  }

  public void pause() {
    // Calls pause only while playing, so a paused or unloaded player reports no new state.
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.pause();
    }
  }

  public void stop() {
    // No player is left after the notification's close button released it.
    if (mediaPlayer != null) {
      mediaPlayer.stop();
    }
  }

  /**
   * Positions are in milliseconds, as MediaPlayer.seekTo takes them; ignored when there is no
   * player.
   */
  public void seek(int pos) {
    if (mediaPlayer != null) {
      mediaPlayer.seekTo(pos);
    }
  }

  public void setCurrentSong(Song currentSong) {
    this.currentSong = currentSong;
  }

  public void setSourceName(String sourceName) {
    this.sourceName = sourceName;
  }

  public void broadcastStateChange(PlayerState playerState) {
    // Notify all connected activities.
    Intent intent = new Intent("ACTION_PLAYER_CHANGE_STATE_ALM");
    // The state travels as a Serializable enum extra.
    intent.putExtra("PLAYER_STATE_ALM", playerState);
    sendBroadcast(intent);
  }

  public String getSourceName() {
    return sourceName;
  }

  /**
   * Routes to whichever remote-control object initMediaButton created for this API level.
   */
  public void updateRemoteControl(PlayerState playerState) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      updateRemoteClient(playerState);
    } else {
      updateLegacyRemoteControl(playerState);
    }
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public int getPosition() {
    return this.position;
  }

  /**
   * Drops the reference without releasing the player; afterwards the state reads RELEASE, and play
   * or a new bind creates a fresh player.
   */
  public void clearPlayer() {
    mediaPlayer = null;
  }

  public void setRepeatMode(RepeatMode repeatMode) {
    this.repeatMode = repeatMode;
  }

  public void setShuffle(boolean shuffle) {
    this.shuffle = shuffle;
  }

  /**
   * The list is stored by reference; later changes to it by the caller are seen here.
   */
  public void setPlaylist(List<Song> playlist) {
    this.playlist = playlist;
  }

  public List<Song> getPlaylist() {
    return this.playlist;
  }

  /**
   * Receives callbacks from the OS when there is a change to the state of
   * that audio focus.
   */
  private AudioManager.OnAudioFocusChangeListener audioFocusListener =
      new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {

          // Focus is recorded and acted on only here; play and playCurrent read audioFocusState to
          // decide whether to ask again.
          switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
              // When we gain focus...
              if (pausedByFocusLoss) {
                play();
              }
              // Clear the flag set by a transient loss.
              pausedByFocusLoss = false;
              audioFocusState = AudioFocusState.AUDIOFOCUS_GAIN;
              break;

            // A permanent loss pauses without setting pausedByFocusLoss, so a later gain does not
            // resume.
            case AudioManager.AUDIOFOCUS_LOSS:
              // When we loss focus, meaning something else started playing music
              // and will likely not stop we just pause the music if we are playing.
              if (isPlaying()) {
                pause();
              }

              audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS;
              break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
              // When we have transient loss, meaning something else is playing
              // the music for a moment, but it going to stop soon, like
              // navigation, we pause the player - storing the state as paused
              // by focus loss. That way we can try to restart playback once the
              // transient loss stops.
              if (isPlaying()) {
                pausedByFocusLoss = true;
                pause();
              }

              audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT;
              break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
              // Only the state is recorded; playback continues unchanged.
              audioFocusState = AudioFocusState.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK;
              break;
          }
        }
      };
}
