// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.internal.fields;

import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinitionCollection;

public class FieldDefinitionCollectionImpl extends FieldDefinitionCollection {
}
