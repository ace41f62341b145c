package ai.brarelio.ar.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the engine's native side (a whole engine and renderer, not rebuilt): the seven native
 * methods of VideoTextureAndroidJava, given as a Robolectric shadow. It keeps the engine's objects in
 * memory: each video texture's paused and finished flags, external textures, the frames blitted into each
 * texture's FBO, and the native lambdas registered for the decoder thread.
 */
@Implements(className = "ai.brarelio.ar.core.videotexture.VideoTextureAndroidJava", isInAndroidSdk = false)
public class ShadowVideoTextureEngine {
    /** The engine's own video-texture object, the nativeObject handed to VideoTextureAndroidJava. */
    public static class VideoTexture {
        public volatile boolean paused;
        public volatile boolean didPlaybackFinish;
        /** Frames blitted into this texture's FBO. */
        public final AtomicInteger framesBlitted = new AtomicInteger();
    }

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, VideoTexture> videoTextures = new ConcurrentHashMap<>();
    private static final Map<Long, Integer> externalTextures = new ConcurrentHashMap<>();
    /** Each FBO, by its handle, and the video texture that it belongs to. */
    private static final Map<Long, VideoTexture> fbos = new ConcurrentHashMap<>();
    private static final Map<Long, Runnable> lambdas = new ConcurrentHashMap<>();

    /** Creates the engine's video-texture object and returns its handle. */
    public static long newVideoTexture() {
        long handle = nextHandle.getAndIncrement();
        videoTextures.put(handle, new VideoTexture());
        return handle;
    }

    public static VideoTexture videoTexture(long nativeObject) {
        return videoTextures.get(nativeObject);
    }

    /** Registers engine work and returns the handle that callNativeLambda runs it by, once. */
    public static long newLambda(Runnable work) {
        long handle = nextHandle.getAndIncrement();
        lambdas.put(handle, work);
        return handle;
    }

    @Implementation
    protected static void blitExternalTextureToFBO(long extTexId, long fboTexId, int width, int height, int rotation) {
        fbos.get(fboTexId).framesBlitted.incrementAndGet();
    }

    @Implementation
    protected static void callNativeLambda(long nativeLambda) {
        lambdas.remove(nativeLambda).run();
    }

    @Implementation
    protected void setDidPlaybackFinishNative(long nativeObject, boolean value) {
        videoTextures.get(nativeObject).didPlaybackFinish = value;
    }

    @Implementation
    protected void setPausedNative(long nativeObject, boolean value) {
        videoTextures.get(nativeObject).paused = value;
    }

    @Implementation
    protected long createAndGetExternalTextureNativeObject(long nativeObject) {
        long handle = nextHandle.getAndIncrement();
        externalTextures.put(handle, externalTextures.size() + 1);
        return handle;
    }

    @Implementation
    protected long createAndGetFBONativeObject(long nativeObject, int width, int height) {
        long handle = nextHandle.getAndIncrement();
        fbos.put(handle, videoTextures.get(nativeObject));
        return handle;
    }

    @Implementation
    protected int getExternalTextureHandle(long externalTextureNative) {
        return externalTextures.get(externalTextureNative);
    }
}
