/*
 * A placeholder endpoint that the bus can run without any backing system. Observing returns an
 * empty message, incoming resources are dropped, and the connection and project checks always
 * succeed. Its metadata advertises one resource type, "defect", whose only property is uri. The
 * bus and project can be replaced through the setters after construction.
 */
package bus.endpoints2;

import bus.models.Endpoint;
import bus.models.PropType;
import bus.models.ResMessage;
import bus.modelsjava.PropertyDefJava;
import bus.modelsjava.ResMessageJava;
import bus.modelsjava.ResourceTypeJava;
import bus.run.Bus;
import bus.run.BusInstance;
import bus.run.EndpointRunJavaInt;
import bus.run.ResourceTypeR;

import java.util.ArrayList;
import java.util.List;

public class JavaExampleAdapter implements EndpointRunJavaInt {
    private Bus bus;
    private Endpoint project;

    public JavaExampleAdapter(Bus bus, Endpoint project) {
        this.bus = bus;
        this.project = project;
    }

    /**
     * Replaces the bus passed to the constructor. Nothing in this class reads either field
     * afterwards.
     */
    public void setBusInstance(BusInstance myBusInstance) {
        this.bus = myBusInstance;
    }

    public void setProject(Endpoint project) {
        this.project = project;
    }

    /**
     * The resume flag is ignored. The null lists become empty lists inside ResMessageJava, so
     * callers see zero resources with phase ResMessage.ORIGINAL().
     */
    public ResMessageJava observeResourceTypeJava(ResourceTypeR resourceType, boolean resume) {
        // Example endpoint: nothing ever changes
        return new ResMessageJava(null, null, ResMessage.ORIGINAL(), null);
    }

    public void receiveMessageJava(ResourceTypeR resourceType, String synctype, String id) {
        // Example endpoint: incoming resources are not stored
    }

    public boolean checkEndpointConnectionJava() {
        // Example endpoint: always reachable
        return true;
    }

    public boolean checkProjectJava(String projectName) {
        // Example endpoint: every project exists
        return true;
    }

    public List<ResourceTypeJava> getResourceTypesMetaJava() {
        // Example endpoint: a single "defect" type with only a uri property
        List<ResourceTypeJava> resourceTypes = new ArrayList<ResourceTypeJava>();
        // The positional flags make uri the identifier and leave it not computed (identifier true,
        // computed false). It has no allowed enum values.
        PropertyDefJava propertyDef = new PropertyDefJava("uri", PropType.STRING(), true, false, "Uri", new ArrayList<>());
        ArrayList<PropertyDefJava> properties = new ArrayList<PropertyDefJava>();
        properties.add(propertyDef);
        ResourceTypeJava resourceType = new ResourceTypeJava("defect", properties);
        resourceTypes.add(resourceType);
        return resourceTypes;
    }
}
