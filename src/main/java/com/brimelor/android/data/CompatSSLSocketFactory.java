/*
 * Wraps another SSLSocketFactory and passes each socket creation to it, then sets the new socket's
 * enabled cipher suites from getDefaultCipherSuites. That method starts from the delegate's
 * defaults and appends, in array order, each entry of COMPAT_CIPHER_SUITES that the delegate
 * supports and that is not already present. With the array empty as declared, nothing is appended
 * and the delegate's own default array comes back unchanged. Supported suites are always exactly
 * the delegate's.
 */
package com.brimelor.android.data;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that adds compatibility cipher suites to the delegate's defaults
 * when the delegate supports them. Broken suites (RC4, MD5) are never added.
 */
public class CompatSSLSocketFactory extends javax.net.ssl.SSLSocketFactory {
    /**
     * Candidate suites to append; each is added only if supported and absent from the defaults.
     */
    private static final String[] COMPAT_CIPHER_SUITES = {};
    private final javax.net.ssl.SSLSocketFactory mDelegate;

    public CompatSSLSocketFactory(javax.net.ssl.SSLSocketFactory delegate) {
        mDelegate = delegate;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        String[] defaultSSLCipherSuites = mDelegate.getDefaultCipherSuites();
        List<String> defaultCipherSuites = new ArrayList<>(Arrays.asList(defaultSSLCipherSuites));

        // Supported suites go in a set for fast lookups, while the defaults stay a list to keep
        // their order.
        Set<String> supportedCipherSuites = new HashSet<>(Arrays.asList(getSupportedCipherSuites()));

        for (String suite : COMPAT_CIPHER_SUITES) {
            if (!defaultCipherSuites.contains(suite) && supportedCipherSuites.contains(suite)) {
                defaultCipherSuites.add(suite);
            }
        }

        // Sizes match only when nothing was appended, so the delegate's array is returned as is;
        // for example 12 defaults plus 2 added suites gives 14 and a new array.
        if (defaultCipherSuites.size() == defaultSSLCipherSuites.length) {
            return defaultSSLCipherSuites;
        } else {
            return defaultCipherSuites.toArray(new String[defaultCipherSuites.size()]);
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    /**
     * Called by every createSocket override after the delegate builds the socket, so the suite
     * list is recomputed for each socket.
     */
    protected void configureSocket(SSLSocket socket) {
        socket.setEnabledCipherSuites(getDefaultCipherSuites());
    }

    @Override
    public SSLSocket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // Layers TLS over an existing socket; autoClose decides whether closing the SSL socket
        // also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) mDelegate.createSocket(socket, host, port, autoClose);
        configureSocket(sslSocket);
        return sslSocket;
    }

    @Override
    public SSLSocket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) mDelegate.createSocket(host, port);
        configureSocket(sslSocket);
        return sslSocket;
    }

    @Override
    public SSLSocket createSocket(InetAddress host, int port)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) mDelegate.createSocket(host, port);
        configureSocket(sslSocket);
        return sslSocket;
    }

    @Override
    public SSLSocket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException, UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) mDelegate.createSocket(host, port, localHost, localPort);
        configureSocket(sslSocket);
        return sslSocket;
    }

    @Override
    public SSLSocket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        SSLSocket sslSocket = (SSLSocket) mDelegate.createSocket(address, port, localAddress, localPort);
        configureSocket(sslSocket);
        return sslSocket;
    }

}
