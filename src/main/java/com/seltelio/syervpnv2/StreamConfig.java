/*
 * Holds shared mutable settings as static fields that any code may read or change: a routing mode
 * number, a server list as a JSON array that stays null until assigned, and a list of Android
 * package names.
 */
package com.seltelio.syervpnv2;

import org.json.JSONArray;

public class StreamConfig {
    public static int route_mode=0;
    public static JSONArray serverl=null;
    /**
     * Plain package identifiers. One name appears twice, so code that builds a set or per-app
     * rules from this array sees that package twice.
     */
    public static String [] app_dis = new String[]{
            "com.sankuai.meituan.takeoutnew",
            "com.taobao.idlefish",
            "com.autonavi.minimap",
            "com.xunmeng.pinduoduo",
            "com.jingdong.app.mall",
            "com.taobao.taobao",
            "com.greenpoint.android.mc10086.activity",
            "com.sinovatech.unicom.ui",
            "com.MobileTicket",
            "com.sup.android.superb",
            "com.cubic.autohome",
            "com.android.bankabc",
            "com.icbc",
            "com.hicorenational.antifraud",
            "com.ss.android.ugc.aweme",
            "com.xingin.xhs",
            "com.smile.gifmaker",
            "com.eg.android.AlipayGphone",
            "com.tencent.mm","com.hicorenational.antifraud",
            "com.tencent.qqmusic","com.netease.cloudmusic",
            "com.kugou.android",
            "com.qiyi.video",
            "com.tencent.qqlive",
            "com.duowan.kiwi",
            "com.ct.client",
            "ctrip.android.view",
            "com.ss.android.ugc.livelite",
            "com.immomo.momo",
            "com.larus.nova",
            "com.deepseek.chat",
            "com.ss.android.merchant"
    };
}
