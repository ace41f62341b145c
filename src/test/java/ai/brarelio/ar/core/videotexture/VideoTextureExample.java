/*
 * Runs one video from end to end and prints its state: it opens the file, plays it to the end,
 * then sets a time range read from system properties and plays that, and finally runs engine work
 * on the decoder thread and releases the texture. Before each print it waits on the decoder
 * thread, so the blit counts include every frame queued by then. Time advances in steps of a
 * sixtieth of a second, as in VideoTextureAndroidJavaTest.
 */
package ai.brarelio.ar.core.videotexture;

import ai.brarelio.ar.stubs.ShadowVideoTextureEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The start: does the engine's part for one video, as the engine's native code does through JNI, and
 * prints what the texture and the engine's side hold.
 * <p>
 * mvn -q test -Dtest=VideoTextureExample [-Dvideo=PATH] [-DoffsetMs=500] [-DdurationMs=300]
 */
@RunWith(RobolectricTestRunner.class)
public class VideoTextureExample {
    private static final long FRAME_NS = 16_666_667;

    @Test
    public void run() throws Exception {
        // A relative path is taken from the working directory; the file name becomes the clip name
        // in error messages.
        Path video = Path.of(System.getProperty("video", "src/test/resources/clip.mp4"));
        long nativeObject = ShadowVideoTextureEngine.newVideoTexture();
        VideoTextureAndroidJava texture = new VideoTextureAndroidJava(video.getFileName().toString(),
                Files.readAllBytes(video), nativeObject);
        // Waits so that the first frame, blitted on open, is counted in the line below.
        awaitDecoderThread(null);
        System.out.println("opened " + video + ": " + texture.getWidth() + "x" + texture.getHeight() + ", "
                + texture.getVideoDuration() + " ms, paused " + texture.isPaused() + ", frames blitted "
                + ShadowVideoTextureEngine.videoTexture(nativeObject).framesBlitted);

        // A texture opens paused, so nothing would play without this.
        texture.setPaused(false);
        play(texture, nativeObject, "played");

        long offsetMs = Long.getLong("offsetMs", 500);
        long durationMs = Long.getLong("durationMs", 300);
        // Setting a range pauses the texture again, hence the second setPaused(false).
        texture.setTimeRange(offsetMs, durationMs);
        texture.setPaused(false);
        play(texture, nativeObject, "played range " + offsetMs + " ms + " + durationMs + " ms");

        // Runs before release, so it shows the thread that engine work runs on.
        awaitDecoderThread(() -> System.out.println("engine work ran on thread " + Thread.currentThread().getName()));
        texture.release();
        System.out.println("released");
    }

    private static void play(VideoTextureAndroidJava texture, long nativeObject, String what) throws Exception {
        int updates = 0;
        // Loops until the texture reports its end, with no cap on the number of updates.
        while (!texture.didPlaybackFinish()) {
            texture.update(FRAME_NS);
            updates++;
        }
        awaitDecoderThread(null);
        ShadowVideoTextureEngine.VideoTexture engine = ShadowVideoTextureEngine.videoTexture(nativeObject);
        System.out.println(what + ": " + updates + " updates, paused " + texture.isPaused() + " (engine "
                + engine.paused + "), finished " + texture.didPlaybackFinish() + " (engine "
                + engine.didPlaybackFinish + "), frames blitted " + engine.framesBlitted);
    }

    /** Runs engine work on the decoder thread and waits for it, and so for the frames posted before it. */
    private static void awaitDecoderThread(Runnable work) throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        VideoTextureAndroidJava.dispatchNativeLambdaOnVideoDecoderThread(ShadowVideoTextureEngine.newLambda(() -> {
            if (work != null) {
                work.run();
            }
            ran.countDown();
        }));
        // The result of await is not checked: after 5 s the example goes on and may print counts
        // that are not yet final.
        ran.await(5, TimeUnit.SECONDS);
    }
}
