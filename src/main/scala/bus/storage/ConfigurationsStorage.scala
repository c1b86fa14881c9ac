package bus.storage

import bus.models.Configuration

import com.mongodb.casbah.Imports._

import com.mongodb.DBObject

object ConfigurationsStorage extends GenericStorage {
  type T = Configuration

  /**
   * MongoDB collection
   */
  val coll = CentralStorage.db("configurations")

  /**
   * Serializes an object to MongoDB format
   */
  def toMongo(o: Configuration): DBObject = {
    MongoDBObject(
      "_id" -> getObjectId(o),
      "name" -> o.name,
      "active" -> o.active,
      "endpoints" -> o.endpoints.map(EndpointsStorage.toMongo),
      "syncProfiles" -> o.syncProfiles.map(SyncProfilesStorage.toMongo)
    )
  }

  /**
   * Deserialized an object from MondoDB format
   */
  def toObject(mng: DBObject): Configuration = {
    new Configuration(
      id = Some(mng._id.get.toString),
      name = mng.as[String]("name"),
      active = mng.as[Boolean]("active"),
      endpoints = mng.as[List[DBObject]]("endpoints").map(EndpointsStorage.toObject),
      syncProfiles = mng.as[List[DBObject]]("syncProfiles").map(SyncProfilesStorage.toObject)
    )
  }

  /**
   * Updates an object.
   * Protects passwords from being updated (in case empty or null).
   */
  def updateButProtectPasswords(o: Configuration): Configuration = {

    //Gets old
    val old = findById(o.id.get).get

    //Replaces passwords
    val endpoints = for(p <- o.endpoints) yield {
      // An empty or null password keeps the stored one for the endpoint with the same URI. An
      // endpoint whose URI is not stored yet must carry a password, or get throws.
      val pwd = if(p.password == null || p.password.equals("")) {
        //Password missing, copy from old
        old.endpoints.find(e => e.endpointUri == p.endpointUri).get.password
      } else {
        //Password provided
        p.password
      }

      //Replace
      p.copy(password = pwd)
    }

    //Creates updated object
    val o2 = o.copy(endpoints = endpoints)

    //Updates
    update(o2)
  }

  /**
   * Lists all configuration objects for provided name.
   */
  def findByName(name: String) = coll.find(MongoDBObject("name" -> name)).toList.map(toObject(_))

  /**
   * Lists all active configurations
   */
  def findActive = coll.find(MongoDBObject("active" -> true)).toList.map(toObject(_))

  /**
   * Hides endpoint's passwords for provided configuration
   */
  def hidePassword(c: Configuration): Configuration = {
    // Blanking to "" lets a hidden configuration be sent back through updateButProtectPasswords
    // without erasing the stored passwords.
    return c.copy(endpoints = c.endpoints.map(_.copy(password = "")))
  }

  /**
   * Like findAll, but hides passwords
   */
  def findAllHidePassword: List[Configuration] = {
    return findAll.map(hidePassword(_))
  }

  /**
   * Like findById, but hides passwords
   */
  def findByIdHidePassword(id: String): Configuration = {
    // Throws if no configuration has this id.
    return hidePassword(findById(id).get)
  }
}
