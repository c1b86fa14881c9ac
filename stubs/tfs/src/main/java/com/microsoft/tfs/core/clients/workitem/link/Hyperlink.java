// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

public class Hyperlink implements Link {
    private final String location;
    private final String comment;

    public Hyperlink(String location, String comment) {
        this.location = location;
        this.comment = comment;
    }

    public String getLocation() { return location; }
    public String getComment() { return comment; }
}
