/*
 * Connects to a TFS team project collection and reads the metadata of one team project, once, at
 * construction. That metadata covers work item types and their fields, link types, categories,
 * build controllers, build qualities and the collections on the server. loadResourceTypeJava turns
 * each work item type into a ResourceTypeJava, so the bus sees work item types as resource types.
 * Most getters return these cached values without refreshing them. checkProject, getLinkTypes,
 * getLinkType and the build definition methods call the server on each use.
 */
package tfs;

import bus.models.PropType;
import bus.modelsjava.EnumValueDefJava;
import bus.modelsjava.PropertyDefJava;
import bus.modelsjava.ResourceTypeJava;

import com.microsoft.tfs.core.TFSConfigurationServer;
import com.microsoft.tfs.core.TFSTeamProjectCollection;
import com.microsoft.tfs.core.clients.build.IBuildController;
import com.microsoft.tfs.core.clients.build.IBuildDefinition;
import com.microsoft.tfs.core.clients.build.IBuildServer;
import com.microsoft.tfs.core.clients.build.IProcessTemplate;
import com.microsoft.tfs.core.clients.build.flags.BuildServerVersion;
import com.microsoft.tfs.core.clients.build.internal.soapextensions.BuildServer;
import com.microsoft.tfs.core.clients.build.soapextensions.ContinuousIntegrationType;
import com.microsoft.tfs.core.clients.framework.catalog.CatalogQueryOptions;
import com.microsoft.tfs.core.clients.framework.catalog.CatalogResource;
import com.microsoft.tfs.core.clients.framework.catalog.CatalogResourceTypes;
import com.microsoft.tfs.core.clients.workitem.category.CategoryCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinition;
import com.microsoft.tfs.core.clients.workitem.fields.FieldDefinitionCollection;
import com.microsoft.tfs.core.clients.workitem.fields.FieldType;
import com.microsoft.tfs.core.clients.workitem.internal.fields.FieldDefinitionCollectionImpl;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeCollection;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEnd;
import com.microsoft.tfs.core.clients.workitem.link.WorkItemLinkTypeEndCollection;
import com.microsoft.tfs.core.clients.workitem.project.Project;
import com.microsoft.tfs.core.clients.workitem.project.ProjectCollection;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemType;
import com.microsoft.tfs.core.clients.workitem.wittype.WorkItemTypeCollection;
import com.microsoft.tfs.util.GUID;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import play.Logger;

/**
 * @brief MetaDataHandler provides methods to parse the TFS metadata
 *
 */
public class MetaDataHandler {

    /**
     * Authenticated collection from Connector. The constructor, the load methods and the check
     * methods all reach the server through it.
     */
    protected TFSTeamProjectCollection tpc;
    /**
     * The team project looked up by name. Every method that goes through getTypes depends on it.
     */
    protected Project project;
    protected String projectName;
    protected BuildServer buildServer;
    protected WorkItemType[] workItemTypes;
    protected FieldDefinitionCollectionImpl fields;
    /**
     * Field definitions keyed by work item type name, filled by loadFieldDefinitions.
     */
    protected Map<String, FieldDefinitionCollection> fieldDefinitions;
    protected List<TFSTeamProjectCollection> teamProjectCollections;
    protected IBuildController[] buildControllers;
    protected String[] buildServerProperties;
    /**
     * Built once by loadResourceTypeJava. Both getResourceTypes and getResourceTypesJava return
     * this same list object.
     */
    protected List<ResourceTypeJava> myResourceTypeJava;
    protected WorkItemLinkTypeCollection linkTypes;
    protected CategoryCollection workItemCategories;
    protected ProjectCollection workItemTeamProjects;
    protected String[] buildQualities;

