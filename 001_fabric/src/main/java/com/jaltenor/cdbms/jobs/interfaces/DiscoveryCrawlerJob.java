package com.jaltenor.cdbms.jobs.interfaces;

import com.jaltenor.cdbms.jobs.Job;
import com.jaltenor.cdbms.jobs.JobContainer;
import com.jaltenor.cdbms.jobs.JobEntity;
import com.jaltenor.cdbms.jobs.JobExecutor;
import com.jaltenor.cdbms.jobs.JobFactory;
import com.jaltenor.cdbms.jobs.JobStatus;
import com.jaltenor.cdbms.jobs.api.JobsApiUtils;
import com.jaltenor.cdbms.lut.InterfacesManager;
import com.jaltenor.discovery.crawler.DiscoveryCrawler;
import com.jaltenor.discovery.graph.CrawlerJobStatus;
import com.jaltenor.discovery.schema.io.IoMetadata;
import com.jaltenor.fabric.common.Log;
import com.jaltenor.fabric.common.Util;

import java.util.Map;

/**
 * The catalog discovery crawler job (DISCOVERY_CRAWLER): the job's name is the data platform and
 * its uid the crawler run's uuid. It reads the platform through the metadata provider set at boot
 * (the project itself, platform "fabric") with the discovery rules in force, writes it into the
 * catalog graph as a new version and ends with the output COMPLETED. The job type is registered
 * when the provider is set.
 */
public class DiscoveryCrawlerJob extends Job {
    private static final Log log = Log.a(DiscoveryCrawlerJob.class);
    public static final String FABRIC_PLATFORM = "fabric";

    /**
     * Set once at boot.
     */
    public static FabricIoMetadataProvider fabricIoMetadata;

    static {
        JobFactory.INSTANCE.register(new JobContainer(JobEntity.JobType.DISCOVERY_CRAWLER, DiscoveryCrawlerJob::new));
    }

    private DiscoveryCrawlerJob(String name, Map<String, String> args) {
        super(name);
    }

    @Override
    protected Object process(Map<String, String> args) throws Exception {
        if (!FABRIC_PLATFORM.equals(name) || fabricIoMetadata == null) {
            JobExecutor.failJob(new IllegalArgumentException(String.format("No crawler reads the data platform '%s': only '%s' is crawled",
                    name, FABRIC_PLATFORM)), JobExecutor.FailAnd.noRetry);
        }
        String uuid = uid(args);
        Map<String, Object> props = Util.map("rules", InterfacesManager.getInstance().getDiscoveryRules(), "uuid", uuid);
        try (IoMetadata io = fabricIoMetadata.create(props)) {
            long version = DiscoveryCrawler.crawl(io, uuid);
            log.info("Discovery crawler {} of '{}' wrote catalog version {}", uuid, name, version);
        }
        return CrawlerJobStatus.COMPLETED.name();
    }

    /**
     * The uid of this run's job: the one of this name in process that was created at the
     * "job-creation-time" the scheduler passes.
     */
    private String uid(Map<String, String> args) {
        String created = args.get("job-creation-time");
        return JobsApiUtils.select(JobEntity.JobType.DISCOVERY_CRAWLER, name, null).stream()
                .filter(e -> e.getStatus() == JobStatus.IN_PROCESS && String.valueOf(e.getCreationTime()).equals(created))
                .map(JobEntity::getUid).findFirst()
                .orElseThrow(() -> new IllegalStateException("The running crawler job of '" + name + "' is not found"));
    }
}
