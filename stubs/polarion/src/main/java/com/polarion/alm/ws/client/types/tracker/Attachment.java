// Stand-in for the Polarion web-service client (not the real one): the Attachment bean.
package com.polarion.alm.ws.client.types.tracker;

import com.polarion.alm.ws.client.types.projects.User;

public class Attachment {
  private String id;
  private String fileName;
  private String title;
  private User author;
  private String url;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getFileName() { return fileName; }
  public void setFileName(String fileName) { this.fileName = fileName; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public User getAuthor() { return author; }
  public void setAuthor(User author) { this.author = author; }
  public String getUrl() { return url; }
  public void setUrl(String url) { this.url = url; }
}
