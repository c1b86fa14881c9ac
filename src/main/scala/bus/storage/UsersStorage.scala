package bus.storage

import com.mongodb.casbah.Imports._

import bus.models.User

object UsersStorage extends GenericStorage {
  type T = User
  val coll = CentralStorage.db("users")

  def toMongo(o: User): DBObject = {
    MongoDBObject(
      "_id" -> getObjectId(o),
      "username" -> o.username,
      "passwordInt" -> o.passwordInt)
  }

  def toObject(mng: DBObject): User = {
    User(
      Some(mng._id.get.toString),
      mng.as[String]("username"),
      mng.as[String]("passwordInt"))
  }

  def findByUsername(username: String): Option[User] = {
    coll.findOne(MongoDBObject("username" -> username)) match {
      case None      => None
      case Some(mng) => Some(toObject(mng))
    }
  }

  def authenticate(username: String, password: String): Boolean = {
    findByUsername(username) match {
      case None       => false
      case Some(user) => user.passwordInt == password
    }
  }

  def saveAll(users: List[User]): List[User] = {

    // update existing users or create new users
    users.map { u =>
      findByUsername(u.username) match {
        case None =>
          create(u.copy(id = None))
        case Some(su) => {
          if (su.passwordInt == u.passwordInt) {
            su
          } else {
            val newUser = u.copy(id = su.id)
            update(newUser)
          }
        }
      }
    }

    // remove missing usernames
    val usernameListToRemove = findAll.map(u => u.username) diff users.map(u => u.username)
    usernameListToRemove.foreach { un =>
      findByUsername(un) match {
        case Some(user) => delete(user)
        case None => {}
      }
    }
    
    users
  }
}
