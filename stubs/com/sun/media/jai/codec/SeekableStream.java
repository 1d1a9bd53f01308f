/*
 * Stand-in for Java Advanced Imaging's codec stream (com.sun.media.jai.codec), which no package
 * registry serves: an input stream that the JAI stand-in decodes from.
 */
package com.sun.media.jai.codec;

import java.io.FilterInputStream;
import java.io.InputStream;

public class SeekableStream extends FilterInputStream
{
    private SeekableStream(InputStream in)
    {
        super(in);
    }

    public static SeekableStream wrapInputStream(InputStream in, boolean canSeekBackwards)
    {
        return new SeekableStream(in);
    }
}
