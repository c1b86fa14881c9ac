// Stand-in for the Polarion web-service client (not the real one): the Custom bean.
package com.polarion.alm.ws.client.types.tracker;

public class Custom {
  private String key;
  private Object value;

  public String getKey() { return key; }
  public void setKey(String key) { this.key = key; }
  public Object getValue() { return value; }
  public void setValue(Object value) { this.value = value; }
}
