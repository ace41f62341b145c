/*
 * Plays the first video/avc track of an in-memory video into an OpenGL texture. The constructor
 * picks that track and a decoder for it. On a shared decoder thread it then builds a native
 * external texture, a frame buffer, a SurfaceTexture and the Surface the codec renders into. The
 * codec callbacks feed extractor samples in and queue each decoded output buffer. update, driven
 * by elapsed time, pulls frames from that queue, drops late ones and renders the one due, and the
 * SurfaceTexture listener then copies it into the frame buffer. setTimeRange and restart flush the
 * codec and seek back to the window start.
 */
package ai.brarelio.ar.core.videotexture;

import ai.brarelio.ar.core.ByteArrayMediaDataSource;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * VideoTextureAndroidJava is java implementation of video texture.
 * <p>
 * It creates a MediaExtractor and MediaCodec object and a thread that decodes video.
 * The thread passes a Surface created from a SurfaceTexture to MediaCodec as output and SurfaceTexture notifies
 * of decoded frames via onFrameAvailableListener, which are then read via updateTexImage().
 * <p>
 * Note: calling updateTexImage() must be done on same thread as call to openGL to get image data is!
 */
class VideoTextureAndroidJava {
    private static final String VIDEO_MIME = "video/avc";
    private static final String TAG = VideoTextureAndroidJava.class.getSimpleName();
    /**
     * Multiplier from nanoseconds to microseconds. update adds deltaTimeNs times this to a long,
     * so each call drops the fraction: 16,666,667 ns adds 16,666 µs.
     */
    private static final double NS_TO_US = 1e-3;
    private final ByteArrayMediaDataSource videoFileSource;
    private final String name;
    private final long nativeObject;
    private final int width;
    private final int height;
    private MediaCodec mediaCodec;
    /**
     * Info of the frame most recently taken from the queue; update compares the playback clock
     * with its presentationTimeUs.
     */
    private MediaCodec.BufferInfo currentBufferInfo;
    private MediaExtractor mediaExtractor;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    // Used for getting metadata from video, e.g. selecting correct track.
    private int videoTrackIndex = -1;
    private MediaFormat videoTrackMediaFormat;
    /**
     * Default only; the constructor overwrites it from the track format.
     */
    private float frameRate = 30;
    private long videoDurationUs = 0;
    /**
     * Length of one frame in µs: 30 fps gives (1/30)*1e6 = 33,333. update keeps a frame on screen
     * while the clock is no more than this past its timestamp.
     */
    private long frameDurationUs = 0;
    // Handle used to link gl texture with SurfaceTexture
    private int externalTextureHandle;
    // Common state
    private long currentTimestampUs = 0;
    /**
     * Playback window in µs, set by setTimeRange. The end starts as the full track duration, and
     * the input callback ends the stream at samples at or beyond it.
     */
    private long startTimestampUs = 0;
    private long endTimestampUs = 0;
    // setPaused should be called after getting instance of VideoTexture.
    private boolean isPaused = true;
    private boolean didFinishPlayback = false;
    /**
     * Sentinel queued after the end-of-stream output buffer. It carries no buffer index or info,
     * so update detects it by identity before reading any info.
     */
    private OutputFrame invalidBuffer = new OutputFrame();
    /**
     * Filled on the decoder thread by onOutputBufferAvailable and polled on the thread calling the
     * constructor, update or restart, hence a concurrent queue.
     */
    private final ConcurrentLinkedQueue<OutputFrame> frameQueue = new ConcurrentLinkedQueue<>();
    private long externalTextureNative;
    private long fboNative;
    /**
     * Set by release on the caller's thread and read by the frame listener on the decoder thread.
     */
    private boolean done = false;

    // Use the same handler for video decoding, so that SurfaceTexture can be read from the thread it was created.
    // static so that a handler can be reused by each new player instance
    private static Handler handler;
    private static HandlerThread handlerThread;

