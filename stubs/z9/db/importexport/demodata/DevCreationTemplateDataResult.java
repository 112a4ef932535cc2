// Stand-in for the host platform's result of a dev creation template: the new, unsaved objects.
package z9.db.importexport.demodata;

import java.util.List;

public class DevCreationTemplateDataResult {
    private final List<Object> objects;

    public DevCreationTemplateDataResult(List<Object> objects) { this.objects = objects; }

    public List<Object> getObjects() { return objects; }
}
