// Stand-in for the host platform's kind of database change.
package z9.db;

public enum DbChangeOp { INSERT, UPDATE, DELETE }
