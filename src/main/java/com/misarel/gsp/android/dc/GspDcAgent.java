/*
 * Builds analytics event records for a game client and queues them for background upload. Most
 * dcXxx_N methods come in pairs: the String variant parses JSON arguments (AttachParameter plus an
 * event model or extras), logs and returns on a JSONException, and then calls the typed variant.
 * The typed variant fills a string map with event fields and passes it to dc(), which adds common
 * device and session fields, optional partition, server and role, the user id and the event code.
 * send() then turns the map into a JSON string, pushes it onto DataQueue and wakes the send thread
 * through msgEvent. dcStart must run first: until it stores a non-empty unique key, dc() drops
 * every event, and it also starts the threads that upload events and persist the queue.
 */
package com.misarel.gsp.android.dc;

import android.content.Context;
import android.util.Log;

import com.misarel.gsp.android.GspLocalSetting;
import com.misarel.gsp.android.GspMetaHive;
import com.misarel.gsp.android.GspMetaInfo;
import com.misarel.gsp.android.GspModule;
import com.misarel.gsp.android.base.log.Logger;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.model.AttachParameter;
import com.misarel.gsp.android.dc.model.CoinConsume;
import com.misarel.gsp.android.dc.model.CoinGain;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.dc.model.ItemGain;
import com.misarel.gsp.android.dc.model.ItemUse;
import com.misarel.gsp.android.dc.model.LevelUp;
import com.misarel.gsp.android.dc.model.StageInfo;
import com.misarel.gsp.android.dc.model.UserStatus;
import com.misarel.gsp.android.exception.GspException;
import com.misarel.gsp.android.utils.NetworkUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single module object, reached through getInstance, that the host framework drives through the
 * GspModule methods init, moduleInfo and setGameUserId. Almost all event entry points are static
 * and share the static threads and the msgEvent monitor declared below.
 */
public final class GspDcAgent implements GspModule {
    public static final String LOG_TAG = GspDcAgent.class.getName();
    private static Logger logger = Logger.getLogger(LOG_TAG);
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static GspDcAgent instance = new GspDcAgent();
    protected static Timer m_timer;
    /**
     * Stays null until the first dcStart call creates and starts this thread. The null check in
     * dcStart is what stops later calls from starting a second copy.
     */
    private static Thread persistentThread = null;
    /**
     * Also set once, by the first dcStart call. It sleeps on msgEvent between uploads.
     */
    private static Thread sendThread = null;
    /**
     * Monitor shared by send(), which calls notify after each push, and the send thread, which
     * waits on it. The send thread acts only when it is notified while already waiting.
     */
    private static Object msgEvent = new Object();

    /**
     * dcUserActivate_11 maps the integer 0 to FIRST_OPEN and 1 to MARKET. The event then carries
     * these as "first_open" and "market".
     */
    public enum UserActiveCategory {
        FIRST_OPEN,
        MARKET
    }

    /**
     * dcGameUpdate_12 maps the integer 0 to START and 1 to END. The event sends these as "start"
     * and "end".
     */
    public enum GameUpdateCategory {
        START,
        END
    }


    /**
     * 用户性别：男，女，未知
     */
    public enum UserSex {
        /**
         * The integer overload of dcActiveUser_2 maps 0, 1 and 2 to these constants in order. The
         * "sex" field sends them as M, F and U.
         */
        MALE,
        FEMALE,
        UNKNOWN
    }

    /**
     * Private, so instance is the only object. The static entry points need no object at all.
     */
    private GspDcAgent() {
    }


    /**
     * Shared final step for every event. The caller's map is changed in place, so it must be
     * non-null and mutable. Common fields are written after the caller's fields, so a caller key
     * such as "platform" or "time" is replaced. _user_id and _ac_type are written last, so nothing
     * else can override them.
     */
    public static void dc(Context context, String accType, Map<String, String> fields, AttachParameter obj) {
        // Drops the event without queuing it until dcStart has stored a non-empty unique key.
        // dcUserActivate_11 repeats this check before it saves its flag.
        if (Config.getUniqueKey().equals("")) {
            Log.e(LOG_TAG, "unique_key is null, dc exit...");
            return;
        }

        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> dc(" + accType + ") begin >>>>>>>>>>>>>>>");

        // These puts overwrite any same-named keys that came from event-specific fields or extras.
        // For example, an extras entry "location" is lost here.
        fields.put("time", GspMetaInfo.getBeijingTimeStr());
        fields.put("time_zone", Integer.toString(GspMetaInfo.getTimeZone()));
        fields.put("location", GspMetaInfo.getCountry());
        fields.put("gameversion", String.valueOf(GspMetaInfo.getApkVersionName(context)));
        fields.put("udid", GspMetaInfo.getUdid());
        fields.put("clienttype", GspMetaInfo.getDeviceModel());
        fields.put("clientversion", GspMetaInfo.getOsVersion());
        fields.put("platform", Config.getPlatform());
        fields.put("dcsdkver", "1.0.0");
        fields.put("browser", GspMetaInfo.getUa());
        // Adds partition, server and role_id only when the attach object and each value are
        // non-null. Absent values leave the keys out.
        handleParams(fields, obj);

        String game_user_id = GspMetaHive.getInstance().getGameUserId();
        // When GspMetaHive has no game user id, the literal "12345" is sent as _user_id. Such
        // events are not dropped.
        String userId = (game_user_id == null) ? "12345" : game_user_id;
        fields.put("_user_id", userId);
        // The event code passed by the caller, for example "9" for user status or a custom code
        // from generalDc.
        fields.put("_ac_type", accType);

        send(context, fields);
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< dc(" + accType + ") end <<<<<<<<<<<<<<<<");

    }


    /**
     * 新用户激活接口(DC_01)
     *
     * @param context               当前的Activity对象
     * @param src                   用户从哪里进入(渠道编号)
     * @param attachParameterOBJStr 请参考 AttachParameter
     */

