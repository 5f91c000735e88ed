/*
 * Keeps a process-wide registry from ChannelId to Channel instances and fills it when the class is
 * first initialized. The static block creates the single ChannelHive, then asks the class loader
 * to load and initialize every class named by a ChannelId; a channel class that calls
 * registerChannel from its own static code puts itself into newChannels. findChannel and
 * getNewChannels read that same map, so they see only channels whose classes were found and
 * registered during that startup pass or registered later by direct calls.
 */
package com.misarel.gsp.android.payment.channel;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/*
 * 　用户自定义扩充支付渠道类，保存新增的渠道接口实例的容器类
 */
public class ChannelHive {
	// 单例
	private final static ChannelHive singleton;
	/**
	 * Its initializer runs before the static block below, because static initializers run in
	 * textual order, so the logging in loadChannelObject can already use it.
	 */
	private static String TAG_LOG = ChannelHive.class.getName();
	// 保存非系统分配的额外渠道
	protected Map<ChannelId, Channel> newChannels = new HashMap<ChannelId, Channel>();

	static {
		// Must be assigned before the loop: channel classes initialized by loadChannelObject call
		// registerChannel, which writes into singleton.newChannels.
		singleton = new ChannelHive();

		// Every ChannelId's class is loaded; one that is not in the build stays unregistered, so
		// findChannel returns null for it.
		for (ChannelId channelId : ChannelId.values()) {
			// Iteration follows the declaration order of ChannelId, so the class named by TENCENT
			// is loaded first and the one named by ZHANGZONG last.
			loadChannelObject(channelId);
		}
	}

	protected ChannelHive() {

	}

	/*
	 * 查找已注册的渠道实例
	 * 
	 * @param channelId - 渠道Id
	 * 
	 * @return 返回渠道实例或者null.
	 */
	public static Channel findChannel(final ChannelId channelId) {
		// A plain HashMap lookup that gives null both for an id never registered and for an id
		// registered with a null channel.
		return singleton.newChannels.get(channelId);
	}

	public static Map<ChannelId, Channel> getNewChannels() {
		// Returns the live map rather than a copy, so entries a caller adds or removes change what
		// findChannel returns afterwards.
		return singleton.newChannels;
	}

	/*
	 * 加载渠道实现类
	 * 
	 * @param cId - 渠道Id，其类名为渠道实现类的全限定名称
	 */
	private static void loadChannelObject(final ChannelId cId) {
		try {
			// The one-argument Class.forName also initializes the class, and that is what runs its
			// static code; loading without initialization would not run it.
			Class.forName(cId.getClassName()); // 通过该方法的调用实现对渠道的注册，把它自己new到
												// ChannelHive的容器中
		} catch (RuntimeException e) {
			Log.e(TAG_LOG, "加载支付渠道时出现RuntimeException异常:" + e.getMessage());
		} catch (Exception e) {
			// ClassNotFoundException for a class absent from the build lands here; only the
			// message is logged and the loop moves on to the next ChannelId.
			Log.e(TAG_LOG, "加载支付渠道时出现Exception异常:" + e.getMessage());
		}
	}

	/*
	 * 注册单个渠道
	 * 
	 * @param key - 渠道Id
	 * 
	 * @param channel - 渠道实例
	 */
	public static void registerChannel(final ChannelId key,
			final Channel channel) {
		// These checks only print to standard output; none of them returns, so the put below runs
		// in every case.
		if (singleton == null) {
			System.out.println("====== singleton is null");
		}
		if (singleton.newChannels == null) {
			System.out.println("====== singleton.newchannels is null");
		}
		if (key == null) {
			System.out.println("====== channelId is null");
		}
		if (channel == null) {
			System.out.println("====== channel is null");
		}
		// HashMap accepts a null key or value, and a second call with the same key replaces the
		// earlier channel, e.g. registering ALIPAY twice leaves only the second instance.
		singleton.newChannels.put(key, channel);
	}

