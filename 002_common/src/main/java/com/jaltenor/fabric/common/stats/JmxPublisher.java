/*
 * Registers a stats leaf on the platform MBean server under an ObjectName in the
 * com.jaltenor.fabric domain. The name is built from the stat's category, the entry and an
 * optional key.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Log;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

class JmxPublisher {

    static void register(Stats stats, String entry, String key, StatsLeaf leaf) {
        try {
            StatsMBean smb = new StatsMBean(stats.info, leaf, stats.types);
            String name = "type=stats,category=" + stats.category + ",stats=" + sanitize(entry);
            if (key != null)
                name += ",key=" + sanitize(key);
            register(name, smb);
        } catch (Throwable e) {
            Log.a(JmxPublisher.class).error(e);
        }
    }

    private static String sanitize(String key) {
        // Example: "web call/1" becomes "web_call_1", so distinct keys can end up with the same
        // name.
        return key.replaceAll("[^A-Za-z0-9_.]", "_");
    }

    private static void register(String name, Object bean) throws JMException {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName on = new ObjectName("com.jaltenor.fabric:" + name);
        mbs.registerMBean(bean, on);
    }

}
