package com.jaltenor.cdbms;

/**
 * How a {@link NodesDistributor} sends a command to the nodes. The callers give up to three flags:
 * {@code delay} (the first; false for reads such as ps and for the key-activation phases, true for
 * the coordinate-then-run-locally commands), a second flag set with it by DEPLOY and DROP, and a
 * third flag set only on FDB-one for DEPLOY and DROP LUTYPE.
 */
public class NodeDistributorParams {
    final boolean delay;
    final boolean flag2;
    final boolean fdbOne;

    public NodeDistributorParams(boolean delay) {
        this(delay, false, false);
    }

    public NodeDistributorParams(boolean delay, boolean flag2) {
        this(delay, flag2, false);
    }

    public NodeDistributorParams(boolean delay, boolean flag2, boolean fdbOne) {
        this.delay = delay;
        this.flag2 = flag2;
        this.fdbOne = fdbOne;
    }
}
