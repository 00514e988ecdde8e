/*
 * Polls one HTTP or HTTPS URL on a daemon worker thread and hands each response body to parseData,
 * which subclasses override to consume it. The run loop idles while the feed is not wanted, can
 * send a HEAD request to compare Last-Modified, then calls load(). load() runs loadFeed on an
 * AsyncTask and polls the volatile loaded flag for up to LOAD_TIMEOUT. loadFeed sends a GET or
 * POST, unwraps gzip and can copy the body into a cache file; on 304, error statuses or exceptions
 * it parses that file instead. setUrl and both setPostData overloads stop the running thread, so
 * startFeed must be called again afterwards. The static modifiedDates store is shared by every
 * feed and keeps a Last-Modified time per URL for If-Modified-Since.
 */
package com.brimelor.android.data;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.renvolia.framework.model.DynamicHost;
import com.renvolia.framework.model.DynamicHostManager;
import com.renvolia.framework.model.Settings;
import com.renvolia.framework.utils.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Scanner;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.InputSource;

/**
 * Observers matter twice here: run treats zero observers as a reason to idle, and this class calls
 * notifyObservers only when the error limit is reached, passing an Exception.
 */
public class Feed extends Observable implements Runnable
{
    /**
     * load() waits up to this many milliseconds in 250 ms steps, so at most 40 polls, before
     * cancelling the task.
     */
    private static final int LOAD_TIMEOUT = 10000;
    /**
     * The HEAD check in run uses these two constants directly, while loadFeed uses the per-feed
     * connectionTimeout and readTimeout fields.
     */
    private static final int CONNECTION_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 5000;
    private static final int MAX_LOAD_ERRORS = 4;

    /**
     * Static, so all Feed instances share one store keyed by URL string; it is created and loaded
     * by the first setCache call and stays null until then.
     */
    private static Settings modifiedDates;

    /**
     * When true, every feed whose backgroundUpdate is false idles in run instead of loading.
     */
    public static boolean background = false;
    public static int httpServerOffset = 0;

    protected String url = null;
    private String postData = null;
    /**
     * Cleared by stopFeed, setUrl, setPostData, by reaching the error limit, or after a single
     * pass when updateInterval is not positive; the run loop ends once it is false.
     */
    public boolean feedRunning = false;

    /**
     * Local time minus the server Date header in milliseconds, taken from the last 200 response;
     * positive means the device clock is ahead.
     */
    private int feedHttpServerOffset = 0;
    /**
     * Milliseconds; the initial -1 makes run do one pass and stop.
     */
    private int updateInterval = -1;
    /**
     * Set on a 200 response or a resource load, but not when data comes only from the cache file.
     */
    private boolean dataLoaded = false;
    private boolean ignoreUnmodified = false;
    /**
     * Last-Modified value from the HEAD check of the last successful load; it stays null when
     * ignoreUnmodified is off.
     */
    private String lastModified = null;
    private int maxLoadErrors = MAX_LOAD_ERRORS;
    /**
     * Counts consecutive failed passes; run resets it after every pass that ends without an
     * exception.
     */
    private int errorCount = 0;
    private int connectionTimeout = CONNECTION_TIMEOUT;
    private int readTimeout = READ_TIMEOUT;
    private String username = null;
    private String password = null;
    /**
     * The thread this feed currently owns, or null when stopped; startFeed only creates a thread
     * when this is null.
     */
    private FeedThread updateThread;
    private DocumentBuilderFactory factory = null;
    /**
     * Left null if the factory cannot build a parser, because that exception is swallowed.
     */
    protected DocumentBuilder builder = null;
    private boolean cache = false;
    protected Context context = null;
    private boolean ignoreSSLCertificate = false;
    private String hostType = null;
    private boolean backgroundUpdate = false;
    private boolean paused = false;
    private boolean useIfModifiedSinceHeader = true;
    private long responseDate = 0;
    /**
     * Written by the TimeoutCheck worker and read by the polling loop in load(), so it has to be
     * volatile to be seen across threads.
     */
    private volatile boolean loaded = false;

