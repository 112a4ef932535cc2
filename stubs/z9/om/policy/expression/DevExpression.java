// Stand-in for the host platform's expression naming the devs a policy applies to.
package z9.om.policy.expression;

public class DevExpression {
    private DevExpressionType type;
    private GeneralDevRestriction generalDevRestriction;

    public DevExpression(DevExpressionType type, GeneralDevRestriction r) { this.type = type; this.generalDevRestriction = r; }

    public DevExpressionType getType() { return type; }
    public GeneralDevRestriction getGeneralDevRestriction() { return generalDevRestriction; }

    @Override
    public String toString() { return "DevExpression[" + type + " " + generalDevRestriction + "]"; }
}
