/*
 * Produces the SQL and script text used to fetch one table's data by driving the crawler's own
 * query building. generateSqoopParams fills a parameter map through
 * CrawlController.configureSqoopParams and DBImport.importTable. Each public getter runs that
 * generation afresh and reads its values out of the map. The static watermark path builds the
 * max-watermark query from JobParams alone. An instance holds the DBImport and JobParams given at
 * construction.
 */
package io.milerix.crawl.query;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.CrawlController;
import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.utils.CrawlUtils;
import milerix.discovery.utils.JobParameters;
import milerix.tools.security.aes.AES256;
import milerix.tools.utils.IWUtil;

import io.milerix.crawl.model.JobParams;
import io.milerix.crawl.util.MongoDBObjectUtil;
import io.milerix.metadata.job.ecb.model.ECBDataFetchQuery;
import io.milerix.metadata.job.ecb.model.TPTScript;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;

@Slf4j
public class QueryGenerator {

  /**
   * Keys under which the split column and boundary query are read from the generated parameter
   * map.
   */
  private static final String DATA_SPLIT_BY_KEY = "iw_splitBy";
  private static final String BOUNDARY_QUERY = "boundary_query";
  private DBImport dbImport;
  private JobParams params;

  public QueryGenerator(DBImport dbImport, JobParams params) {
    this.dbImport = dbImport;
    this.params = params;
  }

  public static String getMaxWatermarkQuery(JobParams params) {
    String dbSchema = params.getDbInfo().getDbSchema();
    String dbType = params.getDbInfo().getDbType();
    DBObject tableObject = params.getTableObject();
    DBObject tableObjectFromJob = params.getTableObjectFromJob();

    return generateWatermarkSQL(params, dbSchema, dbType, tableObject, tableObjectFromJob);
  }

  /**
   * Chooses the statement by the job's sync type: cdc-batch-id asks CrawlController for the max
   * batch id query, and any other type asks CrawlUtils for the load-timestamp query.
   */
  private static String generateWatermarkSQL(
      JobParams params,
      String dbSchema,
      String dbType,
      DBObject tableObject,
      DBObject tableObjectFromJob) {
    // Used only by the batch-id branch; the default branch passes the stored params.isCDC() flag
    // instead.
    boolean isCDC =
        MongoDBObjectUtil.isCDC(
            params.getDiscoveryJobParams().jobType.toString(),
            (BasicDBObject) tableObject,
            params.getSyncType());
    String watermarkSQLStmt = "";
    switch (params.getSyncType()) {
      case "cdc-batch-id":
        String origTableName = (String) tableObject.get("origTableName");
        String batchColName =
            MongoDBObjectUtil.getBatchIdColName(tableObject, tableObjectFromJob);
        watermarkSQLStmt =
            CrawlController.getMaxBatchIdSQL(
                origTableName,
                batchColName,
                params.getDbInfo().getDbSchema(),
                params.getDbInfo().getDbType(),
                isCDC,
                tableObject);
        log.info("Generated Delta SQL stmt: " + watermarkSQLStmt);
        break;
      default:
        // This sync type is read from the table record, not from JobParams, and only decides
        // whether the statement skips the trim.
        String syncType = IWUtil.getSyncType(tableObject);
        watermarkSQLStmt =
            CrawlUtils.getLoadTimeStamp(
                params.getSyncType(),
                tableObject,
                null,
                dbSchema,
                params.isCDC(),
                false,
                false,
                0L,
                dbType,
                tableObjectFromJob);
        // Full-load on a non-oracle database returns the statement as built. Every other case
        // falls through to the trim after the switch, where a 20-character statement keeps indexes
        // 3 to 16, and one of six characters or fewer becomes the empty string.
        if ("full-load".equalsIgnoreCase(syncType) && !"oracle".equalsIgnoreCase(dbType)) {
          return watermarkSQLStmt;
        }
        break;
    }
    // strip the three wrapping characters on each side of the statement
    return StringUtils.substring(watermarkSQLStmt, 3, watermarkSQLStmt.length() - 3);
  }

  /**
   * Runs the whole parameter generation and keeps only the dataFetchQuery entry.
   */
  public String getDataFetchSQLStmt(JobParams jobParams, String loadTimePlaceholder) {
    Map<String, String> sqoopParams = generateSqoopParams(jobParams, loadTimePlaceholder);

    return sqoopParams.get("dataFetchQuery");
  }

