// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.build.internal.soapextensions;

import com.microsoft.tfs.core.clients.build.*;
import com.microsoft.tfs.core.clients.build.soapextensions.ContinuousIntegrationType;

/** The stand-in server has no build service: empty answers, definitions are kept nowhere. */
public class BuildServer implements IBuildServer {
    public IBuildController[] queryBuildControllers() { return new IBuildController[0]; }
    public IBuildController[] queryBuildControllers(boolean includeAgents) { return new IBuildController[0]; }
    public String[] getDisplayTextValues(Class<?> enumType) { return new String[0]; }
    public String[] getBuildQualities(String teamProject) { return new String[0]; }

    /**
     * Only the name is kept, since the other setters and save do nothing, whereas the SDK's save
     * stores the definition on the server.
     */
    public IBuildDefinition createBuildDefinition(final String teamProject) {
        return new IBuildDefinition() {
            private String name = "";
            public void setName(String n) { name = n; }
            public void setDescription(String d) { }
            public void setContinuousIntegrationType(ContinuousIntegrationType t) { }
            public void setDefaultDropLocation(String l) { }
            public void setEnabled(boolean e) { }
            public void setBuildController(IBuildController c) { }
            public void setProcess(IProcessTemplate p) { }
            public void save() { }
            public String getFullPath() { return "\\" + teamProject + "\\" + name; }
        };
    }

    public void deleteBuildDefinitions(IBuildDefinition[] definitions) { }
}
