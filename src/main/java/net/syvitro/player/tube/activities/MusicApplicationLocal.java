/*
 * Starts MusicServiceLocal as a started service each time the application process is created,
 * before any activity of the app runs.
 */
package net.syvitro.player.tube.activities;

import android.app.Application;
import android.content.Intent;

import net.syvitro.player.tube.service.MusicServiceLocal;

public class MusicApplicationLocal extends Application {

    //Launch the playback service
    @Override
    public void onCreate() {
        super.onCreate();
        Intent svc=new Intent(this, MusicServiceLocal.class);
        startService(svc);
    }	
}
