package ai.brarelio.ar.stubs;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.os.Handler;
import android.os.IHwBinder;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.ref.WeakReference;

/**
 * Stand-in for the device's hardware decoder rendering to a Surface (a device, not rebuilt). Robolectric's
 * ShadowMediaCodec passes each input's time and flags on to an output buffer; this shadow adds what a device
 * does beside it: a callback set after configure and before start runs the codec asynchronously, callbacks
 * from before a flush are dropped, each output gets its own BufferInfo, and a buffer released with render
 * set reaches the SurfaceTexture behind the configured Surface as a frame.
 */
@Implements(MediaCodec.class)
public class ShadowSurfaceDecoder extends ShadowMediaCodec {
    private Surface surface;

    @Implementation
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    IHwBinder descramblerBinder, int flags) {
        super.native_configure(keys, values, surface, crypto, (Object) descramblerBinder, flags);
        this.surface = surface;
    }

    @Override
    @Implementation
    protected void native_start() {
        // ShadowMediaCodec decides this in configure; a device decides it here.
        boolean isAsync = ReflectionHelpers.getField(this, "callback") != null;
        ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", isAsync);
        super.native_start();
    }

    @Override
    @Implementation
    protected void native_flush() {
        MediaCodec realCodec = ReflectionHelpers.getField(this, "realCodec");
        Handler callbackHandler = ReflectionHelpers.getField(realCodec, "mCallbackHandler");
        if (callbackHandler != null) {
            callbackHandler.removeMessages(1 /* EVENT_CALLBACK */);
        }
        super.native_flush();
    }

    @Override
    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        MediaCodec.BufferInfo[] infos = ReflectionHelpers.getField(this, "outputBufferInfos");
        infos[index] = new MediaCodec.BufferInfo();
        super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render) {
            SurfaceTexture surfaceTexture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(surfaceTexture)));
        }
    }
}
