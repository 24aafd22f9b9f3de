package milerix.discovery.dbcrawler.rdbms.utils;

import lombok.AllArgsConstructor;

/** Builds the importer for a source of one database type. */
@AllArgsConstructor
public class DBUtils {

  private final String dbType;

  public DBImport getDB(
      String connectionUrl,
      String user,
      String password,
      String driver,
      String jobId,
      boolean isCDC,
      boolean isTPTOrBCP) {
    return new DBImport(dbType, connectionUrl, user, password, isTPTOrBCP);
  }
}
