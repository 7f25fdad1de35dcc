package com.github.quaveto.libaums.storageprovider.pipe;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Little tool class to create a ParcelFileDescriptor out of InputStreams and
 * OutputStreams by using pipes and some threads.
 */
public class ParcelFileDescriptorUtil {
    /**
     * Creates a ParcelFileDescriptor from an InputStream by using a thread.
     *
     * @param in InputStream to read from
     * @return ParcelFileDescriptor for the read end of the pipe
     * @throws IOException
     */
    public static ParcelFileDescriptor pipeFrom(InputStream in) throws IOException {
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createReliablePipe();

        // The thread owns the write end; closing this stream closes pipe[1], which is how the
        // reader of pipe[0] sees end of stream.
        final ParcelFileDescriptor.AutoCloseOutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1]);

        final TransferThread thread = new TransferThread(in, out);
        thread.writeEnd = pipe[1];
        thread.start();

        return pipe[0];
    }

    /**
     * Creates a ParcelFileDescriptor for an OutputStream by using a thread.
     *
     * @param out OutputStream to write into
     * @return ParcelFileDescriptor for the write end of the pipe
     * @throws IOException
     */
    public static ParcelFileDescriptor pipeTo(OutputStream out) throws IOException {
        final ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();

        // Closing this stream when the copy ends closes pipe[0], so writes to the returned end
        // after that point fail.
        final ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pipe[0]);

        new TransferThread(in, out).start();

        return pipe[1];
    }

    /**
     * Copies everything from the input stream to the output stream, then closes both.
     */
    static class TransferThread extends Thread {
        final InputStream in;
        final OutputStream out;
        // Write end of a reliable pipe, if any, used to report a failed copy to the reader.
        ParcelFileDescriptor writeEnd;

        TransferThread(InputStream in, OutputStream out) {
            super("ParcelFileDescriptor Transfer Thread");
            this.in = in;
            this.out = out;
            // Daemon, so a copy blocked on a slow or abandoned pipe never keeps the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                IOUtils.copy(in, out);
                // Flush before the finally block closes the output, so buffered bytes reach it.
                out.flush();
            } catch (IOException e) {
                Log.e("TransferThread", "writing failed");
                e.printStackTrace();
                if (writeEnd != null) {
                    try {
                        writeEnd.closeWithError("writing failed");
                    } catch (IOException ignored) {
                    }
                }
            } finally {
                // Both streams are closed on success and on failure; the peer of the pipe sees end
                // of stream or a broken pipe instead of blocking forever.
                IOUtils.closeQuietly(in);
                IOUtils.closeQuietly(out);
            }
        }
    }
}
