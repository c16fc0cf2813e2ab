package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Comparator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * A changed bill keeps its state from before the change as a snapshot under "<entity>_his",
 * linked back to it by "sourcebillid".
 */
public class BillChangeHistoryHelper {

    /**
     * Returns the bill's newest snapshot (highest id), or null when it has none, and deletes it.
     */
    public static DynamicObject genDelChangeHistory(long billId, String entityName) {
        String historyName = entityName + "_his";
        DynamicObject historyBill = Arrays.stream(BusinessDataServiceHelper.load(historyName, "*",
                        new QFilter[]{new QFilter("sourcebillid", "=", billId)}))
                .max(Comparator.comparingLong(o -> o.getLong("id"))).orElse(null);
        if (historyBill != null) {
            DeleteServiceHelper.delete(historyName, new QFilter[]{new QFilter("id", "=", historyBill.getPkValue())});
        }
        return historyBill;
    }
}
