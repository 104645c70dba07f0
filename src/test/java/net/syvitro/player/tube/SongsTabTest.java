package net.syvitro.player.tube;

import android.support.v7.widget.RecyclerView;

import net.syvitro.player.tube.service.PlayerState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SongsTabTest extends AppHarness {

    @Test
    public void listsTheDeviceSongsAndPlaysATappedOne() {
        MainActivity main = startMain();
        RecyclerView list = view(main, R.id.rv_song);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Lantern Walk", text(row(list, 0), R.id.tv_item_song_title));

        tapRow(list, 3);
        assertEquals("Salt Wind", service.getCurrentSong().getTitle());
        assertEquals(PlayerState.STARTED, service.getPlayerState());
    }
}
