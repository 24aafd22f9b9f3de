/*
 * Runs the query generation end to end against an in-memory MongoDB server loaded with the test
 * metadata. Before any metadata lookup, the class setup binds the server, points the metadata URI
 * and the encryption key at it, and copies each JSON collection into it. The helpers build
 * JobParams, a QueryGenerator and a fetch query for a job and table, using the same steps the
 * verticle follows. The tests then check the HTTP endpoint, table loading, CDC decisions,
 * watermark, fetch and boundary queries, the encrypted TPT script and the column schema helpers.
 */
package io.milerix.crawl.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;

import milerix.discovery.dbcrawler.rdbms.utils.DBUtils;

import io.milerix.crawl.model.IWMetadataParams;
import io.milerix.crawl.model.JobParams;
import io.milerix.crawl.util.MongoDBObjectUtil;
import io.milerix.metadata.job.ecb.model.DBInfo;
import io.milerix.metadata.job.ecb.model.ECBDataFetchQuery;
import io.milerix.metadata.job.ecb.model.JDBCCredentials;
import io.milerix.metadata.job.ecb.model.TPTScript;
import io.vertx.core.Vertx;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import com.google.common.util.concurrent.Uninterruptibles;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import io.netty.channel.Channel;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the query generation against an in-memory MongoDB loaded with test-metadata.json. */
public class QueryGenerationTest {

  /**
   * These are ObjectId hex strings used as the _id of job and table documents in the loaded
   * metadata.
   */
  private static final String ORACLE_JOB = "650000000000000000000a01";
  private static final String TERADATA_JOB = "650000000000000000000a02";
  private static final String CUSTOMERS = "650000000000000000000c01";
  private static final String ORDERS = "650000000000000000000c02";
  private static final String SHIPMENTS = "650000000000000000000c03";
  private static final String RETURNS = "650000000000000000000c04";
  /**
   * The fetch query of ORDERS without its CDC filter, shared by the tests that add different WHERE
   * clauses.
   */
  private static final String ORDERS_SQL = "SELECT ORDER_ID, UPDATED_AT FROM SALES.ORDERS";

  private static MongoServer server;
  /** While its count is 1, the server holds the first find command (a metadata lookup). */
  private static volatile CountDownLatch lookupsHeld = new CountDownLatch(0);
  /**
   * Reaches zero once the server has paused a lookup, which tells the test that a request is
   * blocked inside its metadata reads.
   */
  private static final CountDownLatch lookupReached = new CountDownLatch(1);

  /**
   * This must run before any use of MetadataManager, because that class fixes its URI from the
   * system property when it is first initialized.
   */
  @BeforeClass
  public static void loadMetadata() throws IOException {
    // The backend overrides command handling so a test can freeze one metadata query in flight.
    server =
        new MongoServer(
            new MemoryBackend() {
              @Override
              public Document handleCommand(
                  Channel channel, String database, String command, Document query) {
                // Only the first find command after the hold begins is paused, because
                // lookupReached drops to zero at that point. The wait is capped at 10 seconds, so
                // a test that never releases the hold cannot block the server for good.
                if (command.equals("find")
                    && lookupsHeld.getCount() > 0
                    && lookupReached.getCount() > 0) {
                  lookupReached.countDown();
                  Uninterruptibles.awaitUninterruptibly(lookupsHeld, 10, TimeUnit.SECONDS);
                }
                return super.handleCommand(channel, database, command, query);
              }
            });
    // The server picks its own port, and that port goes into the URI set just below.
    InetSocketAddress address = server.bind();
    System.setProperty(
        "metadata.mongo.uri", "mongodb://localhost:" + address.getPort() + "/metadata");
    // AES256.encryptData reads this secret, and the TPT test derives the same key from it to
    // decrypt.
    System.setProperty("aes256.key", "test-secret");
    BasicDBObject metadata =
        BasicDBObject.parse(
            IOUtils.toString(
                QueryGenerationTest.class.getResource("/test-metadata.json"),
                StandardCharsets.UTF_8));
    MongoClient client = new MongoClient(new ServerAddress(address));
    // Each top-level key of the JSON file names a collection, and each element of its array is
    // inserted as one document.
    for (String collection : metadata.keySet()) {
      for (Object document : (BasicDBList) metadata.get(collection)) {
        client.getDB("metadata").getCollection(collection).insert((DBObject) document);
      }
    }
    // Closing the loader client leaves the server running; MetadataManager opens its own client.
    client.close();
  }

