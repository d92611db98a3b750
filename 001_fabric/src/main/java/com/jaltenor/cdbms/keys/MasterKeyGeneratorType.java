package com.jaltenor.cdbms.keys;

/**
 * How a new master key is generated.
 */
public enum MasterKeyGeneratorType {
    JAVA_AES
}
