/*
 * Exposes one StatsLeaf as a read-only dynamic MBean. Each listed StatsType is a long attribute
 * read live from the leaf, and a reset operation clears the leaf. Writes are accepted and ignored,
 * and unknown names either become AttributeNotFoundException or are skipped.
 */
package com.jaltenor.fabric.common.stats;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

class StatsMBean implements DynamicMBean {

    private final String description;
    private final StatsLeaf leaf;
    private final StatsType[] types;

    StatsMBean(String description, StatsLeaf leaf, StatsType[] types) {
        this.description = description;
        this.leaf = leaf;
        this.types = types;
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException {
        return get(attribute);
    }

    private long get(String attribute) throws AttributeNotFoundException {
        try {
            // Any StatsType name resolves here, even one not listed in types. A name that is not a
            // StatsType makes valueOf throw, which is reported as not found.
            return leaf.value(attribute);
        } catch (Exception e) {
            throw new AttributeNotFoundException(attribute);
        }
    }

    @Override
    public void setAttribute(Attribute attribute) {
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList al = new AttributeList();
        for (String name : attributes) {
            try {
                // Unknown names are left out of the result rather than failing the whole batch.
                al.add(new Attribute(name, get(name)));
            } catch (AttributeNotFoundException ignored) {
            }
        }
        return al;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        return new AttributeList();
    }

    @Override
    public Object invoke(String actionName, Object[] params, String[] signature) {
        if ("reset".equals(actionName)) {
            // Returns the leaf's previous last value; on a node's total leaf this also resets
            // every key leaf.
            return leaf.reset();
        }
        // Any other operation name returns null.
        return null;
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        List<MBeanAttributeInfo> mbais = new ArrayList<>();

        for (StatsType type : types) {
            MBeanAttributeInfo mbai =
                    new MBeanAttributeInfo(type.toString(), "long", type.info, true, false, false);
            mbais.add(mbai);
        }

        return new MBeanInfo(StatsMBean.class.getName(), description,
                mbais.toArray(new MBeanAttributeInfo[0]),
                new MBeanConstructorInfo[0], new MBeanOperationInfo[]{
                new MBeanOperationInfo("reset", "Reset the stats for this stats tree",
                        new MBeanParameterInfo[0], "long", MBeanOperationInfo.ACTION_INFO)},
                new MBeanNotificationInfo[0]);
    }

}
