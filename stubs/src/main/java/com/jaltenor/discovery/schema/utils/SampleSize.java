// Stand-in for the host catalog engine (data discovery), written for this repo.
package com.jaltenor.discovery.schema.utils;

/**
 * How much data a crawler samples from a dataset.
 */
public class SampleSize {
}
