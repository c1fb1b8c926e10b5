/*
 * One diary entry with its text, dates, weather readings, image path and lock flag. toJson and
 * fromJson carry only the title, the note and five weather values, so ids, dates, image, lock and
 * header fields do not survive a round trip.
 */
package com.altelio.mydiary.model;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class DiaryEntry
{
    public int entryId = -1;
    public int folderId = -1;
    public String title = null;
    public String note = null;
    public Calendar createdAt = null;
    public Calendar modifiedAt = null;
    public int weather = defaultWeather;
    public int temperature = 0;
    public int humidity = 0;
    public int precipitationChance = 0;
    public int feelsLike = 0;
    public String imagePath = "";
    public boolean locked = false;
    /** List section header rows (DiaryListAdapter) are entries too. */
    public boolean isHeader = false;
    public int sectionType = 0;
    public String headerText = null;
    /**
     * Package-private and 0 unless set elsewhere; each new entry copies its current value into
     * weather when constructed.
     */
    static int defaultWeather;

    public JSONObject toJson()
    {
        JSONObject json = new JSONObject();

        try
        {
            // org.json drops a key whose value is null, so a null title or note leaves that key
            // out of the object.
            json.put("Title", title);
            json.put("Note", note);

            json.put("Weather", weather);
            json.put("Temperature", temperature);
            json.put("Humidity", humidity);
            json.put("Precipitation_probability", precipitationChance);
            json.put("Feel", feelsLike);
        }
        catch(JSONException e)
        {
            json = null;
        }

        return json;
    }

    public boolean fromJson(final JSONObject json)
    {
        if(json == null)
        {
            return false;
        }

        try
        {
            // A missing key or a value that can't be read stops here with false; fields read
            // before it keep their new values.
            title = json.getString("Title");
            note = json.getString("Note");
            weather = json.getInt("Weather");
            temperature = json.getInt("Temperature");
            humidity = json.getInt("Humidity");
            precipitationChance = json.getInt("Precipitation_probability");
            feelsLike = json.getInt("Feel");
        }
        catch(JSONException e)
        {
            return false;
        }

        return true;
    }
}
