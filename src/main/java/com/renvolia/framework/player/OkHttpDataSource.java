/*
 * Opens one HTTP request per open call with an OkHttpClient built once per source, and serves
 * reads from the response body. open builds the request from the user agent, the given headers, a
 * Range header derived from the DataSpec and any subclass headers, and checks the status. It then
 * sets bytesRemaining, the budget that read counts down. Subclasses hook in through
 * addRequestHeaders, onResponse and readStream. close releases the response and ends the transfer
 * for the listener once per successful open.
 */
package com.renvolia.framework.player;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An HTTP data source for the player over OkHttp: sends the user agent and the given headers
 * (and any range the DataSpec asks for), passes the request through the interceptors, and reads
 * the response body.
 */
public class OkHttpDataSource implements DataSource {

    /**
     * The connect and read timeouts are each 8 seconds, so a stalled server fails the open or the
     * read after that time.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    /**
     * Makes OkHttpDataSources with the same settings.
     */
    public static class Factory implements DataSource.Factory {

        /**
         * The factory keeps the settings and hands them to each source it makes. Each source
         * builds its own client from them.
         */
        private final String userAgent;
        private final TransferListener<? super DataSource> listener;
        private final boolean allowCrossProtocolRedirects;
        private final Map<String, String> headers;
        private final List<Interceptor> interceptors;

        public Factory(String userAgent, TransferListener<? super DataSource> listener, boolean allowCrossProtocolRedirects,
                Map<String, String> headers, List<Interceptor> interceptors) {
            this.userAgent = userAgent;
            this.listener = listener;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            this.headers = headers;
            this.interceptors = interceptors;
        }

        @Override
        public DataSource createDataSource() {
            return new OkHttpDataSource(userAgent, listener, allowCrossProtocolRedirects, headers, interceptors);
        }
    }

    protected final String userAgent;
    protected final TransferListener<? super DataSource> listener;
    protected final Map<String, String> headers;
    private final OkHttpClient client;

    /**
     * The request, response and body stream of the current open. They are left null when the
     * response was not successful, and close clears them again.
     */
    protected DataSpec dataSpec;
    protected Response response;
    protected InputStream responseStream;
    /**
     * Bytes still allowed to be read. It is C.LENGTH_UNSET when the length is unknown, and then
     * read never limits itself and only stops at the end of the body.
     */
    private long bytesRemaining = C.LENGTH_UNSET;
    /**
     * True only between a successful open and close, so the listener hears onTransferEnd once for
     * each onTransferStart.
     */
    private boolean opened;

    public OkHttpDataSource(String userAgent, TransferListener<? super DataSource> listener, boolean allowCrossProtocolRedirects,
            Map<String, String> headers, List<Interceptor> interceptors) {
        this.userAgent = userAgent;
        this.listener = listener;
        this.headers = headers;
        // Ordinary redirects are always followed. The flag decides only whether a redirect may
        // switch between HTTP and HTTPS.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(CONNECT_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .followRedirects(true)
                .followSslRedirects(allowCrossProtocolRedirects);
        if (interceptors != null) {
            // Iterates over a copy of the list, so changes to the caller's list during the loop
            // cannot disturb it.
            for (Interceptor interceptor : new ArrayList<Interceptor>(interceptors)) {
                builder.addInterceptor(interceptor);
            }
        }
        client = builder.build();
    }

    /** Adds headers of the subclass to the request. */
    protected void addRequestHeaders(Request.Builder builder) {
    }

    /** Reads the subclass's response headers, once the response is known to be good. */
    protected void onResponse(Response response) throws IOException {
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        this.dataSpec = dataSpec;
        Request.Builder builder = new Request.Builder().url(dataSpec.uri.toString());
        // The given headers come after the user agent, so a "User-Agent" entry among them replaces
        // it.
        if (userAgent != null) {
            builder.header("User-Agent", userAgent);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        }
        // A range is sent only when the request does not start at 0 or has a length. For position
        // 100 and length 50 the header is "bytes=100-149". With no length it is "bytes=100-",
        // which reads to the end.
        if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
            String range = "bytes=" + dataSpec.position + "-";
            if (dataSpec.length != C.LENGTH_UNSET) {
                range += dataSpec.position + dataSpec.length - 1;
            }
            builder.header("Range", range);
        }
        // Subclass headers come last, so they replace any earlier header of the same name.
        addRequestHeaders(builder);

        response = client.newCall(builder.build()).execute();
        // A failed status closes the response and throws before onResponse, so subclasses only
        // ever see successful responses. opened stays false, and close will not report an end.
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            response = null;
            throw new IOException("Response code " + code + " for " + dataSpec.uri);
        }
        onResponse(response);
        ResponseBody body = response.body();
        responseStream = body.byteStream();
        long contentLength = body.contentLength();
        // A length asked for in the DataSpec takes priority over the body's Content-Length. A
        // negative content length, meaning it is unknown, becomes C.LENGTH_UNSET.
        bytesRemaining = dataSpec.length != C.LENGTH_UNSET ? dataSpec.length
                : (contentLength < 0 ? C.LENGTH_UNSET : contentLength);
        opened = true;
        if (listener != null) {
            listener.onTransferStart(this, dataSpec);
        }
        return bytesRemaining;
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        // A zero-length read returns 0 without touching the stream or the listener.
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return C.RESULT_END_OF_INPUT;
        }
        // The read is clipped to what remains. With 100 bytes left and 4096 asked, only 100 are
        // requested, so the next call returns C.RESULT_END_OF_INPUT.
        int toRead = bytesRemaining == C.LENGTH_UNSET ? readLength : (int) Math.min(readLength, bytesRemaining);
        int read = readStream(buffer, offset, toRead);
        // The stream's -1 becomes ExoPlayer's end-of-input result. The listener is not told about
        // it and bytesRemaining does not change.
        if (read == -1) {
            return C.RESULT_END_OF_INPUT;
        }
        if (bytesRemaining != C.LENGTH_UNSET) {
            bytesRemaining -= read;
        }
        if (listener != null) {
            listener.onBytesTransferred(this, read);
        }
        return read;
    }

    /** Reads media bytes from the response; -1 at its end. */
    protected int readStream(byte[] buffer, int offset, int readLength) throws IOException {
        return responseStream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        // Uses the URL of the request that produced the response, which after redirects is the
        // final one, not the DataSpec's.
        return response == null ? null : Uri.parse(response.request().url().toString());
    }

    @Override
    public void close() throws IOException {
        // close can be called more than once, and after a failed open. Each step checks or clears
        // its own state.
        if (response != null) {
            response.close();
            response = null;
        }
        responseStream = null;
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.onTransferEnd(this);
            }
        }
    }
}
