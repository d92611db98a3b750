package com.jaltenor.cdbms.exceptions;

/**
 * No cluster node owns the partitioned delta range of an instance.
 */
public class DeltaOwnerNotFoundException extends CdbmsException {

    public DeltaOwnerNotFoundException(String message) {
        super(message);
    }
}
