/*
 * Creates the channel-specific SdkApi implementation for a chosen SdkType by reflection, so this
 * class refers to the channel classes only through fully qualified name strings and has no
 * compile-time dependency on them. The SdkType enum lists the supported channels, and getSdkApi
 * maps each constant to one class name. It then loads that class with Class.forName and
 * instantiates it through its no-argument constructor. If the class is missing or cannot be
 * instantiated, the failure is logged under LOG_TAG and the method returns null, so callers must
 * check the result. Each call returns a new instance and nothing is cached.
 */
package com.misarel.gsp.android;

import android.util.Log;

public class SdkApiHive {

    /**
     * Log tag for the messages getSdkApi writes when a channel class cannot be loaded or
     * instantiated.
     */
    public static final String LOG_TAG = "SdkApiHive";

    /**
     * Channel selector consumed by getSdkApi, which compares constants by identity only and never
     * by ordinal. All 39 constants currently have a branch there, and a new constant needs one
     * too, or no class name is set for it.
     */
    public enum SdkType {
        SDK_TYPE_360,//  360
        SDK_TYPE_91,//  91
        SDK_TYPE_UC,//  UC
        SDK_TYPE_XM,//  小米
        SDK_TYPE_DJ,//  当乐
        SDK_TYPE_DUOKU,//  多酷
        SDK_TYPE_WANDJ,//  豌豆荚
        SDK_TYPE_NEARME,//  OPPO
        SDK_TYPE_APPCHINA,//  应用汇
        SDK_TYPE_IAPPPAY,
        SDK_TYPE_LENOVO,//  联想
        SDK_TYPE_RENREN,//  人人
        SDK_TYPE_HUAWEI,//  华为
        SDK_TYPE_JINLI,//  金立
        SDK_TYPE_VIVO,//  vivo
        SDK_TYPE_HTC,//  htc
        SDK_TYPE_MUZHIWAN,// 拇指玩
        SDK_TYPE_FGWAN,
        SDK_TYPE_IBUKA,// Ibuka
        SDK_TYPE_ILOVEGAME,// iLoveGame
        SDK_TYPE_XMWAN,
        SDK_TYPE_2FUNFUN,
        SDK_TYPE_PUBGAME,
        SDK_TYPE_UJOY,
        SDK_TYPE_NETEASE,//  网易
        SDK_TYPE_SQ,
        SDK_TYPE_ANZHI,//  安智
        SDK_TYPE_JINSHAN,//  金山
        SDK_TYPE_SINA,//  新浪
        SDK_TYPE_BAIDU,// 百度
        SDK_TYPE_COOLPAD,//  酷派
        SDK_TYPE_VIVO_NEW,//  vivo新SDK
        SDK_TYPE_M4399,//  4399游戏
        SDK_TYPE_QIKE,
        SDK_TYPE_BENSHOUJI,
        SDK_TYPE_SOGOU,// 搜狗
        SDK_TYPE_YINGYONGBAO, // 应用宝
        SDK_TYPE_PPS,
        SDK_TYPE_ZHANGZONG,
    }
	
