package bus.endpoints2;

import bus.models.PropType;
import bus.modelsjava.PropertyDefJava;
import bus.modelsjava.ResourceTypeJava;

import java.util.ArrayList;
import java.util.List;

/**
 * Fixed responses for an example endpoint: every check succeeds, and the metadata always describes
 * the same single resource type.
 */
public class JavaExampleAdapter {
    public boolean checkEndpointConnection() {
        // Example endpoint: always reachable
        return true;
    }

    public boolean checkProject(String projectName) {
        // Example endpoint: every project exists
        return true;
    }

    public List<ResourceTypeJava> getResourceTypesMetaJava() {
        // Example endpoint: a single "defect" type with only a uri property
        List<ResourceTypeJava> resourceTypes = new ArrayList<ResourceTypeJava>();
        // Arguments in order: name "uri", string type, identifier true, computed false, full name
        // "Uri", and no enum values.
        PropertyDefJava propertyDef = new PropertyDefJava("uri", PropType.STRING(), true, false, "Uri", new ArrayList<>());
        ArrayList<PropertyDefJava> properties = new ArrayList<PropertyDefJava>();
        properties.add(propertyDef);
        ResourceTypeJava resourceType = new ResourceTypeJava("defect", properties);
        resourceTypes.add(resourceType);
        return resourceTypes;
    }
}
