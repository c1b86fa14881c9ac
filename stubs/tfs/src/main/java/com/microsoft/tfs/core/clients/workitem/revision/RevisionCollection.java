// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.workitem.revision;

import java.util.ArrayList;

public class RevisionCollection extends ArrayList<Revision> {
}
