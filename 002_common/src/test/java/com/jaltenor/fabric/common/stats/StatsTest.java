/*
 * Checks that totalLast sums each key's last value and that reset drops a key's old value: after a
 * is reset, a=8 and b=2 give 10 rather than 15.
 */
package com.jaltenor.fabric.common.stats;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StatsTest {

    @Test
    void resettingAKeyTakesItsLastValueOutOfTotalLast() {
        Stats.tableSweep.hit("a", 5);
        Stats.tableSweep.hit("b", 2);
        Stats.tableSweep.reset("a");
        Stats.tableSweep.hit("a", 8);
        assertEquals(10, Stats.tableSweep.value(StatsType.totalLast, null));
    }
}
