/*
 * Static helpers that read MongoDB table and job documents to assemble crawl job settings.
 * getJobParamsForTable combines getSyncType, isCDC and getCurrentTime into one JobParams. The
 * job's table entry supplies the name, id and sync type, while the stored table document supplies
 * the CDC check and start time. The other methods look up column details or encode a schema.
 */
package io.milerix.crawl.util;

import com.google.common.base.Charsets;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.discovery.utils.QueryUtils;

import io.milerix.crawl.model.JobParams;
import io.milerix.metadata.job.ecb.model.DBInfo;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;

import org.apache.commons.cli.ParseException;

public class MongoDBObjectUtil {

    /**
     * Shared across calls because a Base64.Encoder keeps no per-call state.
     */
    private static final Base64.Encoder base64Encoder = Base64.getEncoder();


    /**
     * Turns the job type into two flags: CDC for a grouped CDC run and CDC_MERGE for an ingest-now
     * run. CrawlUtils then makes the decision from these flags, the table document and the sync
     * type.
     */
    public static boolean isCDC(String jobType, BasicDBObject origTableObject, String syncType) {
        boolean isCDCGroup = jobType.equals(JobParameters.JobType.CDC.name());
        boolean isIngestNow = jobType.equals(JobParameters.JobType.CDC_MERGE.name());
        return CrawlUtils.checkIfIsCDCForRDBMS(origTableObject, syncType,  isIngestNow, isCDCGroup);
    }

    public static JobParams getJobParamsForTable(JobParameters discoveryJobParams, BasicDBObject jobObjectParams , BasicDBObject tableObjectFromJob, BasicDBObject tableObject , DBInfo dbInfo) {

        // Missing fields in the job's table entry or its ingestion_configuration cause a
        // NullPointerException in getSyncType or at the "_id" lookup below.
        String origTableName = tableObjectFromJob.getString("origTableName");
        String syncType = getSyncType( tableObjectFromJob);

        String jobType = discoveryJobParams.jobType.toString();

        Boolean isCDC = isCDC(jobType, tableObject, syncType);
        // The execution time is taken once here, so every field built from this JobParams shares
        // one timestamp.
        String jobExecTime = getCurrentTime();

        return JobParams.builder()
                .sourceId(jobObjectParams.getString("source"))
                .jobId(discoveryJobParams.jobId)
                .jobType(jobType)
                .syncType(syncType)
                .tableId(tableObjectFromJob.getObjectId("_id").toString())
                .tableObject(tableObject)
                .dbInfo(dbInfo)
                .tblName(origTableName)
                .cdcStartTime(tableObject.getString("last_ingested_cdc_value"))
                .isCDC(isCDC)
                .jobExecTime(jobExecTime)
                .discoveryJobParams(discoveryJobParams)
                .tableObjectFromJob(tableObjectFromJob)
                .build();
    }

    public static JobParameters buildDiscoveryJobArgs(String jobId)
    {
        // Arguments in command-line form, so that JobParameters parses them the way it parses a
        // real invocation.
        String[] discoveryArgs = {"-jobId", jobId };
        try {
            JobParameters discoveryParams = new JobParameters(discoveryArgs , true);
            discoveryParams.setECBSource(true);
            return discoveryParams;
        } catch (ParseException e) {
            // The checked ParseException is wrapped, so callers do not need to declare it.
            throw new RuntimeException(e);
        }
    }

    public static String getBatchIdColName(DBObject origTableObject, DBObject tableObjFromJob)
    {
        DBObject confObj = (DBObject) tableObjFromJob.get("ingestion_configuration");
        String batchColName = (String) confObj.get("batch_id_cdc_column");
        // The configured column name is passed through the original table document to get its
        // original column name.
        return QueryUtils.getOriginalColumnName(origTableObject, batchColName);
    }

    public static String getSyncType(BasicDBObject tableObjectFromJob)
    {
        DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
        return (String) confObj.get("sync_type");
    }

    /**
     * Compares names without regard to case, so "ID" matches a column named "id". Entries without
     * a name are skipped, and the first match wins. If no column matches, it returns 0.
     */
    public static Integer getColumnType(BasicDBObject tableObject, String columnName) {
        BasicDBList sourceColumns = (BasicDBList)tableObject.get("source_columns");
        Iterator<Object> column = sourceColumns.iterator();
        while (column.hasNext()){
            DBObject colObj = (DBObject)column.next();
            if (colObj.containsField("name")) {
                if (columnName.equalsIgnoreCase((String)colObj.get("name"))) {
                    return (Integer) colObj.get("sqlType");
                }
            }
        }
        return 0;
    }


    public static String getCurrentTime() {
        SimpleDateFormat sdf = null;
        String startTime = null;
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            // The time uses the JVM default time zone. If formatting fails, the method returns
            // null.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date now = new Date();
            startTime = sdf.format(now);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return startTime;
    }

    public static String getSchemaStringJson(BasicDBObject tableObject) {
        BasicDBList dbList = (BasicDBList)tableObject.get("columns");
        JsonArray jsonArray = new JsonArray();
        for (Object o : dbList) {
            BasicDBObject dbObject = (BasicDBObject)o;
            jsonArray.add(new JsonObject(dbObject));
        }
        // The columns become a JSON array, then UTF-8 bytes, then standard Base64 text. Because
        // Base64 output is ASCII, the default charset of new String does not change the result.
        return new String(base64Encoder.encode(jsonArray.encode().getBytes(Charsets.UTF_8)));
    }

}
