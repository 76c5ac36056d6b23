/*
 * Backfills the fbredt and fbrledt columns of the workrole history table with the
 * epoch-millisecond values of fbred and fbrled. Only rows whose fbrledt is still 0 are read, and
 * each one is updated by its fvid. The upgrade entry point calls updateTableBredtAndBrledt on a
 * single table. That method streams the query result and sends the updates in batches built from
 * the SQL that updateSql produces.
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
 * @description 岗位角色数据升级
 */
public class WorkroleUpgradeService implements IUpgradeService {
    /**
     * Only the history table on the hbss route is rewritten. The result reports success unless an
     * exception propagates.
     */
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(" update Workrole history data ");
        updateTableBredtAndBrledt("t_hbss_workroleshis_h");
        result.setSuccess(true);
        return result;
    }
    private void updateTableBredtAndBrledt(String hisTableName){
        DBRoute dbRoute = new DBRoute("hbss");
        //历史表
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select fbred,fbrled,fvid from ");
        sqlBuilder.append(hisTableName);
        // Only rows still holding the 0 placeholder are selected, so rows that already have a
        // value are left alone.
        sqlBuilder.append(" where fbrledt=0 ");
        try(DataSet dataSet = HRDBUtil.queryDataSet("workroleUpgradeService", dbRoute,sqlBuilder.toString(),null)){
            // 将 fbrledt 为0的历史记录的 fbredt,fbrledt 更新为 fbred,fbrled 对应的时间戳
            List<Object[]> paramsList = new ArrayList<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Date bred = row.getDate("fbred");
                Date brled = row.getDate("fbrled");
                Long fvid = row.getLong("fvid");
                // A row missing either date or the fvid is skipped and keeps fbrledt = 0.
                if(Objects.isNull(bred) || Objects.isNull(brled) || Objects.isNull(fvid)){
                    continue;
                }
                // getTime gives milliseconds since the epoch; the order matches the placeholders
                // in updateSql: fbredt, fbrledt, then fvid.
                paramsList.add(new Object[] {bred.getTime(), brled.getTime(), fvid});
                //分批更新
                if(paramsList.size() > 5000){
                    HRDBUtil.executeBatch(dbRoute, updateSql(hisTableName), paramsList);
                    paramsList = new ArrayList<>(16);
                }
            }
            //更新剩余数据
            if(!paramsList.isEmpty()){
                HRDBUtil.executeBatch(dbRoute, updateSql(hisTableName), paramsList);
            }
        }
    }

    /**
     * Builds the same update statement on every call; the table name is concatenated, and the
     * values and fvid are bound as parameters.
     */
    private String updateSql(String hisTableName){
        StringBuilder updateSqlBuilder = new StringBuilder();
        updateSqlBuilder.append("update ");
        updateSqlBuilder.append(hisTableName);
        updateSqlBuilder.append(" set fbredt = ?, fbrledt = ?  ");
        updateSqlBuilder.append(" where fvid = ?  ");
        return updateSqlBuilder.toString();
    }
}
