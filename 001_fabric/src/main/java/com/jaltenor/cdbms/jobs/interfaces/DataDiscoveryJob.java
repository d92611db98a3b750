package com.jaltenor.cdbms.jobs.interfaces;

import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.discovery.crawler.DiscoveryCrawler;
import com.jaltenor.fabric.common.Log;

import java.util.Comparator;
import java.util.Map;

/**
 * The data discovery job (DATA_DISCOVERY_JOB), started when manual changes of the catalog are
 * saved: runs on the current catalog graph the discovery steps that follow a crawl (the plugins
 * and the version creation), so that the saved changes reach a new catalog version, which is its
 * output. The steps are recorded under the latest crawler run of the project (platform "fabric"),
 * so that the discovery-status endpoint shows the new version; with no such run, under the job's
 * name.
 */
public class DataDiscoveryJob extends Job {
    private static final Log log = Log.a(DataDiscoveryJob.class);

    public DataDiscoveryJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        String uuid = JobsApiUtils.select(JobEntity.JobType.DISCOVERY_CRAWLER, DiscoveryCrawlerJob.FABRIC_PLATFORM, null).stream()
                .max(Comparator.comparingLong(JobEntity::getStartTime)).map(JobEntity::getUid).orElse(name);
        long version = DiscoveryCrawler.discover(uuid);
        log.info("Data discovery of crawler run {} wrote catalog version {}", uuid, version);
        return version;
    }
}
