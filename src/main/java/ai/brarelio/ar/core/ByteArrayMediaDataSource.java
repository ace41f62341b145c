/*
 * Gives random access to a byte array through the MediaDataSource calls: readAt copies from any
 * position and returns -1 at or past the end, and getSize is the array length.
 */
package ai.brarelio.ar.core;

import android.media.MediaDataSource;

/**
 * Serves a video held in memory to MediaExtractor.
 */
public class ByteArrayMediaDataSource extends MediaDataSource {
    private final byte[] data;

    public ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        if (position >= data.length) {
            return -1;
        }
        // Clamped to the bytes left: with 4 bytes, a read at position 2 with size 4 copies 2.
        int length = (int) Math.min(size, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, length);
        return length;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {
    }
}