  @AfterClass
  public static void stopMetadataServer() {
    server.shutdown();
  }

  /** As the verticle joins them: the job's metadata, then the table's JobParams. */
  private static JobParams jobParams(String jobId, String tableId) {
    // With the job's table entry found by its _id string, findFirst().get() throws
    // NoSuchElementException when the job does not list the table.
    IWMetadataParams metadata = new IWMetadataParams(jobId, tableId);
    BasicDBObject tableObjectFromJob =
        (BasicDBObject)
            ((BasicDBList) metadata.getJobObjectParams().get("tables"))
                .stream()
                    .filter(o -> ((BasicDBObject) o).getObjectId("_id").toString().equals(tableId))
                    .findFirst()
                    .get();
    return MongoDBObjectUtil.getJobParamsForTable(
        metadata.getDiscoveryJobParams(),
        metadata.getJobObjectParams(),
        tableObjectFromJob,
        metadata.getTableObjectMap().get(tableId),
        DBInfo.fromConnectionObject(metadata.getConnection()));
  }

  /**
   * The importer is built from the connection's credentials and the table's database type and TPT
   * flag; for a Teradata TPT source, its connection URL host becomes the TdpId of the script.
   */
  private static QueryGenerator generator(JobParams params) {
    JDBCCredentials credentials =
        JDBCCredentials.fromConnectionObject(
            new IWMetadataParams(params.getJobId(), params.getTableId()).getConnection());
    return new QueryGenerator(
        new DBUtils(params.getDbInfo().getDbType())
            .getDB(
                credentials.getConnectionUrl(),
                credentials.getUser(),
                credentials.getPassword(),
                credentials.getDriver(),
                params.getJobId(),
                params.isCDC(),
                params.getDbInfo().isTPTOrBCP()),
        params);
  }

  private static ECBDataFetchQuery dataFetchQuery(String jobId, String tableId) {
    JobParams params = jobParams(jobId, tableId);
    // The literal placeholder is passed so that the tests can see where the load time lands in the
    // SQL.
    return generator(params).getDataFetchQuery(params, "${loadTime}");
  }

  @Test
  public void servesTheDataFetchSqlOfEveryTableOfAJob() throws Exception {
    Vertx vertx = Vertx.vertx();
    CompletableFuture<String> deployed = new CompletableFuture<>();
    // The test waits up to 30 seconds for deployment; a failed deployment completes the future
    // with null.
    vertx.deployVerticle(new QueryGenerationVerticle(), result -> deployed.complete(result.result()));
    deployed.get(30, TimeUnit.SECONDS);
    URL url = new URL("http://localhost:8192/query/jobs/" + ORACLE_JOB + "?loadTime=LT");
    String body = null;
    // The server binds after the deployment completes.
    for (int attempt = 0; body == null && attempt < 50; attempt++) {
      try {
        body = IOUtils.toString(url, StandardCharsets.UTF_8);
      } catch (ConnectException e) {
        Thread.sleep(100);
      }
    }
    // While one request waits for its lookups, the server still answers another.
    lookupsHeld = new CountDownLatch(1);
    HttpClient client = HttpClient.newHttpClient();
    CompletableFuture<HttpResponse<String>> held =
        client.sendAsync(
            HttpRequest.newBuilder(url.toURI()).build(), HttpResponse.BodyHandlers.ofString());
    // Once the latch counts down, the async request is known to be parked inside its metadata
    // lookup.
    assertTrue(lookupReached.await(10, TimeUnit.SECONDS));
    HttpRequest other =
        HttpRequest.newBuilder(URI.create("http://localhost:8192/query"))
            .timeout(Duration.ofSeconds(5))
            .build();
    // A 404 from a path with no route, answered within five seconds, shows that the held request
    // does not block the server.
    assertEquals(404, client.send(other, HttpResponse.BodyHandlers.discarding()).statusCode());
    lookupsHeld.countDown();
    // After release, the held request returns the same body as the unheld one.
    assertEquals(body, held.get(10, TimeUnit.SECONDS).body());
    vertx.close();
    JsonObject queries = new JsonObject(body);
    // The job yields four tables, keyed by table id; CUSTOMERS and RETURNS get no WHERE, while
    // ORDERS filters on its timestamp column and SHIPMENTS on its batch column, with the load-time
    // parameter inserted.
    assertEquals(4, queries.size());
    assertEquals("SELECT CUST_ID, CUST_NAME FROM SALES.CUSTOMERS", queries.getString(CUSTOMERS));
    assertEquals(ORDERS_SQL + " WHERE UPDATED_AT > LT", queries.getString(ORDERS));
    assertEquals("SELECT BATCH_ID FROM SALES.SHIPMENTS WHERE BATCH_ID > LT", queries.getString(SHIPMENTS));
    assertEquals("SELECT UPDATED_AT FROM SALES.RETURNS", queries.getString(RETURNS));
  }

