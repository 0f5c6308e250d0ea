/*
 * Binds a list of ServerHost entries to rows of a list widget. Each row is inflated from the
 * layout resource given at construction and then filled from the host's JSON-backed getters. The
 * speed string picks one of four signal drawables, and the id and server address go into text
 * fields. The region code picks a flag drawable and a Chinese place name, which is prefixed to the
 * host's group label. The adapter holds the list reference it was handed, so row count and
 * contents are read from that list each time the widget asks.
 */
package com.seltelio.syervpnv2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.List;

import org.json.JSONException;

/**
 * Row order, count and ids all come straight from the shared list, with no filtering or sorting in
 * between.
 */
public class ServerAdapter extends BaseAdapter {
    /**
     * Used only to get a LayoutInflater for each row.
     */
    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up the next
     * time the widget queries the adapter.
     */
    private List<ServerHost> data;
    /**
     * The layout must contain views with ids server_signal, server_tag, server_type, server_host,
     * server_id and server_icon; findViewById returns null for any that are missing, and the
     * setter calls below would then throw.
     */
    private final int layoutId;

    public ServerAdapter(Context context, List<ServerHost> data, int layoutId) {
        this.context = context;
        this.data = data;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // An empty list yields zero rows, so getView is not reached for it.
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        // Valid indexes run from 0 to getCount() minus one; anything outside that makes List.get
        // throw IndexOutOfBoundsException.
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is the numeric "id" field of the entry, so a JSON value of "42" gives id 42.
        try {
            return data.get(i).getID();
        } catch (JSONException e) {
            // A missing id surfaces as a JSONException wrapped in an unchecked exception, because
            // getItemId cannot declare checked exceptions; non-numeric id text throws
            // NumberFormatException from parseLong without wrapping.
            throw new RuntimeException(e);
        }
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // The cast holds because every element of the list is a ServerHost.
        ServerHost h = (ServerHost) getItem(i);

        // A fresh row view is built from layoutId here, and every field below is set on that new
        // view.
        View v = LayoutInflater.from(context).inflate(layoutId, null);
        AppCompatImageView signal = v.findViewById(R.id.server_signal);
        TextView tag = v.findViewById(R.id.server_tag);
        TextView type = v.findViewById(R.id.server_type);
        TextView host = v.findViewById(R.id.server_host);
        TextView id = v.findViewById(R.id.server_id);

        // Speed is compared as a string, so "4" selects fulls1, "3" fulls2, "2" fulls3 and "1"
        // fulls4; the higher the speed value, the lower the number in the drawable name. Any other
        // string leaves whatever image the layout declares for server_signal.
        switch (h.getSpeed()) {
            case "4":
                signal.setImageResource(R.drawable.fulls1);
                break;
            case "3":
                signal.setImageResource(R.drawable.fulls2);
                break;
            case "2":
                signal.setImageResource(R.drawable.fulls3);
                break;
            case "1":
                signal.setImageResource(R.drawable.fulls4);
                break;
        }
        try {
            // The id is shown as plain decimal text, so 42 becomes "42"; the same failures as in
            // getItemId stop building this row with an unchecked exception.
            id.setText(String.valueOf(h.getID()));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            // The address comes from the "server" field; getIP returns null instead of throwing
            // when that field is absent.
            host.setText(h.getIP());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            // This field shows the raw region code, e.g. "tw", rather than a place name. Unlike
            // the id and address, any JSONException here is swallowed, and the field keeps its
            // layout text.
            type.setText(h.getRegion());
        } catch (JSONException e) {
        }
        // The flag image and the tag text are both chosen by the region code in the switch below.
        AppCompatImageView img = v.findViewById(R.id.server_icon);
        try {
            // Each known region code sets a flag drawable and a tag made of a Chinese place name
            // followed by the group label. For example, region "jp" with group "A" shows "日本A". If
            // the entry has no group, getLable returns null, and Java string concatenation writes
            // it as "null", giving "日本null".
            switch (h.getRegion()) {
                case "tw":
                    img.setImageResource(R.drawable.taiwan);
                    try {
                        // The label lookup is wrapped on its own, so a failure here leaves the tag
                        // at its layout text while the flag set just above stays in place.
                        tag.setText("台湾" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;
                case "hk":
                    img.setImageResource(R.drawable.hk_small);
                    try {
                        tag.setText("香港" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;
                case "jp":
                    img.setImageResource(R.drawable.japan_small);
                    try {
                        tag.setText("日本" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;
                case "beg":
                    img.setImageResource(R.drawable.be); //比利时
                    try {
                        tag.setText("比利时" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "isr":
                    img.setImageResource(R.drawable.yiseli); //以色列
                    try {
                        tag.setText("以色列" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "ial":
                    img.setImageResource(R.drawable.irelas); //爱尔兰
                    try {
                        tag.setText("爱尔兰" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "vim":
                    img.setImageResource(R.drawable.yena); //越南
                    try {
                        tag.setText("越南" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "kir":
                    img.setImageResource(R.drawable.kir_small); //韩国
                    try {
                        tag.setText("韩国" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "may":
                    img.setImageResource(R.drawable.may_small); //马来西亚
                    try {
                        tag.setText("马来西亚" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "arg":
                    img.setImageResource(R.drawable.ageti_small); //阿根廷
                    try {
                        tag.setText("阿根廷" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                // Every region case follows the same three steps: set the flag, set the name plus
                // group label, then break. The order of the cases has no effect, because matching
                // is by exact, case-sensitive string.
                case "mao":
                    img.setImageResource(R.drawable.mao); //澳门
                    try {
                        tag.setText("澳门" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "uae":
                    img.setImageResource(R.drawable.alinqs); //阿联酋
                    try {
                        tag.setText("阿联酋" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "isa":
                    img.setImageResource(R.drawable.ydnx_small); // 印度尼西亚
                    try {
                        tag.setText("印度尼西亚" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "ind":
                    img.setImageResource(R.drawable.ind_small); // 印度
                    try {
                        tag.setText("印度" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "egy":
                    img.setImageResource(R.drawable.aijis); // 埃及
                    try {
                        tag.setText("埃及" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "fra":
                    img.setImageResource(R.drawable.faguo); // 法国
                    try {
                        tag.setText("法国" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "dmk":
                    img.setImageResource(R.drawable.dkdk); // 丹麦
                    try {
                        tag.setText("丹麦" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "gen":
                    img.setImageResource(R.drawable.gen_small); // 德国
                    try {
                        tag.setText("德国" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "nry":
                    img.setImageResource(R.drawable.niriliya); // 尼日利亚
                    try {
                        tag.setText("尼日利亚" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "spa":
                    img.setImageResource(R.drawable.spya); // 西班牙
                    try {
                        tag.setText("西班牙" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "tur":
                    img.setImageResource(R.drawable.teriq_small); // 土耳其
                    try {
                        tag.setText("土耳其" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "ity":
                    img.setImageResource(R.drawable.ityi); // 意大利
                    try {
                        tag.setText("意大利" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "ukr":
                    img.setImageResource(R.drawable.ukr); // 乌克兰
                    try {
                        tag.setText("乌克兰" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "nel":
                    img.setImageResource(R.drawable.nel); // 荷兰
                    try {
                        tag.setText("荷兰" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "now":
                    img.setImageResource(R.drawable.nuows); // 挪威
                    try {
                        tag.setText("挪威" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "usa":
                    img.setImageResource(R.drawable.usa_small); // 美国
                    try {
                        tag.setText("美国" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "aus":
                    img.setImageResource(R.drawable.aus_small); // 澳大利亚
                    try {
                        tag.setText("澳大利亚" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                // Region codes are not always three letters; "chie" and "gree" below are four, so
                // a code has to match the JSON value character for character.
                case "cad":
                    img.setImageResource(R.drawable.canada); // 加拿大
                    try {
                        tag.setText("加拿大" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "bra":
                    img.setImageResource(R.drawable.basi_small); // 巴西
                    try {
                        tag.setText("巴西" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "chie":
                    img.setImageResource(R.drawable.chie); // 智利
                    try {
                        tag.setText("智利" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "eng":
                    img.setImageResource(R.drawable.eng_small); // 英国
                    try {
                        tag.setText("英国" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "swe":
                    img.setImageResource(R.drawable.ruidam); // 瑞典
                    try {
                        tag.setText("瑞典" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "phi":
                    img.setImageResource(R.drawable.feiubin); // 菲律宾
                    try {
                        tag.setText("菲律宾" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "rus":
                    img.setImageResource(R.drawable.russiani); // 俄罗斯
                    try {
                        tag.setText("俄罗斯" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "soa":
                    img.setImageResource(R.drawable.naefi); // 南非
                    try {
                        tag.setText("南非" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "mex":
                    img.setImageResource(R.drawable.moxige); // 墨西哥
                    try {
                        tag.setText("墨西哥" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "gree":
                    img.setImageResource(R.drawable.grrg); // 希腊
                    try {
                        tag.setText("希腊" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "tha":
                    img.setImageResource(R.drawable.thildsm); // 泰国
                    try {
                        tag.setText("泰国" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "ptg":
                    img.setImageResource(R.drawable.putonya); // 葡萄牙
                    try {
                        tag.setText("葡萄牙" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                // Like every other case, "spo" uses its own flag resource; each case points at a
                // separate drawable.
                case "spo":
                    img.setImageResource(R.drawable.spos); // 新加坡
                    try {
                        tag.setText("新加坡" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "est":
                    img.setImageResource(R.drawable.est_small); // 爱沙尼亚
                    try {
                        tag.setText("爱沙尼亚" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "ata":
                    img.setImageResource(R.drawable.audil); // 奥地利
                    try {
                        tag.setText("奥地利" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "pol":
                    img.setImageResource(R.drawable.boluan); // 波兰
                    try {
                        tag.setText("波兰" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                case "swi":
                    img.setImageResource(R.drawable.swi_small); // 瑞士
                    try {
                        tag.setText("瑞士" + h.getLable());
                    } catch (JSONException e) {
                    }
                    break;

                // This is the literal region string "default", not the switch's fallback branch.
                // It gets its own icon and a fixed tag with no group label appended.
                case "default":
                    img.setImageResource(R.drawable.yukuai);
                    tag.setText("默认急速节点");
                    break;

                // An unrecognised code leaves both the flag and the tag as the layout declares
                // them, while the type field above still shows the raw code.
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // The filled-in row is returned to the list widget for display at position i.
        return v;
    }
}
