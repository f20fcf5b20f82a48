/*
 * Stand-in for the log server, which can't be had here: HTTPS on localhost taking the SDK's log
 * bulks at POST /api/loggos/log/ (HttpLogSender's fixed https URL), keeping each JSON array body
 * and answering 200; anything else gets 404. Its certificate is made once per run and written to
 * a trust store that becomes the run's default (javax.net.ssl.trustStore), so that an OkHttpClient
 * built after start() trusts it.
 */
package com.melnorix.mytalktalk.stubs;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public class LogServerStub {
    private static final String LOG_PATH = "/api/loggos/log/";
    private static HeldCertificate sCertificate;

    private final int mPort;
    private final MockWebServer mServer = new MockWebServer();
    private final List<JSONArray> mBodies = new ArrayList<>();

    public LogServerStub(int port) {
        mPort = port;
    }

    public void start() throws IOException {
        mServer.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate()).build().sslSocketFactory(), false);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!"POST".equals(request.getMethod()) || !LOG_PATH.equals(request.getPath())) {
                    return new MockResponse().setResponseCode(404);
                }
                try {
                    JSONArray body = new JSONArray(request.getBody().readUtf8());
                    synchronized (mBodies) {
                        mBodies.add(body);
                    }
                    return new MockResponse();
                } catch (JSONException e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        mServer.start(InetAddress.getByName("localhost"), mPort);
    }

    public void stop() throws IOException {
        mServer.shutdown();
    }

    /** The bodies received at the log path, in arrival order. */
    public List<JSONArray> getBodies() {
        synchronized (mBodies) {
            return new ArrayList<>(mBodies);
        }
    }

    /** The one certificate of the run (localhost), trusted by the run's default trust store. */
    private static synchronized HeldCertificate certificate() throws IOException {
        if (sCertificate == null) {
            HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
            File trustStore = File.createTempFile("log-server-trust", ".p12");
            trustStore.deleteOnExit();
            try (OutputStream out = new FileOutputStream(trustStore)) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(null, null);
                keyStore.setCertificateEntry("log-server", certificate.certificate());
                keyStore.store(out, "changeit".toCharArray());
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            sCertificate = certificate;
        }
        return sCertificate;
    }
}
