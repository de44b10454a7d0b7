/*
 * Reads auxiliary property definitions and values for materials and bill lines, and resolves the
 * ids of auxiliary data. Each of the four public methods is independent and runs its own queries.
 * They share two conventions. Value type "1" means the value is a record of the entity named in
 * valuesource. Value type "2" means the value is an assistant data detail record
 * (bos_assistantdata_detail). Lookups with no result give an empty list, an empty map or 0L rather
 * than an exception.
 */
package kd.bd.sbd.mservice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.sbd.mservice.api.IMaterialAuxPropertyService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 物料辅助属性
 */
public class MaterialAuxPropertyServiceImpl implements IMaterialAuxPropertyService {

    @Override
    public List<Map<String, Object>> getAuxPropertyByMaterialId(Long materialId) {
        // Only the aux property entry field is loaded. A missing material gives an empty mutable
        // list.
        DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId,"bd_material", "auxptyentry.auxpty");
        if (material == null) {
            return new ArrayList<>();
        }
        DynamicObjectCollection auxPtyEntry = material.getDynamicObjectCollection("auxptyentry");
        if (auxPtyEntry == null || auxPtyEntry.size() == 0) {

            return new ArrayList<>();
        }

        // Each entry contributes its property id, and the ids then go into one batch query against
        // bd_auxproperty.
        List<Object> auxPtyIdList = new ArrayList<>();
        for(DynamicObject auxPty : auxPtyEntry){
            auxPtyIdList.add(auxPty.getLong("auxpty.id"));
        }
        QFilter idFilter = new QFilter("id", "in", auxPtyIdList);
        // Only value types 1 and 2 are kept. Properties of any other type are dropped, so the
        // result can be shorter than the material's entry list.
        QFilter valueTypeFilter = new QFilter("valuetype","in", Arrays.asList("1","2"));
        DynamicObjectCollection auxPropertyList = QueryServiceHelper.query("bd_auxproperty",
                "id,number,name,valuetype,valuesource,assistanttype",
                new QFilter[]{idFilter,valueTypeFilter});
        List<Map<String, Object>> auxMapList = new ArrayList<>();
        for (DynamicObject auxPty : auxPropertyList){
            Map<String, Object> auxMap = new HashMap<>(8);
            auxMap.put("id",auxPty.getLong("id"));
            auxMap.put("number", auxPty.getString("number"));
            auxMap.put("name", auxPty.getString("name"));
            //1基础资料类型
            String valueType = auxPty.getString("valuetype");
            auxMap.put("valuetype", valueType);
            // For type 2 the assistanttype field is stored under the same valuesource key, so
            // callers read one key whatever the type.
            if ("1".equals(valueType)) {
                auxMap.put("valuesource", auxPty.getString("valuesource"));
            }else if ("2".equals(valueType)) {
                auxMap.put("valuesource", auxPty.getString("assistanttype"));

            }
            auxMapList.add(auxMap);
        }
        return auxMapList;
    }

    @Override
    public List<Map<String, Object>> getAuxptyValueByAuxId(Long materialId, Long auxId){
        // Values are looked up for this exact material and property pair. Disabled values are
        // included, and their isenable flag is passed through.
        QFilter materialQ = new QFilter("material","=",materialId);
        QFilter auxptyQ = new QFilter("auxpty","=",auxId);
        // 物料辅助属性取值
        DynamicObjectCollection auxValueList = QueryServiceHelper.query("bd_auxptyvalue",
                "entryentity.auxptyvalueid auxptyvalueid,entryentity.apvaluenum apvaluenum,entryentity.apvaluenames apvaluenames,entryentity.isenable isenable",
                new QFilter[]{materialQ,auxptyQ});
        List<Map<String, Object>> auxValueMapList = new ArrayList<>();
        // With no values, the method returns before the property's value type is read.
        if (auxValueList==null || auxValueList.size()==0) {
            return auxValueMapList;
        }
        //辅助属性 类型
        DynamicObject auxPro = QueryServiceHelper.queryOne("bd_auxproperty", "valuetype",
                new QFilter[]{new QFilter("id", "=", auxId)});
        // 辅助资料明细
        Map<Object, DynamicObject> assistantDataDetailMap = new HashMap<>(16);
        // Only type 2 values refer to assistant data detail records. Their ids are loaded in one
        // query and indexed by id for the loop below.
        if ("2".equals(auxPro.getString("valuetype"))){
            List<Long> assistantTypeIdList=new ArrayList<>();
            for (DynamicObject entry : auxValueList) {
                assistantTypeIdList.add(entry.getLong("auxptyvalueid"));
            }
            DynamicObjectCollection assistantDataDetails = QueryServiceHelper.query("bos_assistantdata_detail",
                    "id,number,name,createorg,group.number,group.fbizcloudid",
                    new QFilter[]{new QFilter("id","in",assistantTypeIdList)});
            for (DynamicObject assistantDataDetail : assistantDataDetails) {
                assistantDataDetailMap.put(assistantDataDetail.getLong("id"), assistantDataDetail);
            }
        }
        for (DynamicObject entry : auxValueList) {
            Map<String, Object> auxValueMap=new HashMap<>(8);
            Long auxptyValueId =entry.getLong("auxptyvalueid");
            auxValueMap.put("id",auxptyValueId);
            auxValueMap.put("number",entry.getString("apvaluenum"));
            auxValueMap.put("name",entry.getString("apvaluenames"));
            auxValueMap.put("isenable",entry.getString("isenable"));
            // The lookup uses a boxed Long, which equals the keys stored from getLong("id") when
            // the values match.
            DynamicObject assistantData = assistantDataDetailMap.get(auxptyValueId);
            // The organisation and group keys are added only for type 2 values whose detail record
            // was found. Other values carry just id, number, name and isenable.
            if ("2".equals(auxPro.getString("valuetype")) && assistantData != null){
                auxValueMap.put("createorg",assistantData.getLong("createorg"));
                auxValueMap.put("groupnumber",assistantData.getString("group.number"));
                auxValueMap.put("groupfbizcloudid",assistantData.getString("group.fbizcloudid"));
            }
            auxValueMapList.add(auxValueMap);
        }
        return auxValueMapList;
    }


    @Override
    public Map<Long, List<Map<String, Object>>> getAuxPtyByBillAuxId(List<Long> billAuxIdList){
        // hg is the bill's auxiliary id. Every row sharing an hg is one property/value pair of
        // that bill line.
        QFilter billAuxQ = new QFilter("hg", "in", billAuxIdList);
        // 单据 辅助属性
        DynamicObjectCollection billAuxDdList = QueryServiceHelper.query("bd_flexauxprop_bd",
                "hg,auxproptype,auxpropval",
                new QFilter[]{billAuxQ});
        Map<Long, List<Map<String, Object>>> billAuxListMap = new HashMap<>(16);
        // No rows gives an empty mutable map, and no other entity is queried.
        if (billAuxDdList==null || billAuxDdList.size()==0) {
            return billAuxListMap;
        }
        //auxproptype 关联的辅助属性关联的值
        Map<String, Set<Long>> auxPropTypeValueMap = new HashMap<>(8);
        // Groups value ids by the auxproptype field name. For example, rows (hg 1, "f1", 10) and
        // (hg 2, "f1", 11) give {"f1": {10, 11}}. The put stores a set that was newly created.
        for (DynamicObject billAuxDd : billAuxDdList) {
            Set<Long> auxPropValueSet = auxPropTypeValueMap.get(billAuxDd.getString("auxproptype"));
            if (auxPropValueSet==null) {
                auxPropValueSet=new HashSet<>(16);
            }
            auxPropValueSet.add(billAuxDd.getLong("auxpropval"));
            auxPropTypeValueMap.put(billAuxDd.getString("auxproptype"), auxPropValueSet);
        }
        //辅助属性
        QFilter flexFieldFilter = new QFilter("flexfield", "in", auxPropTypeValueMap.keySet());
        // Properties are found by their flexfield, which holds the same field name as auxproptype
        // in the bill rows.
        DynamicObjectCollection auxPropertyList = QueryServiceHelper.query("bd_auxproperty" ,
                "id,number,name,valuetype,valuesource,assistanttype,flexfield",
                new QFilter[]{flexFieldFilter});
        // Maps each target entity to the ids to load. When several flexfields point at one entity,
        // their ids are merged so that entity is queried only once. Properties of other value
        // types add nothing.
        Map<String, Set<Long>> valueSourceIdSetMap = new HashMap<>(16);
        for (DynamicObject auxPty:auxPropertyList){
            if ("1".equals(auxPty.getString("valuetype"))){
                Set<Long> valueSourceIdSetValue = valueSourceIdSetMap.get(auxPty.getString("valuesource"));
                if (valueSourceIdSetValue==null) {
                    valueSourceIdSetValue=new HashSet<>(16);
                }
                valueSourceIdSetValue.addAll(auxPropTypeValueMap.get(auxPty.getString("flexfield")));
                valueSourceIdSetMap.put(auxPty.getString("valuesource"), valueSourceIdSetValue);
            }else if ("2".equals(auxPty.getString("valuetype"))) {
                Set<Long> valueSourceIdSetValue = valueSourceIdSetMap.get("bos_assistantdata_detail");
                if (valueSourceIdSetValue==null) {
                    valueSourceIdSetValue=new HashSet<>(16);
                }
                valueSourceIdSetValue.addAll(auxPropTypeValueMap.get(auxPty.getString("flexfield")));
                valueSourceIdSetMap.put("bos_assistantdata_detail", valueSourceIdSetValue);
            }
        }
        // 基础资料
        Map<String, Object> baseDataMap = new HashMap<>(16);
        for (Map.Entry<String, Set<Long>> valueSourceId : valueSourceIdSetMap.entrySet()) {
            //循环遍历基础资料ID
            Set<Long> idList = valueSourceId.getValue();
            String entity = valueSourceId.getKey();
            // The cast requires each target entity to be a basedata entity. Number and name field
            // names differ by entity, so they are read from metadata.
            BasedataEntityType mainEntityType = (BasedataEntityType) EntityMetadataCache.getDataEntityType(entity);
            String numberProperty = mainEntityType.getNumberProperty();
            String nameProperty = mainEntityType.getNameProperty();
            QFilter valueSourceIdFilter = new QFilter("id", "in", idList);
            DynamicObjectCollection baseDataCollection = QueryServiceHelper.query(entity,
                    "id," + numberProperty + "," + nameProperty,
                    new QFilter[]{valueSourceIdFilter});
            for (DynamicObject baseData : baseDataCollection) {
                // The keys join the prefix, entity and id. For example, number + "bd_material" +
                // 100 gives "numberbd_material100", which the output step rebuilds the same way.
                baseDataMap.put("number" + entity + baseData.getLong("id"), baseData.getString(numberProperty));
                baseDataMap.put("name" + entity + baseData.getLong("id"), baseData.getString(nameProperty));
            }
        }
        //汇总输出
        for (Long billAuxId : billAuxIdList) {
            for (DynamicObject billAuxDd : billAuxDdList) {
                Long hg = billAuxDd.getLong("hg");
                if (!(hg.equals(billAuxId))) {
                    continue;
                }
                Long auxPropVal = billAuxDd.getLong("auxpropval");
                String auxPropType = billAuxDd.getString("auxproptype");
                List<Map<String, Object>> auxValueMapList = billAuxListMap.get(billAuxId);
                if (auxValueMapList==null) {
                    auxValueMapList=new ArrayList<>();
                }
                // One row produces a map for each property whose flexfield equals its auxproptype.
                for (DynamicObject auxPty : auxPropertyList) {
                    if (auxPty.getString("flexfield").equals(auxPropType)) {
                        Map<String, Object> auxValueMap=new HashMap<>(16);
                        auxValueMap.put("auxId",auxPty.getLong("id"));
                        auxValueMap.put("valuetype",auxPty.getString("valuetype"));
                        if ("1".equals(auxPty.getString("valuetype"))){
                            auxValueMap.put("valueentity",auxPty.getString("valuesource"));
                        }else if ("2".equals(auxPty.getString("valuetype"))){
                            auxValueMap.put("valueentity","bos_assistantdata_detail");
                        }
                        auxValueMap.put("auxnumber",auxPty.getString("number"));
                        auxValueMap.put("auxname",auxPty.getString("name"));
                        auxValueMap.put("basedataid",auxPropVal);
                        // The key is rebuilt from valueentity, which is set only for types 1 and
                        // 2.
                        auxValueMap.put("basedatanumber",baseDataMap.get("number"+auxValueMap.get("valueentity") +auxPropVal));
                        auxValueMap.put("basedataname",baseDataMap.get("name" + auxValueMap.get("valueentity") +auxPropVal));
                        auxValueMapList.add(auxValueMap);
                    }
                }
                // The id is mapped even when no property matched, in which case its list is empty.
                billAuxListMap.put(billAuxId, auxValueMapList);
            }
        }
        return billAuxListMap;
    }

    @Override
    public Long getAuxPtyDataId(String entityType,Map<String, Object> params){
        // 0L means not found. A number and a creating organisation are required for both entity
        // types.
        if (params.get("number")==null || params.get("createorg")==null) {
            return 0L;
        }
        QFilter numberQ = new QFilter("number", "=", params.get("number"));
        QFilter createOrgQ = new QFilter("createorg", "=", params.get("createorg"));
        // Aux properties are identified by number and creating organisation only.
        if ("bd_auxproperty".equals(entityType)){
            DynamicObject auxPty = QueryServiceHelper.queryOne(entityType,
                    "id",
                    new QFilter[]{numberQ,createOrgQ});
            if (auxPty ==null) {
                return 0L;
            }
            return auxPty.getLong("id");
        }else if ("bos_assistantdata_detail".equals(entityType)) {
            // Assistant data numbers are resolved within a group, so the group number and its
            // fbizcloudid are both required.
            if (params.get("groupnumber")==null || params.get("groupfbizcloudid")==null ) {
                return 0L;
            }
            QFilter groupNumberQ = new QFilter("number", "=", params.get("groupnumber"));
            QFilter groupFbizCloudidQ = new QFilter("fbizcloudid", "=", params.get("groupfbizcloudid"));
            // The group is resolved first. Its id then narrows the detail lookup together with
            // number and creating organisation.
            DynamicObject assistantGroup = QueryServiceHelper.queryOne("bos_assistantdatagroup",
                    "id",
                    new QFilter[]{groupNumberQ,groupFbizCloudidQ});
            if (assistantGroup==null) {
                return 0L;
            }
            QFilter groupQ = new QFilter("group","=",assistantGroup.getLong("id"));
            DynamicObject assistantData = QueryServiceHelper.queryOne(entityType,
                    "id",
                    new QFilter[]{numberQ,groupQ,createOrgQ});
            if (assistantData!=null) {
                return assistantData.getLong("id");
            }
        }
        // Reached for any other entity type, or when no detail record matches.
        return 0L;
    }



}
