/*
 * Turns a JSONArray of chat messages into list rows. Each element is fetched by position, and its
 * "type" and "content" strings pick and fill a row: "me" uses the me_messager layout and "robot"
 * uses the layout id passed to the constructor. The array is held by reference, so the count
 * follows its current length, and a new row is inflated on every call without reusing convertView.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagerAdapter extends BaseAdapter {

    private Context mcontext;

    private JSONArray ndata;
    private   final int mlayout_id;
    public MessagerAdapter(Context mcontext, JSONArray ndata, int mlayout_id) {
        this.mcontext = mcontext;
        this.ndata = ndata;
        this.mlayout_id = mlayout_id;
    }

    @Override
    public int getCount() {
        return   this.ndata.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the JSON element at that position.
        return position;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row=null;
        LayoutInflater inflater = LayoutInflater.from(mcontext);
       JSONObject  item=null;
        try {
            item= ndata.getJSONObject(position);
        } catch (JSONException e) {

        }
        String type=null;
        String msg=null;
        try {
            type=  item.getString("type");
            msg=item.getString("content");
        } catch (JSONException e) {

        }

        // Only "me" and "robot" choose a layout, and each layout must contain the text view id
        // looked up for its case.
        switch (type){
            case "me":
                row = inflater.inflate(R.layout.me_messager, null);
                AppCompatTextView meText=row.findViewById(R.id.me_messagers);
                meText.setText(msg);
                break;
            case "robot":
                row = inflater.inflate(mlayout_id, null);
                AppCompatTextView robotText=row.findViewById(R.id.count_messager);
                robotText.setText(msg);
                break;
        }
        return row;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
