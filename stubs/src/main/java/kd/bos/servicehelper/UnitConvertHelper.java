// Stand-in of the host platform: converts quantities between units of a material by the
// conversion rows kept in the store (bd_measureunitconv: material, srcunit, desunit, numerator,
// denominator; a quantity in srcunit times numerator / denominator is the quantity in desunit).
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class UnitConvertHelper {
    private UnitConvertHelper() {
    }

    /** The quantity in srcUnitId converted into destUnitId, or null, said in errMsg, with no conversion. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long destUnitId, Long srcUnitId, long materialId,
        StringBuilder errMsg) {
        QFilter filter = new QFilter("material", "=", materialId).and("srcunit", "=", srcUnitId)
            .and("desunit", "=", destUnitId);
        DynamicObject conv = BusinessDataServiceHelper.loadSingleFromCache("bd_measureunitconv", filter.toArray());
        if (conv == null) {
            errMsg.append("No conversion from unit ").append(srcUnitId).append(" to ").append(destUnitId)
                .append(" for material ").append(materialId).append('.');
            return null;
        }
        return qty.multiply(conv.getBigDecimal("numerator"))
            .divide(conv.getBigDecimal("denominator"), 10, RoundingMode.HALF_UP).stripTrailingZeros();
    }
}
