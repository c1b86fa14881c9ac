/*
 * Keeps server-side sessions in a process-wide concurrent map keyed by random UUID strings;
 * createSession issues the key, getSession returns an Option, updateSession overwrites and
 * deleteSession removes.
 */
package controllers
import java.util.UUID._

import scala.collection.concurrent.TrieMap
import scala.collection.mutable

object SessionStore {

  type StoredSession = Map[String, Any]

  /**
   * TrieMap permits concurrent access without external locking.
   */
  private[this] val sessionMap:mutable.Map[String, StoredSession] = TrieMap[String, StoredSession]()

  def getSession(sessionId: String) = {
    sessionMap.get(sessionId)
  }

  def createSession(session:StoredSession) = {
    val sessionId = randomUUID.toString
    sessionMap += (sessionId -> session)
    sessionId
  }

  def updateSession(sessionId: String, session:StoredSession): StoredSession = {
    sessionMap.update(sessionId, session)
    session
  }

  def deleteSession(sessionId:String) = {
    sessionMap.remove(sessionId)
  }

}
