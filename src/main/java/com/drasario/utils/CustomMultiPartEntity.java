/*
 * Wraps the stream the multipart body is written to in a counting stream. After each write, the
 * listener hears the running byte total on the thread that is sending the body.
 */
package com.drasario.utils;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that reports the running number of bytes written while it is sent.
 */
@SuppressWarnings("deprecation")
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener mListener;

    public CustomMultiPartEntity(ProgressListener listener) {
        super();
        // The listener is called on every write without a null check, so it must not be null.
        mListener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter is made on each writeTo call, so a body that is written again restarts its
        // count at 0.
        super.writeTo(new CountingOutputStream(outstream, mListener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener mListener;
        private long mTransferred = 0;

        CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            mListener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            // The total is a running count, not the chunk size: writes of 4096 and then 2048 bytes
            // report 4096 and then 6144.
            mTransferred += len;
            mListener.transferred(mTransferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            // Single-byte writes are counted too, so the total matches everything written.
            mTransferred++;
            mListener.transferred(mTransferred);
        }
    }
}
