package bus.modelsjava;

/**
 * One allowed value of a property and its display name.
 */
public class EnumValueDefJava {
    private String value;
    private String name;

    public EnumValueDefJava(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
