// Stand-in for the host platform's interface of domain objects with an integer id and a version.
package z9.om;

public interface IntUnique {
    Integer getUnid();
    int getVersion();
}
