// Stand-in for the host platform's daemon-wide globals handed to drivers.
package z9.daemon;

import z9.drivers.diagnostics.HealthCheckHandler;
import z9.om.evt.EvtNodeRef;

public class Z9DaemonGlobals {
    private final DaemonConfig daemonConfig;
    private final DriverCoordinator driverCoordinator = new DriverCoordinator();
    private final HealthCheckHandler healthCheckHandler = new HealthCheckHandler();
    private EvtNodeRef evtNodeRef;

    public Z9DaemonGlobals(DaemonConfig daemonConfig) { this.daemonConfig = daemonConfig; }

    public DaemonConfig getDaemonConfig() { return daemonConfig; }
    public DriverCoordinator getDriverCoordinator() { return driverCoordinator; }
    public HealthCheckHandler getHealthCheckHandler() { return healthCheckHandler; }
    public EvtNodeRef getEvtNodeRef() { return evtNodeRef; }
    public void setEvtNodeRef(EvtNodeRef evtNodeRef) { this.evtNodeRef = evtNodeRef; }
}
