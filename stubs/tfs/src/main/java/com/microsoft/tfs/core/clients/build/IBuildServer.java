// Stand-in for the TFS SDK for Java, not the real SDK.
package com.microsoft.tfs.core.clients.build;

public interface IBuildServer {
    IBuildController[] queryBuildControllers();
    IBuildController[] queryBuildControllers(boolean includeAgents);
    String[] getDisplayTextValues(Class<?> enumType);
    String[] getBuildQualities(String teamProject);
    IBuildDefinition createBuildDefinition(String teamProject);
    void deleteBuildDefinitions(IBuildDefinition[] definitions);
}
