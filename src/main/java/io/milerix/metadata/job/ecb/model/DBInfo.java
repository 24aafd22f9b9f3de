package io.milerix.metadata.job.ecb.model;

import com.mongodb.BasicDBObject;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** The database type and schema of a source, and whether it is read with TPT or BCP. */
@Getter
@AllArgsConstructor
public class DBInfo {

  private final String dbType;
  private final String dbSchema;
  private final boolean isTPTOrBCP;

  public static DBInfo fromConnectionObject(BasicDBObject connection) {
    return new DBInfo(
        connection.getString("db_type"),
        connection.getString("schema"),
        connection.getBoolean("use_tpt_or_bcp"));
  }
}
