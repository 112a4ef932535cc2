// Stand-in for the host platform's model-specific dev settings (stored serialized; drivers subclass it).
package z9.om.dev;

public class DevModConfig implements java.io.Serializable {
    private DevModConfigType type;

    public DevModConfig(DevModConfigType type) { this.type = type; }

    public DevModConfigType getType() { return type; }
}
