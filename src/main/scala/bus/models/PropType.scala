/*
 * String constants naming the property data types. ResMessageJsonParser.typedValue gives special
 * handling only to NUMBER, TIME, DATE, LINKS, COMMENTS and ATTACHMENTS; CommentSupport acts on
 * COMMENTS.
 */
package bus.models

/**
 * The data types of properties, as stored in PropertyDef.dataType.
 */
object PropType {
  val STRING = "String"
  val TEXT = "Text"
  val NUMBER = "Number"
  val TIME = "Time"
  val DATE = "Date"
  val TIME_POINT = "TimePoint"
  val ENUM = "Enum"
  val PRIORITY_ENUM = "PriorityEnum"
  val BOOLEAN = "Boolean"
  val CATEGORIES = "Categories"
  val ARRAY_OF_STRINGS = "ArrayOfStrings"
  val ARRAY_OF_USERS = "ArrayOfUsers"
  val PROJECT_NAME = "ProjectName"
  val TFS_PROJECT_NAME = "TfsProjectName"
  val LINKS = "Links"
  val LINK_ROLE = "LinkRole"
  val COMMENTS = "Comments"
  val ATTACHMENTS = "Attachments"
}
