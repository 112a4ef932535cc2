// Stand-in for the host platform's kind of pending sync action.
package z9.drivers.sync;

public enum SyncActionType { INSERT, UPDATE, DELETE }
