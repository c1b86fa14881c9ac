// Stand-in for the TFS SDK for Java, not the real SDK: only what this project calls.
package com.microsoft.tfs.core.clients.workitem.fields;

import java.util.Iterator;
import java.util.List;

public class FieldDefinitionCollection implements Iterable<FieldDefinition> {
    private final List<FieldDefinition> definitions;
    public FieldDefinitionCollection(List<FieldDefinition> definitions) { this.definitions = definitions; }
    public Iterator<FieldDefinition> iterator() { return definitions.iterator(); }

    /** By reference name or name, case ignored; null if none. */
    public FieldDefinition get(String name) {
        for (FieldDefinition d : definitions) {
            if (d.getReferenceName().equalsIgnoreCase(name) || d.getName().equalsIgnoreCase(name)) {
                return d;
            }
        }
        return null;
    }

    public boolean contains(String name) { return get(name) != null; }

}
