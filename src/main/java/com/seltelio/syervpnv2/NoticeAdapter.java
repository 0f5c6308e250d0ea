/*
 * Binds a list of notices to a ListView using a row layout chosen by the caller. Each row's three
 * text views are filled with the title, the message and the update time. NoticeActivity builds it
 * from notice_arrats and R.layout.notice_name.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.List;

public class NoticeAdapter extends BaseAdapter {
private Context mcontext;
private List<Notice_item> ndata;
private final int mlayout_id;
    public NoticeAdapter(Context mcontext, List<Notice_item> data, int layout_id) {
        this.mcontext = mcontext;
        // The caller's list is kept by reference, so the count and the rows follow that same list
        // object.
        ndata = data;
        mlayout_id = layout_id;
    }

    @Override
    public int getCount() {
       return ndata.size();
    }

    @Override
    public Object getItem(int position) {
      return ndata.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the row position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        System.out.println("适配器位置"+position);
        Notice_item item= ndata.get(position);
        // A new row is inflated on every call, and convertView is not reused. With a null root,
        // the layout's root layout params are not applied.
        View notice_view = LayoutInflater.from(mcontext).inflate(mlayout_id,null);
        AppCompatTextView notice_title = notice_view.findViewById(R.id.notices_titless);
        AppCompatTextView notice_message=notice_view.findViewById(R.id.notices_messageser);
        AppCompatTextView notice_update =notice_view.findViewById(R.id.notices_updates);
        notice_title.setText(item.getTitle());
        notice_message.setText(item.getMessage());
        notice_update.setText("更新时间:"+item.getUpdate());
        return  notice_view;
    }
}
