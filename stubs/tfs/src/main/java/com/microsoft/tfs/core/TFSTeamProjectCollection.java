// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core;

import com.fasterxml.jackson.databind.JsonNode;
import com.microsoft.tfs.core.clients.build.IBuildServer;
import com.microsoft.tfs.core.clients.build.internal.soapextensions.BuildServer;
import com.microsoft.tfs.core.clients.workitem.WorkItemClient;
import com.microsoft.tfs.core.config.DefaultConnectionAdvisor;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.standin.Server;

import java.net.URI;

/** A collection on the stand-in server chosen by the URL's host and port. */
public class TFSTeamProjectCollection {
    private final Server server;
    private final String user;
    private final String password;
    private final WorkItemClient workItemClient = new WorkItemClient(this);
    private boolean authenticated;

    public TFSTeamProjectCollection(URI uri, Credentials credentials, DefaultConnectionAdvisor advisor) {
        server = new Server(uri);
        UsernamePasswordCredentials c = credentials instanceof UsernamePasswordCredentials ? (UsernamePasswordCredentials) credentials : null;
        user = c == null || c.getUsername() == null ? "" : c.getUsername();
        password = c == null || c.getPassword() == null ? "" : c.getPassword();
    }

    /** Checks user and password against the state's "users"; throws a RuntimeException if they do not match. */
    public void ensureAuthenticated() {
        if (authenticated) return;
        for (JsonNode u : server.read().path("users")) {
            if (u.path("name").asText().equalsIgnoreCase(user) && u.path("password").asText().equals(password)) {
                authenticated = true;
                return;
            }
        }
        throw new RuntimeException("TFS stand-in: access denied for user '" + user + "' at " + server.uri);
    }

    public boolean hasAuthenticated() { return authenticated; }
    /** Holds no connections here, so there is nothing to release. */
    public void close() { }
    public WorkItemClient getWorkItemClient() { return workItemClient; }
    public IBuildServer getBuildServer() { return new BuildServer(); }
    public TFSConfigurationServer getConfigurationServer() { return new TFSConfigurationServer(); }

    public Server getStandinServer() { return server; }

    /** Stand-in only: the user name stamped into System.ChangedBy. */
    public String getStandinUser() { return user; }
}
