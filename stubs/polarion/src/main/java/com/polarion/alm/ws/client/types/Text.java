// Stand-in for the Polarion web-service client (not the real one): the Text bean.
package com.polarion.alm.ws.client.types;

public class Text {
  private String type;
  private String content;
  private boolean contentLossy;

  public Text() {}
  public Text(String type, String content, boolean contentLossy) {
    this.type = type;
    this.content = content;
    this.contentLossy = contentLossy;
  }

  public String getType() { return type; }
  public void setType(String type) { this.type = type; }
  public String getContent() { return content; }
  public void setContent(String content) { this.content = content; }
  public boolean isContentLossy() { return contentLossy; }
  public void setContentLossy(boolean contentLossy) { this.contentLossy = contentLossy; }
}
