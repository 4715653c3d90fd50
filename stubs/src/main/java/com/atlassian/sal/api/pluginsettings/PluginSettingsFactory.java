// Stand-in for the host application's API: the settings store for a key, null being the global one.
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettingsFactory {
    PluginSettings createSettingsForKey(String key);
}