    /**
     * Order matters here. tpc must be assigned first and project second, because loadFields,
     * loadFieldDefinitions, loadWorkItemTypes and loadResourceTypeJava read project, and the other
     * loaders read tpc.
     */
    public MetaDataHandler(String projectUrl, String projectName, String username, String password) {
        this.tpc = Connector.connectToTFS(projectUrl, username, password);
        this.project = tpc.getWorkItemClient().getProjects().get(projectName);
        // The cast to the BuildServer implementation fills the field that createBuildDefinition
        // and deleteBuildDefinition use.
        this.buildServer = (BuildServer) tpc.getBuildServer();
        this.projectName = projectName;
        this.fields = loadFields();
        this.fieldDefinitions = loadFieldDefinitions();
        this.workItemTypes = loadWorkItemTypes();
        this.teamProjectCollections = loadTeamProjectCollections();
        this.buildControllers = loadBuildControllers();
        this.buildServerProperties = loadBuildServerProperties();
        this.myResourceTypeJava = loadResourceTypeJava();
        // Cached link types, indexed later by getLinkTypeNames.
        this.linkTypes = project.getWorkItemClient().getLinkTypes();
        this.workItemCategories = project.getCategories();
        this.workItemTeamProjects = tpc.getWorkItemClient().getProjects();
        this.buildQualities = tpc.getBuildServer().getBuildQualities(projectName);

    }


    /**
     * Parse all work items types for this project
     */
    private WorkItemType[] loadWorkItemTypes() {
        return getTypes().getTypes();
    }

    /**
     * Parse the definitions of all fields, grouped by work item type
     */
    private Map<String, FieldDefinitionCollection> loadFieldDefinitions() {
        // Each type is fetched again from the collection by its ID before its field definitions
        // are read. Entries are keyed by type name, so two types with the same name would leave
        // only the last one in the map.
        Map<String, FieldDefinitionCollection> allTypes = new HashMap<String, FieldDefinitionCollection>();
        for (WorkItemType type : getTypes().getTypes()) {
            WorkItemType workItemType = getTypes().get(type.getID());
            allTypes.put(type.getName(), workItemType.getFieldDefinitions());
        }
        return allTypes;
    }

    /**
     * Parse all field definitions
     */
    private FieldDefinitionCollectionImpl loadFields() {
        // All field definitions of the project's work item context, not grouped by type.
        return project.getWITContext().getFieldDefinitions();
    }

    /**
     * Parse all Team Project Collections within the TFS
     */
    public List<TFSTeamProjectCollection> loadTeamProjectCollections() {
        // Asks the configuration server's catalog for every project collection resource and opens
        // each collection by the GUID stored in its InstanceId property. A null catalog answer
        // gives an empty list.
        List<TFSTeamProjectCollection> projectCollections = new ArrayList<TFSTeamProjectCollection>();
        TFSConfigurationServer configurationServer = tpc.getConfigurationServer();
        GUID[] resourceTypes = {CatalogResourceTypes.PROJECT_COLLECTION};
        CatalogResource[] resources =
                configurationServer
                        .getCatalogService()
                        .queryResourcesByType(resourceTypes, CatalogQueryOptions.NONE);
        if (resources != null) {
            for (CatalogResource resource : resources) {
                String instanceId =
                        resource.getProperties().get("InstanceId");
                projectCollections.add(configurationServer.getTeamProjectCollection(new GUID(
                        instanceId)));
            }
        }
        return projectCollections;
    }

    public IBuildController[] loadBuildControllers() {
        IBuildServer buildServer = tpc.getBuildServer();
        // An empty result is only logged, and the empty array is still returned and cached.
        IBuildController[] buildControllers = buildServer.queryBuildControllers(true);
        if (buildControllers.length == 0) {
            Logger.info("No build controllers found.");
        }
        return buildControllers;
    }

    public String[] loadBuildServerProperties() {
        IBuildServer buildServer = tpc.getBuildServer();
        // Returns the display texts of the BuildServerVersion values as reported by the build
        // server.
        return buildServer.getDisplayTextValues(BuildServerVersion.class);
    }

