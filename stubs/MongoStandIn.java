// Stand-in for MongoDB, which does not run on these machines: an in-memory mongo-java-server on
// localhost, loaded with the metadata of a JSON file {"jobs": [...], "sources": [...], "tables": [...]}.
// Usage: java -cp <classpath> stubs/MongoStandIn.java <port> <file.json>
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoDatabase;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.bson.Document;

public class MongoStandIn {

  public static void main(String[] args) throws Exception {
    int port = Integer.parseInt(args[0]);
    new MongoServer(new MemoryBackend()).bind("localhost", port);
    String database =
        new MongoClientURI(
                System.getProperty("metadata.mongo.uri", "mongodb://localhost:27017/metadata"))
            .getDatabase();
    MongoDatabase db = new MongoClient("localhost", port).getDatabase(database);
    Document metadata = Document.parse(new String(Files.readAllBytes(Paths.get(args[1]))));
    for (String collection : metadata.keySet()) {
      db.getCollection(collection).insertMany(metadata.getList(collection, Document.class));
    }
    System.out.println("MongoDB stand-in on localhost:" + port + ", database " + database);
  }
}
