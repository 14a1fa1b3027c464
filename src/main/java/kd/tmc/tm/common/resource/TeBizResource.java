/*
 * Messages of the trade application's checks, each loaded through ResManager under its own
 * resource id.
 */
package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * The first six methods are static; the ones from getBillNoEmpty down are instance methods, so
 * callers need a TeBizResource object for those.
 */
public class TeBizResource {
    /**
     * Passed as the third argument of every loadKDString call here, so each resource id below is
     * looked up in this one group.
     */
    private static final String SYSTEM_TYPE = "tmc-tm-common";

    public static String CheckExistBizDealBill() {
        return ResManager.loadKDString("该交易单已生成生命周期业务单据，无法取消交易确认。", "TeBizResource_0", SYSTEM_TYPE);
    }

    public static String ComRiskAuditValidator() {
        return ResManager.loadKDString("该交易单联动生成的组合交易单未提交，不允许审核。", "TeBizResource_10", SYSTEM_TYPE);
    }

    public static String SaveCheckExistBizDealBill() {
        return ResManager.loadKDString("该交易单已有未审核的生命周期业务单据，请先处理。", "TeBizResource_20", SYSTEM_TYPE);
    }

    public static String checkBizRecord() {
        return ResManager.loadKDString("源单业务记录不存在或交易单不在存续状态，请检查。", "TeBizResource_21", SYSTEM_TYPE);
    }

    /**
     * The bill number fills the %s of the loaded text, so a translation of TeBizResource_22 must
     * keep its single %s.
     */
    public static String priceRuleNotSet(String billNo) {
        return ResManager.loadKDString("交易单“%s”未设置定价规则。", "TeBizResource_22", SYSTEM_TYPE, billNo);
    }

    public static String tipMustDoOperateOnSurvivalTrade() {
        return ResManager.loadKDString("只能对存续状态的交易单进行该操作。", "TeBizResource_25", SYSTEM_TYPE);
    }

    public String getBillNoEmpty() {
        return ResManager.loadKDString("单据编号不能为空。", "TeBizResource_23", SYSTEM_TYPE);
    }

    /**
     * The caption passed in fills the %s inside the quotes of the message.
     */
    public String checkAmountMaxValue(String field) {
        return ResManager.loadKDString("“%s”超出金额的上下限，请检查。", "TeBizResource_24", SYSTEM_TYPE, field);
    }

    /**
     * This and the next three messages match the zone layout StructDepositHelper reads: at least
     * two rows, the first bounded only above by y, the last only below by x, and each middle row
     * by both.
     */
    public String checkStructDepositZoneSizeErr() {
        return ResManager.loadKDString("结构性存款区间至少需要2行。", "TeBizResource_1", SYSTEM_TYPE);
    }

    public String checkStructDepositZoneYErr() {
        return ResManager.loadKDString("结构性存款区间第一行的y值不能为空。", "TeBizResource_2", SYSTEM_TYPE);
    }

    public String checkStructDepositZoneXErr() {
        return ResManager.loadKDString("结构性存款区间最后一行的x值不能为空。", "TeBizResource_3", SYSTEM_TYPE);
    }

    public String checkStructDepositZoneXYErr() {
        return ResManager.loadKDString("结构性存款区间中间行的x值和y值不能为空。", "TeBizResource_4", SYSTEM_TYPE);
    }

    /**
     * Under continuous observation the first or last zone must carry the obstacle flag, the flag
     * isBreakRateObstacle tests.
     */
    public String checkStructDepositZoneObstacle() {
        return ResManager.loadKDString("连续观察时，区间的第一行或最后一行须标识为障碍。", "TeBizResource_5", SYSTEM_TYPE);
    }

    public String checkNotNullObsDate() {
        return ResManager.loadKDString("观察日不能为空。", "TeBizResource_6", SYSTEM_TYPE);
    }

    public String checkNotNullMarkTime() {
        return ResManager.loadKDString("观察时点不能为空。", "TeBizResource_7", SYSTEM_TYPE);
    }

    public String checkNotNullMarkZone() {
        return ResManager.loadKDString("观察时区不能为空。", "TeBizResource_8", SYSTEM_TYPE);
    }

    public String checkNotNullRedeemType() {
        return ResManager.loadKDString("赎回方式不能为空。", "TeBizResource_9", SYSTEM_TYPE);
    }
}
