/*
 * Discovers hook implementations through ServiceLoader once, during class initialization, and
 * stores them in four static lists. The getters hand out those same lists, so every caller shares
 * the same hook instances.
 */
package com.taobao.metaq.client.util;

import com.alibaba.rocketmq.client.hook.CheckForbiddenHook;
import com.alibaba.rocketmq.client.hook.ConsumeMessageHook;
import com.alibaba.rocketmq.client.hook.FilterMessageHook;
import com.alibaba.rocketmq.client.hook.SendMessageHook;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

public class HookServiceLoadUtil {

    private static final List<CheckForbiddenHook> checkForbiddenHooks = loadHooks(CheckForbiddenHook.class);
    private static final List<FilterMessageHook> filterMessageHooks = loadHooks(FilterMessageHook.class);
    private static final List<SendMessageHook> sendMessageHooks = loadHooks(SendMessageHook.class);
    private static final List<ConsumeMessageHook> consumeMessageHooks = loadHooks(ConsumeMessageHook.class);

    /**
     * Returns the shared list itself, not a copy.
     */
    public static List<CheckForbiddenHook> getCheckForbiddenHooks() {
        return checkForbiddenHooks;
    }

    public static List<FilterMessageHook> getFilterMessageHooks() {
        return filterMessageHooks;
    }

    public static List<SendMessageHook> getSendMessageHooks() {
        return sendMessageHooks;
    }

    public static List<ConsumeMessageHook> getConsumeMessageHooks() {
        return consumeMessageHooks;
    }

    private static <T> List<T> loadHooks(Class<T> clazz) {
        List<T> result = new ArrayList<T>();
        // Providers are read from META-INF/services entries for the given interface through the
        // thread context class loader.
        ServiceLoader<T> serviceLoaders = ServiceLoader.load(clazz);
        if (serviceLoaders != null) {
            // Each provider is instantiated during this iteration, in file order. A provider that
            // cannot be loaded raises ServiceConfigurationError, which here would fail class
            // initialization.
            for (T instance : serviceLoaders) {
                result.add(instance);
            }
        }
        return result;
    }
}
