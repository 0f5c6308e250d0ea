/*
 * Holds process-wide state as public static fields that other classes read and change directly,
 * with no instances and no locking. The two order lists are final references whose contents can
 * still change.
 */
package com.seltelio.syervpnv2;

import java.util.ArrayList;

import javax.crypto.SecretKey;

import org.json.JSONArray;

public class UserConfig {
    public static boolean can_connert = true; //是否可以连接到服务器
    public static int uuid; //用户随机识别code
    public static long expired; //vpn过期日期
    public static long reg_time; //注册日期
    public static JSONArray remove_list; //用户余额支持弹出货币种类
    public static JSONArray price_list; //用户余额存在未交易人民币价格数据
    public static SecretKey net_secrts_sect; //netty连接数据加密密钥
    public static byte[] net_secrts; //netty连接数据消息数字签名
    public static byte[] net_iv; //netty连接指向量
    /**
     * UsdtActivity sends this value under "contant" in its address request; it is null until some
     * other code assigns it.
     */
    public static String session;
    public static final ArrayList<String> orders = new ArrayList<String>(); // 订单号集合
    public static final ArrayList<String> get_out_order = new ArrayList<String>(); // 待发出获取订单状态信息
    public static String grade = ""; // 会员等级
    public static String now_pay_order = null; //最近创建订单ID
    public static boolean grd_exp = false; //会员是否到期，否则被标记异常
    public static boolean reconnerts = false;
    public static int reconnert_run = 0;
    public static String server_city="default"; //当前服务节点
    public static boolean isconnert=false; //当前服务节点连接状态

}