    public static void dcNewUserStr_1(Context context, String src, String attachParameterOBJStr) {
        // On a parse error the method logs and returns, so no event is queued. Every Str wrapper
        // below follows this pattern. The typed overloads accept a null AttachParameter because
        // handleParams checks for it.
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }

        dcNewUser_1(context, src, obj);
    }

    /**
     * New-user event, code "1". Sends locale, channel, install key and several device identifiers
     * along with the common fields.
     */
    public static void dcNewUser_1(Context context, String src, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcNewUser_1() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        // Language and country joined by an underscore. If getLanguage gives "en" and getCountry
        // gives "US", lang is "en_US". The same form is used by every event below that sends lang.
        map.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        map.put("src", src);
        map.put("install_key", GspMetaInfo.getInstallKey());
        map.put("mac", GspMetaInfo.getMacAddress());
        map.put("clientpixel", GspMetaInfo.getResolution());
        map.put("clientsize", GspMetaInfo.getClientsize());
        map.put("equipment", getEquipment());
        map.put("networktype", NetworkUtils.getNetworkType(context));

        map.put("serial_number", GspMetaInfo.getSerialNumber());
        // Filled from getUdid, the same source as the common "udid" field that dc adds.
        map.put("android_id", GspMetaInfo.getUdid());
        dc(context, "1", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcNewUser_1() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 活动用户激活接口(DC_02)
     *
     * @param context               当前的Activity对象
     * @param src                   用户从哪里进入(渠道编号)
     * @param age                   用户年龄
     * @param user_sex              用户性别
     * @param level                 用户等级
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcActiveUser_2(Context context, String src, int age, int user_sex, int level, String attachParameterOBJStr) {
        // Integers outside 0 to 2 are logged and the event is dropped before the JSON is parsed.
        // For example, 1 becomes FEMALE and is sent as "F".
        UserSex obj_user_sex;
        if (user_sex == 0) {
            obj_user_sex = UserSex.MALE;
        } else if (user_sex == 1) {
            obj_user_sex = UserSex.FEMALE;
        } else if (user_sex == 2) {
            obj_user_sex = UserSex.UNKNOWN;
        } else {
            Log.e("dcActiveUser_2", "user_sex=" + user_sex + ",undefine.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcActiveUser_2(context, src, age, obj_user_sex, level, obj);
    }

    /**
     * Active-user event, code "2". Sends age, sex and level as strings with device details.
     */
    public static void dcActiveUser_2(Context context, String src, int age, UserSex user_sex, int level, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcActiveUser_2() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("install_key", GspMetaInfo.getInstallKey());
        map.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        map.put("src", src);
        map.put("age", String.valueOf(age));
        // A null user_sex matches none of the branches, so "sex" is sent as an empty string.
        String user_sex_string = "";
        if (user_sex == UserSex.MALE) {
            user_sex_string = "M";
        } else if (user_sex == UserSex.FEMALE) {
            user_sex_string = "F";
        } else if (user_sex == UserSex.UNKNOWN) {
            user_sex_string = "U";
        }
        map.put("sex", user_sex_string);
        map.put("mac", GspMetaInfo.getMacAddress());
        map.put("clientpixel", GspMetaInfo.getResolution());
        map.put("clientsize", GspMetaInfo.getClientsize());
        map.put("networktype", NetworkUtils.getNetworkType(context));
        map.put("serial_number", GspMetaInfo.getSerialNumber());
        map.put("android_id", GspMetaInfo.getUdid());
        // Sends "1" when the emulator check is true and "0" otherwise.
        map.put("simulator", GspMetaInfo.isAndroidEmulator() ? "1" : "0");
        map.put("level", String.valueOf(level));
        dc(context, "2", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcActiveUser_2() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 角色创建接口(DC_08)
     *
     * @param context               当前的Activity对象
     * @param fr                    是否是第一个角色
     *                              -YES 用户第一个角色创建
     *                              -NO 如果玩家不止一次创建角色的情况下使用(例如底层平台，玩家使用小号登陆后的情形)
     * @param role                  用户创建的角色类型
     * @param src                   用户从哪里进入(渠道编号)
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcCreateRole_8(Context context, int fr, String role, String src, String attachParameterOBJStr) {
        // Any non-zero value counts as a first role. Both 1 and 2 give true, and only 0 gives
        // false.
        boolean first_role = (fr != 0);
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcCreateRole_8(context, first_role, role, src, obj);
    }

    /**
     * Role-creation event, code "8". The boolean is sent as the text "true" or "false", not as 1
     * or 0.
     */
    public static void dcCreateRole_8(Context context, boolean fr, String role, String src, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcCreateRole_8() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("first_role", fr ? "true" : "false");
        map.put("role_type", role);
        map.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        map.put("src", src);
        map.put("install_key", GspMetaInfo.getInstallKey());
        map.put("mac", GspMetaInfo.getMacAddress());
        map.put("equipment", getEquipment());
        map.put("networktype", NetworkUtils.getNetworkType(context));
        map.put("serial_number", GspMetaInfo.getSerialNumber());
        map.put("android_id", GspMetaInfo.getUdid());
        dc(context, "8", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcCreateRole_8() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 用户状态接口(DC_09)
     *
     * @param context          当前的Activity对象
     * @param userstatusOBJStr 请参考 UserStatus
     */
    public static void dcUserStatus_9(Context context, String userstatusOBJStr, String extrasOBJStr, String attachParameterOBJStr) {
        // The status model is required. Both a parse error and a null result stop the event,
        // because the typed variant calls getters on us without a check.
        UserStatus us = null;
        try {
            us = UserStatus.objectFromJson(userstatusOBJStr);
        } catch (JSONException e) {
            Log.e("dcUserStatus_9", e.toString());
            return;
        }
        if (us == null) {
            Log.e("dcUserStatus_9", "UserStatus is null,function exit.");
            return;
        }

        Map<String, String> extras = null;
        // Extras are optional. A null or empty string leaves extras null, so only fixed fields are
        // sent.
        if (extrasOBJStr != null && !extrasOBJStr.equals("")) {
            try {
                extras = new HashMap<String, String>();
                // Expects a flat JSON object. Each value is read with getString into a string map.
                // A malformed extras string aborts the whole event, not just the extras.
                JSONObject json = new JSONObject(extrasOBJStr);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extras.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e("dcUserStatus_9", e.toString());
                return;
            }
        }

        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserStatus_9(context, us, extras, obj);
    }

    /**
     * User-status event, code "9". Copies the model's _S getters directly, then adds IP and
     * locale.
     */
    public static void dcUserStatus_9(Context context, UserStatus us, Map<String, String> extras, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcUserStatus_9() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("is_new", us.isNew_S());
        map.put("vip_level", us.getVipLevel_S());
        map.put("game_coin", us.getGameCoin_S());
        map.put("happy_coin", us.getHappyCoin_S());
        map.put("level", us.getLevel_S());
        map.put("friendship", us.getFriendship_S());
        map.put("energy", us.getEnergy_S());
        map.put("exp", us.getExp_S());
        map.put("ip", GspMetaInfo.getIpAddress());
        map.put("lang", GspMetaInfo.getLanguage() + "_" + GspMetaInfo.getCountry());
        map.put("friend_num", us.getFriendNum_S());
        map.put("friend_active_num", us.getFriendActiveNum_S());
        map.put("login_num", us.getLoginNum_S());
        map.put("total_num", us.getTotalNum_S());
        map.put("current_stage", us.getCurrentStage_S());
        map.put("high_stage", us.getHighStage_S());
        // Extras go in after the fixed fields, so an extras key such as "level" replaces the
        // model's level. dc() later overrides extras that use common keys such as "time".
        if (extras != null) {
            for (String key : extras.keySet()) {
                try {
                    map.put(key, extras.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }

        dc(context, "9", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcUserStatus_9() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 玩家交互记录接口(DC_101)
     * <p/>
     * 主要记录那些，在主交互之外触发的一些其他交互；比如：点击公告牌，点击清理垃圾
     *
     * @param context               当前的Activity对象
     * @param category              交互的分类
     * @param sub_category          交互的子分类(点击哪一个按钮)
     * @param extrasOBJStr          额外的信息
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcUserTrackStr_101(Context context, String category, String sub_category, String extrasOBJStr, String attachParameterOBJStr) {
        Map<String, String> extras = null;
        if (extrasOBJStr != null && !extrasOBJStr.equals("")) {
            try {
                extras = new HashMap<String, String>();
                JSONObject json = new JSONObject(extrasOBJStr);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extras.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e("dcUserTrack_101", e.toString());
                return;
            }
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserTrack_101(context, category, sub_category, extras, obj);
    }

    /**
     * Interaction-tracking event, code "101". Extras are merged after category and sub_category,
     * so an extras key "category" would replace the argument.
     */
    public static void dcUserTrack_101(Context context, String category, String sub_category, Map<String, String> extras, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcUserTrack_101() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", category);
        map.put("sub_category", sub_category);
        if (extras != null) {
            for (String key : extras.keySet()) {
                try {
                    map.put(key, extras.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }
        dc(context, "101", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcUserTrack_101() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 用户升级接口(DC_04)
     *
     * @param context      当前的Activity对象
     * @param leveupOBJStr 请参考 LevelUp
     */
    public static void dcLevelUp_4(Context context, String leveupOBJStr, String attachParameterOBJStr) {
        // Both a parse failure and a null model end the call, which keeps the typed overload from
        // calling getters on null.
        LevelUp lu = null;
        try {
            lu = LevelUp.objectFromJson(leveupOBJStr);
        } catch (JSONException e) {
            Log.e("dcLevelUp_4", e.toString());
            return;
        }
        if (lu == null) {
            Log.e("dcLevelUp_4", "levelUp is null,function exit.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcLevelUp_4(context, lu, obj);
    }

    /**
     * Level-up event, code "4". Numeric values are turned into strings with String.valueOf, and
     * the source, datetime and module strings are copied as given.
     */
    public static void dcLevelUp_4(Context context, LevelUp lu, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcLevelUp_4() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("lv1", String.valueOf(lu.getLv1()));
        map.put("lv1_exp", String.valueOf(lu.getLv1_exp()));
        map.put("lv2", String.valueOf(lu.getLv2()));
        map.put("lv2_exp", String.valueOf(lu.getLv2_exp()));
        map.put("source", lu.getSource());
        map.put("date_time", lu.getDatetime());
        map.put("module", lu.getModule());
        dc(context, "4", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcLevelUp_4() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 用户选择接口(DC_03)
     *
     * @param context               当前的Activity对象
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcTutorialStr_3(Context context, String attachParameterOBJStr) {
        // No event-specific input beyond the attach parameters.
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcTutorial_3(context, obj);
    }

    /**
     * Tutorial event, code "3". The map starts empty, so the record holds only dc's common fields
     * and the attach values.
     */
    public static void dcTutorial_3(Context context, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcTutorial_3() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        dc(context, "3", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcTutorial_3() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 教程步骤接口(DC_15)
     *
     * @param context               当前的Activity对象
     * @param step                  用户当前引导步骤
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcStepOfTutorialStr_15(Context context, int step, String attachParameterOBJStr) {
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcStepOfTutorial_15(context, step, obj);
    }

    /**
     * Tutorial-step event, code "15". The step number is sent as its decimal string, for example 4
     * becomes "4".
     */
    public static void dcStepOfTutorial_15(Context context, int step, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcStepOfTutorial_15() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("step", String.valueOf(step));

        dc(context, "15", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcStepOfTutorial_15() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 虚拟货币消耗接口(DC_71)
     *
     * @param context               当前的Activity对象
     * @param coinConsumeOBJStr     请参考 CoinConsume
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcCoinConsume_71(Context context, String coinConsumeOBJStr, String attachParameterOBJStr) {
        // The consume model must parse and be non-null. Otherwise the event is logged and dropped.
        CoinConsume coinConsume = null;
        try {
            coinConsume = CoinConsume.objectFromJson(coinConsumeOBJStr);
        } catch (JSONException e) {
            Log.e("dcCoinConsume_71", e.toString());
            return;
        }
        if (coinConsume == null) {
            Log.e("dcCoinConsume_71", "coinConsume is null,dc function exit.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcCoinConsume_71(context, coinConsume, obj);
    }

    /**
     * Currency-consume event, code "71". Numbers become decimal strings. A null string getter,
     * such as currency, ends up absent from the JSON, because send() copies values with
     * JSONObject.put, which removes a key whose value is null.
     */
    public static void dcCoinConsume_71(Context context, CoinConsume coinConsum, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcCoinConsume_71() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", coinConsum.getCategory());
        map.put("item_id", coinConsum.getItemId());
        map.put("item_name", coinConsum.getItemName());
        map.put("cost", String.valueOf(coinConsum.getCost()));
        map.put("revenue_cost", String.valueOf(coinConsum.getRevenueCost()));
        map.put("num", String.valueOf(coinConsum.getNum()));
        map.put("coin1", String.valueOf(coinConsum.getCoin1()));
        map.put("coin2", String.valueOf(coinConsum.getCoin2()));
        map.put("currency", coinConsum.getCurrency());
        map.put("main_account", String.valueOf(coinConsum.getMainAccount()));
        map.put("second_account", String.valueOf(coinConsum.getSecondAccound()));
        map.put("lang", GspMetaInfo.getLanguage() + "_"	+ GspMetaInfo.getCountry());
        
        // Level and stage context sent with this event. The gain and item events below send the
        // same four fields.
        map.put("level", String.valueOf(coinConsum.getLevel()));
        map.put("current_stage", String.valueOf(coinConsum.getCurrentStage()));
        map.put("high_stage", String.valueOf(coinConsum.getHighStage()));
        map.put("stage_mode", String.valueOf(coinConsum.getStageMode()));

        dc(context, "71", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcCoinConsume_71() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 虚拟货币获得接口(DC_72)
     *
     * @param context               当前的Activity对象
     * @param coinGainOBJStr        请参考 CoinGain
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcCoinGain_72(Context context, String coinGainOBJStr, String attachParameterOBJStr) {
        // Same null and parse guard as the consume wrapper, applied to the gain model.
        CoinGain coinGain = null;
        try {
            coinGain = CoinGain.objectFromJson(coinGainOBJStr);
        } catch (JSONException e) {
            Log.e("dcCoinGain_72", e.toString());
            return;
        }
        if (coinGain == null) {
            Log.e("dcCoinGain_72", "coinGain is null,dc function exit.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcCoinGain_72(context, coinGain, obj);
    }

    /**
     * Currency-gain event, code "72". Unlike code 71 it adds module and leaves out revenue_cost
     * and the two account fields.
     */
    public static void dcCoinGain_72(Context context, CoinGain coinGain, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcCoinGain_72() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("module", coinGain.getModule());
        map.put("category", coinGain.getCategory());
        map.put("item_id", coinGain.getItemId());
        map.put("item_name", coinGain.getItemName());
        map.put("cost", String.valueOf(coinGain.getCost()));
        map.put("num", String.valueOf(coinGain.getNum()));
        map.put("coin1", String.valueOf(coinGain.getCoin1()));
        map.put("coin2", String.valueOf(coinGain.getCoin2()));
        map.put("currency", coinGain.getCurrency());
        map.put("lang", GspMetaInfo.getLanguage() + "_"	+ GspMetaInfo.getCountry());

        map.put("level", String.valueOf(coinGain.getLevel()));
        map.put("current_stage", String.valueOf(coinGain.getCurrentStage()));
        map.put("high_stage", String.valueOf(coinGain.getHighStage()));
        map.put("stage_mode", String.valueOf(coinGain.getStageMode()));
        dc(context, "72", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcCoinGain_72() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 道具获得接口(DC_102)
     *
     * @param context               当前的Activity对象
     * @param itemGainOBJStr        请参考 ItemGain
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcItemGain_102(Context context, String itemGainOBJStr, String attachParameterOBJStr) {
        // The item-gain model must parse and be non-null, or the event is dropped with a log line.
        ItemGain item_gain = null;
        try {
            item_gain = ItemGain.objectFromJson(itemGainOBJStr);
        } catch (JSONException e) {
            Log.e("dcItemGain_102", e.toString());
            return;
        }
        if (item_gain == null) {
            Log.e("dcItemGain_102", "itemGain is null,dc function exit.");
            return;
        }

        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcItemGain_102(context, item_gain, obj);
    }

    /**
     * Item-gain event, code "102". Records where the item came from through source, together with
     * count and stage context.
     */
    public static void dcItemGain_102(Context context, ItemGain itemGain, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcItemGain_102() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", itemGain.getCategory());
        map.put("item_id", itemGain.getItemId());
        map.put("item_name", itemGain.getItemName());
        map.put("source", itemGain.getSource());
        map.put("num", String.valueOf(itemGain.getNum()));
        map.put("lang", GspMetaInfo.getLanguage() + "_"	+ GspMetaInfo.getCountry());
        
        map.put("level", String.valueOf(itemGain.getLevel()));
        map.put("current_stage", String.valueOf(itemGain.getCurrentStage()));
        map.put("high_stage", String.valueOf(itemGain.getHighStage()));
        map.put("stage_mode", String.valueOf(itemGain.getStageMode()));
        dc(context, "102", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcItemGain_102() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 道具使用接口(DC_103)
     *
     * @param context               当前的Activity对象
     * @param itemUseOBJStr         请参考 ItemUse
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcItemUse_103(Context context, String itemUseOBJStr, String attachParameterOBJStr) {
        // Same guard pattern, applied to the item-use model.
        ItemUse item_use = null;
        try {
            item_use = ItemUse.objectFromJson(itemUseOBJStr);
        } catch (JSONException e) {
            Log.e("dcItemUse_103", e.toString());
            return;
        }
        if (item_use == null) {
            Log.e("dcItemUse_103", "itemUse is null,dc function exit.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcItemUse_103(context, item_use, obj);
    }

    /**
     * Item-use event, code "103". Same layout as code 102, except that the use field takes the
     * place of source.
     */
    public static void dcItemUse_103(Context context, ItemUse itemUse, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcItemUse_103() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", itemUse.getCategory());
        map.put("item_id", itemUse.getItemId());
        map.put("item_name", itemUse.getItemName());
        map.put("use", itemUse.getUse());
        map.put("num", String.valueOf(itemUse.getNum()));
        map.put("lang", GspMetaInfo.getLanguage() + "_"	+ GspMetaInfo.getCountry());

        map.put("level", String.valueOf(itemUse.getLevel()));
        map.put("current_stage", String.valueOf(itemUse.getCurrentStage()));
        map.put("high_stage", String.valueOf(itemUse.getHighStage()));
        map.put("stage_mode", String.valueOf(itemUse.getStageMode()));
        dc(context, "103", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcItemUse_103() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 游戏加载接口(DC_05)
     *
     * @param context               当前的Activity对象
     * @param game_code             传入游戏的code
     * @param step                  传入游戏加载的阶段:1-开始加载，2-加载进入主界面
     * @param is_new_int            是否是新用户:1-代表新用户，0-代表回访用户
     * @param interval              两次加载的时间间隔(秒)，传入0就可以了
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcGameLoading_5(Context context, String game_code, int step, int is_new_int, int interval, String attachParameterOBJStr) {
        boolean is_new;
        // Any non-zero value marks a new user. It is sent later as "1" or "0".
        is_new = (is_new_int != 0);
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcGameLoading_5(context, game_code, step, is_new, interval, obj);
    }

    /**
     * Game-loading event, code "5". The game code is sent under viral_id, and interval is passed
     * through as given.
     */
    public static void dcGameLoading_5(Context context, String game_code, int step, boolean is_new, int interval, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcGameLoading_5() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("viral_id", game_code); // 传入游戏的code
        map.put("install_key", GspMetaInfo.getInstallKey());
        map.put("step", String.valueOf(step));
        map.put("is_new", is_new ? "1" : "0");
        map.put("interval", String.valueOf(interval));
        dc(context, "5", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcGameLoading_5() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 游戏更新接口(DC_12)
     *
     * @param context               当前的Activity对象
     * @param quan                  用户升级的类别：
     *                              0表示升级/安装
     *                              1表示升级后的第一次启页
     * @param ver1                  当前用户的APP的存储版本
     * @param ver2                  用户升级的APP新版本
     * @param t                     用户升级前后停留的时间
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcGameUpdate_12(Context context, int quan, String ver1, String ver2, int t, String attachParameterOBJStr) {
        // Only 0 and 1 are accepted. Any other value is logged and the event is dropped before the
        // attach JSON is parsed.
        GameUpdateCategory updateCategory;
        if (quan == 0) {
            updateCategory = GameUpdateCategory.START;
        } else if (quan == 1) {
            updateCategory = GameUpdateCategory.END;
        } else {
            Log.e("dcGameUpdate_12", "gu_category=" + quan + ",undefine.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcGameUpdate_12(context, updateCategory, ver1, ver2, t, obj);
    }

    /**
     * Game-update event, code "12". A null category sends "category" as an empty string. ver1 and
     * ver2 are copied as given.
     */
    public static void dcGameUpdate_12(Context context, GameUpdateCategory updateCategory, String ver1, String ver2, int t, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcGameUpdate_12() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        String update_action = "";
        if (updateCategory == GameUpdateCategory.START) {
            update_action = "start";
        } else if (updateCategory == GameUpdateCategory.END) {
            update_action = "end";
        }
        map.put("category", update_action);
        map.put("gameversion1", ver1);
        map.put("gameversion2", ver2);
        map.put("interval", String.valueOf(t));
        dc(context, "12", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcGameUpdate_12() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 用户激活接口(DC_11)
     *
     * @param context               当前的Activity对象
     * @param uac                   用户激活的渠道类型:
     *                              -FIRST_OPEN
     *                              -MARKET
     * @param src                   用户从哪里进入(渠道编号)
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcUserActivate_11(Context context, int uac, String src, String attachParameterOBJStr) {
        // Accepts only 0 for FIRST_OPEN and 1 for MARKET. Other values are logged and dropped.
        UserActiveCategory user_activity;
        if (uac == 0) {
            user_activity = UserActiveCategory.FIRST_OPEN;
        } else if (uac == 1) {
            user_activity = UserActiveCategory.MARKET;
        } else {
            Log.e("dcUserActivate_11", "uaCategory=" + uac + ",undefine.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }

        dcUserActivate_11(context, user_activity, src, obj);
    }

    /**
     * Activation event, code "11". It is checked against a locally stored flag before anything is
     * built.
     */
    public static void dcUserActivate_11(Context context, UserActiveCategory uac, String src, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcUserActivate_11() begin >>>>>>>>>>>>>>>");
        // DC_11 is sent at most once per installation: a non-empty stored flag means it was
        // already recorded. The flag is written only when dc() had a unique key to send it with.
        // Because getStringValueByKey's result is compared with equals, that call must not return
        // null.
        String has_user_activate_11 = GspLocalSetting.getInstance().getStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11);
        if (!has_user_activate_11.equals("")) {
            logger.d("dc 11 has saved,function exit.");
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        String uac_string = "";
        if (uac == UserActiveCategory.FIRST_OPEN) {
            uac_string = "first_open";
        } else if (uac == UserActiveCategory.MARKET) {
            uac_string = "market";
        }
        map.put("category", uac_string);
        map.put("install_key", GspMetaInfo.getInstallKey());
        // src is sent only for MARKET activations. For FIRST_OPEN the src argument is ignored.
        if (uac == UserActiveCategory.MARKET) {
            map.put("src", src);
        }
        map.put("lang", GspMetaInfo.getLanguage() + "_"	+ GspMetaInfo.getCountry());
        map.put("mac", GspMetaInfo.getMacAddress());
        map.put("equipment", getEquipment());
        map.put("serial_number", GspMetaInfo.getSerialNumber());
        map.put("android_id", GspMetaInfo.getUdid());
        map.put("simulator", GspMetaInfo.isAndroidEmulator() ? "1" : "0");
        dc(context, "11", map, obj);
        if (!Config.getUniqueKey().equals("")) {
            GspLocalSetting.getInstance().setStringValueByKey(context, GspLocalSetting.KEY.dc_user_activate_11, "true");
        }
        logger.d("<<<<<<<<<<<<<<<< dcUserActivate_11() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 通知推送接收接口(DC_88)
     *
     * @param context              当前的Activity对象
     * @param id                   推送的ID
     * @param attachParamterOBJStr 请参考 AttachParameter
     */
    public static void dcReceiveNotificationStr_88(Context context, String id, String attachParamterOBJStr) {
        // Wrapper for the notification-receive event. Only the attach JSON needs parsing.
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParamterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcReceiveNotification_88(context, id, obj);
    }

    /**
     * Notification-receive event, code "88". Every field except viral_id is fixed text.
     */
    public static void dcReceiveNotification_88(Context context, String id, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcReceiveNotification_88() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", "noti");
        map.put("sub_category", "noti_enter");
        map.put("type", "notification");
        map.put("viral_id", id);
        map.put("src", "notification_1");
        dc(context, "88", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcReceiveNotification_88() end <<<<<<<<<<<<<<<<");

    }

    /**
     * 通知推送点击接口(DC_89)
     *
     * @param context              当前的Activity对象
     * @param id                   推送的ID
     * @param attachParamterOBJStr 请参考 AttachParameter
     */
    public static void dcOnclickNotificationStr_89(Context context, String id, String attachParamterOBJStr) {
        // Wrapper for the notification-click event, built the same way as the receive wrapper.
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParamterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcOnclickNotification_89(context, id, obj);
    }

    /**
     * Sends exactly the same fields as code 88. Only the event code "89" tells a click apart from
     * a receipt.
     */
    public static void dcOnclickNotification_89(Context context, String id, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcOnclickNotification_89() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", "noti");
        map.put("sub_category", "noti_enter");
        map.put("type", "notification");
        map.put("viral_id", id);
        map.put("src", "notification_1");
        dc(context, "89", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcOnclickNotification_89() end <<<<<<<<<<<<<<<<");

    }

    /**
     * 关卡首次通关结束接口(DC_99)
     *
     * @param context                当前的Activity对象
     * @param stageinfoOBJStr        请参考 StageInfo
     * @param attachParjameterOBJStr 请参考 AttachParameter
     */
    public static void dcStageFirstSucc_99(Context context, String stageinfoOBJStr, String attachParjameterOBJStr) {
        // The stage model must parse and be non-null, or the event is dropped.
        StageInfo si = null;
        try {
            si = StageInfo.objectFromJson(stageinfoOBJStr);
        } catch (JSONException e) {
            Log.e("dcStageFirstSucc_99", e.toString());
            return;
        }
        if (si == null) {
            Log.e("dcStageFirstSucc_99", "stageInfo is null,dc function exit.");
            return;
        }

        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParjameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }

        dcStageFirstSucc_99(context, si, obj);
    }

    /**
     * First-stage-attempt event, code "99". The booleans are sent as "1" or "0", and stage_first
     * always carries the constant text "stage_first".
     */
    public static void dcStageFirstSucc_99(Context context, StageInfo si, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcStageFirstSucc_99() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("stage_first", "stage_first");
        map.put("result", si.isResult() ? "1" : "0");
        map.put("use_item", si.isUseItem() ? "1" : "0");
        
        map.put("level", String.valueOf(si.getLevel()));
        map.put("current_stage", String.valueOf(si.getCurrentStage()));
        map.put("high_stage", String.valueOf(si.getHighStage()));
        map.put("stage_mode", String.valueOf(si.getStageMode()));
        
        map.put("stage_time", String.valueOf(si.getStageTime()));
        dc(context, "99", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcStageFirstSucc_99() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 关卡首次通关失败接口(DC_98)
     *
     * @param context         当前的Activity对象
     * @param stageinfoOBJStr 请参考 StageInfo
     * @param jsonString      请参考 AttachParameter
     */
    public static void dcStageFirst_98(Context context, String stageinfoOBJStr, String jsonString) {
        // Same guard as dcStageFirstSucc_99. Here the attach JSON arrives in the parameter named
        // jsonString.
        StageInfo si = null;
        try {
            si = StageInfo.objectFromJson(stageinfoOBJStr);
        } catch (JSONException e) {
            Log.e("dcStageFirst_98", e.toString());
            return;
        }
        if (si == null) {
            Log.e("dcStageFirst_98", "stageInfo is null,dc function exit.");
            return;
        }
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(jsonString);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcStageFirst_98(context, si, obj);
    }

    /**
     * Builds the same fields as dcStageFirstSucc_99. Only the event code "98" differs, and result
     * still comes from the model.
     */
    public static void dcStageFirst_98(Context context, StageInfo si, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcStageFirst_98() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("stage_first", "stage_first");
        map.put("result", si.isResult() ? "1" : "0");
        map.put("use_item", si.isUseItem() ? "1" : "0");
        
        map.put("level", String.valueOf(si.getLevel()));
        map.put("current_stage", String.valueOf(si.getCurrentStage()));
        map.put("high_stage", String.valueOf(si.getHighStage()));
        map.put("stage_mode", String.valueOf(si.getStageMode()));
        
        map.put("stage_time", String.valueOf(si.getStageTime()));
        dc(context, "98", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcStageFirst_98() end <<<<<<<<<<<<<<<<");

    }

    /**
     * Converts the map to JSON, queues it and wakes the upload thread. With a null context or map
     * it only logs, and nothing is queued.
     */
    private static void send(Context context, Map<String, String> fields) {
        if (context != null && fields != null) {
            JSONObject data = new JSONObject();
            for (String key : fields.keySet()) {
                try {
                    // Values are copied one by one. With JSONObject.put, a null value removes the
                    // key, so null fields simply do not appear in the queued record.
                    data.put(key, fields.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }

            Log.d(LOG_TAG, ">>>>>>>>>> 加入到待发送DC队列的数据是：" + data);
            // The record is pushed before the notify, so a send thread woken by that notify
            // already has it in the queue.
            DataQueue.getInstance(context).push(data.toString());
            // notify must be called while holding the msgEvent monitor, or Java throws
            // IllegalMonitorStateException.
            synchronized (msgEvent) {
                msgEvent.notify();
            }
        } else {
            Log.d(LOG_TAG, ">>>>>>>>>> GspDcmanager send params or context is null");
        }
    }

    /**
     * Never writes a null value. Each of the three keys is set only when the attach object
     * provides it, so an earlier value under that key is otherwise kept.
     */
    private static void handleParams(Map<String, String> map, AttachParameter obj) {
        if (obj != null) {
            if (obj.getPartition() != null) {
                map.put("partition", obj.getPartition());
            }
            if (obj.getServer() != null) {
                map.put("server", obj.getServer());
            }
            if (obj.getRole_id() != null) {
                map.put("role_id", obj.getRole_id());
            }
        }
    }

    /**
     * True only for codes 111 through 299, bounds excluded. A non-numeric or null string makes
     * parseInt throw NumberFormatException, so ac_type stays 0 and the result is false. For
     * example, "110" is false, "111" is true and "abc" is false.
     */
    private static boolean validateAccType(String s) {
        int ac_type = 0;
        try {
            ac_type = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
        if (ac_type > 110 && ac_type < 300)
            return true;
        else
            return false;
    }

    /**
     * Instance method, reached through getInstance. It stores the unique key and platform that
     * dc() reads, so events are queued only after this call.
     */
    public void dcStart(final Context context, String uniqueKey, String platform, DcParams.DcServerNode node) {
        Config.setUniqueKey(uniqueKey);
        Config.setPlatform(platform);
        String url = null;
        // Chooses the upload address from the server node. A null node or one not listed leaves
        // url null, and that null is still stored.
        if (node == DcParams.DcServerNode.US) {
            url = "http://dc-node-us.example/restapi.php";
        } else if (node == DcParams.DcServerNode.QQ) {
            url = "http://dc-node-qq.example/restapi.php";
        } else if (node == DcParams.DcServerNode.CN) {
            url = "http://dc-node-cn.example/restapi.php";
        } else if (node == DcParams.DcServerNode.TW) {
            url = "http://dc-node-tw.example/restapi.php";
        } else if (node == DcParams.DcServerNode.QA1) {
            url = "http://dc-node-qa1.example/restapi.php";
        } else if (node == DcParams.DcServerNode.QA2) {
            url = "http://203.0.113.10/restapi.php";
        }
        // init() may also set the URL from the config file. Whichever of the two runs later
        // decides the value.
        Config.setURL(url);
        // The two worker threads are created once per process: a later dcStart call updates the
        // unique key, platform and URL but keeps the threads and the application Context captured
        // by the first call (not an activity, which they would outlive). The null checks are not
        // synchronized, so two concurrent first calls could each start a thread.
        final Context appContext = context == null ? null : context.getApplicationContext();
        if (GspDcAgent.sendThread == null) {
            sendThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass waits for a notify from send(). Exceptions, including
                    // interruption, are swallowed, and the pass goes on to try an upload.
                    while (true) {
                        try {
                            synchronized (msgEvent) {
                                msgEvent.wait();
                            }
                        } catch (Exception e) {
                        }

                        // If dcStart got a null context, this thread never uploads and only keeps
                        // waiting.
                        if (appContext != null) {
                            try {
                                // Polls connectivity once a second and blocks this thread until a
                                // network is present. Only then does it call DataSender.
                                while (!NetworkUtils.isConnect(appContext)) {
                                    Thread.sleep(1000);
                                    continue;
                                }
                            } catch (Exception e) {
                            }
                            DataSender.sendDataToServer(appContext);
                        }

                    }
                }
            });
            // A daemon thread, so it does not keep the process alive after the other threads end.
            sendThread.setDaemon(true);
            sendThread.start();
        }
        if (GspDcAgent.persistentThread == null) {
            // Every 5 seconds it asks DataQueue to write unsent records to a file. A failed flush
            // is logged and the loop keeps running.
            persistentThread = new Thread(new Runnable() {
                public void run() {
                    while (true) {
                        try {
                            // 每隔5秒，把队列中未发数据存到文件中去
                            Thread.sleep(5 * 1000);
                            DataQueue.getInstance(appContext).flushToFile();
                        } catch (Exception e) {
                            Log.e("persistentThread", "持久化数据失败:" + e.toString());
                        }
                    }
                }
            });
            // Also a daemon thread, so neither worker blocks process exit.
            persistentThread.setDaemon(true);
            persistentThread.start();
        }
        // Logged on every dcStart call, even when the thread already existed and was not started
        // again.
        Log.i("persistentThread", "persistentThread started!");

    }

    /**
     * Sends "crack" when the jailbreak check is true and "nocrack" otherwise. Used for the
     * equipment field of codes 1, 8, 11 and 104.
     */
    private static String getEquipment() {
        boolean isJailbreak = GspMetaInfo.isJailbreak();
        return isJailbreak ? "crack" : "nocrack";
    }


    /**
     * 用户统计数据接口(DC_104)
     *
     * @param context               当前的Activity对象
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcUserOnlineStr_104(Context context, String attachParameterOBJStr) {
        // Wrapper for the online-statistics event. It parses only the attach JSON.
        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserOnline_104(context, obj);
    }

    /**
     * Online-statistics event, code "104". Sends locale, MAC address, the equipment flag and the
     * network type.
     */
    public static void dcUserOnline_104(Context context, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcUserOnline_104() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("lang", GspMetaInfo.getLanguage() + "_"
                + GspMetaInfo.getCountry());
        map.put("mac", GspMetaInfo.getMacAddress());
        map.put("equipment", getEquipment());
        // 网络状态
        map.put("networktype", NetworkUtils.getNetworkType(context));
        dc(context, "104", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcUserOnline_104() end <<<<<<<<<<<<<<<<");

    }


    /**
     * 用户退出接口(DC_81)
     *
     * @param context               当前的Activity对象
     * @param time_start            游戏输入密码登陆成功开始时间
     * @param time_end              退出游戏的时间戳格式(的时间戳)
     * @param time_interval         计算出来的在线时间差
     * @param extrasOBJStr          额外的信息
     * @param attachParameterOBJStr 请参考 AttachParameter
     */
    public static void dcUserLogoutStr_81(Context context, long time_start, long time_end, int time_interval, String extrasOBJStr, String attachParameterOBJStr) {
        // Logout extras use the same flat-JSON parsing as the other events. A malformed string
        // drops the event.
        Map<String, String> extras = null;
        if (extrasOBJStr != null && !extrasOBJStr.equals("")) {
            try {
                extras = new HashMap<String, String>();
                JSONObject json = new JSONObject(extrasOBJStr);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    extras.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                Log.e("dcUserLogout_81", e.toString());
                return;
            }
        }

        AttachParameter obj = null;
        try {
            obj = AttachParameter.objectFromJson(attachParameterOBJStr);
        } catch (JSONException e) {
            Log.e("GspDcAgent", e.toString());
            return;
        }
        dcUserLogout_81(context, time_start, time_end, time_interval, extras, obj);
    }

    /**
     * Logout event, code "81". The start and end times are sent as their decimal strings. Extras
     * come after ts, te and ti, so an extras key "ti" would replace the computed interval.
     */
    public static void dcUserLogout_81(Context context, long time_start, long time_end, int time_interval, Map<String, String> extras, AttachParameter obj) {
        logger.d(">>>>>>>>>>>>>>> dcUserLogout_81() begin >>>>>>>>>>>>>>>");
        Map<String, String> map = new HashMap<String, String>();
        map.put("ts", String.valueOf(time_start));
        map.put("te", String.valueOf(time_end));
        map.put("ti", String.valueOf(time_interval));
        if (extras != null) {
            Iterator<String> keys = extras.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    map.put(key, extras.get(key));
                } catch (Exception e) {
                    logger.e("", e);
                    e.printStackTrace();
                }
            }
        }

        dc(context, "81", map, obj);
        logger.d("<<<<<<<<<<<<<<<< dcUserLogout_81() end <<<<<<<<<<<<<<<<");

    }

    /**
     * Lets callers send custom codes in the 111 to 299 range with any flat JSON fields. An invalid
     * code, or field JSON that jsonToMap cannot parse, means nothing is queued.
     */
    public static void generalDc(Context context, String accType, String fieldsStr, String attachParjameterOBJStr) {
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + accType + ") end <<<<<<<<<<<<<<<<");

        if (!validateAccType(accType)) {
            Log.e(LOG_TAG, "acc_type must b 110 to 300,not contain 110 and 300!" + "" + "ac_type: " + accType);
            return;
        }
        // Null means the fields JSON did not parse. That case only leaves the log line from
        // jsonToMap, and no event is sent.
        Map<String, String> fields = jsonToMap(fieldsStr);
        if (fields != null) {
            AttachParameter obj = null;
            try {
                obj = AttachParameter.objectFromJson(attachParjameterOBJStr);
            } catch (JSONException e) {
                Log.e("GspDcAgent", e.toString());
                return;
            }
            dc(context, accType, fields, obj);
            Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + accType + ") end <<<<<<<<<<<<<<<<");
        }
    }

    /**
     * The caller's map goes straight to dc(), which adds the common fields to it, so it must be
     * mutable. Common keys in it are overwritten.
     */
    public static void generalDc(Context context, String accType, Map<String, String> fields, AttachParameter obj) {
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + accType + ") end <<<<<<<<<<<<<<<<");
        if (!validateAccType(accType))
            Log.e(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + "acc_type must b 110 to 300,not contain 110 and 300 " + "" + accType + ") end <<<<<<<<<<<<<<<<");
        else {
            dc(context, accType, fields, obj);
            Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< generalDc(" + accType + ") end <<<<<<<<<<<<<<<<");
        }
    }

    /**
     * Turns a flat JSON object into a string map, reading each value with getString. Returns null
     * after logging a JSONException, and callers treat that null as "send nothing".
     */
    private static Map<String, String> jsonToMap(String jsonStr) {
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keys = json.keys();
            Map<String, String> fields = new HashMap<String, String>();
            while (keys.hasNext()) {
                String key = (String) keys.next().toString();
                String value = json.getString(key);
                fields.put(key, value);
            }
            return fields;
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.getMessage() + "," + "json:" + jsonStr);
        }
        return null;
    }


    public static GspDcAgent getInstance() {
        return instance;
    }

    @Override
    public void init(Context context) {
        Log.d(LOG_TAG, ">>>>>>>>>>>>>>> GspDcAgent init() begin >>>>>>>>>>>>>>>");

        Map<String, Object> dcConfigMap = GspConfigManager.getInstance().getDcConfig(context);
        if (dcConfigMap != null) {
            if (dcConfigMap.get("dc_url") != null) {
                Config.setURL((String) dcConfigMap.get("dc_url"));
                Log.d(LOG_TAG, "init-->" + "dc_url:" + Config.getURL());
            }
        }
        Log.d(LOG_TAG, "<<<<<<<<<<<<<<<< GspDcAgent init() end <<<<<<<<<<<<<<<<");
    }

    @Override
    public Map moduleInfo() throws GspException {
        return null;
    }

    @Override
    public void setGameUserId(String gameUserId) throws GspException {
    }

    @Override
    public String toString() {
        return super.toString();
    }

}
