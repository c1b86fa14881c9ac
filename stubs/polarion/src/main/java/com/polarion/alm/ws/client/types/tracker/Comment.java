// Stand-in for the Polarion web-service client (not the real one): the Comment bean.
package com.polarion.alm.ws.client.types.tracker;

import java.util.Calendar;
import com.polarion.alm.ws.client.types.Text;
import com.polarion.alm.ws.client.types.projects.User;

public class Comment {
  private String id;
  private String uri;
  private String title;
  private Text text;
  private User author;
  private Calendar created;
  private String parentCommentURI;

  public String getId() { return id; }
  public void setId(String id) { this.id = id; }
  public String getUri() { return uri; }
  public void setUri(String uri) { this.uri = uri; }
  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }
  public Text getText() { return text; }
  public void setText(Text text) { this.text = text; }
  public User getAuthor() { return author; }
  public void setAuthor(User author) { this.author = author; }
  public Calendar getCreated() { return created; }
  public void setCreated(Calendar created) { this.created = created; }
  public String getParentCommentURI() { return parentCommentURI; }
  public void setParentCommentURI(String parentCommentURI) { this.parentCommentURI = parentCommentURI; }
}
