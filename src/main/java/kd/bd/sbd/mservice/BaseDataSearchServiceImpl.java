/*
 * Looks up customer material mappings for a list of customer material codes and attaches the sales
 * unit of each mapped material. The public search tries up to three filter tiers in turn: the
 * customer, then the customer group, then the codes alone. It returns the first tier that yields
 * rows. Every tier runs through the same two-step query: customer material entries first, then one
 * batch query for the sales info of all the materials found, merged by material id. The class
 * keeps no state between calls.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.sbd.mservice.api.IBaseDataSearchService;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 基础资料查询服务实现
 */
public class BaseDataSearchServiceImpl implements IBaseDataSearchService {

    private static final Log log = LogFactory.getLog(BaseDataSearchServiceImpl.class);

    private static final String ENTITY_CUSTOMER_MATERIAL = "bd_customermaterial";
    /**
     * Entry-level fields read from bd_customermaterial; doQueryWithSaleUnit reads rows by exactly
     * these names, so a field renamed here must also be renamed there.
     */
    private static final String SELECT_FIELDS = "entryentity.cusmat," +
            "entryentity.cusmatname,entryentity.cusmatmod,entryentity.material.id," +
            "entryentity.material.number," + "entryentity.material.name," +
            "entryentity.material.modelnum";
    private static final String ENTITY_MATERIAL_SAL_INFO = "bd_materialsalinfo";

    @Override
    public List<Map<String, Object>> searchCustomerMaterial(Map<String, Object> parameter) {
        // The map values are cast directly, so customerNumber and customerGroupNumber must be
        // String or absent, and cusMaterialNumberList must be a List of String.
        String customerNumber = (String) parameter.get("customerNumber");
        String customerGroupNumber = (String) parameter.get("customerGroupNumber");
        @SuppressWarnings("unchecked")
        List<String> cusMaterialNumberList = (List<String>) parameter.get("cusMaterialNumberList");

        // A null or empty code list returns the immutable empty list without any query, so callers
        // must not add to the result.
        if (CollectionUtils.isEmpty(cusMaterialNumberList)) {
            return Collections.emptyList();
        }

        // 优先级1：根据客户编码精确查询
        if (StringUtils.isNotEmpty(customerNumber)) {
            List<Map<String, Object>> result = queryByCustomerAndCusMat(customerNumber, cusMaterialNumberList);
            if (!result.isEmpty()) {
                return result; // 查到数据直接返回
            }
        }

        // 优先级2：根据客户分组查询
        if (StringUtils.isNotEmpty(customerGroupNumber)) {
            List<Map<String, Object>> result = queryByCustomerGroupAndCusMat(customerGroupNumber, cusMaterialNumberList);
            if (!result.isEmpty()) {
                return result; // 查到数据直接返回
            }
        }

        // 优先级3：兜底逻辑 - 仅匹配物料编码
        return queryByCusMatNumber(cusMaterialNumberList);
    }

    /**
     * 根据客户编码和物料编码查询(精确匹配)
     */
    private List<Map<String, Object>> queryByCustomerAndCusMat(String customerNumber, List<String> cusMatNumber) {
        // An unknown customer number ends this tier before bd_customermaterial is queried.
        Long customerMasterId = getCustomerMasterIdByNumber(customerNumber);
        if (customerMasterId == null) {
            return Collections.emptyList();
        }

        // This tier matches the customer by master id and, unlike the other two tiers, applies no
        // status filter.
        QFilter customerFilter = new QFilter("customer.fbasedataid.masterid", QCP.equals, customerMasterId);
        QFilter cusMatFilter = new QFilter("entryentity.cusmat", QCP.in, cusMatNumber);
        QFilter enableFilter = new QFilter("entryentity.isenable", QCP.equals, "1");

        return doQueryWithSaleUnit(customerFilter, cusMatFilter, enableFilter);
    }

    /**
     * 根据客户分组编码和物料编码查询(已生效)
     */
    private List<Map<String, Object>> queryByCustomerGroupAndCusMat(String customerGroupNumber, List<String> cusMatNumber) {
        Long customerGroupId = getCustomerGroupIdByNumber(customerGroupNumber);
        if (customerGroupId == null) {
            return Collections.emptyList();
        }

        // The group is matched by its plain id, as returned by getCustomerGroupIdByNumber.
        QFilter groupFilter = new QFilter("customergroup.fbasedataid.id", QCP.equals, customerGroupId);
        QFilter cusMatFilter = new QFilter("entryentity.cusmat", QCP.in, cusMatNumber);
        QFilter enableFilter = new QFilter("entryentity.isenable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C"); // C=已生效

        return doQueryWithSaleUnit(groupFilter, cusMatFilter, enableFilter, statusFilter);
    }

    /**
     * 兜底查询:仅根据客户物料编码查询
     */
    private List<Map<String, Object>> queryByCusMatNumber(List<String> cusMatNumber) {
        QFilter cusMatFilter = new QFilter("entryentity.cusmat", QCP.in, cusMatNumber);
        QFilter enableFilter = new QFilter("entryentity.isenable", QCP.equals, "1");
        QFilter statusFilter = new QFilter("status", QCP.equals, "C"); // C=已生效

        return doQueryWithSaleUnit(cusMatFilter, enableFilter, statusFilter);
    }

