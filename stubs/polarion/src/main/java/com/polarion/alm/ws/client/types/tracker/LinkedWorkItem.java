// Stand-in for the Polarion web-service client (not the real one): the LinkedWorkItem bean.
package com.polarion.alm.ws.client.types.tracker;

public class LinkedWorkItem {
  private EnumOptionId role;
  private String workItemURI;

  public EnumOptionId getRole() { return role; }
  public void setRole(EnumOptionId role) { this.role = role; }
  public String getWorkItemURI() { return workItemURI; }
  public void setWorkItemURI(String workItemURI) { this.workItemURI = workItemURI; }
}
