/*
 * Loads a JSON feed from url on a new thread for each startFeed call and hands the body to the
 * subclass's parseData. After a successful parse, the result from getResultForCache is written
 * with Gson to a cache-directory file named from the URL's hash. On any failure that file, read
 * back as the type argument T, goes to onCachedResult, and the observers get the exception only
 * when there is none. setUrl, and setCache if a cache is wanted, must come before startFeed.
 */
package com.renvolia.framework.model.okhttp3;

import android.content.Context;

import com.google.gson.Gson;
import com.renvolia.framework.utils.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Observable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A JSON feed loaded over OkHttp on its own thread. The subclass parses the body in parseData and
 * notifies its observers. With a cache context, the parsed result (getResultForCache) is kept in
 * a file, and a failed load hands the cached result to onCachedResult instead; with no cache, the
 * observers get the Exception.
 */
public abstract class JSONFeed<T> extends Observable {

    /**
     * One client shared by all feeds.
     */
    private static final OkHttpClient client = new OkHttpClient();

    protected String url;
    protected Context context;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCache(Context context) {
        this.context = context;
    }

    public abstract void parseData(InputStream in);

    protected void onCachedResult(T data) {
    }

    protected T getResultForCache() {
        return null;
    }

    public void startFeed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }).start();
    }

    void load() {
        try {
            Response response = client.newCall(new Request.Builder().url(url).build()).execute();
            try {
                if (!response.isSuccessful()) {
                    throw new Exception("HTTP " + response.code());
                }
                // An exception thrown by parseData is handled like a network failure.
                parseData(response.body().byteStream());
            } finally {
                // The response is closed before the cache is written, even when parsing throws.
                response.close();
            }
            writeCache();
        } catch (Exception e) {
            Log.e("Failed to load " + url + ": " + e.getMessage());
            T cached = readCache();
            if (cached != null) {
                onCachedResult(cached);
            } else {
                // Without setChanged, notifyObservers would do nothing.
                setChanged();
                notifyObservers(e);
            }
        }
    }

    private File cacheFile() {
        // No cache context means no cache at all, neither written nor read.
        return context == null ? null : new File(context.getCacheDir(), "json_" + Integer.toHexString(url.hashCode()));
    }

    private void writeCache() {
        T result = getResultForCache();
        File file = cacheFile();
        if (file == null || result == null) {
            return;
        }
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(result, resultType(), writer);
        } catch (Exception e) {
            Log.e("Cache write failed: " + e.getMessage());
        }
    }

    private T readCache() {
        File file = cacheFile();
        if (file == null || !file.exists()) {
            return null;
        }
        try (Reader reader = new FileReader(file)) {
            return new Gson().fromJson(reader, resultType());
        } catch (Exception e) {
            return null;
        }
    }

    private Type resultType() {
        // T is taken from the direct superclass of the runtime class, so this works only for a
        // subclass that extends JSONFeed with a concrete type; otherwise the cast fails, and the
        // cache methods catch that.
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }
}
