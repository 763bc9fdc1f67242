/*
 * Keeps one shared manager that maps integer plugin types to class names and builds plugins from
 * them by reflection. The map is filled from the asset aimi_plugin_config.xml by loadPluginConfig,
 * or with two debug classes by registerDebugPlugins. createPlugin then loads the named class and
 * calls its no-arg constructor for type 3, or its Activity constructor for any other type. Other
 * methods read settings from assets and from application meta-data. The context field is set by
 * loadPluginConfig or loadVersionInfo and read by loadConfig and createPlugin, so createPlugin
 * fails for any type but 3 unless one of those loaders ran first with an Activity.
 */
package com.dralelin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;
import android.util.Xml;
import android.widget.Toast;

import com.dralelin.sdk.base.AimiSDKVersionInfo;
import com.dralelin.sdk.utils.AimiMetaDataUtils;
import com.dralelin.sdk.utils.AimiSDKConfigData;
import com.dralelin.sdk.utils.AimiStringUtils;
import com.dralelin.sdk.utils.AndroidAppUtils;
import com.dralelin.sdk.utils.AssetJsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PluginManager {
    //region ↓↓↓------------------------------SDK插件管理器------------------------------
    public static final String LOG_TAG = "MTZXSDK";

    public static PluginManager instance = null;
    public static PluginManager getInstance() {
        if(instance == null) {
            instance = new PluginManager();
        }
        return instance;
    }
    /**
     * Last context handed to a loader. loadConfig falls back to it when given null, and
     * createPlugin rejects every type but 3 unless it is an Activity.
     */
    public Context context;
    /**
     * Maps a type number to a fully qualified class name. A later put for the same type replaces
     * the earlier name, so whichever loader runs last wins for a shared type.
     */
    public Map<Integer, String> pluginClassNames = new HashMap<Integer, String>(); ///用于动态加载类的映射表

    /**
     * 注册Debug版本的插件信息
     */
    public void registerDebugPlugins()
    {
        pluginClassNames.put(1, "com.dralelin.sdk.debug.AimiDebugUser");
        pluginClassNames.put(2, "com.dralelin.sdk.debug.AimiDebugPay");
    }

    public final boolean isPluginSupported(int type) {
        return this.pluginClassNames.containsKey(type);
    }

    /**
     * 加载插件配置信息
     * @param ctx
     */
    public void loadPluginConfig(Context ctx) {
        // Stored before the asset is read, so the context is kept even when the file is missing
        // and the map stays unchanged.
        context = ctx;
        String xmlConfig = AndroidAppUtils.readAssetText(ctx, "aimi_plugin_config.xml");
        if(AimiStringUtils.isEmpty(xmlConfig))
            return;

        XmlPullParser pullParser = Xml.newPullParser();
        try
        {
            pullParser.setInput(new StringReader(xmlConfig));
            int event = pullParser.getEventType();

            while(event != XmlPullParser.END_DOCUMENT)
            {
                switch (event)
                {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        if ("plugin".equals(pullParser.getName()))
                        {
                            // Attributes are read by position, not by name: the first must hold
                            // the class name and the second the type. A tag whose attributes are
                            // a.B then 2 maps type 2 to a.B. A non-numeric type throws
                            // NumberFormatException, which neither catch below handles.
                            String className = pullParser.getAttributeValue(0);
                            int type = Integer.parseInt(pullParser.getAttributeValue(1));
                            this.pluginClassNames.put(type, className);
                        }
                        break;
                }
                // Every event other than a plugin start tag falls through the switch untouched,
                // and the loop ends at END_DOCUMENT.
                event = pullParser.next();
            }
        }
        catch (XmlPullParserException exception)
        {
            // A parse error ends the loop, but entries put before it stay in the map.
            exception.printStackTrace();
        }
        catch (IOException exception)
        {
            exception.printStackTrace();
        }
    }

    public AimiSDKVersionInfo loadVersionInfo(Context ctx) {
        context = ctx;
         String xmlConfig = AssetJsonReader.readAssetFile(ctx, "aimi_sdk.json");
        // Returns null when the JSON asset is empty, or when either the appid or the domain value
        // is empty. The domain becomes the gate URL.
        if(AimiStringUtils.isEmpty(xmlConfig))
            return null;
        String appid = AssetJsonReader.getJsonString(AssetJsonReader.readAssetFile(ctx, "aimi_sdk.json"),"appid");
        String url= AssetJsonReader.getJsonString(AssetJsonReader.readAssetFile(ctx, "aimi_sdk.json"),"domain");
        if(AimiStringUtils.isEmpty(appid)||AimiStringUtils.isEmpty(url))
            return  null;
        AimiSDKVersionInfo info = new AimiSDKVersionInfo(appid,url);
        return info;
    }

    public final String getPluginClassName(int type) {
        return this.pluginClassNames.get(type);
    }

    /**
     * 加载SDKConfig信息
     * @param ctx
     * @return
     */
    public AimiSDKConfigData loadConfig(Context ctx) {
        if(ctx == null)
            ctx = this.context;
        
        // 先读取Key信息
        Map<String, String> keyInfo = null;
        String key = AndroidAppUtils.readKeyInfo(ctx);
        // When readKeyInfo yields a key, the properties asset is read through
        // loadAesAssetProperties with that key; otherwise it is read as plain properties. Either
        // map is wrapped in a new AimiSDKConfigData.
        if(AimiStringUtils.isEmpty(key))
            keyInfo = AndroidAppUtils.loadAssetProperties(ctx, "aimi_config.properties");
        else
            keyInfo = AndroidAppUtils.loadAesAssetProperties(ctx, "aimi_config.properties", key);
        
        return new AimiSDKConfigData(keyInfo);
    }

    /**
     * 根据传入的类型创建Plugin实例
     * @param type
     * @return
     */
    public Object createPlugin(int type) {
        // An unregistered type is logged and gives null without any reflection.
        if (!this.pluginClassNames.containsKey(type)) {
            Log.e(LOG_TAG, "The config of the MTZXSDK is not support plugin type:" + type);
            return null;
        }
        
        String className = this.pluginClassNames.get(type);
        Log.e(LOG_TAG, "The config of the MTZXSDK is="+className);
        Object rPlugin = null;
        try {
            // 反射创建类并实例化
            Class<?> pluginClass = Class.forName(className);
            // Type 3 skips the Activity check. For other types the check looks at this.context,
            // while the constructor receives DralelinSdk's context. An IllegalArgumentException
            // from either the check or newInstance lands in the final catch, so the caller just
            // gets null.
            if(type==3) {
                // 类型3的插件使用无参构造方法
                rPlugin = pluginClass.getDeclaredConstructor().newInstance();
            }else {
                // 检查传入的Context是否为Activity类型
                if (!(context instanceof Activity)) {
                    throw new IllegalArgumentException("传入的Context必须是Activity实例");
                }
                // 查找构造方法 (Activity参数)
                Constructor<?> constructor = pluginClass.getDeclaredConstructor(Activity.class);
                // 创建实例（参数类型不匹配时会抛异常）
                rPlugin = constructor.newInstance(DralelinSdk.getInstance().getContext());
            }
        } catch( ClassNotFoundException e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "反射的类找不到 ClassNotFoundException ", e);
        }catch (NoSuchMethodException e) {
            Log.e(LOG_TAG, "不存在Activity参数的构造方法", e);
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "构造方法访问权限不足", e);
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, "类无法实例化（可能是抽象类）", e);
        } catch (InvocationTargetException e) {
            Log.e(LOG_TAG, "构造方法内部抛出异常", e);
        } catch (ClassCastException e) {
            Log.e(LOG_TAG, "传入的Context不是Activity类型", e);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "The config of the MTZXSDK is not support error", e);
        }
        return rPlugin;
    }

    //endregion ↑↑↑------------------------------SDK插件管理器------------------------------

    public AimiSDKConfigData addChannelInfo(Application application, AimiSDKConfigData sdkConfigData){
        String channelId = AimiMetaDataUtils.getApplicationMetaData(application, "dralelin_channelid");
        String channelName = AimiMetaDataUtils.getApplicationMetaData(application, "dralelin_channelname");
        Log.e(LOG_TAG, "channelId:"+channelId+",channelName:"+channelName);
        // If either value is empty, this only logs and shows a short toast, leaving the config as
        // it was passed. Otherwise both values are stored under channelid and channelname. The
        // same object is returned in both cases.
        if(AimiStringUtils.isEmpty(channelId) || AimiStringUtils.isEmpty(channelName)){
            Log.e(LOG_TAG, "channelID或者 channelName 不能为空 请检查！");
            Toast.makeText(application, "channelID或者 channelName 不能为空 请检查！", Toast.LENGTH_SHORT).show();
        } else {
            sdkConfigData.put("channelid", channelId);
            sdkConfigData.put("channelname", channelName);
        }
        return sdkConfigData;
    }
        /**
         * 判断资源文件是否存在插件配置文件
         *
         * @param context 上下文
         * @return
         */
    public Boolean hasPluginConfig(Context context) {
        // 配置文件的内容
        String xmlConfig = AndroidAppUtils.readAssetText(context, "aimi_plugin_config.xml");
        // True only when the XML asset has non-empty text; the content itself is not parsed here.
        if (AimiStringUtils.isEmpty(xmlConfig))
            return false;
        return true;
    }
}
