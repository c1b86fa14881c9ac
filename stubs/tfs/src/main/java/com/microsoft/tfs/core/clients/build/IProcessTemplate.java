// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.build;

public interface IProcessTemplate {
}
