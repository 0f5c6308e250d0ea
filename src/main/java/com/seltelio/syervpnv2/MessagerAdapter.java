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

/**
 * Chat list rows. Each array element is an object with "type" ("me" or "robot") and "content".
 */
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
        // Reads the array's live length, so elements appended to the same JSONArray appear after
        // notifyDataSetChanged.
        return   this.ndata.length();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position, not the JSON element.
        return position;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View conss=null;
        LayoutInflater inflaterlayout = LayoutInflater.from(mcontext);
       JSONObject  jsonparse=null;
        try {
            jsonparse= ndata.getJSONObject(position);
        } catch (JSONException e) {

        }
        String type=null;
        String msg=null;
        try {
            type=  jsonparse.getString("type");
            msg=jsonparse.getString("content");
        } catch (JSONException e) {

        }

        switch (type){
            case "me":
                conss = inflaterlayout.inflate(R.layout.me_messager, null);
                AppCompatTextView ars=conss.findViewById(R.id.me_messagers);
                ars.setText(msg);
                break;
            case "robot":
                conss = inflaterlayout.inflate(mlayout_id, null);
                AppCompatTextView arss=conss.findViewById(R.id.count_messager);
                arss.setText(msg);
                break;
        }
        return conss;

    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