  @Test
  public void loadsAllTablesOrTheListedOneOrNone() {
    // An empty table id loads every table of the job, and a given id loads only that table.
    IWMetadataParams all = new IWMetadataParams(ORACLE_JOB, "");
    assertEquals("oracle", all.getConnection().getString("db_type"));
    assertEquals(4, all.getTableObjectMap().size());
    assertEquals("SHIPMENTS", all.getTableObjectMap().get(SHIPMENTS).getString("origTableName"));
    IWMetadataParams one = new IWMetadataParams(TERADATA_JOB, ORDERS);
    assertEquals("teradata", one.getConnection().getString("db_type"));
    assertEquals(Collections.singleton(ORDERS), one.getTableObjectMap().keySet());
    // SHIPMENTS under the Teradata job yields an empty map.
    assertTrue(new IWMetadataParams(TERADATA_JOB, SHIPMENTS).getTableObjectMap().isEmpty());
  }

  @Test
  public void buildsTheJobParamsOfATable() {
    JobParams params = jobParams(ORACLE_JOB, ORDERS);
    assertEquals("ORDERS", params.getTblName());
    assertEquals("cdc-timestamp", params.getSyncType());
    assertEquals("CDC", params.getJobType());
    assertEquals("650000000000000000000b01", params.getSourceId());
    assertTrue(params.isCDC());
    assertEquals("2026-12-01 00:00:00", params.getCdcStartTime());
  }

  @Test
  public void decidesCdcOnlyForATableIngestedBeforeInACdcJob() {
    BasicDBObject orders = jobParams(ORACLE_JOB, ORDERS).getTableObject();
    // Only the CDC_MERGE job with a cdc-timestamp sync type counts as CDC here; a full-load sync
    // type or a FULL_LOAD job does not.
    assertTrue(MongoDBObjectUtil.isCDC("CDC_MERGE", orders, "cdc-timestamp"));
    assertFalse(MongoDBObjectUtil.isCDC("CDC", orders, "full-load"));
    assertFalse(MongoDBObjectUtil.isCDC("FULL_LOAD", orders, "cdc-timestamp"));
    // RETURNS is not read as CDC, which is why its fetch query above has no WHERE.
    assertFalse(jobParams(ORACLE_JOB, RETURNS).isCDC());
  }

  @Test
  public void buildsTheMaxWatermarkQueryOfEachSyncType() {
    // The CDC sync types give the maximum of their watermark column, and full-load on Oracle gives
    // the database's own time query.
    assertEquals(
        "SELECT MAX(UPDATED_AT) FROM SALES.ORDERS",
        QueryGenerator.getMaxWatermarkQuery(jobParams(ORACLE_JOB, ORDERS)));
    assertEquals(
        "SELECT MAX(BATCH_ID) FROM SALES.SHIPMENTS",
        QueryGenerator.getMaxWatermarkQuery(jobParams(ORACLE_JOB, SHIPMENTS)));
    assertEquals(
        "SELECT SYSTIMESTAMP FROM DUAL",
        QueryGenerator.getMaxWatermarkQuery(jobParams(ORACLE_JOB, CUSTOMERS)));
    // Full-load elsewhere than Oracle: the current time, passed on unchanged and taken as set.
    ECBDataFetchQuery teradataFullLoad = dataFetchQuery(TERADATA_JOB, CUSTOMERS);
    assertTrue(
        teradataFullLoad
            .getMaxWatermarkQuery()
            .matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}"));
    assertTrue(teradataFullLoad.isMaxWatermarkSet());
  }

