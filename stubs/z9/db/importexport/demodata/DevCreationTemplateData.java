// Stand-in for the host platform's base of per-platform dev creation template data.
package z9.db.importexport.demodata;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import z9.om.Account;
import z9.om.Node;
import z9.om.api.DevCreationTemplateParams;
import z9.om.dev.Dev;

public abstract class DevCreationTemplateData {
    protected final Logger logger = LogManager.getLogger(getClass());
    private final String language;
    private final DevCreationTemplateParams devCreationTemplateParams;

    protected DevCreationTemplateData(Long nodeId, String language, DevCreationTemplateParams devCreationTemplateParams) {
        this.language = language;
        this.devCreationTemplateParams = devCreationTemplateParams;
    }

    public String getLanguage() { return language; }
    public DevCreationTemplateParams getDevCreationTemplateParams() { return devCreationTemplateParams; }

    public abstract DevCreationTemplateDataResult generateData(Session session, Node node, Dev parentDev, Account account);
}