    public Feed()
    {
        factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);

        try
        {
            builder = factory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e)
        {
        }
    }

    /**
     * This function runs on the update thread and loads the data from the feeds.
     */
    public void run()
    {
        // Raised here rather than in startFeed, so a thread started after a stop runs again even
        // though the old thread cleared the shared flag.
        feedRunning = true;
        String modified = null;
        HttpURLConnection urlConnection = null;
        URL feedUrl = null;

        // The cast requires run to execute on a FeedThread, as startFeed arranges; the old
        // thread's own stopped flag ends its loop even after a new thread has set feedRunning back
        // to true.
        while (feedRunning && !Thread.interrupted() && !((FeedThread) Thread.currentThread()).stopped)
        {
            // Unless backgroundUpdate is set, the feed sleeps in 2.5 s steps while paused, while
            // the app is in the background or while nobody observes it, and rechecks after each
            // step.
            if (!backgroundUpdate && (paused || Feed.background || countObservers() == 0))
            {
                try
                {
                    Thread.sleep(2500);
                }
                catch (InterruptedException e)
                {
                    // An interrupt with feedRunning still true did not come from a stop, so the
                    // loop just goes on; stop paths clear feedRunning before interrupting, so they
                    // end the thread here.
                    if (feedRunning)
                    {
                        Thread.interrupted();
                        continue;
                    }
                    else
                    {
                        return;
                    }
                }

                continue;
            }

            try
            {
                if(url != null)
                {
                    modified = null;

                    // Only the headers are fetched, with no-cache headers so no intermediate cache
                    // answers; the body is downloaded only if the date changed.
                    if(ignoreUnmodified)
                    {
                        Log.d("Checking if the feed has been modified ["+url+"]");
                        feedUrl = new URL(url);
                        urlConnection = (HttpURLConnection) feedUrl.openConnection();
                        urlConnection.setRequestMethod("HEAD");
                        urlConnection.setDefaultUseCaches(false);
                        urlConnection.setConnectTimeout(CONNECTION_TIMEOUT);
                        urlConnection.setReadTimeout(READ_TIMEOUT);
                        urlConnection.setUseCaches(false);
                        urlConnection.setRequestProperty("Cache-Control", "no-cache");
                        urlConnection.setRequestProperty("Pragma", "no-cache");

                        if (username != null && password != null)
                        {
                            urlConnection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
                        }

                        urlConnection.connect();
                        // Null when the server sends no Last-Modified, which makes the comparison
                        // below fail and forces a full load.
                        modified = urlConnection.getHeaderField("Last-Modified");
                        urlConnection.disconnect();
                        Log.d("Modified ["+modified+"], Last Modified ["+lastModified+"]");
                    }

                    // Skipping needs both values present and equal; on the first pass lastModified
                    // is null, so the feed always loads once.
                    if(modified != null && lastModified != null && lastModified.equals(modified))
                    {
                        Log.d("Feed un-modified");
                    }
                    else
                    {
                        Log.d("Requesting and parsing a new feed ["+url+"]");
                        if(!load())
                        {
                            // Throwing sends a failed or timed-out load into the same catch as
                            // network exceptions, so it counts toward maxLoadErrors.
                            throw new Exception("Failed to load feed");
                        }

                        // Recorded only once load() succeeds, so a failed load is tried again on
                        // the next pass even when the header is unchanged.
                        lastModified = modified;
                    }
                }
                else
                {
                    Log.e("URL == null");
                }
            }
            catch (Exception e)
            {
                Log.e("Exception ["+e.getMessage()+"]");
                Log.e(this.getClass ( ).getSimpleName ( ));
                e.printStackTrace();
                Log.e("maxLoadErrors: "+maxLoadErrors);

                // incrementErrorCount returns the count before incrementing, so with the default
                // of 4 the checks see 0, 1, 2, 3 and then 4, and the feed stops on the fifth
                // consecutive failure.
                if (incrementErrorCount() >= maxLoadErrors)
                {
                    Log.e("Failed to open feed...");
                    feedRunning = false;

                    // setChanged must come first, or Observable drops the notification; observers
                    // get the Exception as the argument.
                    setChanged();
                    notifyObservers(new Exception("Failed to open feed"));
                }
                else
                {
                    Log.e("Trying again...");
                }

                try
                {
                    // After a failure the loop skips the update-interval sleep and
                    // clearErrorCount, so failures keep adding up until a pass succeeds.
                    Thread.sleep(5000); // Rest for a little before trying again
                }
                catch (InterruptedException e1)
                {
                    if (feedRunning)
                    {
                        Thread.interrupted();
                        continue;
                    }
                    else
                    {
                        return;
                    }
                }

                continue;
            }

            // An interrupt during this sleep while the feed is still running cuts the wait short
            // and starts the next check at once.
            if (updateInterval > 0)
            {
                try
                {
                    Thread.sleep(updateInterval);
                }
                catch (InterruptedException e)
                {
                    if (feedRunning)
                    {
                        Thread.interrupted();
                    }
                    else
                    {
                        return;
                    }
                }
            }
            else if (!((FeedThread) Thread.currentThread()).stopped)
            {
                // A thread replaced by setUrl, setPostData or stopFeed leaves the flag to the
                // feed's current thread.
                feedRunning = false;
            }

            // Reached after every pass that threw nothing, including an unmodified feed or a null
            // URL, so the count only tracks consecutive failures.
            clearErrorCount();
        }
    }

    /**
     * Start the feed on a background thread.
     */
    public synchronized void startFeed()
    {
        // Synchronized so that one feed never gets two worker threads; calling it while a thread
        // runs does nothing. The daemon flag keeps the thread from holding the process open.
        if (updateThread == null)
        {
            updateThread = new FeedThread(this);
            updateThread.setDaemon(true);
            updateThread.start();
        }
    }

    /**
     * Stop watching feed
     */
    public synchronized void stopFeed()
    {
        if (updateThread != null)
        {
            // The order is: clear the flag, mark this thread as replaced, drop the reference so
            // startFeed can create a new one, then interrupt to cut any sleep short.
            feedRunning = false;
            FeedThread thread = updateThread;
            thread.stopped = true;
            updateThread = null;
            thread.interrupt();
        }
    }

    /**
     * Set the host type needed by Dynamic URLs.
     * @param hostType
     */
    public void setHostType(String hostType)
    {
        // Must be set before setUrl, which reads it to rewrite the host.
        this.hostType = hostType;
    }

    /**
     * Sets the URL for the feed.
     *
     * @param url
     */
    public void setUrl(String url)
    {
        Log.d("setUrl ("+url+")");

        // With a host type and a known DynamicHost, the URL keeps its protocol, port, path and
        // query but takes the dynamic host name, and both timeouts become the host's seconds times
        // 1000, for example 8 becomes 8000 ms.
        if (hostType != null)
        {
            try
            {
                URL u = new URL(url);
                DynamicHost dynamicHost = DynamicHostManager.getInstance().getHost(hostType);

                if (dynamicHost != null)
                {
                    Log.d("dynamicHost.hostName: " + dynamicHost.hostName);
                    URL dynamicUrl = new URL(u.getProtocol(), dynamicHost.hostName, u.getPort(), u.getFile());
                    setReadTimeout(dynamicHost.timeout * 1000);
                    setConnectTimeout(dynamicHost.timeout * 1000);
                    // This reassigns the parameter, not the field; the field takes the rewritten
                    // value just below.
                    url = dynamicUrl.toString();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        this.url = url;

        // Changing the URL ends the current thread, so the caller has to call startFeed again for
        // the new URL to be polled.
        if (updateThread != null)
        {
            feedRunning = false;
            FeedThread thread = updateThread;
            thread.stopped = true;
            updateThread = null;
            thread.interrupt();
        }
    }

    /**
     * Sets post data on the feed, and when set will make a POST request rather then a GET.
     */
    public void setPostData(String data)
    {
        // Passing null here turns the feed back to GET and, unlike clearPostData, also stops the
        // running thread.
        postData = data;

        if (updateThread != null)
        {
            feedRunning = false;
            FeedThread thread = updateThread;
            thread.stopped = true;
            updateThread = null;
            thread.interrupt();
        }
    }

    /**
     * Sets post data on the feed, and when set will make a POST request rather then a GET.
     */
    public void setPostData(HashMap<String, String> params)
    {
        try
        {
            // Builds a form-encoded body such as a+b=c%26d from the key "a b" and the value "c&d",
            // joining pairs with & in the HashMap's iteration order; an empty map gives an empty
            // but non-null body, so the request is still a POST.
            StringBuilder resultData = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet())
            {
                if (first)
                {
                    first = false;
                }
                else
                {
                    resultData.append("&");
                }

                resultData.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                resultData.append("=");
                resultData.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            postData = resultData.toString();

            if (updateThread != null)
            {
                feedRunning = false;
                FeedThread thread = updateThread;
                thread.stopped = true;
                updateThread = null;
                thread.interrupt();
            }
        }
        catch (UnsupportedEncodingException e)
        {
            Log.e("Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Clears post data on the feed, so a GET request will be made.
     */
    public void clearPostData()
    {
        // Does not stop the running thread; the next loadFeed simply sends a GET.
        postData = null;
    }

    /**
     * Returns true if data was loaded.
     *
     * @return
     */
    public boolean hasDataLoaded()
    {
        return dataLoaded;
    }

    /**
     * Sets HTTP Authorization when downloading data from the feed.
     *
     * @param username
     * @param password
     */
    public void setHTTPAuthorization(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public void parseData(InputStream stream)
    {
        // Both loadFeed and the cache loaders call this overload; by default it wraps the stream
        // and forwards it to the InputSource hook.
        parseData(new InputSource(stream));
    }

    /**
     * Does nothing here; subclasses override it or the InputStream overload to consume the data.
     */
    public void parseData(InputSource input)
    {
    }

    /**
     * Hook for failures; in this class it always receives HTTP_NOT_FOUND, whether the URL is bad,
     * the cache file is missing or caching is off.
     */
    public void handleError(int status)
    {
    }

    /**
     * Set the interval between checking the URL for changes. Feed will stop when interval <= 0 seconds.
     *
     * @param intervalSeconds interval between URL checks in seconds
     */
    public void setUpdateInterval(int intervalSeconds)
    {
        // Stored in milliseconds, so 30 seconds becomes 30000; zero or a negative value makes run
        // stop after one pass. Values above 2147483 seconds overflow the int.
        updateInterval = (intervalSeconds * 1000);
    }

    /**
     * Get the interval between checks for changes on the URL in seconds.
     *
     * @return interval between checks for changes in seconds.
     */
    public int getUpdateInterval()
    {
        // Integer division, so the initial -1 ms reads back as 0 seconds.
        return updateInterval / 1000;
    }

    /**
     * Set the number of errors to allow when getting the feed before stopping.
     *
     * @param errors
     */
    public void setMaxLoadErrors(int errors)
    {
        // A value of 0 or less stops the feed after its first failure, because the first check
        // already sees a count of 0.
        this.maxLoadErrors = errors;
    }

    /**
     * Set timeout when connecting to a server.
     *
     * @param milliSeconds
     */
    public void setConnectTimeout(int milliSeconds)
    {
        // Used by loadFeed only; the HEAD check in run keeps the fixed default.
        connectionTimeout = milliSeconds;
    }

    /**
     * Set timeout when reading data from a server.
     *
     * @param milliSeconds
     */
    public void setReadTimeout(int milliSeconds)
    {
        readTimeout = milliSeconds;
    }

    /*
     * Returns the time difference between the server and this device
     * based on the date returned from the HTTP connection.
     */
    public long getHttpServerOffset()
    {
        return feedHttpServerOffset;
    }

    /**
     * Thread class to handle feed.
     */
    private class FeedThread extends Thread
    {
        /**
         * Marks a thread that has been replaced or stopped, so it leaves its loop and does not
         * clear feedRunning for a newer thread.
         */
        boolean stopped = false;

        public FeedThread(Runnable runnable)
        {
            super(runnable);
        }
    }

    /**
     * Increment error count.
     *
     * @return error count before the increment.
     */
    private synchronized int incrementErrorCount()
    {
        // Returns the value before the increment, which is what the limit check in run compares
        // against.
        return errorCount++;
    }

    /**
     * Clear error count.
     */
    private synchronized void clearErrorCount()
    {
        errorCount = 0;
    }

    /**
     * Do not parse requested data if the data has not changed.
     *
     * @param ignoreUnmodified
     */
    public void setIgnoreUnmodified(boolean ignoreUnmodified)
    {
        this.ignoreUnmodified = ignoreUnmodified;
    }

    /**
     * Indicates if the data should be cached on the local device.
     *
     * @param context
     * @param cache
     */
    public void setCache( Context context, boolean cache )
    {
        // The context is kept to find the cache directory; the shared modifiedDates store is
        // loaded once, from the "ModifiedDates" settings, with the first context given, even when
        // cache is false.
        this.context = context;
        this.cache = cache;

        if ( modifiedDates == null )
        {
            modifiedDates = new Settings();
            modifiedDates.load( context, "ModifiedDates" );
        }
    }

    /**
     * Parses data from a raw resource on a new thread.
     */
    public void loadFromResource(final Context context, final int configCacheResourceId)
    {
        // Parses on a new thread that nothing tracks or stops, so it can run at the same time as
        // the feed thread; dataLoaded is set before parsing and stays true even if parsing fails.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                dataLoaded = true;
                parseData(context.getResources().openRawResource(configCacheResourceId));
            }
        }).start();
    }

    /**
     * Parses data from a raw resource on the calling thread.
     */
    public void loadFromResourceSingleThread(Context context, int resourceId)
    {
        dataLoaded = true;
        parseData(context.getResources().openRawResource(resourceId));
    }

    public boolean load()
    {
        // Reset before the task starts, so a result from an earlier load cannot be mistaken for
        // this one.
        loaded = false;
        TimeoutCheck timeoutCheck = new TimeoutCheck();
        // The pool lets feeds load side by side; the shared serial executor would queue each
        // feed's load behind the others' and let them time out.
        timeoutCheck.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        try
        {
            int sleep = 0;

            // Checks every 250 ms, so a finished load is seen up to 250 ms late; an interrupt ends
            // the wait early and counts as a timeout if the flag is still false.
            while( !loaded && sleep < LOAD_TIMEOUT )
            {
                Thread.sleep( 250 );
                sleep = sleep + 250;
            }
        }
        catch ( InterruptedException e )
        {
        }

        if(!loaded)
        {
            Log.d( "TIME Cancelling..." );
            // Cancelling interrupts the task; a loadFeed already in progress may still finish
            // later, but a cancelled task leaves loaded to the next load's own task.
            timeoutCheck.cancel( true );
            Log.d( "TIME Cancelled" );
        }

        // False on timeout even if loadFeed later succeeds and parses its data.
        return loaded;
    }

    /**
     * Loads the data from the URL immediately, using a Post request if PostData was set.
     */
    public boolean loadFeed()
    {
        Log.d("loadFeed ()");
        URI uri = null;

        try
        {
            // Runs on the AsyncTask thread; a URL that is not a valid URI is reported through
            // handleError and never requested.
            uri = new URI(url);
        }
        catch (URISyntaxException exception)
        {
            Log.d("URISyntaxException: " + exception.getMessage());
            handleError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        }

        // The cache file name is the URI path with slashes turned into underscores, so
        // /api/v1/feed becomes _api_v1_feed; host and query are not part of it, so URLs that
        // differ only in those share one file.
        String cacheFilename = uri.getPath().replace("/","_");

        try
        {
            long timeRequest = new Date().getTime();

            URL url = new URL(uri.toString());
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            if (conn instanceof HttpsURLConnection)
            {
                ((HttpsURLConnection) conn).setSSLSocketFactory(new CompatSSLSocketFactory(((HttpsURLConnection) conn).getSSLSocketFactory()));
            }

            conn.setReadTimeout(readTimeout);
            conn.setConnectTimeout(connectionTimeout);
            conn.setDoInput(true);

            if (username != null && password != null)
            {
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP));
            }

            // Because gzip is requested explicitly, HttpURLConnection does not decompress on its
            // own, which is why the body is wrapped in a GZIPInputStream below when the server
            // reports gzip.
            conn.setRequestProperty("Accept-Encoding", "gzip");

            // Check to see if we have downloaded the data before and only download it if it has changed.
            if (useIfModifiedSinceHeader && modifiedDates != null && cache && modifiedDates.contains(url.toString()))
            {
                try
                {
                    // A failure reading the saved date is swallowed, and the request goes out
                    // without If-Modified-Since.
                    Log.e("If-Modified-Since:"+modifiedDates.getLong(url.toString()));
                    conn.setIfModifiedSince(modifiedDates.getLong(url.toString()));
                }
                catch(Exception e)
                {
                }
            }

            InputStream is = null;

            if (postData == null)
            {
                conn.setRequestMethod("GET");
            }
            else
            {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Getting the output stream opens the connection, and the UTF-8 body is sent
                // before the response is read.
                OutputStream output = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(output, "UTF-8"));
                writer.write(postData);
                writer.flush();
                writer.close();
                output.close();
            }

            // Taken before getResponseCode, so this time does not include waiting for the
            // response; it is passed to the host manager as the response time.
            long time = new Date().getTime() - timeRequest;

            if(hostType != null)
            {
                DynamicHostManager.getInstance().setResponseTime(hostType, url.toString(), time);
            }

            // For a GET this call is what sends the request; the switch below handles 200, 304 and
            // everything else.
            int response = conn.getResponseCode();

            switch (response)
            {
                case HttpURLConnection.HTTP_OK:
                {
                    Log.d("Status: " + conn.getResponseMessage());
                    // Server Date header in milliseconds, or 0 if there is none; kept for
                    // getResponseDate and the offset below.
                    responseDate = conn.getDate();
                    is = (InputStream) conn.getContent();
                    String contentEncoding = conn.getHeaderField("Content-Encoding");

                    if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
                    {
                        is = new GZIPInputStream(is);
                    }

                    dataLoaded = true;

                    // Deduce http server offset based on the date it returned.
                    try
                    {
                        GregorianCalendar header = new GregorianCalendar();
                        header.setTime(new Date(responseDate));
                        long httpHeaderTime = header.getTimeInMillis();
                        long localTime = new Date().getTime();
                        // Local time minus server time, for example a device at 12:00:02.500 and a
                        // server at 12:00:00.000 give 2500.
                        feedHttpServerOffset = (int) (localTime - httpHeaderTime);
                    }
                    catch (Exception e)
                    {
                    }

                    // With caching, the whole body is first copied to the cache file and then
                    // parsed from that file, so later 304 or error responses can reuse it.
                    if (cache && context != null)
                    {
                        File file = new File(context.getCacheDir(), cacheFilename);

                        try
                        {
                            // Read the data to a file.
                            InputStream httpStream = new BufferedInputStream(is);
                            file.createNewFile();
                            FileOutputStream output = new FileOutputStream(file);
                            BufferedOutputStream bufferedOut = new BufferedOutputStream(output);
                            byte data[] = new byte[32768];
                            int count;

                            // read returns -1 at end of stream, which ends the copy.
                            while ((count = httpStream.read(data)) > 0)
                            {
                                bufferedOut.write(data, 0, count);
                            }

                            httpStream.close();
                            bufferedOut.close();
                            parseData(new FileInputStream(file));
                            long lastModified = conn.getLastModified();

                            // A date is stored only when the server sent Last-Modified, since
                            // getLastModified returns 0 otherwise; without it no conditional
                            // request is made next time.
                            if(modifiedDates != null && lastModified != 0)
                            {
                                modifiedDates.set(url.toString(), lastModified);
                                modifiedDates.save();
                            }

                            // Returns at once, skipping the break, because the cached body has
                            // already been parsed.
                            return true;
                        }
                        catch (IOException e)
                        {
                            // An IOException while writing or reopening the file falls back to
                            // parsing the HTTP stream, and no modified date is saved.
                            parseData(is);// Failed to use the file, just parse the stream.
                        }
                    }
                    else
                    {
                        parseData(is);
                    }

                    break;
                }
                case HttpURLConnection.HTTP_NOT_MODIFIED:
                {
                    // Unchanged since the cached copy was saved: not an error, the cache is parsed.
                    if( !loadFromCache(cacheFilename, HttpURLConnection.HTTP_NOT_FOUND) )
                    {
                        return false;
                    }

                    break;
                }
                // Any other status, such as 4xx or 5xx, is reported to the host manager and then
                // served from the cache file if one exists.
                default:
                {
                    Log.e("Status code: "+conn.getResponseCode());
                    Log.e("Status: "+ conn.getResponseMessage());
                    Log.e("URL: "+ url);

                    if(hostType != null)
                    {
                        DynamicHostManager.getInstance().setError(hostType, url.toString());
                    }

                    // Try to load from the cache
                    if( !loadFromCache(cacheFilename, HttpURLConnection.HTTP_NOT_FOUND) )
                    {
                        return false;
                    }

                    break;
                }
            }
        }
        catch (Exception e)
        {
            // Timeouts, unknown hosts and other I/O failures take the same cache fallback as a bad
            // status.
            Log.e("Exception: " + e.getMessage());
            e.printStackTrace();

            if (hostType != null)
            {
                // Here url is the String field, because the local URL variable only exists inside
                // the try block.
                DynamicHostManager.getInstance ( ).setError(hostType, url);
            }

            // Try to load from the cache
            if( !loadFromCache(cacheFilename, HttpURLConnection.HTTP_NOT_FOUND) )
            {
                return false;
            }
        }

        // Also reached after a successful cache fallback, so a cache hit counts as a successful
        // load for run's error counting.
        return true;
    }

    /*
     * Try to load the feed from the cache
     */
    private boolean loadFromCache(String cacheFilename, int status)
    {
        // Returns true as soon as the file opens and parseData returns; errors inside parseData
        // that it handles itself do not change that.
        if (cache && context != null)
        {
            File file = new File(context.getCacheDir(), cacheFilename);

            try
            {
                parseData(new FileInputStream(file));
                return true;
            }
            catch (Exception e)
            {
                Log.d("Exception: " + e.getMessage());

                // Must have been an exception, possibly a file not found exception
                // Which would indicate that we need to clear the last updated date for the feed
                if (modifiedDates != null)
                {
                    // A missing or unreadable file means a saved date would only bring back 304
                    // responses with nothing to parse, so the date is removed and the next request
                    // fetches the full body.
                    Log.e("Delete modified date for " + url + " (cache file missing)");
                    modifiedDates.delete(url);
                    modifiedDates.save();
                }
            }
            // Reports the given status and falls through to return false.
            handleError(status);
        }
        else
        {
            handleError(status);
            return false;
        }
		
		return false;
    }

    /*
     * Try to load the feed from the cache.
     */
    public boolean loadFromCache()
    {
        // Derives the same file name as loadFeed but, unlike the private overload, leaves the
        // saved modified date alone when the file is missing.
        if (cache && context != null)
        {
            URI uri = null;

            try
            {
                uri = new URI(url);
            }
            catch (URISyntaxException exception)
            {
                Log.d("URISyntaxException: " + exception.getMessage());
                handleError(HttpURLConnection.HTTP_NOT_FOUND);
                return false;
            }

            String cacheFilename = uri.getPath().replace("/", "_");
            File file = new File(context.getCacheDir(), cacheFilename);

            try
            {
                parseData(new FileInputStream(file));
                return true;
            }
            catch (Exception e)
            {
                handleError(HttpURLConnection.HTTP_NOT_FOUND);
            }
        }
        else
        {
            handleError(HttpURLConnection.HTTP_NOT_FOUND);
            return false;
        }
		
		return false;
    }

    /*
     * Get the Uri for the feed which has been cached.
     * Returns null if there is no cached feed.
     */
    public String getUriFromCache()
    {
        String uri = null;

        if (cache && context != null)
        {
            URI fromUri = null;

            try
            {
                fromUri = new URI(url);
            }
            catch (URISyntaxException exception)
            {
                Log.d("URISyntaxException: " + exception.getMessage());
                return uri;
            }

            String cacheFilename = fromUri.getPath().replace("/", "_");
            File file = new File(context.getCacheDir(), cacheFilename);

            if (file.exists())
            {
                uri = Uri.fromFile(file).toString();
            }
        }

        return uri;
    }

    /*
     * Get the path for the feed which has been cached.
     * Returns null if there is no cached feed.
     */
    public String getPathFromCache()
    {
        String path = null;

        // Same checks as getUriFromCache, but returns the absolute file path instead.
        if (cache && context != null)
        {
            URI fromUri = null;

            try
            {
                fromUri = new URI(url);
            }
            catch (URISyntaxException exception)
            {
                Log.d("URISyntaxException: " + exception.getMessage());
                return path;
            }

            String cacheFilename = fromUri.getPath().replace("/", "_");
            File file = new File(context.getCacheDir(), cacheFilename);

            if (file.exists())
            {
                path = file.getAbsolutePath();
            }
        }

        return path;
    }

    protected void setContentType(HttpURLConnection conn)
    {

    }

    protected String getTextFromStream(InputStream is)
    {
        // The \A delimiter matches only at the start of input, so the whole stream comes back as
        // one token; an empty stream gives "". The stream is not closed here.
        Scanner s = new Scanner(is, "UTF-8").useDelimiter("\\A");
        
        return s.hasNext() ? s.next() : "";
    }

    public String getUrl()
    {
        return url;
    }

	public void setBackgroundUpdate(boolean backgroundUpdate)
	{
		// True makes run ignore paused, the static background flag and having no observers.
		this.backgroundUpdate = backgroundUpdate;
	}

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setUseIfModifiedSinceHeader(boolean useIfModifiedSinceHeader) {
        // With false, no If-Modified-Since header is sent, so the server never answers 304 and the
        // full body is always fetched.
        this.useIfModifiedSinceHeader = useIfModifiedSinceHeader;
    }

    public long getResponseDate() {
        // Milliseconds from the Date header of the last 200 response, or 0 before one arrives.
        return responseDate;
    }

    /**
     * Runs loadFeed off the feed thread so load() can give up after LOAD_TIMEOUT rather than block
     * on a slow server.
     */
    private class TimeoutCheck extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground( Void... params )
        {
            try
            {
                Log.d( "TIME Loading..." );
                boolean result = loadFeed();
                if (!isCancelled())
                {
                    loaded = result;
                }
                Log.d( "TIME loaded: " + result );
            }
            catch(Exception e)
            {
                // An exception from loadFeed leaves loaded false, so load() waits out the whole
                // timeout and then reports failure.
                Log.d( "TIME Exception" );
            }

            return null;
        }
    }
}
