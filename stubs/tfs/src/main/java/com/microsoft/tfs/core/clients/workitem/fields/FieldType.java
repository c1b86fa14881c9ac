// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.fields;

/** In the state file a field's "type" is one of these names (case ignored), e.g. "Integer", "Html". */
public enum FieldType {
    STRING("String"), INTEGER("Integer"), DOUBLE("Double"), DATETIME("DateTime"), PLAINTEXT("PlainText"),
    HTML("Html"), HISTORY("History");
    private final String displayName;
    FieldType(String displayName) { this.displayName = displayName; }
    public String getDisplayName() { return displayName; }
}
