// Stand-in for the Polarion web-service client (not the real one): the TimePoint bean.
package com.polarion.alm.ws.client.types.tracker;

public class TimePoint {
  private String id;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
}
