// Stand-in for the Polarion web-service client (not the real one): the PriorityOptionId bean.
package com.polarion.alm.ws.client.types.tracker;

public class PriorityOptionId {
  private String id;

  public PriorityOptionId() {}
  public PriorityOptionId(String id) { this.id = id; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
}