    public IBuildDefinition createBuildDefinition(String buildName, IBuildController myBuildController, IProcessTemplate myProcessTemplate, String buildDescription, ContinuousIntegrationType type) {
        // Controllers are queried from the server at call time rather than taken from the cached
        // buildControllers field.
        IBuildController[] buildControllers = buildServer.queryBuildControllers();

        // Create a definition and set properties.
        IBuildDefinition buildDefinition = buildServer.createBuildDefinition(projectName);
        buildDefinition.setName(buildName);
        buildDefinition.setDescription(buildDescription);
        buildDefinition.setContinuousIntegrationType(type);
        buildDefinition.setDefaultDropLocation("");
        buildDefinition.setEnabled(true);

        // Use the given controller if the server knows it.
        if (buildControllers.length == 0) {
            Logger.info("No build controller found");
        } else {
            // getIfContains returns the server's own controller object that is identical to or
            // equals the argument. A null argument can match only a null element.
            IBuildController buildController = getIfContains(buildControllers, myBuildController);
            if (buildController != null) {
                buildDefinition.setBuildController(buildController);
            } else {
                Logger.error("No build definition created: The specified build controller was not found.");
            }
        }

        // Use the given process template.
        if (myProcessTemplate != null) {
            // The process template is set only when one is supplied.
            buildDefinition.setProcess(myProcessTemplate);
        } else {
            Logger.error("No build definition created: The process template was null.");
        }
        // save sends the definition to the server, after which its full path is logged.
        buildDefinition.save();
        Logger.info("Created build definition " + buildDefinition.getFullPath());
        return buildDefinition;
    }


    /**
     * For every work item type, this starts with six fixed properties in which only uri is an
     * identifier and all are marked computed. It then adds one property per field whose type
     * getSupportedType can map. For example, a type with 20 fields, 3 of them of unmapped types,
     * ends with 6 + 17 = 23 properties.
     */
    public List<ResourceTypeJava> loadResourceTypeJava() {
        List<ResourceTypeJava> myResourceTypes = new ArrayList<ResourceTypeJava>();
        for (WorkItemType myType : getTypes()) {
            List<PropertyDefJava> myProperties = new ArrayList<PropertyDefJava>();
            myProperties.add(new PropertyDefJava("uri", PropType.STRING(), true, true, "URI", new ArrayList<EnumValueDefJava>()));
            myProperties.add(new PropertyDefJava("type", PropType.ENUM(), false, true, "Work Item Type", new ArrayList<EnumValueDefJava>()));
            myProperties.add(new PropertyDefJava("projectName", PropType.PROJECT_NAME(), false, true, "Team Project", new ArrayList<EnumValueDefJava>()));
            myProperties.add(new PropertyDefJava("attachments", PropType.ATTACHMENTS(), false, true, "Attachments", new ArrayList<EnumValueDefJava>()));
            myProperties.add(new PropertyDefJava("_atest", PropType.STRING(), false, true, "_atest", new ArrayList<EnumValueDefJava>()));
            myProperties.add(new PropertyDefJava("PersonID", PropType.STRING(), false, true, "PersonID", new ArrayList<EnumValueDefJava>()));

            for (FieldDefinition field : myType.getFieldDefinitions()) {
                ArrayList<EnumValueDefJava> myEnums = new ArrayList<EnumValueDefJava>();
                // Each allowed value becomes an enum value whose key and label are the same
                // string.
                for (String allowedValue : field.getAllowedValues()) {
                    myEnums.add(new EnumValueDefJava(allowedValue, allowedValue));
                }

                String supportedType = getSupportedType(field, !myEnums.isEmpty());
                if (supportedType != null) {
                    // The field's reference name becomes the property key and its display name the
                    // full name. The computed flag is copied from the field.
                    myProperties.add(new PropertyDefJava(field.getReferenceName(), supportedType, false, field.isComputed(), field.getName(), myEnums));
                }
            }
            myResourceTypes.add(new ResourceTypeJava(myType.getName(), myProperties));
        }
        return myResourceTypes;
    }

    public WorkItemTypeCollection getTypes() {
        return project.getWorkItemTypes();
    }

    /**
     * Keeps only forward link ends. Each enum value pairs the link type's reference name with the
     * forward end's name.
     */
    public ArrayList<EnumValueDefJava> getLinkRoles() {
        ArrayList<EnumValueDefJava> myLinkEnums = new ArrayList<EnumValueDefJava>();
        WorkItemLinkTypeEndCollection endTypes = getLinkTypes();
        for (WorkItemLinkTypeEnd workItemLinkTypeEnd : endTypes) {
            if (workItemLinkTypeEnd.isForwardLink()) {
                myLinkEnums.add(new EnumValueDefJava(workItemLinkTypeEnd.getLinkType().getReferenceName(), workItemLinkTypeEnd.getName()));
            }
        }
        return myLinkEnums;
    }