  @Test
  public void buildsTheDataFetchQueryWithItsSplitBy() {
    ECBDataFetchQuery orders = dataFetchQuery(ORACLE_JOB, ORDERS);
    assertEquals("SELECT MAX(UPDATED_AT) FROM SALES.ORDERS", orders.getMaxWatermarkQuery());
    // A CDC watermark is a query still to be run, so it is not marked as set, unlike the ready
    // timestamp of a non-Oracle full load.
    assertFalse(orders.isMaxWatermarkSet());
    assertEquals(ORDERS_SQL + " WHERE UPDATED_AT > ${loadTime}", orders.getQuery());
    assertEquals("ORDER_ID", orders.getSplitByColumn());
    assertEquals(
        "SELECT MIN(ORDER_ID), MAX(ORDER_ID) FROM SALES.ORDERS WHERE UPDATED_AT > ${loadTime}",
        orders.getBoundaryQuery());
  }

  @Test
  public void limitsTheBoundaryQueryOnlyForCdcAndOmitsItWithoutSplitBy() {
    // A full-load table with a split column gets a boundary query without a filter, and SHIPMENTS,
    // which has no split column, gets neither the column nor the query.
    assertEquals(
        "SELECT MIN(CUST_ID), MAX(CUST_ID) FROM SALES.CUSTOMERS",
        dataFetchQuery(ORACLE_JOB, CUSTOMERS).getBoundaryQuery());
    ECBDataFetchQuery shipments = dataFetchQuery(ORACLE_JOB, SHIPMENTS);
    assertNull(shipments.getSplitByColumn());
    assertNull(shipments.getBoundaryQuery());
  }

  @Test
  public void encryptsTheTptScriptThatExportsTheFetchQuery() throws Exception {
    JobParams params = jobParams(TERADATA_JOB, ORDERS);
    // The load time is passed already quoted, so the single-quote doubling in the importer applies
    // to it: > '${loadTime}' becomes > ''${loadTime}'', and the literal's closing quote then adds
    // one more.
    TPTScript tpt = generator(params).getTPTScript(params, "'${loadTime}'");
    assertTrue(tpt.isLogEnabled());
    assertEquals(Integer.valueOf(3), tpt.getRestartLimit());
    assertEquals(Integer.valueOf(60), tpt.getCheckPointInterval());
    assertEquals("512", tpt.getSharedMemorySize());

    // The script is checked by undoing each layer: Base64 decode, take the first 16 bytes as the
    // IV, decrypt the rest with the SHA-256 of the test secret, then Base64 decode the plaintext.
    byte[] encrypted = Base64.getDecoder().decode(tpt.getEncryptedScript());
    byte[] key =
        MessageDigest.getInstance("SHA-256").digest("test-secret".getBytes(StandardCharsets.UTF_8));
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(
        Cipher.DECRYPT_MODE,
        new SecretKeySpec(key, "AES"),
        new IvParameterSpec(Arrays.copyOf(encrypted, 16)));
    String script =
        new String(
            Base64.getDecoder()
                .decode(cipher.doFinal(Arrays.copyOfRange(encrypted, 16, encrypted.length))));
    assertTrue(script.contains("TdpId = 'tdhost'"));
    assertTrue(script.contains("UserName = 'tduser'"));
    assertTrue(script.contains("SelectStmt = '" + ORDERS_SQL + " WHERE UPDATED_AT > ''${loadTime}'''"));
  }

  @Test
  public void findsTheSqlTypeOfASourceColumn() {
    BasicDBObject customers = jobParams(ORACLE_JOB, CUSTOMERS).getTableObject();
    // A column asked for by a lowercase name yields type 12, and an unknown column yields 0 rather
    // than null.
    assertEquals(Integer.valueOf(12), MongoDBObjectUtil.getColumnType(customers, "cust_name"));
    assertEquals(Integer.valueOf(0), MongoDBObjectUtil.getColumnType(customers, "missing"));
  }

  @Test
  public void encodesTheTableSchemaAsBase64Json() {
    BasicDBObject customers = jobParams(ORACLE_JOB, CUSTOMERS).getTableObject();
    // The schema string is Base64 of a UTF-8 JSON array with one object per column, carrying name,
    // origName and sqlType.
    JsonArray columns =
        new JsonArray(
            new String(
                Base64.getDecoder().decode(MongoDBObjectUtil.getSchemaStringJson(customers)),
                StandardCharsets.UTF_8));
    assertEquals(2, columns.size());
    assertEquals(
        new JsonObject().put("name", "name").put("origName", "CUST_NAME").put("sqlType", 12),
        columns.getJsonObject(1));
  }
}
