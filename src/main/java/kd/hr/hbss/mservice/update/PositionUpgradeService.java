/*
 * Fills the numeric fbredt and fbrledt columns of the position history table from its date columns
 * fbred and fbrled, storing each as epoch milliseconds. Only rows whose fbrledt is still 0 are
 * selected, and the updates run in batches while the query is being read.
 * afterExecuteSqlWithResult runs this once for t_haos_positionhis and reports success with warning
 * level.
 */
package kd.hr.hbss.mservice.update;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * 更新his表中bredt、brledt字段
 *
 */
public class PositionUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(" update Position history data ");

        // No exception is caught here, so a failed query or update propagates to the caller
        // instead of returning a result.
        updateTableBredtAndBrledt("t_haos_positionhis");

        result.setSuccess(true);
        return result;
    }

    private void updateTableBredtAndBrledt(String hisTableName) {
        // The query and the updates both use the "haos" route.
        DBRoute dbRoute = new DBRoute("haos");
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select fbred,fbrled,fvid from ").append(hisTableName).append(" where fbrledt=0 ");
        try (DataSet dataSet =HRDBUtil.queryDataSet("positionUpgradeService", dbRoute, sqlBuilder.toString(), null)) {
            List<Object[]> paramsList = new ArrayList<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Date bred = row.getDate("fbred");
                Date brled = row.getDate("fbrled");
                Long fvid  = row.getLong("fvid");
                // A row with a null date or a null vid is skipped, so its fbrledt stays 0 and it
                // is selected again on a later run.
                if (Objects.isNull(bred) || Objects.isNull(brled) || Objects.isNull(fvid)) {
                    continue;
                }
                // getTime gives milliseconds since the epoch; the value order matches "set fbredt
                // = ?, fbrledt = ? where fvid = ?".
                paramsList.add(new Object[]{bred.getTime(), brled.getTime(), fvid});
                // A batch is sent once the list holds more than 5000 rows, so each full batch has
                // 5001 rows. With 12000 usable rows that gives 5001, then 5001, then 1998 sent
                // after the loop.
                if (paramsList.size() > 5000) {
                    HRDBUtil.executeBatch(dbRoute, updateSql(hisTableName), paramsList);
                    paramsList = new ArrayList<>(16);
                }
            }
            if (!paramsList.isEmpty()) {
                HRDBUtil.executeBatch(dbRoute, updateSql(hisTableName), paramsList);
            }
        }

    }

    private String updateSql(String hisTableName) {
        StringBuilder updateSqlBuilder = new StringBuilder();
        updateSqlBuilder.append("update ").append(hisTableName);
        updateSqlBuilder.append(" set fbredt = ?, fbrledt = ?  ");
        updateSqlBuilder.append(" where fvid = ?  ");
        return updateSqlBuilder.toString();
    }
}
