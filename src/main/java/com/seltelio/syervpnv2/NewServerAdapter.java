package com.seltelio.syervpnv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class NewServerAdapter extends ArrayAdapter<String> {
    public NewServerAdapter(Context context,String[] tags){
        // The layout id given to the base class is not used for drawing, because getView inflates
        // the row itself.
        super(context, R.layout.server_name,tags);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // A new row is inflated on every call and convertView is never reused. Passing parent with
        // false keeps its layout params without attaching the row.
        View serverView = layoutInflater.inflate(R.layout.server_name,parent,false);
        TextView serverText = serverView.findViewById(R.id.server_tag);
        String lable = getItem(position);
        serverText.setText(lable);
        System.out.println("Lable"+lable);

        return serverView;
    }
}
