/*
 * Holds the four values needed to reach a source over JDBC. fromConnectionObject reads them from
 * the keys connection_url, username, password and driver_name of a connection document, in
 * constructor order.
 */
package io.milerix.metadata.job.ecb.model;

import com.mongodb.BasicDBObject;

import lombok.AllArgsConstructor;
import lombok.Getter;

/** How a source database is reached over JDBC. */
@Getter
@AllArgsConstructor
public class JDBCCredentials {

  private final String connectionUrl;
  private final String user;
  private final String password;
  private final String driver;

  /**
   * A key the document lacks yields a null field, not an error.
   */
  public static JDBCCredentials fromConnectionObject(BasicDBObject connection) {
    return new JDBCCredentials(
        connection.getString("connection_url"),
        connection.getString("username"),
        connection.getString("password"),
        connection.getString("driver_name"));
  }
}
