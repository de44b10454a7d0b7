package kd.bd.sbd.vector.helper.config.databuilder;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 向量化数据构建器。
 * <p>由向量化配置的 databuilder 指定实现类，用于替代默认的业务数据查询。</p>
 */
public interface DataBuilder {

    /**
     * 按业务ID构建数据行，行的 id 需与传入的业务ID一致
     *
     * @param ids 业务ID列表
     * @return 数据行集合
     */
    DynamicObjectCollection buildByIds(List<String> ids);

    /**
     * 构建上次同步时间之后变更的数据行
     *
     * @param lastSyncTime 上次同步时间
     * @param pageSize     最多返回条数
     * @return 数据行集合
     */
    DynamicObjectCollection buildIncrement(Date lastSyncTime, int pageSize);
}
