package com.zaldeno.movielist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void readFromStreamGivesAllOrNothing() {
        assertArrayEquals("abc".getBytes(), Utils.readFromStream(new ByteArrayInputStream("abc".getBytes())));
        // a connection that drops after the first bytes
        assertNull(Utils.readFromStream(new ByteArrayInputStream("abc".getBytes()) {
            @Override
            public int read(byte[] b) throws IOException {
                if (available() == 0) throw new IOException("connection reset");
                return super.read(b);
            }
        }));
    }
}
