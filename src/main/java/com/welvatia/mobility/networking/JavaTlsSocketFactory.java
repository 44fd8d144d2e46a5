/*
 * Wraps the platform's default TLS socket factory so that every socket it hands out has all
 * supported protocols enabled, not only the default set. The constructor builds a fresh SSLContext
 * and keeps its factory as the delegate. Each createSocket overload asks the delegate for a socket
 * and passes the result through enableTls before returning it. The cipher-suite queries go
 * straight to the delegate.
 */
package com.welvatia.mobility.networking;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Turns on every TLS version the platform supports; API 16 to 19 leave TLS 1.1 and 1.2 off.
 */
public class JavaTlsSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory _delegate;

    public JavaTlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Nulls select the platform's default key managers, trust managers and source of
        // randomness.
        context.init(null, null, null);
        _delegate = context.getSocketFactory();
    }

    private Socket enableTls(Socket socket) {
        // Only SSL sockets carry protocol settings, so any other socket is returned untouched.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(((SSLSocket) socket).getSupportedProtocols());
        }
        return socket;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return _delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return _delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over an already connected socket s, and autoClose decides
        // whether closing the TLS socket also closes s.
        return enableTls(_delegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTls(_delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTls(_delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTls(_delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTls(_delegate.createSocket(address, port, localAddress, localPort));
    }
}
