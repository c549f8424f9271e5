package device;

import android.media.MediaMetadataRetriever;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Device stand-in (test side): the embedded picture that a phone's MediaMetadataRetriever gives
 * and Robolectric's does not: the file's attached picture, which the media scanner has ffmpeg
 * write out. Registered in robolectric.properties.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaRetriever extends ShadowMediaMetadataRetriever {

    /** The picture of each file that has one. */
    static final Map<DataSource, byte[]> pictures = new HashMap<>();

    @Implementation
    protected byte[] getEmbeddedPicture() {
        // Bytes come only from MediaScanner's map, where a phone's retriever reads the file
        // itself.
        return pictures.get(ReflectionHelpers.<DataSource>getField(this, "dataSource"));
    }
}
