package kd.scmc.pm.mservice.api;

import java.util.Map;

/**
 * 变更单BOS对外接口
 *
 */
public interface OmWxPurOrderBillService {

    /**
     * 更新委外变更单确认状态，返回的fail为空则更新成功
     */
    Map<String, String> updateWxPurOrderBillConfirmStatus(Map<String, Object> param);
}
