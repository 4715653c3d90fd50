// Stand-in for the host's plugin settings service: settings kept in memory, one store per key,
// the null key being the global one.
package com.atlassian.notifier.host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MemoryPluginSettingsFactory implements PluginSettingsFactory {
    private final Map<String, PluginSettings> stores = new HashMap<String, PluginSettings>();

    public synchronized PluginSettings createSettingsForKey(String key) {
        return stores.computeIfAbsent(key, k -> new MemoryPluginSettings());
    }

    private static class MemoryPluginSettings implements PluginSettings {
        private final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());

        public Object get(String key) {
            return settings.get(key);
        }

        public Object put(String key, Object value) {
            return settings.put(key, value);
        }

        public Object remove(String key) {
            return settings.remove(key);
        }
    }
}
