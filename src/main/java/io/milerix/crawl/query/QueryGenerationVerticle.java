/*
 * Serves GET /query/jobs/{jobId} on port 8192 and answers with a JSON object that maps each table
 * id of the job to its generated data-fetch SQL. The handler loads the job and all its tables
 * through IWMetadataParams. It builds the database info, DBUtils and credentials once from the
 * source connection. For each table it then builds JobParams, obtains a DBImport and asks
 * QueryGenerator for the statement, passing the loadTime query parameter through as the load-time
 * placeholder.
 */
package io.milerix.crawl.query;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;

import milerix.discovery.dbcrawler.rdbms.utils.DBImport;
import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;
import milerix.discovery.utils.JobParameters;

import io.milerix.crawl.model.IWMetadataParams;
import io.milerix.crawl.model.JobParams;
import io.milerix.crawl.util.MongoDBObjectUtil;
import io.milerix.metadata.job.ecb.model.DBInfo;
import io.milerix.metadata.job.ecb.model.JDBCCredentials;
import io.vertx.core.AbstractVerticle;
import io.vertx.core.http.HttpServer;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;
import io.vertx.ext.web.handler.BodyHandler;

public class QueryGenerationVerticle extends AbstractVerticle {

  @Override
  public void start() {
    final Router router = Router.router(vertx);
    router.route().handler(BodyHandler.create());

    // /query/jobs/{jobId}?loadTime=<load time>
    // The metadata lookups block, so they run on a worker thread, one request after another.
    router.get("/query/jobs/:jobId").blockingHandler(context -> handleGetDataFetchQuery(context));

    HttpServer server = vertx.createHttpServer();
    server.requestHandler(request -> router.accept(request)).listen(8192);
  }

  private void handleGetDataFetchQuery(RoutingContext routingContext) {

    String jobId = routingContext.request().getParam("jobId");
    // An absent loadTime parameter gives null, which goes to the generator unchanged.
    String loadTime =
        routingContext.request().getParam("loadTime");

    // An empty table id makes IWMetadataParams load every table of the job, and the loop below
    // relies on that.
    IWMetadataParams iwMetadataParams = new IWMetadataParams(jobId, "");
    BasicDBObject jobObjectParams = iwMetadataParams.getJobObjectParams();
    JobParameters discoveryJobParams = iwMetadataParams.getDiscoveryJobParams();

    JsonObject responseJson = new JsonObject();

    BasicDBObject connection = iwMetadataParams.getConnection();
    DBInfo dbInfo = DBInfo.fromConnectionObject(connection);
    DBUtils dbUtils = new DBUtils(dbInfo.getDbType());
    JDBCCredentials jdbcCredentials = JDBCCredentials.fromConnectionObject(connection);

    BasicDBList tableObjectFromJobList = (BasicDBList) jobObjectParams.get("tables");
    for (Object o : tableObjectFromJobList) {
      BasicDBObject tableObjectFromJob = (BasicDBObject) o;
      String tableId = tableObjectFromJob.getObjectId("_id").toString();
      // Present for each id in the loop, because the map was filled from this same job list.
      BasicDBObject tableObject = iwMetadataParams.getTableObjectMap().get(tableId);

      JobParams jobParams =
          MongoDBObjectUtil.getJobParamsForTable(
              discoveryJobParams, jobObjectParams, tableObjectFromJob, tableObject, dbInfo);

      // A DBImport is obtained per table because the CDC flag comes from each table's own
      // JobParams.
      DBImport dbImport =
          dbUtils.getDB(
              jdbcCredentials.getConnectionUrl(),
              jdbcCredentials.getUser(),
              jdbcCredentials.getPassword(),
              jdbcCredentials.getDriver(),
              jobId,
              jobParams.isCDC(),
              jobParams.getDbInfo().isTPTOrBCP());
      QueryGenerator queryGenerator = new QueryGenerator(dbImport, jobParams);
      String dataFetchSQLStmt = queryGenerator.getDataFetchSQLStmt(jobParams, loadTime);
      responseJson.put(jobParams.getTableId(), dataFetchSQLStmt);
    }
    // Written only after every table has produced its statement; an exception inside the loop ends
    // the handler before any success response is sent.
    routingContext
        .response()
        .putHeader("content-type", "application/json")
        .setStatusCode(200)
        .setStatusMessage("Success")
        .end(responseJson.toBuffer());
  }

  /**
   * Returns the job's entry for the given table id, or throws IllegalArgumentException naming both
   * ids when the job lists no such table.
   */
  private BasicDBObject getTableObjectFromJob(
      BasicDBObject jobObjectParams, String tableId, String jobId) {
    BasicDBList dbList = (BasicDBList) jobObjectParams.get("tables");
    for (Object o : dbList) {
      BasicDBObject dbObject = (BasicDBObject) o;
      if (dbObject.getObjectId("_id").toString().equals(tableId)) {
        return dbObject;
      }
    }
    throw new IllegalArgumentException(
        String.format("No tableId '%s' found in job object with Id %s", tableId, jobId));
  }
}
