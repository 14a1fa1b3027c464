/*
 * Checks structured deposit bills before submission, adding one error for each broken rule and
 * carrying on rather than stopping at the first. getSelector adds the zone, observation and
 * pricing fields that validate reads to the parent's field list. validate walks every bill in
 * turn. It checks the zone rows for their count, boundary prices and rising y values, then the
 * continuous-observation obstacle flags and the observation dates. Last come the fixed-point mark
 * fields and, for break structures, the redeem type.
 */
package kd.tmc.tm.business.validate.structdeposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MarkPriceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 结构性存款提交前校验
 */
public class StructDepositSubmitOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Extends the parent's field list with every zone, observation and pricing field read in
     * validate.
     */
    public List<String> getSelector() {

        List<String> sic = super.getSelector();
        sic.add("zone.seq");
        sic.add("zone.obstacle");
        sic.add("observe.obsdate");
        sic.add("pricey");
        sic.add("pricex");
        sic.add("markprice");
        sic.add("marktime");
        sic.add("markzone");
        sic.add("redeemtype");
        sic.add("structtype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Messages are fetched once per call and reused for every bill and row, so one bill can
        // collect the same message several times, for example once for each observation row with
        // an empty date.
        String zoneSizeError = new TeBizResource().checkStructDepositZoneSizeErr();
        String firstZoneYError = new TeBizResource().checkStructDepositZoneYErr();
        String lastZoneXError = new TeBizResource().checkStructDepositZoneXErr();
        String middleZoneXYError = new TeBizResource().checkStructDepositZoneXYErr();
        String zoneObstacleError = new TeBizResource().checkStructDepositZoneObstacle();
        String obsDateError = new TeBizResource().checkNotNullObsDate();
        String markTimeError = new TeBizResource().checkNotNullMarkTime();
        String markZoneError = new TeBizResource().checkNotNullMarkZone();
        String redeemTypeError = new TeBizResource().checkNotNullRedeemType();

        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            // 结构性存款区间至少需要2条
            DynamicObjectCollection zones = bill.getDynamicObjectCollection("zone");
            if (zones.size() < 2) {
                this.addErrorMessage(data, zoneSizeError);
            }

            // Rows are classed by their seq value compared with the row count. seq 1 is the first
            // row and needs pricey, seq equal to the size is the last row and needs pricex, and
            // any other seq except 0 is a middle row that needs both. With 3 zones, seq 1 checks
            // pricey, seq 3 checks pricex and seq 2 checks both.
            for (int index = 0; index < zones.size(); index++) {
                DynamicObject zone = zones.get(index);
                if (zone.getInt("seq") == 1 && EmptyUtil.isEmpty(zone.getBigDecimal("pricey"))) {
                    this.addErrorMessage(data, firstZoneYError);
                }
                // The seq != 1 test stops a single-row list from also counting as the last row; a
                // single row is already reported by the size check above.
                if (zone.getInt("seq") == zones.size() && zone.getInt("seq") != 1 && EmptyUtil.isEmpty(zone.getBigDecimal("pricex"))) {
                    // 如果结构性存款的区间只有一段，则不校验
                    this.addErrorMessage(data, lastZoneXError);
                }
                if (zone.getInt("seq") != 1 && zone.getInt("seq") != 0 && zone.getInt("seq") != zones.size() && (EmptyUtil.isEmpty(zone.getBigDecimal("pricey")) || EmptyUtil.isEmpty(zone.getBigDecimal("pricex")))) {
                    this.addErrorMessage(data, middleZoneXYError);
                }
                // 相邻的区间的y值后面的应大于前面的
                if (zones.size() > 2  &&  index < zones.size() - 2) {
                    // A row's pricey must be strictly below the next row's, so equal values also
                    // raise the message. The pair check runs only while index < size - 2, so with
                    // 4 zones, rows 0 and 1 are compared with the row after them.
                    DynamicObject nextZone = zones.get(index + 1);
                    if (nextZone.getBigDecimal("pricey").compareTo(zone.getBigDecimal("pricey")) <= 0) {
                        this.addErrorMessage(data, ResManager.loadKDString("第%s行的y值应小于或等于下一行的y值。", "StructDepositSubmitOpValidator_0", "tmc-tm-business", zone.getInt("seq")));
                    }
                }
            }
            String markPrice = bill.getString("markprice");
            // The non-empty test guards the get(0) and get(size - 1) reads. With one zone, both
            // reads return the same row, so that row's flag alone decides.
            if (MarkPriceEnum.ctu_price.getValue().equals(markPrice) && !zones.isEmpty()) {
                // 连续观察上下界标识，必填1条
                boolean firstObs = zones.get(0).getBoolean("obstacle");
                boolean lastObs = zones.get(zones.size() - 1).getBoolean("obstacle");
                if (!firstObs && !lastObs) {
                    this.addErrorMessage(data, zoneObstacleError);
                }
            }
            DynamicObjectCollection observe = bill.getDynamicObjectCollection("observe");
            for (DynamicObject observeRow : observe) {
                if (EmptyUtil.isEmpty(observeRow.getDate("obsdate"))) {
                    this.addErrorMessage(data, obsDateError);
                }
            }
            if (MarkPriceEnum.spec_point.getValue().equals(markPrice)) {
                // A marktime of -1 is treated as not chosen.
                if (-1 == bill.getInt("marktime")) {
                    this.addErrorMessage(data, markTimeError);
                }
                if (EmptyUtil.isEmpty(bill.get("markzone"))) {
                    this.addErrorMessage(data, markZoneError);
                }
            }
            // The redeem type is required only when structtype is break; other structure types
            // skip this check.
            if ("break".equals(bill.getString("structtype")) && EmptyUtil.isEmpty(bill.getString("redeemtype"))) {
                this.addErrorMessage(data, redeemTypeError);
            }
        }
    }

}
