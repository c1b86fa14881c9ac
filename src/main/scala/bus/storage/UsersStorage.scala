/*
 * Stores User records in the "users" collection and keeps that collection in step with a submitted
 * list of users. toMongo and toObject convert between Mongo documents and User values.
 * findByUsername looks a user up by exact name, and both authenticate and saveAll build on it.
 * saveAll creates, re-hashes or keeps each listed user, then deletes stored users whose names are
 * not in the list.
 */
package bus.storage

import com.mongodb.casbah.Imports._

import bus.models.User
import org.mindrot.jbcrypt.BCrypt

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
      // checkpw hashes the plaintext with the salt embedded in the stored hash and compares the
      // two hashes.
      case Some(user) => BCrypt.checkpw(password, user.passwordInt)
    }
  }

  def saveAll(users: List[User]): List[User] = {

    // update existing users or create new users; passwords are stored as salted bcrypt hashes, and a
    // password sent back as the stored hash is kept
    val saved = users.map { u =>
      findByUsername(u.username) match {
        case None =>
          create(u.copy(id = None, passwordInt = BCrypt.hashpw(u.passwordInt, BCrypt.gensalt())))
        case Some(su) => {
          if (su.passwordInt == u.passwordInt) {
            su
          } else {
            // The stored id is kept so the update targets the existing record, and each change
            // gets a fresh salt.
            val newUser = u.copy(id = su.id, passwordInt = BCrypt.hashpw(u.passwordInt, BCrypt.gensalt()))
            update(newUser)
          }
        }
      }
    }

    // remove missing usernames
    val usernameListToRemove = findAll.map(u => u.username) diff users.map(u => u.username)
    // For example, stored [a, b, c] with a list of [a, c] deletes b, and an empty list deletes
    // every user that findAll returns.
    usernameListToRemove.foreach { un =>
      findByUsername(un) match {
        case Some(user) => delete(user)
        case None => {}
      }
    }
    
    // The result is in input order and does not include the deleted users.
    saved
  }
}
