// Stand-in of the host platform: the type of a data object, known by its entity name. Every
// property name is accepted.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicProperty getProperty(String name) {
        return new DynamicProperty(name);
    }
}
