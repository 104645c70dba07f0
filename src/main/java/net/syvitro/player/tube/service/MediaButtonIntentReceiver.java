/*
 * Turns headset and media-key broadcasts into commands for MusicServiceLocal, and pauses playback
 * when audio output becomes noisy. Android creates a new receiver for each broadcast, so state is
 * kept in static fields: mLastKeyEventTime holds the last press time and drives double-tap
 * detection, and mLaunched stays true from a key-down until its key-up. Repeated down events while
 * mLaunched is set send no command; a long hold of play or play/pause posts message 1 to mHandler,
 * which sets mLongPressSent. A key-up removes that pending message and clears mLaunched, which
 * readies the next press.
 */
package net.syvitro.player.tube.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

public class MediaButtonIntentReceiver extends BroadcastReceiver {
    
   private static long mLastKeyEventTime = 0;
   private static boolean mLaunched;
   private static boolean mLongPressSent;
   /**
    * new Handler() in a static initializer binds to the Looper of the thread that first loads this
    * class.
    */
   private static Handler mHandler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
         switch (msg.what) {
            case 1: // Long press/continuous press
               if (!mLongPressSent) {
                  mLongPressSent = true;
               }
               break;
         }
      }
   };
   
   /**
   * 
   * {@inheritDoc}.
   */
   @Override
   public void onReceive(Context context, Intent intent) {
      final String intentAction = intent.getAction();
      
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
         Intent i = new Intent(context, MusicServiceLocal.class);
         i.setAction("ACTION_MEDIA_KEY_EVENT_ALM");
         i.putExtra("MEDIA_KEY_EVENT_ALM", MediaKeyCommand.CMDPAUSE);
         context.startService(i);
         // A noisy-audio event (for example, headphones unplugged) always pauses and needs no key
         // event.
         return;
      } else if (!Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
         return;
      }
      
      final KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      if (event == null) {
         return;
      }
      
      final int keycode = event.getKeyCode();
      final int action = event.getAction();
      final long eventtime = event.getEventTime();
      
      MediaKeyCommand command;
      switch (keycode) {
         case KeyEvent.KEYCODE_HEADSETHOOK:
         case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            command = MediaKeyCommand.CMDTOGGLEPAUSE;
            break;
         case KeyEvent.KEYCODE_MEDIA_PLAY:
            command = MediaKeyCommand.CMDPLAY;
            break;
         case KeyEvent.KEYCODE_MEDIA_PAUSE:
            command = MediaKeyCommand.CMDPAUSE;
            break;
         case KeyEvent.KEYCODE_MEDIA_STOP:
            command = MediaKeyCommand.CMDSTOP;
            break;
         case KeyEvent.KEYCODE_MEDIA_NEXT:
            command = MediaKeyCommand.CMDNEXT;
            break;
         case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            command = MediaKeyCommand.CMDPREVIOUS;
            break;
         default: 
            command = null;
             
      }
      if (command != null) {
         if (action == KeyEvent.ACTION_DOWN) {
            // While mLaunched is set, the events are repeats from a held key, so no new command is
            // sent.
            if (mLaunched) {
               // A long press of play/pause is reported to the handler
               if ((command == MediaKeyCommand.CMDTOGGLEPAUSE || command == MediaKeyCommand.CMDPLAY) 
                     && (mLastKeyEventTime != 0) && ((eventtime - mLastKeyEventTime) > 1000)) {
                  Message msg = mHandler.obtainMessage(1, context);
                  mHandler.sendMessage(msg);
               }
            } else if (event.getRepeatCount() == 0) {
               // If this is the first press, send the command to the service
               // Build the intent
               Intent i = new Intent(context, MusicServiceLocal.class);
               i.setAction("ACTION_MEDIA_KEY_EVENT_ALM");
               
               // Check for "quick" double tap to skip tracks
               if ((keycode == KeyEvent.KEYCODE_HEADSETHOOK) && (eventtime - mLastKeyEventTime < 300)) {
                  i.putExtra("MEDIA_KEY_EVENT_ALM", MediaKeyCommand.CMDNEXT);
                  context.startService(i);
                  mLastKeyEventTime = 0;
               } else {
                  i.putExtra("MEDIA_KEY_EVENT_ALM", command);
                  context.startService(i);
                  mLastKeyEventTime = eventtime;
               }
               mLaunched = true;
               mLongPressSent = false;
            }
         } else {
            // Releasing the key cancels a long-press message that has not yet been handled.
            mHandler.removeMessages(1);
            mLaunched = false;
         }
         // On an ordered broadcast, aborting stops lower-priority receivers from acting on the
         // same key.
         if (isOrderedBroadcast()) {
            abortBroadcast();
         }
      }
   }
}
