package com.jaltenor.cdbms.keys;

/**
 * Where and how a master key is stored.
 */
public enum MasterKeyStoreType {
    STRIPE_AES
}
