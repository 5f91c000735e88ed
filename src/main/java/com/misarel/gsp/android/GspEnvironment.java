/*
 * Singleton that starts the framework and holds its loaded modules. init checks the context, app
 * id and secret, keeps the context, saves the credentials through GspMetaHive and starts the DC
 * agent. It then reads the meta-data of the GspModuleLoader service entry in the manifest: each
 * key must name a GspModuleId and each value a class whose static getInstance is called by
 * reflection. When GspConfigManager reports a module's configuration, the matching loaded module
 * is initialized and the result goes to the caller's CallbackModuleInit. setGameUserId pushes the
 * id to every loaded module, so it needs init to have run first.
 */
package com.misarel.gsp.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import com.misarel.gsp.android.base.GspErrorCode;
import com.misarel.gsp.android.config.GspConfigManager;
import com.misarel.gsp.android.dc.GspDcAgent;
import com.misarel.gsp.android.dc.model.DcParams;
import com.misarel.gsp.android.exception.GspException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class GspEnvironment
{
    static private final String LOG_TAG = GspEnvironment.class.getName();
    static private GspEnvironment instance = new GspEnvironment();

    /**
     * Null until init runs loadModules; holds only the modules whose class loaded without error.
     */
    private Map<GspModuleId, GspModule> moduleHive;

    /**
     * Set only through setDebug; unrelated to isDebugMode, which reads the manifest debuggable
     * flag instead.
     */
    public static boolean DEBUG = false;
    /**
     * Static and QA by default; init overwrites it before checking the id and secret, so a failed
     * init still changes the node.
     */
    static private ServerNode configServerNode = ServerNode.QA;
    public static enum GspModuleId
    {
        /**
         * Meta-data keys are matched with valueOf, so they must equal these constant names
         * exactly, e.g. "PAYMENT"; a key such as "payment" fails and is skipped.
         */
        AD("AD"), DC("DC"), PAYMENT("PAYMENT"), NOTIFICATION("NOTIFICATION"), CUSTOMERSUPPORT("CUSTOMERSUPPORT");
        GspModuleId(String id)
        {
            this.m_id = id;
        }

        private final String m_id;

        public String getValue()
        {
            return m_id;
        }
    }

    /** the app in the android context. */
    private ApplicationInfo androidApp = null;
    private Context androidContext = null;

    private GspEnvironment()
    {
    }

    /**
     * Never returns null: a null or empty versionName, or any lookup error, gives "".
     */
    public static String getAppVersionName(Context context) {
		String versionName = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pi.versionName;
			if (versionName != null && versionName.length() > 0) {
				return versionName;
			}
			versionName = "";
		} catch (Exception e) {
			Log.e("VersionInfo", "Exception", e);
		}

		return versionName;
	}
    
    
    public static GspEnvironment getInstance()
    {
        return instance;
    }

    /**
     * Throws until init has stored the application info, so it also tells whether init got past
     * its checks.
     */
    public ApplicationInfo getAndroidApp() throws GspException
    {
        if (GspEnvironment.instance.androidApp == null)
        {
            throw new GspException("androidApp is null,please use GspEnvironment.initGSP() to initialize .");
        }
        return GspEnvironment.instance.androidApp;
    }

    public Context getAndroidContext()
    {
        return androidContext;
    }

    /**
     * Builds a plain string map from the loader service's meta-data; androidContext must already
     * be set, which init does before loadModules.
     */
    private Map<String, String> getModuleConfig() throws PackageManager.NameNotFoundException
    {
        HashMap<String, String> moduleHive = new HashMap<String, String>();

        ComponentName cn = new ComponentName(androidContext, GspModuleLoader.class);

        // Throws NameNotFoundException when GspModuleLoader is not declared as a service, which
        // loadModules turns into an empty module map.
        ServiceInfo serviceInfo = androidContext.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);

        // metaData is null when the service declares no meta-data: no module is configured.
        if (serviceInfo.metaData == null)
        {
            return moduleHive;
        }
        for (String key : serviceInfo.metaData.keySet())
        {
            Object v = serviceInfo.metaData.get(key);
            // A null value becomes "", which then fails in Class.forName, so loadModules logs it
            // and skips that module.
            if (null == v)
                v = "";
            moduleHive.put(key, v.toString());
            Log.i("GSP_LOADER", "find module config: " + key);
        }

        return moduleHive;
    }

    public static boolean isDebug(){
    	return DEBUG;
    }
    
    /**
     * Returns false before init, because getAndroidApp throws and the exception is swallowed here.
     */
    public static boolean isDebugMode()
    {
        boolean debug = false;
        try
        {
            if (( instance.getAndroidApp().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0)
            {
                debug = true;
            }

        }
        catch (GspException e)
        {

        }
        return debug;
    }

    /**
     * The target class needs a public static no-argument getInstance whose result is a GspModule;
     * invoke(null) works only for a static method.
     */
    private GspModule loadModuleInstance(String fullClassName) throws GspException, ClassNotFoundException,
            IllegalAccessException,
            InstantiationException
    {

        Class<?> clazz = Class.forName(fullClassName);
        if (clazz == null)
        {
            throw new GspException("clazz NOT FOUND: " + fullClassName);
        }

        Method method = null;
        try
        {
            method = clazz.getMethod("getInstance");

            return (GspModule)method.invoke(null);
        } catch (InvocationTargetException e)
        {
            throw new GspException("clazz NOT FOUND: " + fullClassName);
        } catch (NoSuchMethodException e)
        {
            throw new GspException("clazz NOT HAVE getInstance Method: " + fullClassName);
        }

    }

    /**
     * Each meta-data entry loads on its own: a bad key or failing class is logged and skipped. For
     * example, {DC: a valid module class, FOO: anything} yields a map holding only DC.
     */
    private Map<GspModuleId, GspModule> loadModules()
    {
        Map<String, String> moduleConfig = null;

        try
        {
            moduleConfig = getModuleConfig();
        } catch (PackageManager.NameNotFoundException e)
        {
            Log.e(LOG_TAG, "GspModuleLoader not be config at AndroidManifest.xml");
            return new HashMap<GspModuleId, GspModule>();
        }

        Map<GspModuleId, GspModule> moduleHive = new HashMap<GspModuleId, GspModule>();

        for (String moduleId : moduleConfig.keySet())
        {
            try {
                GspModuleId id = GspModuleId.valueOf(moduleId);
                GspModule module = loadModuleInstance(moduleConfig.get(moduleId));
                moduleHive.put(id, module);
                Log.i(LOG_TAG, moduleId+" module load success!");
            } catch (Exception e) {
                Log.e(LOG_TAG, e.toString());
            }
        }

        return moduleHive;
    }

    public static void setDebug(boolean debugFlag) {
		DEBUG = debugFlag;
	}
    
    public String getAppName(Context mContext) {
        PackageManager pm = mContext.getPackageManager();
        PackageInfo info = null;
        try {
            info = pm.getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pm.getApplicationLabel(info.applicationInfo).toString();
    }

    public GspMetaHive getGspMetaHive() {
        return GspMetaHive.getInstance();
    }

    /**
     * 获取应用ICON
     */
    public int getIcon( Context context ) {
    	ApplicationInfo appInfo = context.getApplicationInfo();
    	return appInfo.icon;
    }
    /**
     * 获取对应环境的后台域名地址
     *
     * @return 返回域名地址
     * @throws GspException
     */
    public String getServerAddress() throws GspException
    {
        String appId = GspMetaHive.getInstance().getGspAppId();
        // Null and empty both count as no app id.
        Boolean hasAppId = appId == null || appId.equals("") ? false : true;
        if (hasAppId == false)
        {
            throw new GspException("the gsp appid is null, please first use GspEnvironment.init() to initialize .");
        }

        String serverAddress = null;
        switch (configServerNode)
        {
        case US:
            serverAddress = "http://us.gsp-server.example";
            break;
        case CN:
            serverAddress = "http://cn.gsp-server.example";
            break;
        case QA:
            serverAddress = "http://qa.gsp-server.example";
            break;
        default:
        	serverAddress = "http://qa.gsp-server.example";
            break;
        }
        return serverAddress;
    }
    public static enum ServerNode
    {
        QA, US, CN,
    }

    /*
     * GSP框架的初始化：保存appId、appSecret与服务器节点，启动DC，加载清单中配置的模块，
     * 并在获取到各模块配置后初始化对应模块，通过callback回报每个模块的结果。
     */
    public <T> void init(Context appContext, String gspAppId, String gspAppKey, ServerNode serverNode, DcParams params,
			CallbackModuleInit callback) throws GspException {
		Log.d(LOG_TAG, ">>>>> Begin init Gsp Service >>>>>");
		if (appContext == null) {
			throw new GspException("the context is null");
		}

		GspMetaInfo.init(appContext);
		configServerNode = serverNode;

		if (gspAppId == null || "".equals(gspAppId)) {
			throw new GspException("the gsp app id is null");
		}
		if (gspAppKey == null || "".equals(gspAppKey)) {
			throw new GspException("the gsp app secret is null");
		}

		androidContext = appContext;
		androidApp = appContext.getApplicationInfo();

		GspMetaHive.getInstance().init(appContext, gspAppId, gspAppKey);

		Log.d(LOG_TAG, ">>>>> init appid is:" + GspMetaHive.getInstance().getGspAppId());
		Log.d(LOG_TAG, ">>>>> init secret is set");
		Log.d(LOG_TAG, ">>>>> init server address is:" + this.getServerAddress());

		GspDcAgent.getInstance().dcStart(appContext, params.getUniqueKey(), params.getPlatform(), params.getDcServerNode());
		// Assigned before the config manager is started, because the callback below reads this
		// field when each module's configuration arrives.
		moduleHive = loadModules();

		GspConfigManager.getInstance().init(appContext, new CallbackGetConfigInfo() {
			@Override
			public void onSuccessModuleConfig(GspModuleId module) {
				// A module reported by the configuration but not loaded from the manifest is
				// reported as MODULE_ERROR rather than ignored.
				GspModule moduleInstance = moduleHive.get(module);
				if(moduleInstance == null){
					callback.onMoudleComplete(module, GspErrorCode.MODULE_ERROR, "module "+module+" not load at this app, please check module settings");
				}else{
					try {
						// A failing module init is caught and reported with the exception text, so
						// other modules' callbacks still proceed.
						moduleInstance.init(appContext);
						callback.onMoudleComplete(module, GspErrorCode.SUCCESS, "");
					} catch (Exception e) {
						Log.e(LOG_TAG, e.toString());
						callback.onMoudleComplete(module, GspErrorCode.MODULE_ERROR, e.toString());
					}
				}
				
			}

			@Override
			public void onFailureModuleConfig(GspModuleId module, GspErrorCode code, String error) {
				// Passes the configuration failure code and message through unchanged.
				callback.onMoudleComplete(module, code, error);			}
		});
	}

    /**
     * The id is saved to GspMetaHive before the moduleHive check, so it is kept even when this
     * throws because init has not run.
     */
    public void setGameUserId(String gameUserId) throws GspException
    {
        if (gameUserId == null || "".equals(gameUserId))
        {
            throw new GspException("the input param gameUserId is null");
        }

        Log.i(LOG_TAG, "game userId set to: " + gameUserId);

        GspMetaHive.getInstance().setGameUserId(gameUserId);
        if (moduleHive == null)
        {
            throw new GspException("no module is loaded yet, call init first");
        }

        // 将gameUserId同步给所有已加载的模块
        Iterator<GspModuleId> set = moduleHive.keySet().iterator();
        while (set.hasNext())
        {
            GspModuleId moduleId = (GspModuleId) set.next();
            GspModule m = moduleHive.get(moduleId);
            try
            {
                // One module's failure is logged and the loop continues with the rest.
                m.setGameUserId(gameUserId);
            } catch (GspException e)
            {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

}
