/*
 * Immutable per-table job settings, built through the Lombok builder; QueryGenerator reads the
 * table records, sync type, CDC flag and database info from it.
 */
package io.milerix.crawl.model;

import com.mongodb.BasicDBObject;

import milerix.discovery.utils.JobParameters;

import io.milerix.metadata.job.ecb.model.DBInfo;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

/**
 * The ConstructorProperties names are matched by position to the all-args constructor, whose
 * parameters follow field declaration order, so the two lists must change together.
 */
@Getter
@Builder
@AllArgsConstructor(onConstructor=@__(@ConstructorProperties({
	"jobId", "jobType", "sourceId", "tblName", "tableId",
	"syncType", "isCDC", "cdcStartTime", "jobExecTime",
	"dbInfo", "tableObject", "tableObjectFromJob", "discoveryJobParams"
	})))
public class JobParams {

	private final String jobId;
	private final String jobType;
	private final String sourceId;
	private final String tblName;
	private final String tableId;
	private final String syncType;
	private final boolean isCDC;
	private final String cdcStartTime;
	private final String jobExecTime;
	private final DBInfo dbInfo;
	private final BasicDBObject tableObject;
	private final BasicDBObject tableObjectFromJob;
	private final JobParameters discoveryJobParams;
}
