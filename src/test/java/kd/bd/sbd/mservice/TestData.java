/*
 * Builds DynamicObject test records from alternating name/value arguments and persists them with
 * SaveServiceHelper. obj calls nest as references and rows groups them into entries, so one save
 * call can describe a whole record tree. params builds plain service-parameter maps the same way.
 */
package kd.bd.sbd.mservice;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 测试数据：按名称/值对构建对象（嵌套 DynamicObject 为引用，DynamicObjectCollection 为分录），经 SaveServiceHelper 保存。
 */
public final class TestData {

    private TestData() {
    }

    /**
     * Names are cast to String, so a non-String name throws ClassCastException. An odd argument
     * count throws ArrayIndexOutOfBoundsException.
     */
    public static DynamicObject obj(String entity, Object... nameValues) {
        DynamicObject obj = new DynamicObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    public static DynamicObjectCollection rows(DynamicObject... rows) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        for (DynamicObject row : rows) {
            collection.add(row);
        }
        return collection;
    }

    /**
     * Returns the same object handed to SaveServiceHelper.save.
     */
    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject obj = obj(entity, nameValues);
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj;
    }

    /** 服务参数：名称/值对 */
    public static Map<String, Object> params(Object... nameValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < nameValues.length; i += 2) {
            map.put((String) nameValues[i], nameValues[i + 1]);
        }
        return map;
    }
}
