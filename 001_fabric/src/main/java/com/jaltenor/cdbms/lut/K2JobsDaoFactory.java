package com.jaltenor.cdbms.lut;

import com.jaltenor.cdbms.jobs.JobsDao;
import com.jaltenor.cdbms.jobs.K2JobsInfo;

/**
 * Gives the DAO of the jobs table of the system database.
 */
public final class K2JobsDaoFactory {

    private K2JobsDaoFactory() {
    }

    public static K2JobsInfo getDao() {
        return JobsDao.INSTANCE;
    }
}
