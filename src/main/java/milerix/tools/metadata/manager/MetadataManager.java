package milerix.tools.metadata.manager;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientURI;

import org.bson.types.ObjectId;

/**
 * Reads metadata documents from the MongoDB database that the setting metadata.mongo.uri names.
 */
public class MetadataManager {

  private static final MongoClientURI uri =
      new MongoClientURI(
          System.getProperty("metadata.mongo.uri", "mongodb://localhost:27017/metadata"));
  private static final DB db = new MongoClient(uri).getDB(uri.getDatabase());

  /** The document of the collection whose _id is ObjectId(id), or null. */
  public static BasicDBObject findById(String id, String collection) {
    return (BasicDBObject)
        db.getCollection(collection).findOne(new BasicDBObject("_id", new ObjectId(id)));
  }
}
