// Stand-in for the Polarion web-service client (not the real one): the CustomFieldType bean.
package com.polarion.alm.ws.client.types.tracker;

import javax.xml.namespace.QName;

public class CustomFieldType {
  private String id;
  private String name;
  private QName type;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getName() { return name; }
  public void setName(String name) { this.name = name; }
  public QName getType() { return type; }
  public void setType(QName type) { this.type = type; }
}
