/*
 * Holds the definition of one property of a resource type: its key, its data type as a string, its
 * identifier and computed flags, its display name and its allowed enum values. All state is set in
 * the constructor and read through getters.
 */
package bus.modelsjava;

import java.util.ArrayList;

public class PropertyDefJava {
    private String name;
    private String dataType;
    private Boolean identifier;
    private Boolean normalize;
    private Boolean computed;
    private String fullName;
    private ArrayList<EnumValueDefJava> enumValueDefJavas;


    /**
     * The parameters are ordered identifier then computed. Swapping the two booleans at a call
     * site silently changes their meaning. normalize is not a parameter, so getNormalize returns
     * null.
     */
    public PropertyDefJava(String name, String dataType, Boolean identifier, Boolean computed,
                           String fullName, ArrayList<EnumValueDefJava> enumValueDefJavas) {
        this.name = name;
        this.dataType = dataType;
        this.identifier = identifier;
        this.computed = computed;
        this.fullName = fullName;
        // A null enum list is replaced by an empty one, so getEnumValueDefJavas never returns
        // null. A non-null list is stored as given, not copied.
        if (enumValueDefJavas == null){
            this.enumValueDefJavas = new ArrayList<EnumValueDefJava>();
        }
        else {
            this.enumValueDefJavas = enumValueDefJavas;
        }
    }

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }

    public Boolean getIdentifier() {
        return identifier;
    }

    public Boolean getNormalize() {
        return normalize;
    }

    public Boolean getComputed() {
        return computed;
    }

    public String getFullName() {
        return fullName;
    }

    public ArrayList<EnumValueDefJava> getEnumValueDefJavas() {
        return enumValueDefJavas;
    }
}
