package com.dradevik;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Stands in for the fixed https hosts the code names: the JVM proxy setting sends them to this
 * loopback server, which tunnels CONNECT and answers TLS with a certificate for those hosts.
 */
public class LoopbackHttps extends Dispatcher {

    /** Answers one request that came through the tunnel. */
    public interface Handler {
        MockResponse answer(RecordedRequest request);
    }

    public final MockWebServer server = new MockWebServer();
    private final Handler handler;

    public LoopbackHttps(Handler handler, String... hosts) throws Exception {
        this.handler = handler;
        HeldCertificate.Builder builder = new HeldCertificate.Builder();
        for (String host : hosts) builder.addSubjectAlternativeName(host);
        HeldCertificate certificate = builder.build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder()
                .heldCertificate(certificate).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build();

        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("loopback", certificate.certificate());
        File file = File.createTempFile("loopback", ".p12");
        try (FileOutputStream out = new FileOutputStream(file)) {
            trust.store(out, "loopback".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "loopback");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());

        server.useHttps(serverCerts.sslSocketFactory(), true);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) return peek();
        return handler.answer(request);
    }

    /** MockWebServer reads the tunnel's policy from here before each CONNECT. */
    @Override
    public MockResponse peek() {
        return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
    }

    /** Sends the fixed hosts back to a closed port, so a later test reaches nothing. */
    public void close() throws IOException {
        server.shutdown();
        System.setProperty("https.proxyPort", "9");
    }
}
