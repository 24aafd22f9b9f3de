/*
 * Builds the SQL text that extracts one table and stores it as strings in a caller-supplied
 * parameter map. The statements come from the table document's source_columns and columns lists
 * and from the ingestion configuration object, and are not run here.
 */
package milerix.discovery.dbcrawler.rdbms;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBConnection;
import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.utils.JobParameters;
import milerix.discovery.utils.QueryUtils;

import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class CrawlController {

  /**
   * Configuration keys that are copied into the parameter map under the same names, but only when
   * the configuration contains them.
   */
  private static final String[] TPT_SETTINGS = {
    "enable_tpt_log",
    "tpt_job_restart_limit",
    "tpt_checkpoint_interval_in_seconds",
    "TPT_SHARED_MEMORY_SIZE_IN_MB"
  };

  /**
   * The result depends only on the batch column, schema and table name, wrapped in double
   * parentheses as a subquery; for example BATCH_ID, SALES and SHIPMENTS give (( SELECT
   * MAX(BATCH_ID) FROM SALES.SHIPMENTS )).
   */
  public static String getMaxBatchIdSQL(
      String origTableName,
      String batchColName,
      String dbSchema,
      String dbType,
      boolean isCDC,
      DBObject tableObject) {
    return "(( SELECT MAX(" + batchColName + ") FROM " + dbSchema + "." + origTableName + " ))";
  }

  /**
   * Puts the data-fetch query, the split-by column with its boundary query and the TPT settings of
   * the table in sqoopParams. A CDC read fetches the rows whose CDC column is past the load time.
   */
  public static void configureSqoopParams(
      DBObject tableObjectFromJob,
      boolean isCDC,
      String cdcValue,
      BasicDBObject tableObject,
      String loadTimePlaceholder,
      boolean isAppend,
      long startTime,
      long endTime,
      int numMappers,
      DBImport dbImport,
      String tblName,
      BasicDBObject confObj,
      String syncType,
      Map<String, String> sqoopParams,
      String dbSchema,
      JobParameters discoveryJobParams,
      DBConnection dbConnection) {
    // The schema-qualified name is shared by the fetch query and the boundary query so that both
    // read the same table.
    String tableRef = dbSchema + "." + tblName;
    String where = "";
    // Only a CDC read gets a filter; the placeholder is inserted verbatim and is replaced later,
    // so the query text stays independent of the load time.
    if (isCDC) {
      // A cdc-batch-id sync type filters on the batch column, and every other CDC sync type
      // filters on the timestamp column.
      String cdcColumn =
          confObj.getString(
              "cdc-batch-id".equals(syncType) ? "batch_id_cdc_column" : "timestamp_cdc_column");
      where =
          " WHERE " + QueryUtils.getOriginalColumnName(tableObject, cdcColumn) + " > "
              + loadTimePlaceholder;
    }
    // The select list is the source_columns names, joined by a comma and a space in their stored
    // order; unlike the CDC and split columns, these names are not mapped through
    // getOriginalColumnName.
    String columns =
        ((BasicDBList) tableObject.get("source_columns"))
            .stream()
            .map(o -> (String) ((DBObject) o).get("name"))
            .collect(Collectors.joining(", "));
    // For example ORDER_ID and UPDATED_AT from SALES.ORDERS with CDC on UPDATED_AT give SELECT
    // ORDER_ID, UPDATED_AT FROM SALES.ORDERS WHERE UPDATED_AT > ${loadTime}.
    sqoopParams.put("dataFetchQuery", "SELECT " + columns + " FROM " + tableRef + where);

    String splitBy = confObj.getString("split_by_column");
    // With a blank or absent split column, neither iw_splitBy nor boundary_query is put.
    if (StringUtils.isNotBlank(splitBy)) {
      splitBy = QueryUtils.getOriginalColumnName(tableObject, splitBy);
      sqoopParams.put("iw_splitBy", splitBy);
      // The boundary query reuses the CDC filter, so the MIN and MAX cover only the rows the fetch
      // query returns.
      sqoopParams.put(
          "boundary_query",
          "SELECT MIN(" + splitBy + "), MAX(" + splitBy + ") FROM " + tableRef + where);
    }
    for (String setting : TPT_SETTINGS) {
      if (confObj.containsField(setting)) {
        // A value already in the map under the same key is overwritten.
        sqoopParams.put(setting, confObj.getString(setting));
      }
    }
  }
}
