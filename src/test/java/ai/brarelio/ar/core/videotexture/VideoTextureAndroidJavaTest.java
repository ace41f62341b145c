/*
 * Robolectric tests that open real clips through VideoTextureAndroidJava and check both its
 * getters and the engine's record for its nativeObject. Frames are blitted on the decoder thread,
 * so counts are read only after an empty task posted there has run. Time is driven by update with
 * elapsed nanoseconds; at 60 updates a second, each frame of a 30 fps clip stays due for two
 * updates.
 */
package ai.brarelio.ar.core.videotexture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ai.brarelio.ar.stubs.ShadowVideoTextureEngine;

import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** clip.mp4: 64x48, 30 frames at 30 fps, a sync frame every 10 frames. */
@RunWith(RobolectricTestRunner.class)
public class VideoTextureAndroidJavaTest {
    /**
     * One sixtieth of a second in nanoseconds, rounded: two updates make one 33 ms frame of a 30
     * fps clip.
     */
    private static final long FRAME_NS = 16_666_667;
    /**
     * JUnit builds a new instance for each test, so each test gets its own engine record and blit
     * count.
     */
    private final long nativeObject = ShadowVideoTextureEngine.newVideoTexture();
    private final ShadowVideoTextureEngine.VideoTexture engine = ShadowVideoTextureEngine.videoTexture(nativeObject);

    private VideoTextureAndroidJava open(String clip) throws Exception {
        // Paths are relative to the working directory; the name is also the one that error
        // messages show.
        return new VideoTextureAndroidJava(clip, Files.readAllBytes(Path.of("src/test/resources", clip)), nativeObject);
    }

    /** Runs work on the decoder thread and waits for it, and so for the frames posted before it. */
    private static void onDecoderThread(Runnable work) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        VideoTextureAndroidJava.dispatchNativeLambdaOnVideoDecoderThread(ShadowVideoTextureEngine.newLambda(() -> {
            work.run();
            ran.countDown();
        }));
        // Fails after 5 s rather than hanging the test if the decoder thread is stuck.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }

    private int framesBlitted() throws InterruptedException {
        // The empty task only waits for blits that were already queued.
        onDecoderThread(() -> { });
        return engine.framesBlitted.get();
    }

    private static int playToEnd(VideoTextureAndroidJava texture) {
        int updates = 0;
        // The cap of 1000 ends a playback that never finishes; the returned count then fails the
        // assertion.
        while (!texture.didPlaybackFinish() && updates < 1000) {
            texture.update(FRAME_NS);
            updates++;
        }
        return updates;
    }

    @Test
    public void opensTheFirstH264TrackAndShowsItsFirstFrame() throws Exception {
        VideoTextureAndroidJava texture = open("clip.mp4");
        assertEquals(64, texture.getWidth());
        assertEquals(48, texture.getHeight());
        // 30 frames at 30 fps give 1000 ms, and the first frame is blitted on open without any
        // update.
        assertEquals(1000, texture.getVideoDuration());
        assertEquals(1, framesBlitted());

        // Here the video track is not the first track, and it is still the one found.
        texture = open("audio-first.mp4");
        assertEquals(48, texture.getWidth());
        assertEquals(1500, texture.getVideoDuration());
    }

    @Test
    public void videoWithoutH264TrackThrows() {
        // The message names the clip that lacks an H.264 track.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> open("mpeg4.mp4"));
        assertEquals("mpeg4.mp4 video doesn't have video/avc track", e.getMessage());
    }

    /** A device whose decoder can't be instantiated, as when all its instances are in use. */
    @Implements(MediaCodec.class)
    public static class ShadowUnavailableDecoder {
        @Implementation
        protected void __constructor__(String name, boolean nameIsType, boolean encoder) throws IOException {
            // Every MediaCodec construction fails, and the test expects that IOException as the
            // cause of an IllegalStateException.
            throw new IOException("Failed to allocate component instance");
        }
    }

