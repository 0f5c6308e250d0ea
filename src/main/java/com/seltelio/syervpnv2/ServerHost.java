/*
 * Wraps one server entry held as a JSONObject and reads its fields on demand. The city, server,
 * speed and group getters return strings, or null when a field is absent, while id must parse as a
 * long.
 */
package com.seltelio.syervpnv2;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerHost {
    /**
     * The object is held by reference and read on each getter call, so later edits to it show up
     * in later reads.
     */
    private JSONObject json;

    public ServerHost(JSONObject json) {
        this.json = json;
    }

    public String getRegion() throws JSONException {
        try{
            return json.getString("city");
        }catch (JSONException e){
            return null;
        }
    }

    public String getIP() throws JSONException {
        try{
            return json.getString("server");
        }catch (JSONException e){
            return null;
        }
    }

    public String getSpeed() {
        try{
            return json.getString("speed");
        }catch (JSONException e){
            return null;
        }
    }

    public String getLable() throws JSONException {
        try{
            return json.getString("group");
        }catch (JSONException e){
            return null;
        }
    }

    /**
     * Unlike the other getters, a missing "id" throws JSONException, and non-numeric text throws
     * NumberFormatException.
     */
    public Long getID() throws JSONException {

        return Long.parseLong(json.getString("id"));
    }


}
