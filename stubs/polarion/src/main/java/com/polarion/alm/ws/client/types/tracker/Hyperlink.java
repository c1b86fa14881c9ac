// Stand-in for the Polarion web-service client (not the real one): the Hyperlink bean.
package com.polarion.alm.ws.client.types.tracker;

public class Hyperlink {
  private EnumOptionId role;
  private String uri;

  public EnumOptionId getRole() { return role; }
  public void setRole(EnumOptionId role) { this.role = role; }
  public String getUri() { return uri; }
  public void setUri(String uri) { this.uri = uri; }
}
