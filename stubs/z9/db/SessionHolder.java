// Stand-in for the host platform's holder of the session a dev action or policy runs in.
package z9.db;

import org.hibernate.Session;

public class SessionHolder {
    private final Session session;

    public SessionHolder(Session session) { this.session = session; }

    public Session getSession() { return session; }
}
