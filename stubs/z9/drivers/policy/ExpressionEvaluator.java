// Stand-in for the host platform's evaluator of the dev expressions of policies.
package z9.drivers.policy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import org.hibernate.Session;
import z9.db.SessionHolder;
import z9.om.dev.Dev;
import z9.om.policy.expression.DevExpression;
import z9.om.policy.expression.DevExpressionType;
import z9.om.policy.expression.GeneralDevRestriction;

public final class ExpressionEvaluator {
    private ExpressionEvaluator() {}

    // The devs the restriction names that exist.
    public static Collection<Dev> getDevs(GeneralDevRestriction restriction, SessionHolder sessionHolder) {
        return load(restriction == null ? List.of() : restriction.getDevUnids(), sessionHolder.getSession());
    }

    // A SPECIFIC expression names its devs; otherwise (or without an expression) the context's devs apply.
    public static Collection<Dev> getDevs(PolicyActionContext context, DevExpression expression, SessionHolder sessionHolder) {
        if (expression != null && expression.getType() == DevExpressionType.SPECIFIC)
            return getDevs(expression.getGeneralDevRestriction(), sessionHolder);
        return load(context == null ? List.of() : context.getDevUnids(), sessionHolder.getSession());
    }

    private static Collection<Dev> load(Collection<Integer> unids, Session session) {
        List<Dev> devs = new ArrayList<>();
        for (Integer unid : unids) {
            Dev dev = session.get(Dev.class, unid);
            if (dev != null) devs.add(dev);
        }
        return devs;
    }
}
