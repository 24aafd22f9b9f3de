package milerix.discovery.utils;

import com.mongodb.BasicDBList;
import com.mongodb.DBObject;

public class QueryUtils {

  /**
   * The source name (origName) of the table's column with the given name, ignoring case; the name
   * itself when no column matches.
   */
  public static String getOriginalColumnName(DBObject table, String name) {
    for (Object o : (BasicDBList) table.get("columns")) {
      DBObject column = (DBObject) o;
      if (name != null && name.equalsIgnoreCase((String) column.get("name"))) {
        return (String) column.get("origName");
      }
    }
    return name;
  }
}
