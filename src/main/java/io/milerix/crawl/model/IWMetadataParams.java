/*
 * Loads a job's metadata record, its source and connection, and the job's table records into
 * fields for later callers. The constructor does all the work in a fixed order. It reads the job
 * by id and takes the source id from its params. It sets the static IngestionGlobalParams state
 * and reads the source object back from it. Then it fills tableObjectMap with the one requested
 * table, or with every table the job lists when no table id is given.
 */
package io.milerix.crawl.model;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.discovery.utils.JobParameters;
import milerix.tools.config.IngestionGlobalParams;
import milerix.tools.metadata.manager.MetadataManager;

import io.milerix.crawl.util.MongoDBObjectUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang.StringUtils;

/**
 * Lombok adds a getter for each field and no setters, and getTableObjectMap returns the map field
 * itself.
 */
@Getter
public class IWMetadataParams {

  private final String jobId;
  private String sourceId;
  private String tableId;
  private BasicDBObject jobObject;

  private BasicDBObject jobObjectParams;
  private BasicDBObject sourceObject;
  private BasicDBObject connection;

  private JobParameters discoveryJobParams;
  private Map<String, BasicDBObject> tableObjectMap = new HashMap<>();

  public IWMetadataParams(String jobId, String tableId) {

    this.jobId = jobId;
    jobObject = MetadataManager.findById(jobId, "jobs");
    jobObjectParams = (BasicDBObject) jobObject.get("params");
    sourceId = jobObjectParams.getString("source");

    discoveryJobParams = MongoDBObjectUtil.buildDiscoveryJobArgs(jobId);
    // setParams has to run before the two setters below and before sourceObj is read, since they
    // fill that static state from the ids passed here.
    IngestionGlobalParams.setParams(jobId, sourceId);
    IngestionGlobalParams.setJobObject();
    IngestionGlobalParams.setSourceObj();

    this.tableId = tableId;
    sourceObject = (BasicDBObject) IngestionGlobalParams.sourceObj;
    connection = (BasicDBObject) sourceObject.get("connection");

    if (!StringUtils.isBlank(tableId)) {
      // only load the requested table, and only if the job contains it
      BasicDBList tableObjectFromJobList = (BasicDBList) jobObjectParams.get("tables");
      for (Object o : tableObjectFromJobList) {
        BasicDBObject dbObject = (BasicDBObject) o;
        // A table id that the job does not list leaves the map empty.
        if (dbObject.getObjectId("_id").toString().equals(tableId)) {
          BasicDBObject tableObject = MetadataManager.findById(tableId, "tables");
          tableObjectMap.put(tableId, tableObject);
          break;
        }
      }

    } else {
      BasicDBList tableObjectFromJobList = (BasicDBList) jobObjectParams.get("tables");

      // Each listed table is fetched by id, and a table id listed twice in the job makes toMap
      // throw IllegalStateException.
      Map<String, BasicDBObject> map =
          tableObjectFromJobList.stream()
              .map(o -> ((BasicDBObject) o).getObjectId("_id").toString())
              .map(tblId -> new TableTuple(tblId, MetadataManager.findById(tblId, "tables")))
              .collect(Collectors.toMap(TableTuple::getTableId, TableTuple::getTableObject));

      this.tableObjectMap.putAll(map);
    }
  }

  /**
   * Pairs an id with its fetched record so the stream can collect both into one map.
   */
  static class TableTuple {

    @Getter(AccessLevel.PACKAGE) private final String tableId;
    @Getter(AccessLevel.PACKAGE) private final BasicDBObject tableObject;

    TableTuple(String tableId, BasicDBObject tableObject) {
      this.tableId = tableId;
      this.tableObject = tableObject;
    }
  }
}
