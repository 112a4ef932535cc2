// Stand-in for the host platform's kinds of dev expressions.
package z9.om.policy.expression;

public enum DevExpressionType {
    SPECIFIC
}
