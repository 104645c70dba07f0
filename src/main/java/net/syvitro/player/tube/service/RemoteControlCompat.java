package net.syvitro.player.tube.service;

import android.app.PendingIntent;

/**
 * Remote control client for API levels below 14, which lack RemoteControlClient. Those levels are
 * under the app's minSdk, so it does nothing.
 */
public class RemoteControlCompat {

    public RemoteControlCompat(PendingIntent mediaButtonIntent) {
    }

    public void setTransportControlFlags(int transportControlFlags) {
    }

    public void setPlaybackState(int state) {
    }

    public MetadataEditor editMetadata(boolean startEmpty) {
        return new MetadataEditor();
    }

    public static class MetadataEditor {

        public void putString(int key, String value) {
        }

        public void putLong(int key, long value) {
        }

        public void apply() {
        }
    }
}
