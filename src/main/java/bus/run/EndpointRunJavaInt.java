/*
 * The contract a Java endpoint fulfils for the bus. It receives its bus instance and project,
 * reports changes per resource type as a ResMessageJava, accepts resources sent to it and
 * describes its resource types.
 */
package bus.run;

import bus.models.Endpoint;
import bus.modelsjava.ResMessageJava;
import bus.modelsjava.ResourceTypeJava;

import java.util.List;

public interface EndpointRunJavaInt {
    public void setBusInstance(BusInstance myBusInstance);

    public void setProject(Endpoint project);

    public ResMessageJava observeResourceTypeJava(ResourceTypeR resourceType, boolean resume);

    public void receiveMessageJava(ResourceTypeR resourceType, String synctype, String id);

    public boolean checkEndpointConnectionJava();

    public boolean checkProjectJava(String project);

    public List<ResourceTypeJava> getResourceTypesMetaJava();

}
