// Stand-in for the Polarion web-service client (not the real one): the entry point. The server is
// chosen by host and port of the URL; its state is the stand-in's JSON file (see StandIn).
package com.polarion.alm.ws.client;

import com.polarion.alm.ws.client.projects.ProjectWebService;
import com.polarion.alm.ws.client.security.SecurityWebService;
import com.polarion.alm.ws.client.session.SessionWebService;
import com.polarion.alm.ws.client.tracker.TrackerWebService;

import java.net.URI;

public class WebServiceFactory {
  /** The server's state file name without ".json", e.g. localhost_8081. */
  public final String key;
  /** The logged-in user of this factory's session, or null. */
  public String user;
  /** The state file's text at beginTransaction (restored on rollback). */
  public String snapshot;
  public boolean inTransaction;

  public WebServiceFactory(String url) {
    URI u = URI.create(url);
    int port = u.getPort() != -1 ? u.getPort() : "https".equals(u.getScheme()) ? 443 : 80;
    key = u.getHost() + "_" + port;
  }

  /** The logged-in user; fails without a session. */
  public String user() {
    if (user == null) throw new RuntimeException("Not authenticated: log in first.");
    return user;
  }

  public SessionWebService getSessionService() { return new SessionWebService(this); }

  public TrackerWebService getTrackerService() { return new TrackerWebService(this); }

  public ProjectWebService getProjectService() { return new ProjectWebService(this); }

  public SecurityWebService getSecurityService() { return new SecurityWebService(this); }
}
