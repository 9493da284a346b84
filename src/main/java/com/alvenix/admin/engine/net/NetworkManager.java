/*
 * Process-wide holder of one Volley request queue whose HTTPS connections trust the certificates
 * in a bundled BKS keystore. init must run with a Context before getInstance is used, since
 * getInstance returns null until then; later init calls are ignored. request builds a
 * NetworkRequest from the URL, JSON body, tag and callback, then adds its Volley request to the
 * queue, and responses come back through that callback. For each HTTPS connection the HurlStack
 * subclass loads the trust store and builds a fresh SSL socket factory.
 */
package com.alvenix.admin.engine.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.alvenix.admin.R;
import com.alvenix.admin.engine.util.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

public class NetworkManager {
    static NetworkManager mInstance;
    private final Context mContext;
    private RequestQueue mRequestQueue;
    private HurlStack hurlStack;

    /**
     * Only the first call creates the instance, and the Context passed then is kept for the life
     * of the process.
     */
    public static synchronized void init(Context context) {
        if (null == mInstance) {
            mInstance = new NetworkManager(context);
        }
    }

    /**
     * Reports connected whenever any active network info exists, without checking whether that
     * network can reach a server.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    public static NetworkManager getInstance() {
        return mInstance;
    }

    private NetworkManager(Context context) {
        mContext = context;
        try {
            // Every connection Volley opens goes through createConnection. For HTTPS connections,
            // the socket factory and hostname verifier are swapped before the request is sent, and
            // plain HTTP connections are returned untouched.
            hurlStack = new HurlStack() {
                @Override
                protected HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection httpsURLConnection = super.createConnection(url);
                    try {
                        if (httpsURLConnection instanceof HttpsURLConnection) {
                            HttpsURLConnection seConnection = (HttpsURLConnection) httpsURLConnection;
                            SSLSocketFactory sslSocketFactory = getSSLSocketFactory();
                            HostnameVerifier hostnameVerifier = getHostnameVerifier();
                            seConnection.setSSLSocketFactory(sslSocketFactory);
                            seConnection.setHostnameVerifier(hostnameVerifier);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return httpsURLConnection;
                }
            };
            // If anything in this block throws, the error is logged and mRequestQueue is left
            // null.
            mRequestQueue = Volley.newRequestQueue(
                    mContext,
                    hurlStack
            );
            LogUtils.d("Namaz", "Volley request queue created");
        } catch (Exception e) {
            LogUtils.e("Namaz", "Error opening cert file " + e);
            e.printStackTrace();
        }
    }


    public void request(String url, int method, String contentType, JSONObject requestJson, String tag, IResponseCallback callback) {
        // Only spaces are encoded: "a b c" becomes "a%20b%20c", and other characters that would
        // need escaping pass through as given.
        String urlEncoded = url.replaceAll(" ", "%20");
        NetworkRequest networkRequest = new NetworkRequest(mContext, method, urlEncoded, requestJson, tag, callback);
        addRequest(networkRequest);
    }

    private void addRequest(NetworkRequest request) {
        mRequestQueue.add(request.getRequest());
    }

    /**
     * Volley cancels every queued or running request whose tag equals the given one, and cancelled
     * requests do not reach their listeners.
     */
    private void cancelAll(String tag) {
        mRequestQueue.cancelAll(tag);
    }


    /**
     * Returns the platform default verifier, so host names are still checked against the
     * certificate even though the trust store is custom.
     */
    private HostnameVerifier getHostnameVerifier() {
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return hostnameVerifier;
    }

    /**
     * Builds a TLS socket factory whose only trust managers come from the bundled BKS keystore, so
     * a server certificate is accepted only if it chains to an entry in that store. It runs once
     * per HTTPS connection, so the raw resource is reopened and parsed each time.
     */
    private SSLSocketFactory getSSLSocketFactory() throws CertificateException, KeyStoreException, IOException, NoSuchAlgorithmException, KeyManagementException {
        SSLSocketFactory result = null;

        final KeyStore trustStore;
        int keystore;

        // Pick the bundled BKS trust store that matches the platform version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Devices on API 17 and up read cacert and older ones read cacert_v1; both are loaded
            // as BKS.
            keystore = R.raw.cacert;
            LogUtils.d("Tovazzz", " bks file name new version");

        } else {
            keystore = R.raw.cacert_v1;
            LogUtils.d("Tovazzz", " bks file name old  version");
        }
        InputStream in = mContext.getApplicationContext().getResources().openRawResource(keystore);

        trustStore = KeyStore.getInstance("BKS");
        try {
            String pass = "certipa";
            // A load failure is only logged, and execution goes on to the trust manager setup with
            // the store as it stands.
            trustStore.load(in, pass.toCharArray());

        } catch (Exception e) {
            LogUtils.e("Tovazzz", "Error loading trustStore " + e);
            e.printStackTrace();

        } finally {
            try {
                // Closing in finally releases the resource stream whether or not loading
                // succeeded, and any error from close is ignored.
                in.close();
            } catch (Exception x) {
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustStore);

        TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

        SSLContext sslContext = SSLContext.getInstance("TLS");
        // Null key managers mean no client certificate is offered, and a null random source means
        // the default one is used.
        sslContext.init(null, trustManagers, null);
        result = sslContext.getSocketFactory();
        return result;

    }


}
