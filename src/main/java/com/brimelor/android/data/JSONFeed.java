/*
 * Reads a feed response as JSON, parsing the body text as an object and, if that fails, as an
 * array, and hands the result to parseData overloads that subclasses override.
 */
package com.brimelor.android.data;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONFeed extends Feed
{
    @Override
	protected void setContentType(HttpURLConnection conn)
	{
        // Sets both Accept and Content-type to application/json on the given connection.
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Content-type", "application/json");
	}
	
	public void parseData(InputStream is)
	{
        // The whole body is read as one UTF-8 string and the stream is closed before parsing.
        String data = getTextFromStream(is);

        try
        {
            is.close();
        }
        catch (IOException e)
        {
        }

        // An empty or non-JSON body fails both parses and ends in handleError with HTTP_NOT_FOUND.
        if(data != null)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(data);
                parseData(jsonObject);
                System.gc();
            }
            catch (JSONException e)
            {
                try
                {
                    JSONArray jsonArray = new JSONArray(data);
                    parseData(jsonArray);
                    System.gc();
                }
                catch (JSONException e2)
                {
                    handleError(HttpURLConnection.HTTP_NOT_FOUND);
                }
            }
        }
	}

    public void parseData(JSONArray array)
    {
    }

    public void parseData(JSONObject object)
    {
    }
}
