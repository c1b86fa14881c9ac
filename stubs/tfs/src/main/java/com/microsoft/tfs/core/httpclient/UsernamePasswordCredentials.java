// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.httpclient;

public class UsernamePasswordCredentials implements Credentials {
    private final String username;
    private final String password;

    public UsernamePasswordCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() { return username; }
    public String getPassword() { return password; }
}
