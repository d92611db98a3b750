/*
 * Runs registered pollers on one background thread, making one pass over the list and then
 * sleeping for 15 Time.SECOND units, forever. The singleton is created, and its thread started, on
 * the first getInstance call.
 */
package com.jaltenor.fabric.common.stats;

import com.jaltenor.fabric.common.Time;
import com.jaltenor.fabric.common.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StatsPoller implements Runnable {
    private static StatsPoller instance;
    private final List<Poller> pollersList = Collections.synchronizedList(new ArrayList<>());
    private static final int SLEEP_INTERVAL = 15 * Time.SECOND;

    @FunctionalInterface
    public interface Poller {
        void poll();
    }

    private StatsPoller() {
        Util.thread(this);
    }

    public static synchronized StatsPoller getInstance() {
        if (instance == null) {
            instance = new StatsPoller();
        }
        return instance;
    }

    public void add(Poller poller) {
        pollersList.add(poller);
    }

    public void remove(Poller poller) {
        // remove matches by equals, so a lambda must be removed with the same instance that was
        // added.
        pollersList.remove(poller);
    }

    @Override
    public void run() {
        while (true) {
            // Iterating a synchronized list needs its lock, so add and remove wait while a pass
            // runs.
            synchronized (pollersList) {
                for (Poller poller : pollersList) {
                    try {
                        poller.poll();
                    } catch (Exception e) {
                    }
                }
            }
            Util.sleep(SLEEP_INTERVAL);
        }
    }
}
