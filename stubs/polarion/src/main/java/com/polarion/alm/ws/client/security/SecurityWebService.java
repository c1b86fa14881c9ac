// Stand-in for the Polarion web-service client (not the real one): roles and permissions.
package com.polarion.alm.ws.client.security;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.polarion.alm.ws.client.StandIn;
import com.polarion.alm.ws.client.WebServiceFactory;

import java.util.ArrayList;
import java.util.List;

public class SecurityWebService {
  private final WebServiceFactory f;

  public SecurityWebService(WebServiceFactory f) { this.f = f; }

  /** The user's "roles" from the state (the project is not looked at). */
  public String[] getRolesForUser(String userId, String projectId) {
    f.user();
    return StandIn.with(f.key, st -> roles(st, userId).toArray(new String[0]));
  }

  /**
   * Without a "permissions" object in the state every permission is granted; with one, a permission
   * is granted when a pattern ("*" matches any text) listed under one of the user's roles matches it.
   */
  public boolean hasCurrentUserPermission(String permission, String projectId) {
    String user = f.user();
    return StandIn.with(f.key, st -> {
      if (!st.has("permissions")) return true;
      for (String r : roles(st, user))
        for (JsonNode p : st.get("permissions").path(r))
          if (permission.matches(("\\Q" + p.asText() + "\\E").replace("*", "\\E.*\\Q"))) return true;
      return false;
    });
  }

  static List<String> roles(ObjectNode st, String userId) {
    List<String> r = new ArrayList<>();
    ObjectNode u = StandIn.find(st.get("users"), "id", userId);
    if (u != null) for (JsonNode n : u.path("roles")) r.add(n.asText());
    return r;
  }
}
