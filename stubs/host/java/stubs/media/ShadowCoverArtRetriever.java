// Stand-in for the device's media metadata reader (MediaMetadataRetriever) beyond Robolectric's shadow: the
// embedded cover picture of an MP3 file, read by mp3agic. Register it with @Config(shadows = ...) or "shadows=".
package stubs.media;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.util.Map;

@Implements(MediaMetadataRetriever.class)
public class ShadowCoverArtRetriever extends ShadowMediaMetadataRetriever {

    private String path;

    @Override
    @Implementation
    protected void setDataSource(String path) {
        super.setDataSource(path);
        this.path = path;
    }

    @Override
    @Implementation
    protected void setDataSource(String path, Map<String, String> headers) {
        super.setDataSource(path, headers);
        this.path = path;
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return path == null ? null : MediaStoreStub.readPicture(new File(path));
    }
}