    /**
     * 执行查询并补充销售单位信息
     */
    private List<Map<String, Object>> doQueryWithSaleUnit(QFilter... filters) {
        // Both steps fill the same item maps: the first query builds them and collects material
        // ids, and the second adds sales unit keys to them in place.
        List<Map<String, Object>> resultList = new ArrayList<>();
        List<Long> materialIds = new ArrayList<>();

        // 第一次查询: 获取客户物料基本信息
        try (DataSet ds = QueryServiceHelper.queryDataSet("BaseDataSearchServiceImpl_query",
                ENTITY_CUSTOMER_MATERIAL, SELECT_FIELDS, filters, "")) {
            // With no dataset the method returns at once, and no sales info is queried.
            if (ds == null) {
                return Collections.emptyList();
            }

            for (Row row : ds) {
                long materialId = row.getLong("entryentity.material.id");
                // Entries with no material are dropped, so every returned item has a material id
                // that the second query can match.
                if (materialId == 0) {
                    continue;
                }
                Map<String, Object> item = new HashMap<>(8);
                item.put("cusMatNumber", row.getString("entryentity.cusmat"));
                item.put("cusMatName", row.getString("entryentity.cusmatname"));
                item.put("cusMatModel", row.getString("entryentity.cusmatmod"));
                item.put("materialMasterId", materialId);
                item.put("materialNumber", row.getString("entryentity.material.number"));
                item.put("materialName", row.getString("entryentity.material.name"));
                item.put("specification", row.getString("entryentity.material.modelnum"));

                // Several entries can share a material, so the list can hold duplicate ids. The IN
                // filter simply matches each one once.
                materialIds.add(materialId);
                resultList.add(item);
            }
        }

        // 第二次查询:批量获取销售单位信息
        if (!materialIds.isEmpty()) {
            // Items whose material has no enabled sales info keep only the seven fields from the
            // first query.
            Map<Long, Map<String, Object>> salesInfoMap = querySalesUnitByMaterialIds(materialIds);

            // 填充销售单位信息到结果中
            for (Map<String, Object> item : resultList) {
                Long materialId = (Long) item.get("materialMasterId");
                Map<String, Object> salesUnit = salesInfoMap.get(materialId);
                if (salesUnit != null) {
                    item.put("salesUnitId", salesUnit.get("salesUnitId"));
                    item.put("salesUnitName", salesUnit.get("salesUnitName"));
                    item.put("salesUnitNumber", salesUnit.get("salesUnitNumber"));
                    // materialId here is the sales info record's id (read as a string), while
                    // materialMasterId is the entry's material id used for the join.
                    item.put("materialId", salesUnit.get("materialId"));
                }
            }
        }

        return resultList;
    }

    /**
     * 根据物料ID批量查询销售单位信息
     */
    private Map<Long, Map<String, Object>> querySalesUnitByMaterialIds(List<Long> materialIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(materialIds.size());

        // The entries' material ids are compared with the sales info masterid, which makes
        // masterid the join key.
        QFilter masterIdFilter = new QFilter("masterid", QCP.in, materialIds);
        QFilter enableFilter = new QFilter("enable", QCP.equals, "1");

        try (DataSet ds = QueryServiceHelper.queryDataSet("BaseDataSearchServiceImpl_querySalInfo",
                ENTITY_MATERIAL_SAL_INFO, "id,masterid,salesunit.id,salesunit.name,salesunit.number",
                new QFilter[]{masterIdFilter, enableFilter}, "")) {
            if (ds == null) {
                return result;
            }

            for (Row row : ds) {
                // When several enabled sales info rows share a masterid, put overwrites, so the
                // last row read wins. The order is not defined because the sort argument is empty.
                long masterid = row.getLong("masterid");

                Map<String, Object> saleInfo = new HashMap<>(2);
                saleInfo.put("salesUnitId", row.getLong("salesunit.id"));
                saleInfo.put("salesUnitName", row.getString("salesunit.name"));
                saleInfo.put("salesUnitNumber", row.getString("salesunit.number"));
                saleInfo.put("materialId", row.getString("id"));

                // 使用 masterid 作为 key
                result.put(masterid, saleInfo);
            }
        }

        return result;
    }

    private Long getCustomerMasterIdByNumber(String customerNumber) {
        // Matches the exact number and takes only the first row. If no customer has this number,
        // the method returns null.
        QFilter filter = new QFilter("number", QCP.equals, customerNumber);
        try (DataSet ds = QueryServiceHelper.queryDataSet("BaseDataSearchServiceImpl_getCust",
                "bd_customer", "masterid", new QFilter[]{filter}, "")) {
            if (ds == null || !ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            return row.getLong("masterid");
        }
    }

    /**
     * 根据客户分组编码查询客户分组ID
     */
    private Long getCustomerGroupIdByNumber(String customerGroupNumber) {
        // Same pattern as the customer lookup: the first row's id, or null when the number is
        // unknown.
        QFilter filter = new QFilter("number", QCP.equals, customerGroupNumber);
        try (DataSet ds = QueryServiceHelper.queryDataSet("BaseDataSearchServiceImpl_getCustGroup",
                "bd_customergroup", "id", new QFilter[]{filter}, "")) {
            if (ds == null || !ds.hasNext()) {
                return null;
            }
            Row row = ds.next();
            return row.getLong("id");
        }
    }
}
