/*
 * Opens an HTTP connection for the player, asks the server to interleave ICY metadata, and returns
 * only the audio bytes. open sets up the connection and an IcyReader built from the "icy-metaint"
 * header. read passes the caller's buffer through that reader, which strips each metadata block
 * and sends its StreamTitle to the callback on the reading thread, and close releases it all. The
 * TransferListener hears of the start, the byte count of each read and the end. Factory lets the
 * player create a fresh source for each load.
 */
package com.renvolia.framework.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * An HTTP data source (HttpURLConnection) for Shoutcast/Icecast streams: it asks for the in-stream
 * metadata ("Icy-MetaData: 1"), reads the interval from the "icy-metaint" response header, takes
 * the metadata blocks out of the audio it returns and hands each StreamTitle to the callback.
 */
public class IcyDataSource implements DataSource {

    /**
     * Connecting and each blocking read fail after 8 seconds.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    /**
     * Makes IcyDataSources with the same settings.
     */
    public static class Factory implements DataSource.Factory {

        private final String userAgent;
        private final TransferListener<? super DataSource> listener;
        private final IcyMetadataCallback callback;
        private final Map<String, String> headers;

        public Factory(String userAgent, TransferListener<? super DataSource> listener, IcyMetadataCallback callback,
                Map<String, String> headers) {
            this.userAgent = userAgent;
            this.listener = listener;
            this.callback = callback;
            this.headers = headers;
        }

        @Override
        public DataSource createDataSource() {
            // A new source, with its own connection, for each call.
            return new IcyDataSource(userAgent, listener, callback, headers);
        }
    }

    private final String userAgent;
    private final TransferListener<? super DataSource> listener;
    private final IcyMetadataCallback callback;
    private final Map<String, String> headers;

    /**
     * Set by open and cleared by close; read needs a successful open first.
     */
    private HttpURLConnection connection;
    private IcyReader reader;
    private Uri uri;

    public IcyDataSource(String userAgent, TransferListener<? super DataSource> listener, IcyMetadataCallback callback,
            Map<String, String> headers) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.callback = callback;
        this.headers = headers;
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setInstanceFollowRedirects(true);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        // Extra headers are set after the user agent, so one named User-Agent replaces it, and
        // before Icy-MetaData, which they therefore cannot override.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setRequestProperty("Icy-MetaData", "1");
        // This sends the request; a status outside 2xx becomes an IOException for the player.
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            throw new IOException("Response code " + code + " for " + dataSpec.uri);
        }
        // A missing or unreadable interval gives 0, and the reader then passes the stream through
        // unchanged.
        reader = new IcyReader(connection.getInputStream(), IcyReader.parseMetaInt(connection.getHeaderField("icy-metaint")), callback);
        // The URL after any redirects that were followed.
        uri = Uri.parse(connection.getURL().toString());
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        // The metadata is taken out of the stream, so its length as sent says nothing.
        return C.LENGTH_UNSET;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length request returns at once without touching the stream.
        if (readLength == 0) {
            return 0;
        }
        int read = reader.read(buffer, offset, readLength);
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public void close() throws IOException {
        // Only an open source is closed, so a second close does nothing; the finally still
        // disconnects and reports the end when closing the stream throws.
        if (connection != null) {
            try {
                if (reader != null) {
                    reader.close();
                }
            } finally {
                connection.disconnect();
                connection = null;
                reader = null;
                uri = null;
                if (listener != null) {
                    listener.onTransferEnd(this);
                }
            }
        }
    }

    /**
     * Reads an ICY stream: every metaInt audio bytes come one length byte (the block's length in
     * units of 16 bytes) and that many bytes of metadata, for example
     * "StreamTitle='Artist - Song';StreamUrl='';" padded with NULs. read() returns only audio.
     */
    static class IcyReader {

        private static final String TITLE_START = "StreamTitle='";
        private static final String TITLE_END = "';";

        private final InputStream in;
        private final int metaInt;
        private final IcyMetadataCallback callback;
        /**
         * Audio bytes left before the next metadata block.
         */
        private int bytesUntilMetadata;

        IcyReader(InputStream in, int metaInt, IcyMetadataCallback callback) {
            this.in = in;
            this.metaInt = metaInt;
            this.callback = callback;
            bytesUntilMetadata = metaInt;
        }

        /** The interval of an "icy-metaint" header; 0 (no metadata) when missing or unreadable. */
        static int parseMetaInt(String header) {
            if (header == null) {
                return 0;
            }
            try {
                // A negative interval is treated as none.
                return Math.max(0, Integer.parseInt(header.trim()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        int read(byte[] buffer, int offset, int readLength) throws IOException {
            if (metaInt <= 0) {
                return in.read(buffer, offset, readLength);
            }
            // The block is read only when a read arrives at the boundary. With metaInt 16000,
            // reads of 10000 and 6000 bring the count to 0, and the following read first consumes
            // the block and resets the count to 16000.
            if (bytesUntilMetadata == 0) {
                if (!readMetadata()) {
                    return -1;
                }
                bytesUntilMetadata = metaInt;
            }
            // Capping the length keeps a read from running into a metadata block.
            int read = in.read(buffer, offset, Math.min(readLength, bytesUntilMetadata));
            // Only a positive count advances the position; -1 is passed up as the end.
            if (read > 0) {
                bytesUntilMetadata -= read;
            }
            return read;
        }

        /** Reads one metadata block; false at the end of the stream. */
        private boolean readMetadata() throws IOException {
            int lengthByte = in.read();
            if (lengthByte == -1) {
                return false;
            }
            // A length byte of 2 means 32 bytes; a length byte of 0 means there is no block.
            int length = lengthByte * 16;
            if (length == 0) {
                return true;
            }
            byte[] block = new byte[length];
            int done = 0;
            // A read may return fewer bytes than asked, so this loops until the block is whole.
            while (done < length) {
                int read = in.read(block, done, length - done);
                if (read == -1) {
                    // An end inside a block is an error, not a normal end of stream.
                    throw new EOFException("Stream ended inside a metadata block");
                }
                done += read;
            }
            String text = new String(block, StandardCharsets.UTF_8);
            int start = text.indexOf(TITLE_START);
            if (start != -1 && callback != null) {
                start += TITLE_START.length();
                int end = text.indexOf(TITLE_END, start);
                if (end == -1) {
                    // Without the closing "';" the title runs to the first NUL of the padding, or
                    // to the end of the block.
                    end = text.indexOf('\0', start);
                }
                // "StreamTitle='News';" gives "News"; a block without StreamTitle leaves the
                // callback uncalled.
                callback.playerMetadata(end == -1 ? text.substring(start) : text.substring(start, end));
            }
            return true;
        }

        void close() throws IOException {
            // Closes the underlying stream; IcyDataSource.close disconnects the connection itself.
            in.close();
        }
    }
}
