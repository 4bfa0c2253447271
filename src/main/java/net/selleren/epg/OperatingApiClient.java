/*
 * Builds two Retrofit instances on the same base URL and one shared OkHttpClient. getClient
 * decodes responses with the Simple XML converter, and getClientString uses the scalars converter,
 * which gives plain strings. Each instance is created on its first call and reused after that.
 */
package net.selleren.epg;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.simplexml.SimpleXmlConverterFactory;

class OperatingApiClient {

    private static Retrofit retrofit = null;
    private static Retrofit retrofitForString = null;
    /**
     * Shared by both builders; it waits at most 5 seconds to connect and 20 seconds between reads.
     */
    private final static OkHttpClient okHttpClient = new OkHttpClient.Builder().readTimeout(20, TimeUnit.SECONDS).connectTimeout(5, TimeUnit.SECONDS).build();

    public static Retrofit getClient() {
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(MyProperties.BASE_URL)
                    .client(okHttpClient).
                            addConverterFactory(SimpleXmlConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public static Retrofit getClientString() {
        if (retrofitForString == null) {
            retrofitForString = new Retrofit.Builder()
                    .baseUrl(MyProperties.BASE_URL)
                    .client(okHttpClient).
                            addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return retrofitForString;
    }
}
