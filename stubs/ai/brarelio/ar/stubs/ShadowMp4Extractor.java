/*
 * Reads an MP4 held by a MediaDataSource through org.mp4parser and serves its track formats and
 * the samples of one selected track.
 */
package ai.brarelio.ar.stubs;

import android.media.MediaDataSource;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.InMemRandomAccessSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Arrays;

/**
 * Stand-in for the device's media extractor: a Robolectric shadow of MediaExtractor that reads the MP4
 * held by a MediaDataSource. The parsing is handed on to org.mp4parser; this shadow serves the tracks'
 * formats and walks the selected track's samples. Sample times are decode times, which are the
 * presentation times of clips without B-frames.
 */
@Implements(MediaExtractor.class)
public class ShadowMp4Extractor {
    private Movie movie;
    private Track track;
    private long[] sampleTimesUs;
    private int sample;

    @Implementation
    protected void setDataSource(MediaDataSource source) throws IOException {
        byte[] bytes = new byte[(int) source.getSize()];
        for (int read = 0, n; read < bytes.length; read += n) {
            n = source.readAt(read, bytes, read, bytes.length - read);
            if (n < 0) {
                throw new IOException("data source ended after " + read + " bytes");
            }
        }
        movie = MovieCreator.build(Channels.newChannel(new ByteArrayInputStream(bytes)),
                new InMemRandomAccessSourceImpl(bytes), "data source");
    }

    @Implementation
    protected int getTrackCount() {
        return movie.getTracks().size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        Track track = movie.getTracks().get(index);
        SampleEntry entry = track.getSampleEntries().get(0);
        MediaFormat format = new MediaFormat();
        // Tracks other than avc1 get handler/type here, not the standard MIME types Android's
        // extractor reports, and no csd-0 or csd-1 is set.
        format.setString(MediaFormat.KEY_MIME, "avc1".equals(entry.getType())
                ? MediaFormat.MIMETYPE_VIDEO_AVC : track.getHandler() + "/" + entry.getType());
        long timescale = track.getTrackMetaData().getTimescale();
        format.setLong(MediaFormat.KEY_DURATION, track.getDuration() * 1_000_000 / timescale);
        if (entry instanceof VisualSampleEntry) {
            VisualSampleEntry visual = (VisualSampleEntry) entry;
            format.setInteger(MediaFormat.KEY_WIDTH, visual.getWidth());
            format.setInteger(MediaFormat.KEY_HEIGHT, visual.getHeight());
            double frameRate = (double) track.getSamples().size() * timescale / track.getDuration();
            if (frameRate == Math.rint(frameRate)) {
                format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) frameRate);
            } else {
                format.setFloat(MediaFormat.KEY_FRAME_RATE, (float) frameRate);
            }
        }
        return format;
    }

    /** Selects the track to read; only one track is read at a time. */
    @Implementation
    protected void selectTrack(int index) {
        track = movie.getTracks().get(index);
        long[] durations = track.getSampleDurations();
        long timescale = track.getTrackMetaData().getTimescale();
        sampleTimesUs = new long[durations.length];
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            sampleTimesUs[i] = time * 1_000_000 / timescale;
            time += durations[i];
        }
        sample = 0;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (sample >= sampleTimesUs.length) {
            return -1;
        }
        ByteBuffer data = track.getSamples().get(sample).asByteBuffer();
        int size = data.remaining();
        buffer.position(offset);
        buffer.put(data);
        buffer.limit(offset + size).position(offset);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return sample < sampleTimesUs.length ? sampleTimesUs[sample] : -1;
    }

    @Implementation
    protected boolean advance() {
        return ++sample < sampleTimesUs.length;
    }

    /** Moves to the last sync sample at or before timeUs (SEEK_TO_PREVIOUS_SYNC), or the first one. */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored: each seek goes to the previous sync sample, whereas Android's
        // extractor also honours SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC.
        long[] syncSamples = track.getSyncSamples();
        sample = syncSamples == null ? 0 : (int) syncSamples[0] - 1;
        for (int i = 0; i < sampleTimesUs.length && sampleTimesUs[i] <= timeUs; i++) {
            if (syncSamples == null || Arrays.binarySearch(syncSamples, i + 1) >= 0) {
                sample = i;
            }
        }
    }

    @Implementation
    protected void release() {
        movie = null;
        track = null;
    }
}
