/*
 * Publishes a string map as read-only MBean attributes, one per key, on the platform MBean server
 * under a name carrying the given key. The map comes from a supplier and is cached for one second.
 * Writes and operations are accepted but have no effect. Registration errors are logged, not
 * thrown.
 */
package com.jaltenor.fabric.common.ini;

import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Time;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

class JmxPublisher implements DynamicMBean {

    private Supplier<Map<String, String>> snapshotSupplier;
    private long last = 0;
    private Map<String, String> snapshot;

    private JmxPublisher(String name,Supplier<Map<String, String>> snapshotSupplier) {
        try {
            this.snapshotSupplier = snapshotSupplier;

            // Get the platform MBeanServer
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

            // construct the ObjectName for the MBean we will register
            ObjectName on = new ObjectName("com.jaltenor.fabric:type=configurator,key=" + name);

            // Register the MBean
            mbs.registerMBean(this, on);
        } catch (Throwable th) {
            Log.a(JmxPublisher.class).error(th);
        }
    }

    /**
     * The supplier is called only when Time.now has moved more than 1000 since the last fetch;
     * last starts at 0, so the first call fetches.
     */
    private synchronized Map<String, String> snapshot() {
        if (Time.now() - last > 1000) {
            snapshot = snapshotSupplier.get();
            last = Time.now();
        }
        return snapshot;
    }

    static void register(String name,Supplier<Map<String, String>> snapshot) {
        new JmxPublisher(name,snapshot);
    }

    public Object getAttribute(String attribute) {
        return snapshot().get(attribute);
    }

    public void setAttribute(Attribute attribute) {}

    public AttributeList getAttributes(String[] attributes) {
        AttributeList al = new AttributeList();
        for (String attribute: attributes)
            al.add(new Attribute(attribute,snapshot().get(attribute)));

        return al;
    }

    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    public Object invoke(String actionName, Object[] params, String[] signature) {
        return null;
    }

    /**
     * One readable String attribute per current key, sorted by name; keys that appear later show
     * up on the next call.
     */
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> mbais = new ArrayList<>();
        snapshot().keySet().stream().sorted().forEach(key -> {
            MBeanAttributeInfo mbai = new MBeanAttributeInfo(key, String.class.getName(), "", true, false, false);
            mbais.add(mbai);
        });
        return new MBeanInfo(JmxPublisher.class.getName(), "configurator", mbais.toArray(new MBeanAttributeInfo[0]), new MBeanConstructorInfo[0], new MBeanOperationInfo[0], new MBeanNotificationInfo[0]);
    }
}
