// Stand-in for the host platform's kind of sync destination.
package z9.om.sync;

public enum SyncDestinationType { DEV }
