// Stand-in for the Polarion web-service client (not the real one): the Project bean.
package com.polarion.alm.ws.client.types.projects;

public class Project {
  private String id;
  private String name;
  private boolean unresolvable;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public boolean isUnresolvable() { return unresolvable; }
  public void setUnresolvable(boolean unresolvable) { this.unresolvable = unresolvable; }
}
