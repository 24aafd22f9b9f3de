package milerix.discovery.dbcrawler.rdbms.utils;

import com.mongodb.DBObject;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.Map;

import lombok.AllArgsConstructor;

/** Imports a table of one source with the query that CrawlController put in the params map. */
@AllArgsConstructor
public class DBImport {

  private static final String TPT_EXPORT_SCRIPT =
      "DEFINE JOB EXPORT_TABLE\n"
          + "(\n"
          + "  APPLY TO OPERATOR ($FILE_WRITER)\n"
          + "  SELECT * FROM OPERATOR ($EXPORT ATTR (\n"
          + "    TdpId = '%s',\n"
          + "    UserName = '%s',\n"
          + "    UserPassword = '%s',\n"
          + "    SelectStmt = '%s'\n"
          + "  ));\n"
          + ");\n";

  private final String dbType;
  private final String connectionUrl;
  private final String user;
  private final String password;
  private final boolean isTPTOrBCP;

  /**
   * No source is read here. A Teradata source read with TPT gets the job script that exports the
   * data-fetch query, as tpt_fetch_script.
   */
  public void importTable(
      String tblName,
      String dbSchema,
      String sourceId,
      DBObject tableObjectFromJob,
      Map<String, String> sqoopParams,
      boolean isAppend,
      String targetDir,
      String updateDir,
      boolean schemaChange,
      boolean encodePartition,
      String loadTimePlaceholder)
      throws IOException, ParseException {
    if ("teradata".equalsIgnoreCase(dbType) && isTPTOrBCP) {
      String tdpId = URI.create(connectionUrl.substring("jdbc:".length())).getHost();
      String query = sqoopParams.get("dataFetchQuery").replace("'", "''");
      sqoopParams.put(
          "tpt_fetch_script", String.format(TPT_EXPORT_SCRIPT, tdpId, user, password, query));
    }
  }
}
