// Stand-in for the Polarion web-service client (not the real one): sign-in and transactions.
package com.polarion.alm.ws.client.session;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.polarion.alm.ws.client.StandIn;
import com.polarion.alm.ws.client.WebServiceFactory;

public class SessionWebService {
  private final WebServiceFactory f;

  public SessionWebService(WebServiceFactory f) { this.f = f; }

  /** Checks user and password against the state's users; a wrong pair throws and ends the session. */
  public void logIn(String user, String password) {
    f.user = null;
    boolean ok = StandIn.with(f.key, st -> {
      ObjectNode u = StandIn.find(st.get("users"), "id", user);
      return u != null && password != null && password.equals(StandIn.txt(u, "password"));
    });
    if (!ok) throw new RuntimeException("Authentication failed for user " + user + ".");
    f.user = user;
  }

  public boolean hasSubject() { return f.user != null; }

  /** Remembers the state; endTransaction(true) puts it back, endTransaction(false) keeps the changes. */
  public void beginTransaction() {
    f.user();
    f.snapshot = StandIn.raw(f.key);
    f.inTransaction = true;
  }

  public void endTransaction(boolean rollback) {
    if (rollback && f.inTransaction) StandIn.restore(f.key, f.snapshot);
    f.inTransaction = false;
    f.snapshot = null;
  }
}
