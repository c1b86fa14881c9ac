/*
 * Builds two fixed Polarion WorkItem objects when the object is first loaded. wi0 has most fields
 * filled, including description, project, estimates, planned dates and two "relates_to" links,
 * while wi1 has only core fields. wi0's first link targets wi1's URI, so the two form a linked
 * pair.
 */
package bus.config

import java.util.{Date, Calendar}

import com.polarion.alm.ws.client.types.projects.Project
import com.polarion.alm.ws.client.types.tracker.{PriorityOptionId, EnumOptionId, LinkedWorkItem, WorkItem}

object PolarionWorkItem {

  /**
   * Each call returns a new Calendar in the default time zone and locale, with its time set to the
   * given epoch millis, so no two fields share one mutable instance.
   */
  def cal(millis: Long) = {
    val cal = Calendar.getInstance()
    cal.setTimeInMillis(millis)
    cal
  }

  val wi0 = new WorkItem()
  // The string has no s prefix, so ${WorkItem} stays literal text in the URI.
  wi0.setUri("subterra:data-service:objects:/default/ProjectB2${WorkItem}PB-1")
  wi0.setId("PB-1")
  wi0.setDescription(new com.polarion.alm.ws.client.types.Text("text/html", "some text", false))
  wi0.setCreated(cal(1392631202347L))
  wi0.setUpdated(cal(1392631202415L))
  wi0.setTitle("task 004")
  wi0.setProject {
    val p = new Project()
    p.setId("ProjectB4")
    p
  }
  wi0.setType(new EnumOptionId("task"))
  wi0.setStatus(new EnumOptionId("open"))
  wi0.setPriority(new PriorityOptionId("low"))
  wi0.setSeverity(new EnumOptionId("normal"))
  wi0.setInitialEstimate("1d")
  wi0.setRemainingEstimate("2d")
  wi0.setTimeSpent("3d")
  wi0.setPlannedStart(cal(1392631202415L))
  wi0.setPlannedEnd(cal(1392631302415L))
  wi0.setResolvedOn(cal(1392631402415L))
  // The due date is the time of loading, so it differs on every run, unlike the fixed millis
  // above.
  wi0.setDueDate(new Date)
  val link0 = new LinkedWorkItem()
  link0.setRole(new EnumOptionId("relates_to"))
  // This URI equals wi1's URI, linking wi0 to wi1.
  link0.setWorkItemURI("subterra:data-service:objects:/default/ProjectB2${WorkItem}PB-2")
  val link1 = new LinkedWorkItem()
  link1.setRole(new EnumOptionId("relates_to"))
  link1.setWorkItemURI("subterra:data-service:objects:/default/ProjectB2${WorkItem}PB-3")
  wi0.setLinkedWorkItems(Array(link0, link1))
  
  /**
   * Description, project, estimates and links are left unset here.
   */
  val wi1 = new WorkItem()
  wi1.setUri("subterra:data-service:objects:/default/ProjectB2${WorkItem}PB-2")
  wi1.setId("PB-2")
  wi1.setCreated(cal(1392631210638L))
  wi1.setUpdated(cal(1392631210695L))
  wi1.setTitle("task 005")
  wi1.setType(new EnumOptionId("task"))
  wi1.setStatus(new EnumOptionId("open"))
  wi1.setPriority(new PriorityOptionId("low"))
  wi1.setSeverity(new EnumOptionId("normal"))
  
}
