/*
 * Sends one POST per postRequest call and keeps the status code, status message and body of the
 * latest response in fields that the getters read afterwards. Timeouts are clamped to between 60
 * and 150 seconds, and the call returns silently when no network is connected. With call_type 1
 * and an HTTPS URL, it installs a hostname check tied to expectedHost and a trust manager that
 * checks certificate dates before deferring to the platform's default trust. Non-200 replies are
 * read from the error stream, so their body is kept too. One instance holds only the latest
 * response, so calls sharing an instance overwrite each other's results.
 */
package com.solverex.csgaccount;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import androidx.collection.SimpleArrayMap;

class WebServiceClient
{
    private final boolean initialized;

    /**
     * These are set only once a response arrives. When postRequest returns early they keep the
     * previous call's values, or null and 0 on a new instance.
     */
    private String responseBody;
    private String responseMessage;
    private int responseCode;

    private SimpleArrayMap<String, String> headers = new SimpleArrayMap<String, String>();

       WebServiceClient() {
        this.initialized = true;
    }


    // default is utf-8

    private String readStream(InputStream inputStream) throws IOException {
        // A null stream, such as an absent error stream, gives an empty body.
        if (inputStream == null) {
            return "";
        }

        // Decodes as UTF-8 in chunks of up to 10,000 chars until a read returns 0 or -1; e.g.
        // 25,000 chars arrive as 10,000, 10,000 and 5,000 before -1 ends the loop.
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
        StringBuilder total = new StringBuilder();
        int limit = 10000;
        char [] buffer = new char[limit];
        int len;
        do {
             len = r.read(buffer);
            if (len > 0) {
                total.append(Arrays.copyOf(buffer, len));
            }
        } while (len>0);
        return total.toString();
    }


    //  call_type:  http, https
    void postRequest(
            String expectedHost,
            Context myContext,
            String s_url
            , String tingMessage
            , int call_type
            , int conn_timeout
            , int read_timeout

            ) throws Exception
    {

        // Connectivity is checked through the application context from AppState, not through
        // myContext.
        ConnectivityManager cm =  (ConnectivityManager)AppState.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);


            HttpURLConnection conn = null;
            // Values under 60,000 ms are raised to 60,000 and values over 150,000 are cut to
            // 150,000; e.g. 5,000 becomes 60,000, 200,000 becomes 150,000, and 90,000 stays.
            int connect_to = (conn_timeout < (1 * 60 * 1000)) ?  (1 * 60 * 1000): conn_timeout; //in millis
            int read_to = (read_timeout < (1 * 60 * 1000)) ?  (1 * 60 * 1000): read_timeout  ;
            connect_to = (connect_to > 150000) ?  150000: connect_to;
            read_to = (read_to > 150000) ?  150000: read_to;

