/*
 * Declares an empty case class whose instances carry no data and all compare equal.
 */
package controllers

case class CleanQueueRequest()
