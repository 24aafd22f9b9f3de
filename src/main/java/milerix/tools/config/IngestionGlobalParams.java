/*
 * Holds the current job and source as process-wide static state. setParams must run before
 * setJobObject and setSourceObj, because each of those looks up its document in the metadata store
 * by the stored id.
 */
package milerix.tools.config;

import com.mongodb.DBObject;

import milerix.tools.metadata.manager.MetadataManager;

/** The job and source that the running ingestion works on. */
public class IngestionGlobalParams {

  public static String jobId;
  public static String sourceId;
  public static DBObject jobObject;
  public static DBObject sourceObj;

  public static void setParams(String jobId, String sourceId) {
    IngestionGlobalParams.jobId = jobId;
    IngestionGlobalParams.sourceId = sourceId;
  }

  public static void setJobObject() {
    // If no job has that id, the lookup returns null and jobObject becomes null.
    jobObject = MetadataManager.findById(jobId, "jobs");
  }

  public static void setSourceObj() {
    sourceObj = MetadataManager.findById(sourceId, "sources");
  }
}
