// Stand-in for the Polarion web-service client (not the real one): the Category bean.
package com.polarion.alm.ws.client.types.tracker;

public class Category {
  private String id;
  private String name;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
}
