package bus.endpoints2

import bus.models.{PropType, Link, Resource}
import play.Logger

trait LinkSupport {

  /**
   * Called when links are new or removed.
   *
   * @param resource   resource owning the link
   * @param added      iterable of added associations
   * @param removed    iterable of removed associations
   */
  def updateLinks(
                   resource: Resource,
                   added: Iterable[Link],
                   removed: Iterable[Link]) : Unit

  /**
   * Updates links elements provided as [[Identifier]]s (with no identity) with (link:rel, link:resourceId)
   * rel is preserved and resourceId overwritten
   *
   * Links are updated based on previously existing links. The intent is to detect new and removed links
   * to support cascading linking updates.
   *
   * @param resource          resource to create or update
   * @param currentResource   current resource value
   * @param normToEndMap      map of normalized ID to end saved identifier
   * @return '''resource''' with links resourceId resolved to end identifiers
   */
  def updateLinks(resource: Resource,
                  currentResource: Option[Resource],
                  normToEndMap: Map[String, String]): Resource = {

    def diffDelinks(existingLinks: Seq[Link], links : Seq[Link]) : Seq[Link] = {
      existingLinks.filterNot(
        existingLink => links.contains(existingLink)
      )
    }

    def diffLinks(existingLinks: Seq[Link], links : Seq[Link]) : Seq[Link] = {
      links.filterNot(
        link => existingLinks.contains(link)
      )
    }

    // A missing property or a non-List value gives an empty Seq, and non-Link elements are
    // skipped, so bad content reads as "no links".
    def safeCast(links: Option[Any]) = {
        links.flatMap {
        case l : List[_] =>
          Some(l.flatMap {
            case link : Link =>
              Some(link)
            case other : AnyRef =>
              Logger.warn(s"Inavalid link: $other")
              None
          })
        case other =>
          Logger.warn(s"Inavalid content for links attribute: $other")
          None
      }.getOrElse(Seq[Link]())
    }

    def resolveLinks(links : Iterable[Link]) = {
      links.filter {
        case l =>
          normToEndMap.get(l.toResourceId) match {
            case None =>
              Logger.error(s"normToEndMap: Identifier not found for ${l.toResourceId}")
              false
            case Some(identifier) => true
          }

      }.map( (l) => {
        val identifier = normToEndMap(l.toResourceId)
        // Each resolved link is rebuilt with null leading fields and trState=true, so contains()
        // in the diffs relies on Link equality matching the stored links.
        new Link(null,null,l.role,identifier,trState=true)
      })
    }

    val resolvedLinks = resource.resourceTypeRun.propertyDefs.filter({
      propertyDefinition =>
        propertyDefinition.dataType == PropType.LINKS
    }).filter(
        propertyDefinition =>
          resource.properties.get(propertyDefinition.name).isDefined
    ).map {
      propertyDefinition =>
        // Links whose toResourceId has no entry in normToEndMap are dropped before diffing, so
        // they count as neither added nor kept.
        val links = resolveLinks(safeCast(resource.properties.get(propertyDefinition.name))).toSeq
        val existingLinks = safeCast(currentResource.flatMap( r => r.properties.get(propertyDefinition.name)))
        // Evaluate diff

        val added = diffLinks(existingLinks,links)
        val removed = diffDelinks(existingLinks,links)

        // If list of links new and existing links differ
        if(!added.isEmpty || !removed.isEmpty) {
          // Runs once per LINKS property that changed, so one resource may trigger several calls.
          updateLinks(resource,added,removed)
        }
        propertyDefinition.name -> links.toList
    }

    resource.copy(properties = resource.properties ++ resolvedLinks)
  }
}
