/*
 * Carries the resources of one run together with a sync phase, and serializes through
 * ResMessageJsonParser.
 */
package bus.models

import bus.json.ResMessageJsonParser
import bus.run.ResourceTypeR

/**
 * The message that travels between an endpoint run and the normalized side.
 */
case class ResMessage(resourceTypeR: ResourceTypeR,
                      resources: Seq[Resource],
                      syncPhase: String,
                      normToEndList: Seq[NormToEnd] = Nil) {

  /**
   * These helpers return copies that keep the run, phase and normToEndList unchanged.
   */
  def mapResources(f: Resource => Resource): ResMessage = copy(resources = resources.map(f))

  def filterResources(p: Resource => Boolean): ResMessage = copy(resources = resources.filter(p))

  def foreachResource(f: Resource => Any): Unit = resources.foreach(f)

  def toJson(): String = ResMessageJsonParser.toJson(this)
}

/**
 * The sync phase values defined here.
 */
object ResMessage {
  val ORIGINAL = "ORIGINAL"
  val RESOLVE = "RESOLVE"
  val FEEDBACK = "FEEDBACK"
}