    /**
     * Looks up a link end by its numeric ID in a freshly fetched collection.
     */
    public WorkItemLinkTypeEnd getLinkType(int id) {
        return getLinkTypes().getByID(id);
    }

    public WorkItemLinkTypeEndCollection getLinkTypes() {
        // Fetched through tpc on every call, unlike the cached linkTypes field.
        return tpc.getWorkItemClient().getLinkTypes().getLinkTypeEnds();
    }

    /**
     * The checks run in order and the first match wins. Because hasValues is checked first, an
     * integer field with allowed values 1, 2 and 3 maps to ENUM rather than NUMBER. STRING, TEXT
     * and ATTACHMENTS are matched by comparing the type's display name with the PropType string,
     * the rest by FieldType constant. A null result makes loadResourceTypeJava skip the field.
     */
    public String getSupportedType(FieldDefinition field, boolean hasValues) {
        String fieldType = field.getFieldType().getDisplayName();
        if (hasValues) {
            return PropType.ENUM();
        } else if (fieldType.equals(PropType.STRING())) {
            return PropType.STRING();
        } else if ((fieldType.equals(PropType.TEXT())) || (field.getFieldType() == FieldType.HTML)) {
            return PropType.TEXT();
        } else if (field.getFieldType() == FieldType.HISTORY) {
            return PropType.COMMENTS();
        } else if (fieldType.equals(PropType.ATTACHMENTS())) {
            return PropType.ATTACHMENTS();
        } else if ((field.getFieldType() == FieldType.INTEGER) || (field.getFieldType() == FieldType.DOUBLE)) {
            return PropType.NUMBER();
        } else if (field.getFieldType() == FieldType.DATETIME) {
            return PropType.TIME();
        }
        // all other field types are not supported
        return null;
    }

    /**
     * A linear scan that matches by identity or equals and returns the array's element rather than
     * the argument. It returns null when nothing matches.
     */
    private static <T> T getIfContains(T[] array, T v) {
        for (T e : array)
            if (e == v || v != null && v.equals(e))
                return e;
        return null;
    }

    public void deleteBuildDefinition(IBuildDefinition buildDefinition) {
        // The server call takes an array, so the single definition is wrapped in a one-element
        // array.
        buildServer.deleteBuildDefinitions(new IBuildDefinition[]{buildDefinition});
        Logger.info("Deleted build definition " + buildDefinition.getFullPath());
    }

    public boolean hasAuthenticated() {
        return tpc.hasAuthenticated();
    }

    public boolean checkProject(String projectName) {
        // Queries the live project list of the collection and returns true when the name is found
        // there.
        return tpc.getWorkItemClient().getProjects().get(projectName) != null;
    }

    public List<ResourceTypeJava> getResourceTypesJava() {
        return myResourceTypeJava;
    }

    public IBuildServer getBuildServer() {
        return buildServer;
    }

    public Project getProject() {
        return project;
    }

    public List<ResourceTypeJava> getResourceTypes() {
        return myResourceTypeJava;
    }

    public List<String> getLinkTypeNames() {
        List<String> linkTypeNames = new ArrayList<String>();
        // Walks indexes 0 to getCount() - 1 of the cached link types, keeping the collection's
        // order.
        for (int i = 0; i < linkTypes.getCount(); i++) {
            linkTypeNames.add(linkTypes.getDisplayName(i));
        }
        return linkTypeNames;
    }

    public String[] getBuildQualities() {
        return buildQualities;
    }

    public List<TFSTeamProjectCollection> getTeamProjectCollections() {
        return teamProjectCollections;
    }

    public CategoryCollection getWorkItemCategories() {
        return workItemCategories;
    }

    public ProjectCollection getWorkItemTeamProjects() {
        return workItemTeamProjects;
    }

    public IBuildController[] getBuildControllers() {
        return buildControllers;
    }

    public String[] getBuildServerProperties() {
        return buildServerProperties;
    }

    public Map<String, FieldDefinitionCollection> getFieldDefinitions() {
        return fieldDefinitions;
    }

    public WorkItemType[] getWorkItemTypes() {
        return workItemTypes;
    }

    public FieldDefinitionCollectionImpl getFields() {
        return fields;
    }
}
