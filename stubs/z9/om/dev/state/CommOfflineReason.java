// Stand-in for the host platform's reasons a dev is offline (the driver only passes null).
package z9.om.dev.state;

public enum CommOfflineReason {
}
