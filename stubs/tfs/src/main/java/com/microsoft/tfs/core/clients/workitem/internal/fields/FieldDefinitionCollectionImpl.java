// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem.internal.fields;

import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinitionCollection;

import java.util.List;

public class FieldDefinitionCollectionImpl extends FieldDefinitionCollection {
    public FieldDefinitionCollectionImpl(List<FieldDefinition> definitions) { super(definitions); }
}
