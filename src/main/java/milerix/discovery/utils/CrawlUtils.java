package milerix.discovery.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;

import io.milerix.crawl.util.MongoDBObjectUtil;

import org.apache.commons.lang.StringUtils;

public class CrawlUtils {

  /**
   * A table is read incrementally only when it is not full-load, the job ingests now or is a CDC
   * group, and the table has been ingested before.
   */
  public static boolean checkIfIsCDCForRDBMS(
      BasicDBObject table, String syncType, boolean isIngestNow, boolean isCDCGroup) {
    return !"full-load".equals(syncType)
        && (isIngestNow || isCDCGroup)
        && StringUtils.isNotBlank(table.getString("last_ingested_cdc_value"));
  }

  /**
   * The load timestamp of a table: for full-load the source's current time (a query on Oracle, the
   * local time elsewhere), otherwise a query for the maximum of the timestamp CDC column.
   */
  public static String getLoadTimeStamp(
      String syncType,
      DBObject tableObject,
      DBConnection dbConnection,
      String dbSchema,
      boolean isCDC,
      boolean isIngestNow,
      boolean isCDCGroup,
      long offset,
      String dbType,
      DBObject tableObjectFromJob) {
    if ("full-load".equals(syncType)) {
      return "oracle".equalsIgnoreCase(dbType)
          ? "(( SELECT SYSTIMESTAMP FROM DUAL ))"
          : MongoDBObjectUtil.getCurrentTime();
    }
    DBObject confObj = (DBObject) tableObjectFromJob.get("ingestion_configuration");
    String column =
        QueryUtils.getOriginalColumnName(tableObject, (String) confObj.get("timestamp_cdc_column"));
    return "(( SELECT MAX(" + column + ") FROM " + dbSchema + "." + tableObject.get("origTableName")
        + " ))";
  }
}