    // Creation is a blocking call: it waits for the first decoded frame
    @RequiresApi(api = Build.VERSION_CODES.M)
    public VideoTextureAndroidJava(String name, byte[] videoBytes, long nativeObject) {
        // Only the first instance creates the decoder thread, and this class never quits it. Later
        // instances and dispatchNativeLambdaOnVideoDecoderThread reuse it, so all their posted
        // work and callbacks run one at a time.
        if (handlerThread == null) {
            Log.d(TAG, "creating handler thread");
            handlerThread = new HandlerThread("Video decoder", Process.THREAD_PRIORITY_MORE_FAVORABLE);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        this.name = name;
        videoFileSource = new ByteArrayMediaDataSource(videoBytes);
        this.nativeObject = nativeObject;
        mediaExtractor = new MediaExtractor();
        // A setDataSource failure is only printed, and construction continues.
        try {
            mediaExtractor.setDataSource(videoFileSource);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Takes the first track whose MIME matches video/avc, ignoring case; any other track is
        // skipped.
        for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
            MediaFormat format = mediaExtractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.equalsIgnoreCase(VIDEO_MIME)) {
                videoTrackIndex = i;
                videoTrackMediaFormat = format;
                break;
            }
        }

        if (videoTrackIndex < 0) {
            throw new IllegalStateException(name + " video doesn't have " + VIDEO_MIME + " track");
        }

        width = videoTrackMediaFormat.getInteger(MediaFormat.KEY_WIDTH);
        height = videoTrackMediaFormat.getInteger(MediaFormat.KEY_HEIGHT);
        // The frame rate may be stored as an integer or a float. getInteger throws
        // ClassCastException for a float entry, so that case is read with getFloat.
        try {
            frameRate = videoTrackMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (ClassCastException e) {
            frameRate = videoTrackMediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
        }
        frameDurationUs = (long) ((1.0 / frameRate) * 1e6);
        // The track duration in µs sets both the total length and the default end of the playback
        // window.
        endTimestampUs = videoDurationUs = videoTrackMediaFormat.getLong(MediaFormat.KEY_DURATION);

        // This loop only logs the names of decoders that accept video/avc; the decoder actually
        // used comes from findDecoderForFormat.
        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
        for (MediaCodecInfo info : mediaCodecList.getCodecInfos()) {
            if (!info.isEncoder()) {
                String[] types = info.getSupportedTypes();
                for (int i = 0; i < types.length; i++) {
                    if (types[i].equalsIgnoreCase(VIDEO_MIME)) {
                        Log.d(TAG, "codec name: " + info.getName());
                    }
                }
            }
        }
        String decoderName = mediaCodecList.findDecoderForFormat(videoTrackMediaFormat);
        try {
            mediaCodec = MediaCodec.createByCodecName(decoderName);
        } catch (IOException e) {
            throw new IllegalStateException(name + " can't create decoder " + decoderName, e);
        }

        // Selecting the track makes readSampleData in the input callback return only this track's
        // samples.
        mediaExtractor.selectTrack(videoTrackIndex);

        // Run gl texture creation on the video decoder thread
        // The texture, SurfaceTexture and codec are set up on the decoder thread. This keeps
        // frame-available callbacks and updateTexImage on the thread that owns them.
        handler.post(() -> {
            Log.d(TAG, "createAndGetExternalTextureHandle " + name + " tid: " + Thread.currentThread().getName());
            // These native handles are kept so the frame listener can pass them back to
            // blitExternalTextureToFBO.
            externalTextureNative = createAndGetExternalTextureNativeObject(nativeObject);
            externalTextureHandle = getExternalTextureHandle(externalTextureNative);
            fboNative = createAndGetFBONativeObject(nativeObject, width, height);

            surfaceTexture = new SurfaceTexture(externalTextureHandle);
            surface = new Surface(surfaceTexture);

            // On SurfaceTexture frame available, update tex image and blit to fbo
            surfaceTexture.setDefaultBufferSize(width, height);
            surfaceTexture.setOnFrameAvailableListener(texture -> {
                // After release, frames must not update the texture.
                if (done) {
                    return;
                }
                // Should be called from same thread as where onFrameAvailableListener was called.
                surfaceTexture.updateTexImage();
                // blit video texture to fbo.
                blitExternalTextureToFBO(externalTextureNative, fboNative, width, height, 0);
            }, handler);

            // The codec outputs to the Surface, so decoded frames go to the SurfaceTexture rather
            // than to byte buffers. The callback makes the codec run asynchronously, with every
            // callback delivered on the decoder thread.
            mediaCodec.configure(videoTrackMediaFormat, surface, null, 0);
            mediaCodec.setCallback(new MediaCodecCallback(), handler);
            mediaCodec.start();
            Log.d(TAG, "created new video texture: " + name);
        });
        // Waits up to 3000 one-millisecond polls for the first decoded frame and renders it, so a
        // first image reaches the texture during construction.
        OutputFrame outputFrame = getNextFrame(true, 3000);
        currentBufferInfo = OutputFrame.getBufferInfo(outputFrame);
        OutputFrame.pushFrame(outputFrame);
    }

    private static native void blitExternalTextureToFBO(long extTexId, long fboTexId, int width, int height, int rotation);


    private static native void callNativeLambda(long nativeLambda);

    private native void setDidPlaybackFinishNative(long nativeObject, boolean value);

    private native void setPausedNative(long nativeObject, boolean value);

    private native long createAndGetExternalTextureNativeObject(long nativeObject);

    private native long createAndGetFBONativeObject(long nativeObject, int width, int height);

    private native int getExternalTextureHandle(long externalTextureNative);

    // Callbacks run on the video decoder thread, which is also the thread where
    // surfaceTexture and surface are created.
    // surfaceTexture and surface must be accessed only on the thread where they are created.
    public class MediaCodecCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(@NonNull MediaCodec codec, int index) {
            // Feeds one extractor sample per free input buffer. A negative size means the
            // extractor has no more samples, so an empty buffer flagged end-of-stream is queued.
            try {
                ByteBuffer inputBuffer = mediaCodec.getInputBuffer(index);
                if (inputBuffer == null) {
                    Log.d(TAG, name + " onInputBufferAvailable: inputBuffer == null");
                    return;
                }
                int size = mediaExtractor.readSampleData(inputBuffer, 0);
                if (size < 0) {
                    mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                } else {
                    long presentationTimeUs = mediaExtractor.getSampleTime();
                    // Samples at or past the window end are not decoded. With endTimestampUs
                    // 5,000,000, a sample at 5,000,000 µs ends the stream instead of being queued.
                    if (presentationTimeUs >= endTimestampUs) {
                        Log.d(TAG, "onInputBufferAvailable: END OF STREAM!!");
                        mediaCodec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        return;
                    }
                    // advance returning false means this is the last sample, so it is queued
                    // carrying the end-of-stream flag itself.
                    boolean endOfStream = !mediaExtractor.advance();
                    mediaCodec.queueInputBuffer(index, 0, size, presentationTimeUs,
                            endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
            try {
                // The output buffer stays held by the codec until it is rendered or discarded
                // through OutputFrame.
                OutputFrame outputFrame = new OutputFrame(index, info);
                frameQueue.add(outputFrame);

                // Mark the end of the stream in the frame queue
                if (info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM) {
                    frameQueue.add(invalidBuffer);
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return;
            }
        }

        @Override
        public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
            // Errors are only logged; the playback state isn't changed.
            Log.d(TAG, name + "MediaCodecCallback onError: " + e.getDiagnosticInfo());
        }

        @Override
        public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {

        }

    }

    /**
     * Hands every queued buffer back to the codec without rendering it.
     */
    private void clearFrameQueue() {
        while (!frameQueue.isEmpty()) {
            OutputFrame frame = frameQueue.poll();
            if (frame != null) {
                OutputFrame.releaseFrame(frame);
            }
        }
    }

    public boolean didPlaybackFinish() {
        return didFinishPlayback;
    }

    public int getHeight() {
        return height;
    }

    public long getVideoDuration() {
        // Converts µs to ms with integer division: 4,999,999 µs gives 4999.
        return videoDurationUs / 1000;
    }

    public int getWidth() {
        return width;
    }

    public boolean isPaused() {
        return isPaused;
    }

    // Release resources on the video decoder thread
    public void release() {
        // Cleanup is queued behind pending decoder-thread work, because the SurfaceTexture and
        // Surface belong to that thread; the codec is stopped before it is released.
        handler.post(() -> {
            mediaExtractor.release();
            try {
                mediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaCodec.release();
            surfaceTexture.release();
            surface.release();
            frameQueue.clear();
        });
        Log.d(TAG, "release " + name + " tid: " + Thread.currentThread().getName());
        // done is set at once on the caller's thread, before the posted cleanup runs, so listener
        // calls still pending on the decoder thread skip updateTexImage.
        done = true;
    }

    // Polls the frame queue, waiting up to timeoutMs (in 1 ms steps) when wait is set
    private OutputFrame getNextFrame(boolean wait, int timeoutMs) {
        // waitedMs counts loop passes, not clock time, so the real wait can exceed timeoutMs when
        // a sleep overshoots. On timeout this returns null, and an interrupt is only printed.
        // Without wait it returns at once, with null on an empty queue.
        OutputFrame next = null;
        if (wait) {
            int waitedMs = 0;
            while (true) {
                if (next != null) {
                    return next;
                }
                if (waitedMs >= timeoutMs) {
                    Log.d(TAG, "advanceNextFrame: frame queue empty for " + waitedMs + "ms - not advancing frame");
                    return null;
                }
                next = frameQueue.poll();
                if (next != null) {
                    return next;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                waitedMs++;
            }
        } else {
            return frameQueue.poll();
        }
    }

    private void resetMediaCodec() {
        // flush invalidates every output buffer index, so queued frames are dropped rather than
        // released. In asynchronous mode start must be called again after flush for the callbacks
        // to resume.
        mediaCodec.flush();
        frameQueue.clear();
        // Decoding must begin at a key frame, so the first frame after this seek may lie before
        // startTimestampUs.
        mediaExtractor.seekTo(startTimestampUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        mediaCodec.start();
    }

    private void restart() {
        // Nothing to do when playback is already paused at the window start.
        if (isPaused && currentTimestampUs == startTimestampUs) {
            return;
        }
        setPaused(true);
        resetMediaCodec();
        OutputFrame outputFrame = getNextFrame(true, 500);
        currentBufferInfo = OutputFrame.getBufferInfo(outputFrame);
        // The clock jumps to the first decoded frame's time, which may be earlier than
        // startTimestampUs after the sync seek.
        currentTimestampUs = currentBufferInfo.presentationTimeUs;
        OutputFrame.pushFrame(outputFrame);
    }

    public void setDidFinishPlayback(boolean value) {
        didFinishPlayback = value;
        // Keeps the native side in step with the Java flag.
        setDidPlaybackFinishNative(nativeObject, value);
    }

    public void setPaused(boolean value) {
        isPaused = value;
        setPausedNative(nativeObject, value);
        // Resuming clears the finished flag so that a finished clip can play again.
        if (!value) {
            setDidFinishPlayback(false);
        }
    }

    // Unlike setPaused, the paused state isn't transmitted to native
    public void setPausedInternal(boolean value) {
        isPaused = value;
        if (!value) {
            setDidFinishPlayback(false);
        }
    }

    public void setTimeRange(long offsetMs, long durationMs) {
        setPaused(true);
        Log.d(TAG, name + " setTimeRange offset: " + offsetMs + "ms, duration: " + durationMs + "ms");
        startTimestampUs = offsetMs * 1000;
        // A non-positive duration means play to the end. videoDurationUs/1000 + 10000 ms always
        // exceeds the track once scaled and offset, so the clamp below sets the end.
        if (durationMs <= 0) {
            durationMs = videoDurationUs / 1000 + 10000;
        }
        // With offset 2000 ms and duration 3000 ms, start is 2,000,000 µs and end 5,000,000 µs. On
        // a 4,000,000 µs track the end is clamped to 4,010,000 µs, 10 ms past the duration.
        durationMs *= 1000;
        durationMs += startTimestampUs;
        if (durationMs > videoDurationUs) {
            durationMs = videoDurationUs + 10000;
        }
        endTimestampUs = durationMs;
        // Playback was just paused, so restart skips the seek only when the clock already equals
        // the new start.
        restart();
    }

    public static void dispatchNativeLambdaOnVideoDecoderThread(final long nativeLambdaToCall) {
        // Before any instance is constructed there is no handler, and the lambda is dropped
        // without being called.
        if (handler != null) {
            handler.post(() -> {
                VideoTextureAndroidJava.callNativeLambda(nativeLambdaToCall);
            });
        }
    }

    public void update(long deltaTimeNs) {
        if (isPaused) {
            return;
        }
        currentTimestampUs += deltaTimeNs * NS_TO_US;

        OutputFrame lastFrame = null;
        // Catches up to the clock, discarding frames whose slot has passed. With 33,333 µs frames,
        // the current frame at 133,333 µs and the clock at 210,000 µs, frame 166,666 is fetched
        // and then released unrendered. Frame 199,999 is fetched next, and since 210,000 ≤ 233,332
        // the loop stops and that frame is rendered.
        while (currentTimestampUs >= currentBufferInfo.presentationTimeUs) {
            // Passing the window end stops playback even if more frames are queued.
            if (currentTimestampUs > endTimestampUs) {
                Log.d(TAG, "update: END OF STREAM!!! 123");
                setPaused(true);
                setDidFinishPlayback(true);
                return;
            }
            // While the clock is inside the current frame's slot, that frame stays on screen and
            // nothing more is fetched.
            if (currentTimestampUs <= currentBufferInfo.presentationTimeUs + frameDurationUs) {
                break;
            }
            if (lastFrame != null) {
                if (isPaused) {
                    return;
                }
                OutputFrame.releaseFrame(lastFrame);
            }
            // Waits only about 30 polls. If the decoder hasn't caught up, this update ends and the
            // clock keeps its advance.
            lastFrame = getNextFrame(true, 30);
            if (lastFrame == null) {
                return;
            }
            if (invalidBuffer == lastFrame) {
                Log.d(TAG, "update: END OF STREAM!!!");
                setPaused(true);
                setDidFinishPlayback(true);
                return;
            }
            currentBufferInfo = OutputFrame.getBufferInfo(lastFrame);
        }
        // Only the last fetched frame is rendered. If none was fetched, the texture keeps the
        // previous image.
        if (lastFrame != null) {
            OutputFrame.pushFrame(lastFrame);
        }
    }

    /**
     * Pairs a codec output buffer index with its BufferInfo. Each decoded frame goes back to the
     * codec either rendered by pushFrame or discarded by releaseFrame.
     */
    public class OutputFrame {
        private MediaCodec.BufferInfo bufferInfo;
        private int bufferIndex;

        private OutputFrame(int bufferIndex, MediaCodec.BufferInfo bufferInfo) {
            this.bufferInfo = bufferInfo;
            this.bufferIndex = bufferIndex;
        }

        /**
         * Creates an empty frame, used here for the end-of-stream sentinel.
         */
        public OutputFrame() {

        }

        public static MediaCodec.BufferInfo getBufferInfo(OutputFrame frame) {
            return frame.bufferInfo;
        }

        public static void pushFrame(OutputFrame frame) {
            frame.pushFrameToSurface();
        }

        public static void releaseFrame(OutputFrame frame) {
            frame.releaseBuffer();
        }

        private void pushFrameToSurface() {
            try {
                // Passing true sends the buffer to the Surface, which fires the SurfaceTexture
                // listener that copies it into the frame buffer.
                mediaCodec.releaseOutputBuffer(bufferIndex, true);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }

        private void releaseBuffer() {
            try {
                // Passing false returns the buffer to the codec without showing it.
                mediaCodec.releaseOutputBuffer(bufferIndex, false);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }
}
