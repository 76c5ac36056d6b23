/*
 * Strips the time of day from fstartdate and fbsed in the workrole history table for rows whose
 * forgtypeid is 0. Each qualifying row is read, both dates are truncated to local midnight by
 * format, and the results are written back by fvid in batched updates. format round-trips a date
 * through a "yyyy-MM-dd" string in the JVM's default time zone. If that fails, it falls back to
 * the start of the current day.
 */
package kd.hr.hbss.mservice.update;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;

/**
 * @description 岗位角色数据升级，将startdate,bsed按"yyyy-MM-dd"截断为日期，去掉时分秒
 */

public class WorkroleUpgradeService2 implements IUpgradeService {

    /**
     * Used only to record a parse failure in format.
     */
    private static final Log LOG = LogFactory.getLog(WorkroleUpgradeService2.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(" update Workrole history data for dateformat");
        // Unlike WorkroleUpgradeService, this targets the main history table, not the "_h" table.
        updateTableBredtAndBrledt("t_hbss_workroleshis");
        result.setSuccess(true);
        return result;
    }
    private void updateTableBredtAndBrledt(String hisTableName){
        DBRoute dbRoute = new DBRoute("hbss");
        //历史表
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select fstartdate,fbsed, fvid from ");
        sqlBuilder.append(hisTableName);
        sqlBuilder.append(" where forgtypeid = 0 ");
        try(DataSet dataSet = HRDBUtil.queryDataSet("WorkroleUpgradeService2", dbRoute,sqlBuilder.toString(),null)){
            // 用format方法去掉岗位角色历史表fstartdate,fbsed的时分秒
            List<Object[]> paramsList = new ArrayList<>(16);
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Date startdate = row.getDate("fstartdate");
                Date bsed = row.getDate("fbsed");
                Long fvid = row.getLong("fvid");
                // Rows with a null fvid or either date are skipped, so format never receives null
                // from this loop.
                if(Objects.isNull(fvid) || Objects.isNull(startdate) || Objects.isNull(bsed)){
                    continue;
                }
                // Both dates are truncated before binding; the order matches updateSql:
                // fstartdate, fbsed, fvid.
                paramsList.add(new Object[] { format(startdate), format(bsed), fvid });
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

    private String updateSql(String hisTableName){
        StringBuilder updateSqlBuilder = new StringBuilder();
        updateSqlBuilder.append("update ");
        updateSqlBuilder.append(hisTableName);
        updateSqlBuilder.append(" set fstartdate = ?, fbsed = ?  ");
        updateSqlBuilder.append(" where fvid = ?  ");
        return updateSqlBuilder.toString();
    }

    /**
     * Formatting to "yyyy-MM-dd" and parsing back drops hours, minutes and seconds, so a value of
     * 14:30 on some day becomes 00:00 on that same day in the default zone.
     */
    private Date format(Date date) {
        if(date != null) {
            // A new formatter is created per call, so no SimpleDateFormat instance is shared
            // between calls.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return format.parse(format.format(date));
            } catch (ParseException e) {
                LOG.error(e);
            }
        }
        // Reached for a null input or a parse failure; the caller then gets today's midnight
        // instead of a value derived from the row.
        return getNowOneDate();
    }

    private Date getNowOneDate(){
        // Midnight of the current day in the system default zone, the same zone SimpleDateFormat
        // uses in format.
        ZonedDateTime zonedDateTime = LocalDate.now().atStartOfDay(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }

}
