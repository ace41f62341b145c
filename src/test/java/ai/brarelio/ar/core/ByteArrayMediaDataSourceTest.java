/*
 * Checks that readAt clamps a read to the bytes left, writes at the buffer offset and leaves the
 * rest of the buffer alone, then returns -1 at the end.
 */
package ai.brarelio.ar.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteArrayMediaDataSourceTest {
    @Test
    public void readAtReturnsWhatIsLeftThenMinusOne() {
        ByteArrayMediaDataSource source = new ByteArrayMediaDataSource(new byte[] {1, 2, 3, 4});
        byte[] buffer = new byte[5];
        assertEquals(2, source.readAt(2, buffer, 1, 4));
        assertArrayEquals(new byte[] {0, 3, 4, 0, 0}, buffer);
        assertEquals(-1, source.readAt(4, buffer, 0, 4));
    }
}
