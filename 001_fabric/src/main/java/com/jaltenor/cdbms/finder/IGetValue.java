package com.jaltenor.cdbms.finder;

/**
 * A row as the finder reads it: a value by column name.
 */
public interface IGetValue {

    Object getValueByKey(String key);
}
