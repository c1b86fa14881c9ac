package bus.models

/**
 * A resource stored by an endpoint
 * @param id a document ID
 * @param normResourceId the mongo ID of the associated normalized resource in the storage microservice
 * @param endPointName the name of the end point
 * @param projectName the name of the project in the project management tool
 * @param projectResourceIdentifier the resource ID in the project management tool
 * @param modifiedAt the last modification time in the external system
 * @param endPointState the state of the endpoint
 * @param outOfScope true if out of scope for that endpoint, false otherwise
 * @param dontSync don't sync this resource with the given endpoint
 * @param hyperlink an optional link to the resource
 */
case class EndResource(val id: Option[String],
			           val normResourceId: String,
			           val endPointName: String,
			           val projectName: String,
			           val projectResourceIdentifier: String,
			           val modifiedAt: Long,
			           val endPointState: String,
			           val outOfScope: Boolean = false,
			           val dontSync: Boolean = false,
			           val hyperlink: Option[String] = None) extends GenericDoc
