package com.jaltenor.fabric.debug;

/**
 * What a debug probe does when reached: record the data passing it, or pause there.
 */
public enum ProbeType {
    DATA, BREAKPOINT
}