    @Test
    @Config(shadows = ShadowUnavailableDecoder.class)
    public void decoderThatCannotBeCreatedThrows() {
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> open("clip.mp4"));
        assertTrue(e.getCause() instanceof IOException);
    }

    @Test
    public void playsToTheEndAndTellsTheEngine() throws Exception {
        VideoTextureAndroidJava texture = open("clip.mp4");
        // A texture starts paused: a whole second of updates blits nothing new and does not
        // finish.
        texture.update(1_000_000_000L);
        assertEquals(1, framesBlitted());
        assertFalse(texture.didPlaybackFinish());

        texture.setPaused(false);
        assertFalse(engine.paused);
        // Each frame is shown for two updates; the end of stream comes after the last frame's 33 ms.
        assertEquals(61, playToEnd(texture));
        // The frame from open plus frames 1 to 29.
        assertEquals(30, framesBlitted());
        // On reaching the end, the texture pauses itself and sets both flags on the engine.
        assertTrue(texture.isPaused() && engine.paused);
        assertTrue(texture.didPlaybackFinish() && engine.didPlaybackFinish);

        texture.setPaused(false);
        assertFalse(texture.didPlaybackFinish() || engine.didPlaybackFinish);
        // Unlike setPaused, this changes only the texture's own flag, so the engine still reads as
        // playing.
        texture.setPausedInternal(true);
        assertTrue(texture.isPaused());
        assertFalse(engine.paused);
    }

    @Test
    public void oneLargeUpdateShowsOnlyTheNewestDueFrame() throws Exception {
        VideoTextureAndroidJava texture = open("clip.mp4");
        texture.setPaused(false);
        texture.update(500_000_000L);
        // One blit from open and one for frame 15; the frames passed over in between are never
        // blitted.
        assertEquals(2, framesBlitted());
        // Frame 15 (500 ms) is shown, and stays due until 533 ms.
        texture.update(FRAME_NS);
        assertEquals(2, framesBlitted());
    }

    @Test
    public void timeRangePlaysFromTheSyncFrameBeforeItsStartToItsEnd() throws Exception {
        VideoTextureAndroidJava texture = open("clip.mp4");
        texture.setPaused(false);
        texture.setTimeRange(500, 300);
        // Setting a range pauses playback and blits the frame at its start.
        assertTrue(texture.isPaused() && engine.paused);
        assertEquals(2, framesBlitted());
        // From frame 10 (333 ms), the sync frame before 500 ms, to 800 ms: frames 11 to 23 and the end.
        texture.setPaused(false);
        assertEquals(29, playToEnd(texture));
        assertEquals(2 + 13, framesBlitted());
        assertTrue(engine.didPlaybackFinish);

        // A duration of 0 plays on to the clip's end: one frame when the range is set, then frames
        // 11 to 29, 19 more.
        texture.setTimeRange(500, 0);
        texture.setPaused(false);
        assertEquals(41, playToEnd(texture));
        assertEquals(2 + 13 + 1 + 19, framesBlitted());
    }

    @Test
    public void noFrameIsBlittedAfterRelease() throws Exception {
        VideoTextureAndroidJava texture = open("clip.mp4");
        // Once the first frame's callbacks have run, the second frame is decoded. The decoder thread is then
        // held, so that the frame that update renders arrives there after release.
        framesBlitted();
        // The latch holds the decoder thread so that the frame rendered by update reaches it only
        // after release.
        CountDownLatch blocked = new CountDownLatch(1);
        VideoTextureAndroidJava.dispatchNativeLambdaOnVideoDecoderThread(ShadowVideoTextureEngine.newLambda(() -> {
            try {
                blocked.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }));
        texture.setPaused(false);
        texture.update(50_000_000L);
        texture.release();
        blocked.countDown();
        // Still only the frame from open: the frame that arrives after release is not blitted.
        assertEquals(1, framesBlitted());
    }

    @Test
    public void engineWorkRunsOnTheDecoderThread() throws Exception {
        // Dispatch is static and still runs work after a texture has been released.
        open("clip.mp4").release();
        String[] thread = new String[1];
        onDecoderThread(() -> thread[0] = Thread.currentThread().getName());
        assertEquals("Video decoder", thread[0]);
    }
}
