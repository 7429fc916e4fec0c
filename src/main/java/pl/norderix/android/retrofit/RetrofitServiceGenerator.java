/*
 * Builds Retrofit service proxies that use Gson conversion, each on its own freshly configured
 * OkHttp client. createClient can add an interceptor that puts an API key on every request and
 * body-level logging when DEBUG_MODE is set. For debug use with a base URL containing
 * DEBUG_SERVER_BASE_DOMAIN, it also trusts certificates from a bundled keystore. The two static
 * settings are read only while a client is built, so they must be set before createService and
 * have no effect on services created earlier.
 */
package pl.norderix.android.retrofit;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import pl.com.ralnonix.android.R;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class RetrofitServiceGenerator {

    /**
     * Matched as a plain substring of the base URL; null turns off the bundled-keystore path.
     */
    public static String DEBUG_SERVER_BASE_DOMAIN = null;
    public static boolean DEBUG_MODE = false;

    private RetrofitServiceGenerator() {
    }

    /**
     * Retrofit rejects a baseUrl that does not end in "/" with IllegalArgumentException, and this
     * surfaces from here.
     */
    public static <S> S createService(Class<S> serviceClass,
                                      String baseUrl,
                                      String apiKey,
                                      Context context) {


        Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(createClient(context, apiKey, baseUrl))
                    .build();

        return retrofit.create(serviceClass);
    }


    public static <S> S createService(Class<S> serviceClass,
                                      String baseUrl,
                                      Context context) {


        // A null key means no header interceptor is installed.
        return createService(serviceClass, baseUrl, null, context);
    }

    private static OkHttpClient createClient(final Context context, final String apiKey, String baseUrl) {

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

        if( apiKey != null ) {
            // OkHttp runs application interceptors in the order they are added, so this runs
            // before the logger and the logged request already shows the added headers.
            httpClient.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    // OkHttp requests are immutable, so a modified copy is built from the original
                    // and passed on.
                    Request original = chain.request();

                    // Request customization: add request headers
                    Request.Builder requestBuilder = original.newBuilder()
                            .addHeader("Accept", "application/json")
                            .addHeader("X-ApiKey", apiKey)
                            .method(original.method(), original.body());

                    // addHeader appends rather than replaces, so a service method that declares
                    // its own Accept header sends both values.
                    Request request = requestBuilder.build();
                    return chain.proceed(request);
                }
            });
        }



        // Logging intercept
        if ( DEBUG_MODE ) {
            // BODY level logs the headers and full bodies of requests and responses, including
            // X-ApiKey and X-AuthToken values.
            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClient.addInterceptor(logging);
        }


        // In debug mode, requests for devel servers (matching the dev domain) trust the certificates from the dev keystore
        // TODO: set the keystore for a particular pair host:cert
        if( DEBUG_MODE && DEBUG_SERVER_BASE_DOMAIN != null && baseUrl.contains(DEBUG_SERVER_BASE_DOMAIN) ) {
            try {
                KeyStore trustStore;
                trustStore = KeyStore.getInstance("BKS");
                // The raw resource devkeystore supplies the certificates trusted for the dev
                // server in place of the platform defaults.
                InputStream in = context.getResources().openRawResource(R.raw.devkeystore);
                String password = "secret";
                trustStore.load(in, password.toCharArray());

                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(trustStore);

                final TrustManager[] trustManagers =
                        trustManagerFactory.getTrustManagers();
                // OkHttp's sslSocketFactory needs an explicit X509TrustManager, so anything other
                // than exactly one such manager throws IllegalStateException, which none of the
                // catches below handle and which escapes createService.
                if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                    throw new IllegalStateException("Unexpected default trust managers:"
                            + Arrays.toString(trustManagers));
                }
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                // Applies to every host this client calls, not only the debug domain, because the
                // client is built per base URL.
                httpClient.sslSocketFactory(sslSocketFactory, trustManager);

            } catch (KeyStoreException e) {
                // Any checked failure while loading the keystore or TLS context is printed, and
                // the client keeps the default certificate trust.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (KeyManagementException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            }
        }


        return httpClient.build();
    }

}
