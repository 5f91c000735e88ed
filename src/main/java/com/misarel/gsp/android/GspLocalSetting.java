/*
 * Singleton over Android SharedPreferences that stores strings under the names of KEY constants.
 * Ordinary reads and writes use one private preferences file. The install-key pair instead uses a
 * file named from the package name plus ".InstallInfo". Writes use commit, so they finish before
 * the call returns.
 */
package com.misarel.gsp.android;

import android.content.Context;
import android.content.SharedPreferences;

public class GspLocalSetting
{

    /**
     * Preferences file name shared by the ordinary getters and setters.
     */
    private static final String GSPCLIENTCONFIG = "misarel_gsp_local_setting";
    private static GspLocalSetting instance = new GspLocalSetting();

    private GspLocalSetting()
    {
    };

    /**
     * Each constant's name is the stored key string, so renaming a constant leaves values saved
     * under the old name unreachable.
     */
    public static enum KEY
    {
        ad_feed_back,
        config_version,
        game_config_info_json_fromat,
        gsp_data_count,
        data_all_key,
        pay_failed_orders,
        InstallKey,
        metahive_gsp_appid,
        metahive_gsp_appkey,
        metahive_game_userid,
        dc_user_activate_11
    };

    public static GspLocalSetting getInstance()
    {
        return instance;
    }

    /**
     * 保存字符串配置信息
     * 
     * @param context
     * @param preferencesName
     * @param key
     * @param value
     */
    private void setStringValueByKey(Context context, String preferencesName, KEY key, String value)
    {
        
        // commit writes synchronously, so the caller waits for the disk write to finish.
        SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key.toString(), value);
        editor.commit();
    }

    public String getStringValueByKey(Context context, KEY key)
    {
        // A key that was never saved reads as "".
        return getStringValueByKey(context, key, "");
    }

    /**
     * 读取字符串配置信息
     * 
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public String getStringValueByKey(Context context, KEY key, String defaultValue)
    {
        
        SharedPreferences sharedPreferences = context.getSharedPreferences(GSPCLIENTCONFIG, context.MODE_PRIVATE);
        return sharedPreferences.getString(key.toString(), defaultValue);
    }

    public void setStringValueByKey(Context context, KEY key, String value)
    {
        setStringValueByKey(context, GSPCLIENTCONFIG, key, value);
    }

    /**
     * 保存与现有平台一致的参数，主要是与引擎一致的缓存文件
     * 
     * @param context
     * @param activated
     */
    public void setStringValueByKeyWithEngineSameCacheFile(Context context, String activated)
    {
        
        // Writer and reader build the same file name, e.g. package com.x gives
        // "com.x.InstallInfo", and both use KEY.InstallKey.
        String userInstalKey = GspMetaInfo.getPackageName() + ".InstallInfo";
        KEY key = KEY.InstallKey;
        setStringValueByKey(context, userInstalKey, key, activated);

    }

    /**
     * 读取与现有平台一致的参数，主要是与引擎一致的缓存文件
     * 
     * @param context
     * @return
     */
    public String getStringValueByKeyWithEngineSameCacheFile(Context context)
    {
        
        String userInstalKey = GspMetaInfo.getPackageName() + ".InstallInfo";
        SharedPreferences sharedPreferences = context.getSharedPreferences(userInstalKey, context.MODE_PRIVATE);
        KEY key = KEY.InstallKey;
        // Unlike the ordinary getter, a missing value here gives null, not "".
        return sharedPreferences.getString(key.toString(), null);

    }

}
