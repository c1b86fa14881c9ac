// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.link;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * A link type of the state file: its forward end has the type's "id", its reverse end (only if
 * "reverseName" is given) the negative id. Without "reverseName" the type is not directional: one
 * end that is its own opposite.
 */
public class WorkItemLinkType {
    private final String referenceName;
    private final WorkItemLinkTypeEnd forwardEnd;
    private final WorkItemLinkTypeEnd reverseEnd;

    public WorkItemLinkType(JsonNode def) {
        referenceName = def.path("referenceName").asText();
        int id = def.path("id").asInt();
        forwardEnd = new WorkItemLinkTypeEnd(this, id, def.path("forwardName").asText(referenceName), true);
        reverseEnd = def.hasNonNull("reverseName") ? new WorkItemLinkTypeEnd(this, -id, def.path("reverseName").asText(), false) : forwardEnd;
    }

    public String getReferenceName() { return referenceName; }
    public WorkItemLinkTypeEnd getForwardEnd() { return forwardEnd; }
    public WorkItemLinkTypeEnd getReverseEnd() { return reverseEnd; }
    public boolean isDirectional() { return forwardEnd != reverseEnd; }
}
