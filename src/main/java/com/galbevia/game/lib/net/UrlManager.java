/*
 * Holds the game service's endpoint addresses as static strings, each built once at class load by
 * joining one of two host constants with a path.
 */
package com.galbevia.game.lib.net;

public class UrlManager {
    public static final String HTTP = "http://";
    public static final String HOST = "https://gameapi.example";
    /**
     * Equal to HOST, so endpoints built on either host go to the same server.
     */
    public static final String HOST2 = "https://gameapi.example";
    /**
     * Not final, so other code can replace these addresses at run time.
     */
    public static String PAY_URL = HOST + "/Pay";//支付
    public static String CHECKLOGIN_URL = HOST2 + "/Login";//登陆
    public static String INIT_URL = HOST + "/Activate";//初始化
    public static String REPINFO_URL = HOST2 + "/GameInfo";//上报
    public static String VERSIONURL = HOST + "/Version";//版本更新地址
    /**
     * Resolves to the same string as VERSIONURL.
     */
    public static String INQUIREURL = HOST2 + "/Version";//游戏包更新查询接口
    public static String ORDERCHECKURL = HOST2 + "/OrderStatus/getPayOrder";//查询订单信息
    public static String SWOPURL = HOST2 + "/OrderStatus/getPayOrderSwop";//后台切游戏换支付订单详情
    public static String ANNOUNCEMENTURL = HOST2 + "/Announcement";//公告
    public static String JARURL = HOST + "/HotUpdate";//热更新
}
