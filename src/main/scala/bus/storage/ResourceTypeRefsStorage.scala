/*
 * Converts ResourceTypeRef values to and from MongoDB documents using Casbah. Each field is stored
 * under a key that matches its name. Nested property references are delegated to
 * PropertyRefsStorage in both directions, so a document written by toMongo reads back through
 * toObject.
 */
package bus.storage

import com.mongodb.casbah.Imports._
import bus.models.ResourceTypeRef
import bus.models.PropertyRef

object ResourceTypeRefsStorage {
  /**
   * propertyRefs is stored as a list of sub-documents, one per PropertyRef and in the same order.
   */
  def toMongo(o: ResourceTypeRef): DBObject =
    MongoDBObject("endpointUri" -> o.endpointUri,
      "resourceTypeName" -> o.resourceTypeName,
      "processOriginalResources" -> o.processOriginalResources,
      "syncHyperlinks" -> o.syncHyperlinks,
      "mainResourceType" -> o.mainResourceType,
      "cronExpression" -> o.cronExpression,
      "doStart" -> o.doStart,
      "cronExpressionCompleteQuery" -> o.cronExpressionCompleteQuery,
      "doStartCompleteQuery" -> o.doStartCompleteQuery,
      "outQuery" -> o.outQuery,
      "scopeQuery" -> o.scopeQuery,
      "propertyRefs" -> o.propertyRefs.map(PropertyRefsStorage.toMongo(_)))
      
  /**
   * A missing endpointUri, resourceTypeName or propertyRefs key makes Casbah's as throw; other
   * absent keys fall back to defaults, where doStartCompleteQuery and scopeQuery default to true,
   * unlike the other flags.
   */
  def toObject(mng: DBObject): ResourceTypeRef =
    new ResourceTypeRef(endpointUri = mng.as[String]("endpointUri"),
      resourceTypeName = mng.as[String]("resourceTypeName"),
      processOriginalResources = mng.getAsOrElse[Boolean]("processOriginalResources", false),
      syncHyperlinks = mng.getAsOrElse[Boolean]("syncHyperlinks", false),
      mainResourceType = mng.getAsOrElse[Boolean]("mainResourceType", false),
      cronExpression = mng.getAsOrElse[String]("cronExpression", ""),
      doStart = mng.getAsOrElse[Boolean]("doStart", false),
      cronExpressionCompleteQuery = mng.getAsOrElse[String]("cronExpressionCompleteQuery", ""),
      doStartCompleteQuery = mng.getAsOrElse[Boolean]("doStartCompleteQuery", true),
      outQuery = mng.getAsOrElse[String]("outQuery", ""),
      scopeQuery = mng.getAsOrElse[Boolean]("scopeQuery", true),
      propertyRefs = mng.as[List[DBObject]]("propertyRefs").map(PropertyRefsStorage.toObject(_)))
}
