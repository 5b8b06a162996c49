package com.welmelio.app.tool;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A multipart entity that tells its listener how many bytes it has written so far, so an upload
 * can show its progress.
 */
public class CustomMultipartEntity extends MultipartEntity {
    private final ProgressListener listener;

    public CustomMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter wraps each write, so counting starts at 0 every time the entity is
        // written.
        super.writeTo(new CountingOutputStream(outstream));
    }

    public interface ProgressListener {
        /** The bytes written so far. */
        void transferred(long num);
    }

    class CountingOutputStream extends FilterOutputStream {
        long transferred = 0;

        CountingOutputStream(OutputStream out) {
            super(out);
        }

        /**
         * Overridden because FilterOutputStream otherwise sends an array through write(int) one
         * byte at a time.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Counted only after the write returns, so bytes from a failed write are never
            // reported.
            out.write(b, off, len);
            transferred += len;
            // Called on the writing thread after every chunk; a listener that updates views must
            // pass the value to the main thread.
            listener.transferred(transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            transferred++;
            listener.transferred(transferred);
        }
    }
}
