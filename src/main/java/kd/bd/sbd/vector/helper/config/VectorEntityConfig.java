/*
 * Loads the bd_vec_config row for an entity name through the cache and copies it into plain
 * fields. Comma lists for operations and group fields are split and trimmed, and each fgentry row
 * becomes a FieldGroup. The data builder is created by reflection only when asked for.
 */
package kd.bd.sbd.vector.helper.config;

import java.util.ArrayList;
import java.util.List;

import kd.bd.sbd.vector.helper.config.databuilder.DataBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 向量化配置模型，对应 bd_vec_config。
 */
public class VectorEntityConfig {

    private static final String ENTITY_VEC_CONFIG = "bd_vec_config";

    /**
     * The fgentry columns have to be in this list for build to read group_key and fields from each
     * entry row.
     */
    private static final String SELECT_FIELDS = "id,entityname,collectionname,batchsize,historytable,"
            + "addoperations,deleteoperations,databuilder,fgentry.group_key,fgentry.fields";

    private long configId;
    private String entityName;
    private String collectionName;
    private int batchSize;
    private String historyTableName;
    private List<String> addOperationList;
    private List<String> deleteOperationList;
    private String dataBuilderClass;
    private List<FieldGroup> fieldGroups;

    private VectorEntityConfig() {
    }

    /**
     * 按实体标识构建向量化配置
     *
     * @param entityName 实体标识
     * @return 配置模型，未配置时返回 null
     */
    public static VectorEntityConfig build(String entityName) {
        // Reads through the cache by entity name; no matching row gives null, which callers treat
        // as "no config" and fall back to the entity name.
        DynamicObject configObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_VEC_CONFIG, SELECT_FIELDS,
                new QFilter("entityname", "=", entityName).toArray());
        if (configObj == null) {
            return null;
        }

        VectorEntityConfig config = new VectorEntityConfig();
        config.configId = configObj.getLong("id");
        config.entityName = configObj.getString("entityname");
        config.collectionName = configObj.getString("collectionname");
        config.batchSize = configObj.getInt("batchsize");
        config.historyTableName = configObj.getString("historytable");
        // "save, submit,,audit" becomes [save, submit, audit]; a blank value gives an empty list.
        config.addOperationList = splitToList(configObj.getString("addoperations"));
        config.deleteOperationList = splitToList(configObj.getString("deleteoperations"));
        config.dataBuilderClass = configObj.getString("databuilder");

        // 每个字段组分录行对应一个字段组
        List<FieldGroup> fieldGroups = new ArrayList<>();
        DynamicObjectCollection fgEntry = configObj.getDynamicObjectCollection("fgentry");
        // Without entry rows fieldGroups is an empty list, not null, so callers can iterate
        // without a null check.
        if (fgEntry != null) {
            for (DynamicObject row : fgEntry) {
                fieldGroups.add(new FieldGroup(row.getString("group_key"), splitToList(row.getString("fields"))));
            }
        }
        config.fieldGroups = fieldGroups;
        return config;
    }

    /**
     * 逗号分隔字符串拆分为去空格的列表，空串返回空列表
     */
    private static List<String> splitToList(String value) {
        List<String> list = new ArrayList<>();
        if (StringUtils.isBlank(value)) {
            return list;
        }
        // Empty items from doubled or trailing commas are dropped after trimming.
        for (String item : value.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                list.add(trimmed);
            }
        }
        return list;
    }

    public long getConfigId() {
        return configId;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getHistoryTableName() {
        return historyTableName;
    }

    public List<FieldGroup> getFieldGroups() {
        return fieldGroups;
    }

    public List<String> getAddOperationList() {
        return addOperationList;
    }

    public List<String> getDeleteOperationList() {
        return deleteOperationList;
    }

    /**
     * 实例化配置的数据构建器
     *
     * @return 数据构建器，未配置时返回 null
     */
    public DataBuilder getDataBuilder() {
        // A blank class name means no builder, so callers use the default data query.
        if (StringUtils.isBlank(dataBuilderClass)) {
            return null;
        }
        try {
            // A new instance is made on every call; the class needs an accessible no-argument
            // constructor, and a class that does not implement DataBuilder fails with an unwrapped
            // ClassCastException.
            return (DataBuilder) Class.forName(dataBuilderClass.trim()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflection failures such as an unknown class or a missing constructor become a
            // KDBizException naming the class.
            throw new KDBizException("create data builder error: " + dataBuilderClass + ", " + e.getMessage());
        }
    }
}
