/*
 * Runs a Callable with the class loader that loaded AppConfig set as the thread's context class
 * loader.
 */
package com.atlassian.notifier.fisheye.commit;

import com.evbevex.fisheye.AppConfig;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class Plugins2Hacks {

    private static final Logger log = Logger.getLogger(Plugins2Hacks.class);

    public static <V> V doInApplicationContext(Callable<V> callable) {
        Thread t = Thread.currentThread();
        ClassLoader orig = t.getContextClassLoader();
        try {
            // run the callable with the application's class loader as context class loader
            t.setContextClassLoader(AppConfig.class.getClassLoader());
            return callable.call();
        } catch (Exception e) {
            // Exceptions from the callable are logged and swallowed, so callers get null, which
            // looks the same as a null result.
            log.error(e, e);
            return null;
        } finally {
            // Restoring in finally puts the original loader back whether the call succeeds or
            // fails.
            t.setContextClassLoader(orig);
        }
        
    }

}
