// Stand-in for the host platform's generated holder of mapped property names.
package z9.om;

public final class ObjPropertyAuto {
    public static final class Property {
        private final String propertyName;
        Property(String propertyName) { this.propertyName = propertyName; }
        public String getPropertyName() { return propertyName; }
    }

    public static final class Door {
        public static final Property devPlatform = new Property("devPlatform");
        public static final Property enabled = new Property("enabled");
        public static final Property devMod = new Property("devMod");
    }

    public static final class Controller {
        public static final Property devMod = new Property("devMod");
    }
}
