// Stand-in for the host platform's interface of domain objects that belong to an account.
package z9.om;

public interface AccountLinked {
    Account getAccount();
}
