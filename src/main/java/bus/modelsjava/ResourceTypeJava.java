/*
 * Names a resource type and lists its property definitions. A null property list becomes an empty
 * list, so getProperties never returns null.
 */
package bus.modelsjava;

import java.util.ArrayList;
import java.util.List;

public class ResourceTypeJava {
    private String name;
    private List<PropertyDefJava> properties;

    public ResourceTypeJava(String name, List<PropertyDefJava> myProperties) {
        this.name = name;
        if (myProperties == null) {
            properties = new ArrayList<PropertyDefJava>();
        } else {
            this.properties = myProperties;
        }
    }

    public String getName() {
        return name;
    }

    public List<PropertyDefJava> getProperties() {
        return properties;
    }
}
