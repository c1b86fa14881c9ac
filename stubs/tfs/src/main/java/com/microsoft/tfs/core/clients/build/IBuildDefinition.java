// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.build;

import com.microsoft.tfs.core.clients.build.soapextensions.ContinuousIntegrationType;

public interface IBuildDefinition {
    void setName(String name);
    void setDescription(String description);
    void setContinuousIntegrationType(ContinuousIntegrationType type);
    void setDefaultDropLocation(String location);
    void setEnabled(boolean enabled);
    void setBuildController(IBuildController controller);
    void setProcess(IProcessTemplate process);
    void save();
    String getFullPath();
}
