/* Stand-in of the platform (kd.bos): only the members this module calls. */
package kd.bos.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Keeps each rule as a bos_opbizruleset object (entitynumber, ruletype, operations joined by commas). */
public class OpBizRuleSetWriter {

    private static final String ENTITY = "bos_opbizruleset";

    public static void deleteOpBizRuleSet(String entityNumber, String ruleType) {
        DeleteServiceHelper.delete(ENTITY, new QFilter("entitynumber", "=", entityNumber)
                .and(new QFilter("ruletype", "=", ruleType)).toArray());
    }

    public static void saveOpBizRuleSet(String entityNumber, String ruleType, List<String> operationKeys) {
        DynamicObject rule = new DynamicObject(ENTITY);
        rule.set("entitynumber", entityNumber);
        rule.set("ruletype", ruleType);
        rule.set("operations", String.join(",", operationKeys));
        SaveServiceHelper.save(new DynamicObject[]{rule});
    }
}