  public ECBDataFetchQuery getDataFetchQuery(JobParams jobParams, String loadTimePlaceholder) {
    String maxWatermarkQuery = QueryGenerator.getMaxWatermarkQuery(jobParams);
    // True when no watermark query came back. Full-load on a non-oracle database forces it true
    // whatever the query holds.
    Boolean isMaxWatermarkSet = StringUtils.isBlank(maxWatermarkQuery);
    if ("full-load".equalsIgnoreCase(jobParams.getSyncType())
        && !"oracle".equalsIgnoreCase(jobParams.getDbInfo().getDbType())) {
      isMaxWatermarkSet = true;
    }
    Map<String, String> sqoopParams = generateSqoopParams(jobParams, loadTimePlaceholder);

    String query = sqoopParams.get("dataFetchQuery");
    String splitByColumn = sqoopParams.get(DATA_SPLIT_BY_KEY);

    String boundaryQuery = sqoopParams.get(BOUNDARY_QUERY);
    Integer splitColumnType = 0;

    return new ECBDataFetchQuery(
        maxWatermarkQuery, isMaxWatermarkSet, query, splitByColumn, splitColumnType, boundaryQuery);
  }

  public TPTScript getTPTScript(JobParams jobParams, String loadTimePlaceholder) {
    Map<String, String> sqoopParams = generateSqoopParams(jobParams, loadTimePlaceholder);
    String script = sqoopParams.get("tpt_fetch_script");
    boolean logEnabled = Boolean.parseBoolean(sqoopParams.get("enable_tpt_log"));
    // Integer.valueOf throws NumberFormatException when either key is missing, so the generated
    // map must contain both.
    Integer restartLimit = Integer.valueOf(sqoopParams.get("tpt_job_restart_limit"));
    Integer checkPointInterval =
        Integer.valueOf(sqoopParams.get("tpt_checkpoint_interval_in_seconds"));
    String sharedMemorySize = sqoopParams.get("TPT_SHARED_MEMORY_SIZE_IN_MB");

    // The script bytes, in the platform default charset, are Base64-encoded, that text goes
    // through AES256.encryptData, and the resulting bytes are Base64-encoded again.
    String encodedScript = Base64.getEncoder().encodeToString(script.getBytes());
    String encrypted = Base64.getEncoder().encodeToString(AES256.encryptData(encodedScript));
    return new TPTScript(encrypted, logEnabled, restartLimit, sharedMemorySize, checkPointInterval);
  }

  private Map<String, String> generateSqoopParams(JobParams jobParams, String loadTimePlaceholder) {
    BasicDBObject tableObject = jobParams.getTableObject();
    // The CDC flag, source id, table name, sync type and schema come from the constructor's
    // params, while the table records come from the argument, so both must describe the same
    // table, as in the verticle's calls.
    boolean isCDC =
        MongoDBObjectUtil.isCDC(
            params.getDiscoveryJobParams().jobType.toString(), tableObject, params.getSyncType());
    DBObject tableObjectFromJob = jobParams.getTableObjectFromJob();
    BasicDBObject confObj = (BasicDBObject) tableObjectFromJob.get("ingestion_configuration");

    HashMap<String, String> sqoopParams = new HashMap<>();
    sqoopParams.put("sourceID", params.getSourceId());
    // configureSqoopParams receives null for its DBConnection argument.
    DBConnection dummyDBConn = null;
    JobParameters discoveryJobParams = jobParams.getDiscoveryJobParams();
    // generate the sqoopParams.
    CrawlController.configureSqoopParams(
        tableObjectFromJob,
        isCDC,
        null,
        tableObject,
        loadTimePlaceholder,
        false,
        0L,
        0L,
        -1,
        dbImport,
        params.getTblName(),
        confObj,
        params.getSyncType(),
        sqoopParams,
        params.getDbInfo().getDbSchema(),
        discoveryJobParams,
        dummyDBConn);

    boolean isAppend = false;
    // A fresh UUID per call keeps the target and update paths of repeated calls apart, e.g.
    // <hdfs_path>/target-<uuid> and <hdfs_path>/cdc-<uuid>.
    String randomId = UUID.randomUUID().toString();
    String tableHdfsPath = jobParams.getTableObject().getString("hdfs_path");
    String targetDir = tableHdfsPath + "/target-" + randomId;
    String updateDir = tableHdfsPath + "/cdc-" + randomId;
    boolean schemaChange = false;
    boolean encodePartition = false;
    // IOException and ParseException are rethrown as RuntimeException with the original as its
    // cause.
    try {
      dbImport.importTable(
          params.getTblName(),
          params.getDbInfo().getDbSchema(),
          params.getSourceId(),
          tableObjectFromJob,
          sqoopParams,
          isAppend,
          targetDir,
          updateDir,
          schemaChange,
          encodePartition,
          loadTimePlaceholder);
    } catch (IOException | ParseException e) {
      throw new RuntimeException(e);
    }

    // cleaning up.
    FileUtils.deleteQuietly(new File(targetDir));
    // deleteQuietly ignores errors and paths that were never created; these are java.io.File paths
    // on the local filesystem.
    FileUtils.deleteQuietly(new File(updateDir));

    return sqoopParams;
  }
}
