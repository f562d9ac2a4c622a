/*
 * Forwards lifecycle and key-value storage calls to the AKeyChain singleton, but only while the
 * persisted "sharedspace_state" preference reads "1". When it reads anything else, every call does
 * nothing: getters hand back the caller's default, or an empty string for getAllData. The
 * platform-prefixed methods turn a platform code into a key prefix before delegating, so the same
 * key stored under different platforms lands in separate entries. Each forwarded call is logged
 * with its keys and values.
 */
package com.jalnoren.app;

import android.app.Application;

import com.jalnoren.sharedspace.AKeyChain;
import com.jalnoren.utils.LogUtil;
import com.jalnoren.utils.SpUtil;

public class KeyChainProxy {
    /**
     * Created eagerly, and the private constructor leaves get() as the only way to reach it.
     */
    private static KeyChainProxy keyChainProxy = new KeyChainProxy();

    private KeyChainProxy() {
    }

    public static KeyChainProxy get() {
        return keyChainProxy;
    }

    /**
     * 2d
     */
    public final static String PLATFORM_GAME_2D = "1";
    /**
     * 3d
     */
    public final static String PLATFORM_GAME_3D = "2";
    /**
     * h5
     */
    public final static String PLATFORM_WEB = "3";
    /**
     * apk
     */
    public final static String PLATFORM_APP = "4";

    /**
     * 初始化数据
     */
    public void init(Application application) {
        // The switch is re-read on every call, so changing the preference takes effect on the next
        // call without re-initialising.
        if (!isSwitchOpen()) return;
        AKeyChain.get().init(application);
        LogUtil.e("====KeyChainProxy====", "init()");
    }

    /**
     * 退到后台时需要调用的方法
     */
    public void onStop() {
        if (!isSwitchOpen()) return;
        AKeyChain.get().onStop();
        LogUtil.e("====KeyChainProxy====", "onStop()");
    }

    /**
     * 从后台进入前台时，需要调用的方法
     */
    public void onForeground() {
        if (!isSwitchOpen()) return;
        AKeyChain.get().onForeground();
        LogUtil.e("====KeyChainProxy====", "onForeground()");
    }

    /**
     * 存储数据
     */
    public void putExtra(String key, String value) {
        if (!isSwitchOpen()) return;
        AKeyChain.get().putExtra(key, value);
        LogUtil.e("====KeyChainProxy====", "putExtra()-->key=" + key + "  value=" + value);
    }

    /**
     * 获取数据
     */
    public String getExtra(String key, String defaultValue) {
        // When the switch is off, AKeyChain is never touched and the caller's default comes
        // straight back.
        if (!isSwitchOpen()) return defaultValue;
        String resultValue = AKeyChain.get().getExtra(key, defaultValue);
        LogUtil.e("====KeyChainProxy====", "getExtra()-->key=" + key + "  resultValue=" + resultValue);
        return resultValue;
    }

    /**
     * 清除数据
     */
    public void removeKey(String key) {
        if (!isSwitchOpen()) return;
        AKeyChain.get().removeKey(key);
        LogUtil.e("====KeyChainProxy====", "removeKey()-->key=" + key);
    }

    /**
     * 获取所有的数据
     */
    public String getAllData() {
        if (!isSwitchOpen()) return "";
        String resultValue = AKeyChain.get().getAllData();
        LogUtil.e("====KeyChainProxy====", "getAllData()-->resultValue=" + resultValue);
        return resultValue;
    }

    /**
     * 设置debug模式
     */
    public void setDebug() {
        if (!isSwitchOpen()) return;
        AKeyChain.get().setDebug();
        LogUtil.e("====KeyChainProxy====", "setDebug()");
    }

    public void platformRemoveKey(String key, String platform) {
        if (!isSwitchOpen()) return;
        // Unknown or null platforms fall through to "app-", as PLATFORM_APP "4" does. Comparing
        // from the constant side keeps a null platform from throwing. For example, key "score"
        // with platform "2" is removed as "3dgame-score".
        String platformPrefix = "app-";
        if (PLATFORM_GAME_3D.equals(platform)) {
            platformPrefix = "3dgame-";
        } else if (PLATFORM_GAME_2D.equals(platform)) {
            platformPrefix = "2dgame-";
        } else if (PLATFORM_WEB.equals(platform)) {
            platformPrefix = "web-";
        }
        AKeyChain.get().removeKey(platformPrefix + key);
        // Only the unprefixed key is logged, not the stored one.
        LogUtil.e("====KeyChainProxy====", "platformRemoveKey()-->key=" + key);
    }


    /**
     * A value is found again only if platformGetExtra or platformRemoveKey uses the same platform
     * code, since the stored key carries the prefix.
     */
    public void platformPutExtra(String key, String value, String platform) {
        if (!isSwitchOpen()) return;
        String platformPrefix = "app-";
        if (PLATFORM_GAME_3D.equals(platform)) {
            platformPrefix = "3dgame-";
        } else if (PLATFORM_GAME_2D.equals(platform)) {
            platformPrefix = "2dgame-";
        } else if (PLATFORM_WEB.equals(platform)) {
            platformPrefix = "web-";
        }
        AKeyChain.get().putExtra(platformPrefix + key, value);
        LogUtil.e("====KeyChainProxy====", "gamePutExtra()-->key=" + key + "  value=" + value);
    }

    public String platformGetExtra(String key, String defaultValue, String platform) {
        if (!isSwitchOpen()) return defaultValue;
        String platformPrefix = "app-";
        if (PLATFORM_GAME_3D.equals(platform)) {
            platformPrefix = "3dgame-";
        } else if (PLATFORM_GAME_2D.equals(platform)) {
            platformPrefix = "2dgame-";
        } else if (PLATFORM_WEB.equals(platform)) {
            platformPrefix = "web-";
        }
        String resultValue = AKeyChain.get().getExtra(platformPrefix + key, defaultValue);
        // The default applies when the prefixed key is absent, even if the bare key exists from
        // getExtra/putExtra.
        LogUtil.e("====KeyChainProxy====", "gameGetExtra()-->key=" + key + "  resultValue=" + resultValue);
        return resultValue;
    }

    /**
     * 共享空间开关是否打开
     */
    private boolean isSwitchOpen() {
        // Defaults to "1", so the switch counts as open unless the preference has been set to
        // another value.
        if ("1".equals(SpUtil.getString("sharedspace_state", "1"))) {
            return true;
        }
        return false;
    }

}
