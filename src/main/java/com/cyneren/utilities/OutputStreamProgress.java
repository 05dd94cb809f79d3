/*
 * Wraps an output stream and passes each write straight through, then sends the running byte count
 * to the listener; the count is one long that starts at 0 and is never reset. Flush and close only
 * delegate.
 */
package com.cyneren.utilities;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Forwards every write to the target stream and reports the running byte total to the listener.
 */
public class OutputStreamProgress extends OutputStream {

    private final OutputStream mOutstream;
    private final WriteListener mWriteListener;
    private long mBytesWritten = 0;

    public OutputStreamProgress(OutputStream outstream, WriteListener writeListener) {
        mOutstream = outstream;
        mWriteListener = writeListener;
    }

    @Override
    public void write(int b) throws IOException {
        mOutstream.write(b);
        mBytesWritten++;
        mWriteListener.registerWrite(mBytesWritten);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        mOutstream.write(b, off, len);
        // len is added only after the target's write returns, so a write that throws is neither
        // counted nor reported.
        mBytesWritten += len;
        mWriteListener.registerWrite(mBytesWritten);
    }

    @Override
    public void flush() throws IOException {
        mOutstream.flush();
    }

    @Override
    public void close() throws IOException {
        mOutstream.close();
    }
}
