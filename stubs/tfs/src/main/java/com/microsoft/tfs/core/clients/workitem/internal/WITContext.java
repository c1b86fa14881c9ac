// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.internal;

import com.microsoft.tfs.core.clients.workitem.internal.fields.FieldDefinitionCollectionImpl;

public class WITContext {
    private final FieldDefinitionCollectionImpl fieldDefinitions;
    public WITContext(FieldDefinitionCollectionImpl fieldDefinitions) { this.fieldDefinitions = fieldDefinitions; }
    public FieldDefinitionCollectionImpl getFieldDefinitions() { return fieldDefinitions; }
}
