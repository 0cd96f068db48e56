/*
 * Static entry point that returns AdApiImpl.getInstance() typed as the AdApi interface, so callers
 * see only the interface.
 */
package ads;

import ads.api.AdApi;
import ads.impl.AdApiImpl;

/**
 * 广告SDK入口类
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * 获取广告API实例
     * @return AdApi实例
     */
    public static AdApi getInstance() {
        return AdApiImpl.getInstance();
    }
}
