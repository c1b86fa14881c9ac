// Stand-in for the Polarion web-service client (not the real one): the WorkItem bean.
package com.polarion.alm.ws.client.types.tracker;

import java.util.Calendar;
import java.util.Date;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.Project;
import com.polarion.alm.ws.client.types.projects.User;

public class WorkItem {
  private String uri;
  private String id;
  private Project project;
  private EnumOptionId type;
  private String title;
  private Text description;
  private EnumOptionId status;
  private PriorityOptionId priority;
  private EnumOptionId severity;
  private EnumOptionId resolution;
  private User author;
  private User[] assignee;
  private Category[] categories;
  private Calendar created;
  private Calendar updated;
  private Date dueDate;
  private Calendar plannedStart;
  private Calendar plannedEnd;
  private Calendar resolvedOn;
  private String initialEstimate;
  private String remainingEstimate;
  private String timeSpent;
  private TimePoint timePoint;
  private String outlineNumber;
  private String moduleURI;
  private LinkedWorkItem[] linkedWorkItems;
  private Comment[] comments;
  private Attachment[] attachments;
  private Hyperlink[] hyperlinks;
  private Custom[] customFields;
  private boolean unresolvable;

  public String getUri() { return uri; }
  public void setUri(String uri) { this.uri = uri; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public Project getProject() { return project; }
  public void setProject(Project project) { this.project = project; }
  public EnumOptionId getType() { return type; }
  public void setType(EnumOptionId type) { this.type = type; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public Text getDescription() { return description; }
  public void setDescription(Text description) { this.description = description; }
  public EnumOptionId getStatus() { return status; }
  public void setStatus(EnumOptionId status) { this.status = status; }
  public PriorityOptionId getPriority() { return priority; }
  public void setPriority(PriorityOptionId priority) { this.priority = priority; }
  public EnumOptionId getSeverity() { return severity; }
  public void setSeverity(EnumOptionId severity) { this.severity = severity; }
  public EnumOptionId getResolution() { return resolution; }
  public void setResolution(EnumOptionId resolution) { this.resolution = resolution; }
  public User getAuthor() { return author; }
  public void setAuthor(User author) { this.author = author; }
  public User[] getAssignee() { return assignee; }
  public void setAssignee(User[] assignee) { this.assignee = assignee; }
  public Category[] getCategories() { return categories; }
  public void setCategories(Category[] categories) { this.categories = categories; }
  public Calendar getCreated() { return created; }
  public void setCreated(Calendar created) { this.created = created; }
  public Calendar getUpdated() { return updated; }
  public void setUpdated(Calendar updated) { this.updated = updated; }
  public Date getDueDate() { return dueDate; }
  public void setDueDate(Date dueDate) { this.dueDate = dueDate; }
  public Calendar getPlannedStart() { return plannedStart; }
  public void setPlannedStart(Calendar plannedStart) { this.plannedStart = plannedStart; }
  public Calendar getPlannedEnd() { return plannedEnd; }
  public void setPlannedEnd(Calendar plannedEnd) { this.plannedEnd = plannedEnd; }
  public Calendar getResolvedOn() { return resolvedOn; }
  public void setResolvedOn(Calendar resolvedOn) { this.resolvedOn = resolvedOn; }
  public String getInitialEstimate() { return initialEstimate; }
  public void setInitialEstimate(String initialEstimate) { this.initialEstimate = initialEstimate; }
  public String getRemainingEstimate() { return remainingEstimate; }
  public void setRemainingEstimate(String remainingEstimate) { this.remainingEstimate = remainingEstimate; }
  public String getTimeSpent() { return timeSpent; }
  public void setTimeSpent(String timeSpent) { this.timeSpent = timeSpent; }
  public TimePoint getTimePoint() { return timePoint; }
  public void setTimePoint(TimePoint timePoint) { this.timePoint = timePoint; }
  public String getOutlineNumber() { return outlineNumber; }
  public void setOutlineNumber(String outlineNumber) { this.outlineNumber = outlineNumber; }
  public String getModuleURI() { return moduleURI; }
  public void setModuleURI(String moduleURI) { this.moduleURI = moduleURI; }
  public LinkedWorkItem[] getLinkedWorkItems() { return linkedWorkItems; }
  public void setLinkedWorkItems(LinkedWorkItem[] linkedWorkItems) { this.linkedWorkItems = linkedWorkItems; }
  public Comment[] getComments() { return comments; }
  public void setComments(Comment[] comments) { this.comments = comments; }
  public Attachment[] getAttachments() { return attachments; }
  public void setAttachments(Attachment[] attachments) { this.attachments = attachments; }
  public Hyperlink[] getHyperlinks() { return hyperlinks; }
  public void setHyperlinks(Hyperlink[] hyperlinks) { this.hyperlinks = hyperlinks; }
  public Custom[] getCustomFields() { return customFields; }
  public void setCustomFields(Custom[] customFields) { this.customFields = customFields; }
  public boolean isUnresolvable() { return unresolvable; }
  public void setUnresolvable(boolean unresolvable) { this.unresolvable = unresolvable; }
}