	/*
	 * 支持的支付渠道的枚举类型
	 * 
	 * ATTENTION：该枚举值一旦确定，不能新增同一个枚举对象，意味着ChannelId的id属性不能有相同的值
	 */
	public enum ChannelId {
		/**
		 * Each constant pairs an id string with the fully qualified name of the class that
		 * loadChannelObject passes to Class.forName.
		 */
		TENCENT("CHANNEL_KEY_TENCENT",
				"com.misarel.gsp.android.payment.channel.tencent.ChannelTencent"),

		GOOGLEIAB(
				"CHANNEL_KEY_GOOGLEIAB",
				"com.misarel.gsp.android.payment.channel.googleiab.ChannelGoogleIabNew"),

		WEBVIEW("CHANNEL_KEY_WEBVIEW",
				"com.misarel.gsp.android.payment.channel.webview.ChannelWebview"),
		PAYCENTER(
				"CHANNEL_KEY_PAYCENTER",
				"com.misarel.gsp.android.payment.channel.webview.ChannelPaymentWeb"),
		GASH("CHANNEL_KEY_GASH",
				"com.misarel.gsp.android.payment.channel.webview.ChannelGash"),
		MYCARD("CHANNEL_KEY_MYCARD",
				"com.misarel.gsp.android.payment.channel.webview.ChannelMycard"),
		MO9("CHANNEL_KEY_MO9",
				"com.misarel.gsp.android.payment.channel.mo9.ChannelMo9"),
		MI("CHANNEL_KEY_MI",
				"com.misarel.gsp.android.payment.channel.mi.ChannelMi"),
		UC("CHANNEL_KEY_UC",
				"com.misarel.gsp.android.payment.channel.uc.ChannelUc"),
		ND("CHANNEL_KEY_ND",
				"com.misarel.gsp.android.payment.channel.nd.ChannelNd"),
		ALIPAY(
				"CHANNEL_KEY_ALIPAY",
				"com.misarel.gsp.android.payment.channel.alipay.ChannelAlipay"),
		QIHOO360(
				"CHANNEL_KEY_QIHOO360",
				"com.misarel.gsp.android.payment.channel.qihoo360.Channel360"),
		DOWNJOY(
				"CHANNEL_KEY_DOWNJOY",
				"com.misarel.gsp.android.payment.channel.downjoy.ChannelDownjoy"),
		DUOKU("CHANNEL_KEY_DUOKU",
				"com.misarel.gsp.android.payment.channel.duoku.ChannelDuoku"),
		WANDOUJIA(
				"CHANNEL_KEY_WANDOUJIA",
				"com.misarel.gsp.android.payment.channel.wandoujia.ChannelWdj"),
		NEARME(
				"CHANNEL_KEY_NEARME",
				"com.misarel.gsp.android.payment.channel.nearme.ChannelNearme"),
		APPCHINA(
				"CHANNEL_KEY_APPCHINA",
				"com.misarel.gsp.android.payment.channel.appchina.ChannelAppchina"),
		IAPPPAY(
				"CHANNEL_KEY_IAPPPAY",
				"com.misarel.gsp.android.payment.channel.iapppay.ChannelIapppay"),
        ANZHI("CHANNEL_KEY_ANZHI",
            "com.misarel.gsp.android.payment.channel.anzhi.ChannelAnzhi"),
		VIVO("CHANNEL_KEY_VIVO",
				"com.misarel.gsp.android.payment.channel.vivo.ChannelVivo"),
		JINLI("CHANNEL_KEY_JINLI",
				"com.misarel.gsp.android.payment.channel.jinli.ChannelJinli"),
		HUAWEI("CHANNEL_KEY_HUAWEI",
				"com.misarel.gsp.android.payment.channel.huawei.ChannelHuawei"),
		JINSHAN("CHANNEL_KEY_JINSHAN",
				"com.misarel.gsp.android.payment.channel.jinshan.ChannelJinshan"),
		COOLPAD("CHANNEL_KEY_COOLPAD",
				"com.misarel.gsp.android.payment.channel.coolpad.ChannelCoolpad"),

