/*
 * Process-wide holder for the app id, secret and game user id. Each getter returns the in-memory
 * value if set. Otherwise it reads the copy saved through GspLocalSetting, which needs a context
 * from init or setContext; without one it returns null. init and setGameUserId write to memory
 * and, given a context, to storage, so values can be read again after a restart once a context is
 * set.
 */
package com.misarel.gsp.android;

import android.content.Context;

public class GspMetaHive
{
    private static GspMetaHive instance = new GspMetaHive();

    /** the gsp appId */
    private String gspAppId;
    /** the gsp appSecret */
    private String gspAppSecret;
    /** the gameUserId */
    private String gameUserId;

    /**
     * While null, getters cannot fall back to storage and setGameUserId keeps the id only in
     * memory.
     */
    private Context m_context = null;

    private GspMetaHive()
    {

    }

    public static GspMetaHive getInstance()
    {
        return instance;
    }

    /**
     * After a restart the field is null, so with a context set this returns the saved id, or null
     * if none was ever saved.
     */
    public String getGameUserId()
    {
        String value = null;
        if (gameUserId != null)
        {
            value = gameUserId;
        } else
        {
            if (this.m_context != null)
            {
                GspLocalSetting.KEY key = GspLocalSetting.KEY.metahive_game_userid;
                value = GspLocalSetting.getInstance().getStringValueByKey( this.m_context, key, null);
            }
        }
        return value;
    }

    public String getGspAppId()
    {
        String value = null;
        if (gspAppId != null)
        {
            value = gspAppId;
        } else
        {
            if (this.m_context != null)
            {
                GspLocalSetting.KEY key = GspLocalSetting.KEY.metahive_gsp_appid;
                value = GspLocalSetting.getInstance().getStringValueByKey( this.m_context, key, null);
            }
        }
        return value;
    }

    public String getGspAppSecret()
    {
        String value = null;
        if (gspAppSecret != null)
        {
            value = gspAppSecret;
        } else
        {
            if (this.m_context != null)
            {
                GspLocalSetting.KEY key = GspLocalSetting.KEY.metahive_gsp_appkey;
                value = GspLocalSetting.getInstance().getStringValueByKey( this.m_context, key, null);
            }
        }
        return value;
    }

    /**
     * The context is set first because the two writes below use it; the values replace any
     * previously saved credentials.
     */
    public void init(Context context, String gspAppId, String gspAppSecret)
    {

        this.m_context = context;
        this.gspAppId = gspAppId;
        this.gspAppSecret = gspAppSecret;

        GspLocalSetting.KEY key = GspLocalSetting.KEY.metahive_gsp_appid;
        GspLocalSetting.getInstance().setStringValueByKey( this.m_context, key, gspAppId);

        key = GspLocalSetting.KEY.metahive_gsp_appkey;
        GspLocalSetting.getInstance().setStringValueByKey( this.m_context, key, gspAppSecret);
    }

    public void setContext(Context context)
    {
        this.m_context = context;
    }

    /**
     * Without a context the id lives only in memory and is lost with the process.
     */
    public void setGameUserId(String gameUserId)
    {
        this.gameUserId = gameUserId;
        if (this.m_context != null)
        {
            GspLocalSetting.KEY key = GspLocalSetting.KEY.metahive_game_userid;
            GspLocalSetting.getInstance().setStringValueByKey( this.m_context, key, gameUserId);
        }
    }
}