            try  {

                NetworkInfo ni = (cm != null) ? cm.getActiveNetworkInfo() : null;
                boolean isConnected = ni != null && ni.isConnected();

                // With no connected active network the method returns without sending, without
                // throwing and without touching the response fields.
                if (!isConnected)
                    return;

                URL url = new URL(s_url);
                URLConnection url_conn = url.openConnection();
                conn =  (HttpURLConnection) url_conn;
                conn.setConnectTimeout(connect_to);
                                      
                conn.setReadTimeout(read_to);


                // Only call_type 1 sets headers. An HTTPS URL gets form-encoded headers and the
                // TLS setup below, an http URL gets JSON headers, and any other call_type sends
                // the body without either.
                if (call_type == 1) // https
                {
                    if (conn instanceof HttpsURLConnection) {


                        HttpsURLConnection httpsURLConnection;
                        HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                            // Passes only when the default verifier accepts the session for
                            // expectedHost and the host being connected to equals expectedHost
                            // exactly, case included, so a URL host that differs in any way fails
                            // the handshake.
                            @Override
                            public boolean verify(String hostname, SSLSession session) {
                               HostnameVerifier hv = HttpsURLConnection.getDefaultHostnameVerifier();
                                return hv.verify(expectedHost, session) && ( expectedHost.equals(hostname));
                            }
                        };


                        // accepts server certificates that are within their validity period and trusted by the platform
                        TrustManager[] trustManagers = new TrustManager[]{
                                new X509TrustManager() {
                                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                                        return new X509Certificate[0];
                                    }

                                    // Client certificates are checked only for the validity dates
                                    // of the first one in the chain.
                                    public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {

                                        try {
                                            certs[0].checkValidity();
                                        } catch (Exception e) {
                                            throw new CertificateException("Certificate not valid or trusted.");
                                        }
                                    }

                                    // The first server certificate must be inside its validity
                                    // dates, and then the whole chain goes to the platform's
                                    // default trust manager built from the system store. Any
                                    // failure becomes a CertificateException, which aborts the
                                    // handshake.
                                    public void checkServerTrusted(
                                            X509Certificate[] certs, String authType)
                                            throws CertificateException {

                                        try {
                                            certs[0].checkValidity();
                                            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                                            tmf.init((KeyStore) null);
                                            ((X509TrustManager) tmf.getTrustManagers()[0]).checkServerTrusted(certs, authType);
                                        } catch (Exception e) {
                                            throw new CertificateException("Certificate not valid or trusted.");
                                        }
                                    }


                                }
                        };



                        SSLContext sslContext = null;
                        try {
                            sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(null, trustManagers, null);
                        } catch (NoSuchAlgorithmException e) {

                            e.printStackTrace();
                        } catch (KeyManagementException e) {

                            e.printStackTrace();
                            sslContext = null;
                        }

                        // If no TLS context could be built, the call returns without sending
                        // anything.
                        if (sslContext == null) {
                            return;
                        }

                        httpsURLConnection = (HttpsURLConnection) conn;
                        httpsURLConnection.setHostnameVerifier(hostnameVerifier);
                        SSLSocketFactory sf = (SSLSocketFactory) SSLSocketFactory.getDefault();
                        httpsURLConnection.setSSLSocketFactory(sf);

                        // This factory, built from the trust managers above, is the one in effect
                        // when the connection opens.
                        httpsURLConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                        httpsURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        httpsURLConnection.setRequestProperty("charset", "utf-8");
                        httpsURLConnection.setRequestProperty("connection", "close");

                        httpsURLConnection.setDoInput(true);

                        conn = httpsURLConnection;

                    } else {
                        conn.setRequestProperty("connection", "close");
                        conn.setRequestProperty("Content-Type", "application/json");
                        conn.setRequestProperty("charset", "utf-8");
                        conn.setRequestProperty("Accept", "application/json");
                        conn.setDoInput(true);
                    }
                }

                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                // The length is counted in bytes of the default charset, the same charset
                // PrintWriter encodes with, so the declared length matches what is sent; e.g. "é"
                // counts as 2 bytes under UTF-8.
                conn.setFixedLengthStreamingMode(tingMessage.getBytes().length);


                PrintWriter out = null;
                try {
                    out = new PrintWriter(conn.getOutputStream());
                    out.print(tingMessage);
                    out.close();

                } finally {
                    if (out != null) {
                        out.close();
                    }

                }



                this.responseCode = conn.getResponseCode();
                this.responseMessage = conn.getResponseMessage();

                InputStream is = null;
                try
                {
                    // A 200 reply is read from the input stream, and any other code is read from
                    // the error stream, which may be null and then yields "".
                    if (this.responseCode == HttpsURLConnection.HTTP_OK)
                        is = conn.getInputStream();
                    else is = conn.getErrorStream();

                    this.responseBody = readStream(is);

                }
                finally {
                    if (is != null)
                        try {
                            is.close();
                        } catch (IOException e) {
                            // if InputStream.close() throws an exception, it probably means
                            // the underlying Socket is already closed, and there's nothing to do.
                        }
                }

                conn.getContentType();

                conn.disconnect();
                return;

            } catch (SocketTimeoutException se) {
                // A socket timeout is rethrown as a new exception naming both clamped limits.
                // Other exceptions pass through unchanged, and finally disconnects in every case.
                throw new Exception("Ws timeout. (Connect > "+String.valueOf(connect_to)+" secs) Read > "+String.valueOf(read_to)+" secs). ");
            } catch (Exception ex) {
               throw ex;
            } finally {
                if (conn != null)
                    conn.disconnect();
            }

    }

    /**
     * Each getter returns whatever the latest completed postRequest stored.
     */
    String getResponseBody() {
        return this.responseBody;
    }

    int getResponseCode() {
        return this.responseCode;

    }

    String getResponseMessage() {
        return this.responseMessage;
    }


}
