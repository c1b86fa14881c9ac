// Stand-in for the Polarion web-service client (not the real one): the EnumOptionId bean.
package com.polarion.alm.ws.client.types.tracker;

public class EnumOptionId {
  private String id;

  public EnumOptionId() {}
  public EnumOptionId(String id) { this.id = id; }
  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
}
