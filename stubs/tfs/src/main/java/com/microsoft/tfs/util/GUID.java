// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.util;

public class GUID {
    private final String value;
    public GUID(String value) { this.value = value; }
    @Override public String toString() { return value; }
    @Override public boolean equals(Object o) { return o instanceof GUID && ((GUID) o).value.equalsIgnoreCase(value); }
    @Override public int hashCode() { return value.toLowerCase().hashCode(); }
}