	/**
	 * Returns a fresh SdkApi for sdktype. It returns null when the mapped class is absent,
	 * abstract, or lacks an accessible no-argument constructor. The mapped class must implement
	 * SdkApi, because a ClassCastException from the cast is not among the caught exceptions.
	 */
	public static SdkApi getSdkApi(SdkType sdktype) {
		// Stays null unless a branch below matches. A null sdktype matches no branch and
		// Class.forName(null) throws NullPointerException, so callers must pass a non-null type.
		String className = null;
		// Left null whenever instantiation fails in one of the caught ways.
		SdkApi sdkapi = null;

        // Each constant matches exactly one branch, so the order of the chain does not change the
        // result. For example, SDK_TYPE_UC sets className to the UcApi class in the uc package,
        // which is then loaded below.
        if (sdktype == SdkType.SDK_TYPE_360) {
            className = "com.misarel.gsp.android.payment.channel.qihoo360.other.QihooLogin";
        } else if (sdktype == SdkType.SDK_TYPE_91) {
            className = "com.misarel.gsp.android.payment.channel.nd.other.NdApi";
        } else if (sdktype == SdkType.SDK_TYPE_UC) {
            className = "com.misarel.gsp.android.payment.channel.uc.other.UcApi";
        } else if (sdktype == SdkType.SDK_TYPE_XM) {
            className = "com.misarel.gsp.android.payment.channel.mi.other.XiaoMiApi";
        } else if (sdktype == SdkType.SDK_TYPE_DJ) {
            className = "com.misarel.gsp.android.payment.channel.downjoy.other.DownjoyApi";
        } else if (sdktype == SdkType.SDK_TYPE_DUOKU) {
            className = "com.misarel.gsp.android.payment.channel.duoku.other.DuokuApi";
        } else if (sdktype == SdkType.SDK_TYPE_WANDJ) {
            className = "com.misarel.gsp.android.payment.channel.wandoujia.other.WdjApi";
        } else if (sdktype == SdkType.SDK_TYPE_NEARME) {
            className = "com.misarel.gsp.android.payment.channel.nearme.other.NearmeApi";
        } else if (sdktype == SdkType.SDK_TYPE_APPCHINA) {
            className = "com.misarel.gsp.android.payment.channel.appchina.other.AppchinaApi";
        } else if (sdktype == SdkType.SDK_TYPE_IAPPPAY) {
            className = "com.misarel.gsp.android.payment.channel.iapppay.other.IapppayApi";
        } else if (sdktype == SdkType.SDK_TYPE_LENOVO) {
            className = "com.misarel.gsp.android.payment.channel.lenovo.other.LenovoApi";
        } else if (sdktype == SdkType.SDK_TYPE_RENREN) {
            className = "com.misarel.gsp.android.payment.channel.renren.other.RenrenApi";
        } else if (sdktype == SdkType.SDK_TYPE_HUAWEI) {
            className = "com.misarel.gsp.android.payment.channel.huawei.other.HuaweiApi";
        } else if (sdktype == SdkType.SDK_TYPE_JINLI) {
            className = "com.misarel.gsp.android.payment.channel.jinli.other.JinliApi";
        } else if (sdktype == SdkType.SDK_TYPE_VIVO) {
            className = "com.misarel.gsp.android.payment.channel.vivo.other.VivoApi";
        } else if (sdktype == SdkType.SDK_TYPE_HTC) {
            className = "com.misarel.gsp.android.payment.channel.htc.other.HtcApi";
        } else if (sdktype == SdkType.SDK_TYPE_MUZHIWAN) {
            className = "com.misarel.gsp.android.payment.channel.mzw.other.MuzhiwanApi";
        } else if (sdktype == SdkType.SDK_TYPE_FGWAN) {
            className = "com.misarel.gsp.android.payment.channel.fgwan.other.FgwanApi";
        } else if (sdktype == SdkType.SDK_TYPE_IBUKA) {
            className = "com.misarel.gsp.android.payment.channel.ibuka.other.IbukaApi";
        } else if (sdktype == SdkType.SDK_TYPE_ILOVEGAME) {
            className = "com.misarel.gsp.android.payment.channel.ilovegame.other.ILoveGameApi";
        } else if (sdktype == SdkType.SDK_TYPE_XMWAN) {
            className = "com.misarel.gsp.android.payment.channel.xmwan.other.XmwanApi";
        } else if (sdktype == SdkType.SDK_TYPE_2FUNFUN) {
            className = "com.misarel.gsp.android.payment.channel.funfun2.other.Funfun2Api";
        } else if (sdktype == SdkType.SDK_TYPE_PUBGAME) {
            className = "com.misarel.gsp.android.payment.channel.pubgame.other.PubgameApi";
        } else if (sdktype == SdkType.SDK_TYPE_UJOY) {
            className = "com.misarel.gsp.android.payment.channel.ujoy.other.UjoyApi";
        } else if (sdktype == SdkType.SDK_TYPE_NETEASE) {
            className = "com.misarel.gsp.android.payment.channel.netease.other.NeteaseApi";
        } else if (sdktype == SdkType.SDK_TYPE_SQ) {
            className = "com.misarel.gsp.android.payment.channel.sq.other.SqApi";
        } else if (sdktype == SdkType.SDK_TYPE_ANZHI) {
            className = "com.misarel.gsp.android.payment.channel.anzhi.other.AnzhiApi";
        } else if (sdktype == SdkType.SDK_TYPE_JINSHAN) {
            className = "com.misarel.gsp.android.payment.channel.jinshan.other.JinshanApi";
        } else if (sdktype == SdkType.SDK_TYPE_SINA) {
            className = "com.misarel.gsp.android.payment.channel.sina.other.SinaApi";
        } else if (sdktype == SdkType.SDK_TYPE_BAIDU) {
            className = "com.misarel.gsp.android.payment.channel.baidu.other.BaiduApi";
        } else if (sdktype == SdkType.SDK_TYPE_COOLPAD) {
            className = "com.misarel.gsp.android.payment.channel.coolpad.other.CoolpadApi";
        } else if (sdktype == SdkType.SDK_TYPE_VIVO_NEW) {
            // Uses the same simple name VivoApi as SDK_TYPE_VIVO, but in the vivo_new package, so
            // the two types load different classes.
            className = "com.misarel.gsp.android.payment.channel.vivo_new.other.VivoApi";
        } else if (sdktype == SdkType.SDK_TYPE_M4399) {
            className = "com.misarel.gsp.android.payment.channel.m4399.other.M4399Api";
        } else if (sdktype == SdkType.SDK_TYPE_QIKE) {
            className = "com.misarel.gsp.android.payment.channel.qike.other.QikeApi";
        } else if (sdktype == SdkType.SDK_TYPE_BENSHOUJI) {
            className = "com.misarel.gsp.android.payment.channel.benshouji.other.BenshoujiApi";
        } else if (sdktype == SdkType.SDK_TYPE_SOGOU) {
            className = "com.misarel.gsp.android.payment.channel.sogou.other.SogouApi";
        } else if (sdktype == SdkType.SDK_TYPE_YINGYONGBAO) {
            className = "com.misarel.gsp.android.payment.channel.yingyongbao.other.YingyongbaoApi";
        }
        else if(sdktype == SdkType.SDK_TYPE_PPS){
            className = "com.misarel.gsp.android.payment.channel.pps.other.PPSApi";
        } else if (sdktype == SdkType.SDK_TYPE_ZHANGZONG) {
            className = "com.misarel.gsp.android.payment.channel.zhangzong.other.ZhangzongApi";
        }

        // Reflective loading keeps each channel optional: a build that leaves out a channel's
        // classes still compiles, and only that type's lookup fails at run time.
        try {
			// newInstance runs the no-argument constructor, and any exception thrown by that
			// constructor itself propagates past these catch blocks unwrapped.
			sdkapi = (SdkApi)Class.forName(className).newInstance();
		} catch (InstantiationException e) {
			Log.e(LOG_TAG, e.getMessage());
		} catch (IllegalAccessException e) {
			Log.e(LOG_TAG, e.getMessage());
		} catch (ClassNotFoundException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		// Null after any caught failure, so callers must null-check it.
		return sdkapi;
	}
}
