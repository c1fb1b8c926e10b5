/*
 * Holds one job's title and hidden flag; fromJson copies Title from a JSON object and returns true
 * only when the other required keys are also present with the right types.
 */
package com.altelio.joblist.model;

import org.json.JSONException;
import org.json.JSONObject;

public class JobItem {
    public String title = null;
    public boolean hidden = false;

    public JobItem(){}

    public boolean fromJson(JSONObject jsonObject){
        if(jsonObject == null){
            return false;
        }

        boolean result = false;
        try{
            title = jsonObject.getString("Title");
            // These reads keep no value; each one throws JSONException, making the result false,
            // when its key is absent or of the wrong type.
            jsonObject.getString("Note");
            jsonObject.getInt("Class");
            jsonObject.getInt("GroupIndex");
            jsonObject.getInt("FavoriteType");
            jsonObject.getInt("CheckType");
            jsonObject.getBoolean("Visible");

            result = true;
        }catch (JSONException e){
            result = false;
        }

        return result;
    }
}//Ennd of Class
