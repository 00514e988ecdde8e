/*
 * Holds one message read from a JSON object. populate copies the fields that are present and
 * parses the sent-time string into a Date. getTime and getDetailTime format that Date relative to
 * the current day, and compareTo orders messages by it.
 */
package com.brimelor.android.data;

import android.text.format.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageItem implements Comparable<MessageItem>, Serializable
{
    /**
     * These are JSON keys; populate reads only the keys the object has (a null uniqueid is skipped).
     */
    private static final String BODY_TAG = "body";
    private static final String ID_TAG = "id";
    private static final String SENDER_TAG = "delegateFromId";
    private static final String READ_TAG = "read";
    private static final String TIME_TAG = "timeSent";
    private static final String UNIQUE_ID_TAG = "uniqueid";

    /**
     * The first pattern takes a numeric offset such as +0100 after the seconds; the second takes a
     * literal trailing Z and is read as UTC.
     */
    private final SimpleDateFormat timeFormatInput = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    private final SimpleDateFormat timeFormat2Input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    /**
     * Outputs: a 24-hour time for messages from today and a day/month/two-digit-year date for
     * older ones.
     */
    private final SimpleDateFormat timeFormatOutputToday = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat timeFormatOutputOtherDay = new SimpleDateFormat("dd/MM/yy");
	
	public String body = null;
	public int id = -1;
	public int senderId  = -1;
	public boolean read = false;
	public String time = null;
    public Date date = null;
	public String uniqueId = null;

    public void populate(JSONObject json)
    {
        try
        {
            if(json.has(BODY_TAG))
            {
                // Each cast assumes the JSON type: body and time must be strings, the id fields
                // must be JSON integers within int range and read must be a boolean; any other
                // type throws ClassCastException, which the JSONException catch does not handle.
                body = (String)json.get(BODY_TAG);
            }

            if(json.has(ID_TAG))
            {
                id = (Integer)json.get(ID_TAG);
            }

            if(json.has(SENDER_TAG))
            {
                senderId = (Integer)json.get(SENDER_TAG);
            }

            if(json.has(READ_TAG))
            {
                read = (Boolean)json.get(READ_TAG);
            }

            if(json.has(TIME_TAG))
            {
                time = (String)json.get(TIME_TAG);

                // Preparse the time into a date
                try
                {
                    // The offset pattern is tried first and the UTC-literal pattern second; if
                    // both fail, the first error is printed and date keeps its previous value,
                    // which is null on a new item.
                    date = timeFormatInput.parse(time);
                }
                catch (ParseException timeParseException)
                {
                    try
                    {
                        timeFormat2Input.setTimeZone(TimeZone.getTimeZone("utc"));
                        date = timeFormat2Input.parse(time);
                    }
                    catch (ParseException timeParseException2)
                    {
                        timeParseException.printStackTrace();
                    }
                }
            }

            // isNull is true both for a missing key and for a JSON null, so uniqueid is read only
            // when it holds a value.
            if(!json.isNull(UNIQUE_ID_TAG))
            {
                uniqueId = (String)json.get(UNIQUE_ID_TAG);
            }
        }
        catch (JSONException jsonException)
        {
            jsonException.printStackTrace();
        }
    }

    public String getTime()
    {
        // Requires date to be set, since setTime is given it directly.
        Calendar nowCal = Calendar.getInstance();
        Calendar entryCal = Calendar.getInstance();
        entryCal.setTime(date);

        // Same day gives HH:mm and the previous day gives "Yesterday", both only within the same
        // calendar year, so the last day of the year before is shown as a dd/MM/yy date.
        if(nowCal.get(Calendar.YEAR) == entryCal.get(Calendar.YEAR))
        {
            if(entryCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR))
            {
                return timeFormatOutputToday.format(date).toLowerCase();
            }
            else if(entryCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)-1)
            {
                return "Yesterday";
            }
            else
            {
                return timeFormatOutputOtherDay.format(date).toLowerCase();
            }
        }

        return timeFormatOutputOtherDay.format(date).toLowerCase();
    }

    public String getDetailTime()
    {
        Calendar nowCal = Calendar.getInstance(TimeZone.getDefault());
        Calendar entryCal = Calendar.getInstance(TimeZone.getDefault());
        entryCal.setTime(date);

        if(nowCal.get(Calendar.YEAR) == entryCal.get(Calendar.YEAR))
        {
            if(entryCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR))
            {
                // Gives a relative phrase for today, such as "5 minutes ago", with month names
                // abbreviated if they appear.
                return (String) DateUtils.getRelativeTimeSpanString(date.getTime(), System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_MONTH);
            }
            else if(entryCal.get(Calendar.DAY_OF_YEAR) == nowCal.get(Calendar.DAY_OF_YEAR)-1)
            {
                return "Yesterday";
            }
            else
            {
                return timeFormatOutputOtherDay.format(date);
            }
        }

        return timeFormatOutputOtherDay.format(date);
    }

    @Override
    public int compareTo(MessageItem another) {
        // Sorts by date, oldest first; if either item has no date the two compare as equal.
        if(date != null && another.date != null)
        {
            return date.compareTo(another.date);
        }

        return 0;
    }
}