		LENOVO("CHANNEL_KEY_LENOVO",
				"com.misarel.gsp.android.payment.channel.lenovo.ChannelLenovo"),
		RENREN("CHANNEL_KEY_RENREN",
				"com.misarel.gsp.android.payment.channel.renren.ChannelRenren"),
		HTC("CHANNEL_KEY_HTC",
				"com.misarel.gsp.android.payment.channel.htc.ChannelHtc"),
		MUZHIWAN("CHANNEL_KEY_MUZHIWAN",
				"com.misarel.gsp.android.payment.channel.mzw.ChannelMuzhiwan"),

		FGWAN("CHANNEL_KEY_FGWAN",
				"com.misarel.gsp.android.payment.channel.fgwan.ChannelFgwan"),

		IBUKA("CHANNEL_KEY_IBUKA",
				"com.misarel.gsp.android.payment.channel.ibuka.ChannelIbuka"),

		ILOVEGAME(
				"CHANNEL_KEY_ILOVEGAME",
				"com.misarel.gsp.android.payment.channel.ilovegame.ChannelILoveGame"),

		XMWAN("CHANNEL_KEY_XMWAN",
				"com.misarel.gsp.android.payment.channel.xmwan.ChannelXmwan"),

		FUNFUN2("CHANNEL_KEY_FUNFUN2",
				"com.misarel.gsp.android.payment.channel.funfun2.ChannelFunfun2"),
		PUBGAME("CHANNEL_KEY_PUBGAME",
				"com.misarel.gsp.android.payment.channel.pubgame.ChannelPubgame"),
		UJOY("CHANNEL_KEY_UJOY",
				"com.misarel.gsp.android.payment.channel.ujoy.ChannelUjoy"),
		NETEASE(
				"CHANNEL_KEY_NETEASE",
				"com.misarel.gsp.android.payment.channel.netease.ChannelNetease"),
		SQ("CHANNEL_KEY_SQ",
				"com.misarel.gsp.android.payment.channel.sq.ChannelSq"),

		IAPPPAY_NEW(
				"CHANNEL_KEY_IAPPPAY_NEW",
				"com.misarel.gsp.android.payment.channel.iapppay_new.ChannelIapppay_New"),

		SINA("CHANNEL_KEY_SINA",
				"com.misarel.gsp.android.payment.channel.sina.ChannelSina"),

		BAIDU("CHANNEL_KEY_BAIDU",
				"com.misarel.gsp.android.payment.channel.baidu.ChannelBaidu"),
		ALIPAY_NEW(
				"CHANNEL_KEY_ALIPAY_NEW",
				"com.misarel.gsp.android.payment.channel.alipay_new.ChannelAlipay_New"),
		VIVO_NEW(
				"CHANNEL_KEY_VIVO_NEW",
				"com.misarel.gsp.android.payment.channel.vivo_new.ChannelVivo_New"),
		M4399("CHANNEL_KEY_M4399_NEW",
				"com.misarel.gsp.android.payment.channel.m4399.ChannelM4399"),

		QIKE("CHANNEL_KEY_QIKE", "com.misarel.gsp.android.payment.channel.qike.ChannelQike"),

		BENSHOUJI("CHANNEL_KEY_BENSHOUJI", "com.misarel.gsp.android.payment.channel.benshouji.ChannelBenshouji"),

		OPERA("CHANNEL_KEY_OPERA", "com.misarel.gsp.android.payment.channel.opera.ChannelOpera"),

		SOGOU("CHANNEL_KEY_SOGOU", "com.misarel.gsp.android.payment.channel.sogou.ChannelSogou"),

		YINGYONGBAO("CHANNEL_KEY_YINGYONGBAO", "com.misarel.gsp.android.payment.channel.yingyongbao.ChannelYingyongbao"),

        PPS("CHANNEL_KEY_PPS","com.misarel.gsp.android.payment.channel.pps.ChannelPPS"),

		ZHANGZONG("CHANNEL_KEY_ZHANGZONG","com.misarel.gsp.android.payment.channel.zhangzong.ChannelZhangzong");

		/**
		 * Only read through getId; the lookups in ChannelHive use the enum constant, not this
		 * string.
		 */
		private final String id;
		private final String className;

		private ChannelId(final String id, final String className) {
			this.id = id;
			this.className = className;
		}

		public String getClassName() {
			return this.className;
		}

		public String getId() {
			return this.id;
		}
	}
}
