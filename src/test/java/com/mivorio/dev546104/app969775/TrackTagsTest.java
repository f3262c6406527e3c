/*
 * Checks that the two tag tasks read tags through MediaMetadataRetriever and hand a TrackInfo, or
 * null, to their listener. Tags are registered in ShadowMediaMetadataRetriever under the data
 * source each task will open, the task is run and waited on, and the main looper is idled so the
 * listener runs. One case reads a bundled asset by its descriptor, the other a URL.
 */
package com.mivorio.dev546104.app969775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackTagsTest {
    /**
     * Set by the listener lambda each task is given; a later delivery overwrites it, null
     * included.
     */
    private TrackInfo delivered;

    private TrackInfo run(AsyncTask<?, ?, ?> task) throws Exception {
        // get() waits for the background read; the listener is only reached once the main looper
        // is idled.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return delivered;
    }

    @Test public void tagsReadFromABundledTrack() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio529363/low_tone.ogg");
        // The key must be built from the same descriptor, offset and length the task uses, since
        // the retriever finds metadata by its data source.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Low tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        TrackInfo info = run(new AssetMetadataTask(i -> delivered = i).execute(afd));
        assertEquals("Low tone", info.title);
        assertEquals("Sox", info.artist);
        assertEquals("Tones", info.album);
        assertEquals("2024", info.year);
    }

    @Test public void uriTagsFallBackToTheDateAndUnreadableTagsGiveNull() throws Exception {
        String remote = "http://localhost:8765/Audio529363/remote_tone.ogg";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_DATE, "2023");
        // Only artist and date are registered for this URL.
        TrackInfo info = run(new StreamMetadataTask(i -> delivered = i).execute(remote));
        assertEquals("Sox", info.artist);
        // No album tag gives "" rather than null.
        assertEquals("", info.album);
        // With no year tag the year is taken from the date tag.
        assertEquals("2023", info.year);

        // The retriever now throws for this source, so the task delivers null and overwrites the
        // earlier result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        assertNull(run(new StreamMetadataTask(i -> delivered = i).execute(remote)));
    }
}
