// Stand-in for the Polarion web-service client (not the real one): projects.
package com.polarion.alm.ws.client.projects;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.polarion.alm.ws.client.StandIn;
import com.polarion.alm.ws.client.WebServiceFactory;
import com.polarion.alm.ws.client.types.projects.Project;

public class ProjectWebService {
  private final WebServiceFactory f;

  public ProjectWebService(WebServiceFactory f) { this.f = f; }

  /** The project, or one marked unresolvable when the state has no such project. */
  public Project getProject(String projectId) {
    f.user();
    return StandIn.with(f.key, st -> project(st, projectId));
  }

  public static Project project(ObjectNode st, String projectId) {
    ObjectNode n = StandIn.find(st.get("projects"), "id", projectId);
    Project p = new Project();
    p.setId(projectId);
    if (n == null) p.setUnresolvable(true);
    else p.setName(n.has("name") ? StandIn.txt(n, "name") : projectId);
    return p;
  }
}
