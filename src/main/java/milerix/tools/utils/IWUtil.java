package milerix.tools.utils;

import com.mongodb.DBObject;

public class IWUtil {

  /** The ingestion_configuration.sync_type of a table document. */
  public static String getSyncType(DBObject obj) {
    return (String) ((DBObject) obj.get("ingestion_configuration")).get("sync_type");
  }
}
