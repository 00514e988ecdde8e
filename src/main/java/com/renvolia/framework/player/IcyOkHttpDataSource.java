/*
 * Opens an HTTP stream like its parent, but asks the server for ICY metadata and sends every byte
 * read through an IcyDataSource.IcyReader. The request gains the "Icy-MetaData: 1" header.
 * onResponse, which the parent calls only for a successful response and before it starts reading,
 * builds the reader from the response body, the icy-metaint header and the callback. readStream
 * then takes its bytes from that reader instead of the raw body. open reports an unknown length.
 */
package com.renvolia.framework.player;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The OkHttp data source for Shoutcast/Icecast streams: it sends "Icy-MetaData: 1", reads the
 * "icy-metaint" response header, takes the metadata blocks out of the audio and hands each
 * StreamTitle to the callback.
 */
public class IcyOkHttpDataSource extends OkHttpDataSource {

    /**
     * Makes IcyOkHttpDataSources with the same settings.
     */
    public static class Factory implements DataSource.Factory {

        /**
         * The factory keeps these settings and passes them unchanged to each data source it makes,
         * so every source shares the same callback, headers and interceptors.
         */
        private final String userAgent;
        private final TransferListener<? super DataSource> listener;
        private final boolean allowCrossProtocolRedirects;
        private final IcyMetadataCallback callback;
        private final Map<String, String> headers;
        private final List<Interceptor> interceptors;

        public Factory(String userAgent, TransferListener<? super DataSource> listener, boolean allowCrossProtocolRedirects,
                IcyMetadataCallback callback, Map<String, String> headers, List<Interceptor> interceptors) {
            this.userAgent = userAgent;
            this.listener = listener;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            this.callback = callback;
            this.headers = headers;
            this.interceptors = interceptors;
        }

        @Override
        public DataSource createDataSource() {
            return new IcyOkHttpDataSource(userAgent, listener, allowCrossProtocolRedirects, callback, headers, interceptors);
        }
    }

    /**
     * Given to each reader this source builds, so one callback gets the metadata of every stream
     * opened through this source.
     */
    private final IcyMetadataCallback callback;
    /**
     * Set anew by onResponse on each successful open and used by readStream, so reads must not
     * come before open succeeds.
     */
    private IcyDataSource.IcyReader reader;

    public IcyOkHttpDataSource(String userAgent, TransferListener<? super DataSource> listener, boolean allowCrossProtocolRedirects,
            IcyMetadataCallback callback, Map<String, String> headers, List<Interceptor> interceptors) {
        super(userAgent, listener, allowCrossProtocolRedirects, headers, interceptors);
        this.callback = callback;
    }

    @Override
    protected void addRequestHeaders(Request.Builder builder) {
        // The parent calls this after its own headers are set, and header() replaces any value of
        // the same name, so this value wins.
        builder.header("Icy-MetaData", "1");
    }

    @Override
    protected void onResponse(Response response) throws IOException {
        // The metaint value parsed from the header and the callback go to the reader, which then
        // stands between the body stream and readStream.
        reader = new IcyDataSource.IcyReader(response.body().byteStream(),
                IcyDataSource.IcyReader.parseMetaInt(response.header("icy-metaint")), callback);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        super.open(dataSpec);
        // The metadata is taken out of the stream, so its length as sent says nothing.
        return C.LENGTH_UNSET;
    }

    @Override
    protected int readStream(byte[] buffer, int offset, int readLength) throws IOException {
        // Each read of the parent goes through the reader, so the bytes that reach the player are
        // the reader's output, not the raw body.
        return reader.read(buffer, offset, readLength);
    }
}
