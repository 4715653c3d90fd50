/*
 * Checks that Plugins2Hacks.doInApplicationContext runs its callback with AppConfig's class loader
 * as the thread's context loader. It also checks that the plugin loader comes back afterwards, and
 * that a throwing callback yields null.
 */
package com.atlassian.notifier.fisheye.commit;

import com.evbevex.fisheye.AppConfig;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class Plugins2HacksTest {

    @Test
    public void runsInTheApplicationsClassLoaderAndRestoresTheOldOne() {
        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // This anonymous child loader differs from every other loader, so the equality checks can
        // tell when it is back in place.
        ClassLoader pluginLoader = new ClassLoader(original) {};
        thread.setContextClassLoader(pluginLoader);
        try {
            assertEquals(AppConfig.class.getClassLoader(), Plugins2Hacks.doInApplicationContext(thread::getContextClassLoader));
            assertEquals(pluginLoader, thread.getContextClassLoader());
            assertNull(Plugins2Hacks.doInApplicationContext(() -> { throw new IllegalStateException("fails"); }));
            assertEquals(pluginLoader, thread.getContextClassLoader());
        } finally {
            // Puts back the original loader so that later code on this thread is not affected.
            thread.setContextClassLoader(original);
        }
    }
}
