/*
 * Migrates administrative organisation versions and position versions into target history tables
 * (the main history table plus its _h and _l tables), all inside one transaction, and then sets
 * feventid on each target main table. For each source, a query selects the versions that have a
 * zh_CN name and whose fid is not yet in the target history table, newest first. insertChangeData
 * groups those rows by the fids found in the source main table, and compareByRowList drops
 * versions whose name and number match the next older one. The surviving rows are then
 * batch-inserted into the history, _h and _l tables. Any exception marks the transaction for
 * rollback and is rethrown.
 */
package kd.hr.hbss.mservice.update;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

public class OrgTeamUpgradeService implements IUpgradeService {

    /**
     * Every query and batch statement in this class runs on this single "hr" route.
     */
    private DBRoute dbRoute = new DBRoute("hr");

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Both migrations run under this one handle, so a failure in the position step also marks
        // the organisation step's work for rollback.
        TXHandle txHandle = TX.required();
        try {
            //行政组织迁移
            upgradeAdminOrgToOrgTeam();
            //岗位迁移
            upgradePositionToDutyWorkRoles();
            result.setSuccess(true);
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            txHandle.markRollback();
            // The exception is wrapped with the SQL error code and rethrown, so on failure the
            // caller receives an exception instead of the result object.
            throw new KDException(e, BosErrorCode.sQL, String.format("Error:%s", e.getMessage()));
        } finally {
            // The handle is closed on both paths; on failure this happens after markRollback.
            txHandle.close();
        }
    }

    /**
     * 行政组织同步到组织组的主表与子表
     */
    private void upgradeAdminOrgToOrgTeam() {
        StringBuilder sqlBuilder = getAdminOrgSql("t_haos_adminorghis", "t_hbss_orgteamhis");
        // The "ORG" prefix turns each copied number into "ORG_<fnumber>" when the history rows are
        // built.
        upgradeHis("t_haos_adminorghis", "t_haos_adminorg", "t_hbss_orgteamhis", "t_hbss_orgteam",
                "ORG", sqlBuilder);

    }

    /**
     * 岗位同步到岗位责任行
     */
    private void upgradePositionToDutyWorkRoles() {
        StringBuilder sqlBuilder = getPositionSql("t_haos_positionhis", "t_hbss_dutyworkroleshis");
        // Positions use the prefix "POS", for example "POS_<fnumber>".
        upgradeHis("t_haos_positionhis", "t_haos_position", "t_hbss_dutyworkroleshis", "t_hbss_dutyworkroles",
                "POS", sqlBuilder);

    }

    /**
     * The left join keeps versions that have no _h row; their h columns come back null. The inner
     * join on zh_CN drops versions that lack a Chinese name. The not-exists clause skips any fid
     * already present in the target, so a rerun migrates nothing for ids that were done before.
     * The newest-first order is what compareByRowList and the eventid putIfAbsent depend on.
     */
    private StringBuilder getAdminOrgSql(String sourceTableName, String targetTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select t.fvid,t.fid,t.fnumber,l.fname,t.fcreatorid,t.fcreatetime,t.fmodifierid,t.fmodifytime,t.fbsed,t.fbsled,t.fdatastatus,")
                .append("h.fbred,h.fbredt,h.fbrled,h.fbrledt,h.fceid,h.fcedt,h.flmeid,h.flmedt,h.feeid,h.feedt,h.fleeid,h.fleedt,h.fdeid,h.fdedt,h.fldeid,h.fldedt,h.fislastversion,h.fisnewbo from ")
                .append(sourceTableName).append(" t left join ")
                .append(sourceTableName).append("_h h on t.fvid = h.fvid")
                .append(" inner join ").append(sourceTableName).append("_l l on t.fvid = l.fvid ")
                .append("where l.flocaleid = 'zh_CN' and not exists (select o.fid from ")
                .append(targetTableName).append(" o where t.fid=o.fid)").append(" order by t.fmodifytime desc");

        return sqlBuilder;
    }

    /**
     * Unlike the organisation query, the base-change columns here are read from the history table
     * itself, with no _h join.
     */
    private StringBuilder getPositionSql(String sourceTableName, String targetTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select t.fvid,t.fid,t.fnumber,l.fname,t.fcreatorid,t.fcreatetime,t.fmodifierid,t.fmodifytime,t.fbsed,t.fbsled,t.fdatastatus,")
                .append("t.fbred,t.fbredt,t.fbrled,t.fbrledt,t.fceid,t.fcedt,t.flmeid,t.flmedt,t.feeid,t.feedt,t.fleeid,t.fleedt,t.fdeid,t.fdedt,t.fldeid,t.fldedt,t.fislastversion,t.fisnewbo from ")
                .append(sourceTableName)
                .append(" t inner join ").append(sourceTableName).append("_l l on t.fvid = l.fvid ")
                .append("where l.flocaleid = 'zh_CN' and not exists (select o.fid from ")
                .append(targetTableName).append(" o where t.fid=o.fid)").append(" order by t.fmodifytime desc");

        return sqlBuilder;
    }

    /**
     * Sends the rows in slices of 5000; an empty list issues no statement at all.
     */
    private void executeBatch(String sql, List<Object[]> paramList) {
        int threshold = 5000;
        int size = paramList.size();
        if (size == 0) {
            return;
        }
        int fromIndex = 0;
        // With 12000 rows this loop sends [0,5000) and [5000,10000), then stops because 15000 <
        // 12000 is false; the final call sends [10000,12000). With exactly 5000 rows the loop is
        // skipped and one batch of 5000 is sent.
        for (; fromIndex + threshold < size; ) {
            HRDBUtil.executeBatch(dbRoute, sql, paramList.subList(fromIndex, fromIndex + threshold));
            fromIndex += threshold;
        }
        HRDBUtil.executeBatch(dbRoute, sql, paramList.subList(fromIndex, size));
    }


    private List<Map<String, Object>> upgradeHis(String sourceTableName, String sourceMainTableName,
                                                 String targetTableName, String targetMainTableName,
                                                 String numberPrefix, StringBuilder sqlBuilder) {

        /*
         * 1.获取所有ids，用于比对
         * 2.获取当前表的所有数据dataSet
         * 3.进行提数：针对某个id，可能存在多条，需要按照fnumber,fname进行比对
         * 4.进行his的插入
         * 5.进行his_h的插入
         * 6.进行his_l的插入
         */
        List<Map<String, Object>> resultList;
        // Both DataSets are closed as soon as insertChangeData has copied every row into maps, so
        // all later steps work only on that list.
        try (DataSet dataSet = HRDBUtil.queryDataSet("orgTeamUpgradeService", dbRoute, sqlBuilder.toString(), null);
             DataSet sourceDataSet = queryAllSourceTableIds(sourceMainTableName)) {
            resultList = insertChangeData(sourceDataSet, dataSet, targetTableName, sourceTableName, numberPrefix);
        }
        //后续需要变更主表的eventid
        Map<Long, Long> eventIdMap = new HashMap<>();
        List<Object[]> vidList = new ArrayList<>();
        // Besides the parameter rows, this call fills eventIdMap (fid → newest eventid) and
        // vidList (one vid per row), and both are used below.
        List<Object[]> paramsList = setHisParamObj(resultList, eventIdMap, vidList, numberPrefix);
        executeBatch(insertHisTable(targetTableName), paramsList);

        // The _h rows are built from the same list in the same order, so every history row
        // inserted above gets its matching _h row.
        List<Object[]> paramsHisHList = setHisHParamObj(resultList);
        executeBatch(insertHisHTable(targetTableName), paramsHisHList);
        if (!vidList.isEmpty()) {
            // The locale rows are copied straight from the source _l table by vid rather than
            // taken from the maps.
            insertLocaleTable(vidList, dbRoute, targetTableName, sourceTableName);
        }

        // Only fids that received history rows have their main-table eventid changed.
        if (eventIdMap.size() != 0) {
            updateMainTableEvent(eventIdMap, targetMainTableName);
        }



        return resultList;
    }

    /**
     * 变更主表的eventid
     */
    private void updateMainTableEvent(Map<Long, Long> eventIdMap, String targetMainTableName) {
        // Each entry becomes the pair {eventId, fid}, which matches the placeholder order in "set
        // feventid = ? where fid = ?".
        List<Object[]> paramsList = new ArrayList<>(eventIdMap.size());
        for (Map.Entry<Long, Long> entry : eventIdMap.entrySet()) {
            Long id = entry.getKey();
            Long eventId = entry.getValue();
            paramsList.add(new Object[]{eventId, id});
        }

        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("update ").append(targetMainTableName).append(" set feventid = ?").append(" where fid = ?");
        executeBatch(sqlBuilder.toString(), paramsList);


    }

    /**
     * Every candidate row is first held in memory. Then, for each fid of the source main table,
     * the whole list is scanned for rows with that fid, which keeps their newest-first order.
     * Candidate rows whose fid is not in the main table are never returned.
     */
    private List<Map<String, Object>> insertChangeData(DataSet sourceDataSet, DataSet dataSet,
                                                       String targetTableName, String sourceTableName, String numberPrefix) {
        List<Map<String, Object>> resultList = new ArrayList<>(16);
        RowMeta rowMeta = dataSet.getRowMeta();

        List<Map<String, Object>> allIdList = new ArrayList<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            allIdList.add(setFieldMap(row, rowMeta));
        }

        while (sourceDataSet.hasNext()) {
            List<Map<String, Object>> sameIdList = new ArrayList<>();
            Row sourceRow = sourceDataSet.next();
            Long sourceFid = sourceRow.getLong("fid");
            for (Map<String, Object> map : allIdList) {
                Long id = (Long) map.get("fid");
                if (sourceFid.longValue() == id.longValue()) {
                    sameIdList.add(map);
                }
            }
            // No candidate rows means the fid is already in the target, or none of its versions
            // has a zh_CN name.
            if (sameIdList.size() == 0) {
                //说明不存在该行数据
                continue;
            }
            if (sameIdList.size() == 1) {
                //说明只存在一条该行记录
                resultList.add(sameIdList.get(0));
                continue;
            }
            List<Map<String, Object>> changeRowList = compareByRowList(sameIdList);
            resultList.addAll(changeRowList);
        }
        return resultList;
    }

    /**
     * Keys are the field's string form in lower case, so later lookups such as "fid" and "fname"
     * match; the value is read with the unchanged string form.
     */
    private Map<String, Object> setFieldMap(Row row, RowMeta rowMeta) {
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(rowMeta.getFieldCount());
        for (int i = 0; i< rowMeta.getFieldCount(); i++){
            Field field = rowMeta.getField(i);
            fieldMap.put(field.toString().toLowerCase(), row.get(field.toString()));
        }
        return fieldMap;
    }

    /**
     * Compares each row with the next one and keeps it only when the name or the number differs;
     * the last row is always kept. For newest-to-oldest rows A(n1), B(n1), C(n2) with equal
     * numbers, A is dropped, B is kept because it differs from C, and C is kept as the last row,
     * giving [B, C]. Because String.valueOf turns a null into "null", two null names count as
     * equal.
     */
    private List<Map<String, Object>> compareByRowList(List<Map<String, Object>> sameIdList) {
        List<Map<String, Object>> changeRowList = new ArrayList<>();
        for (int i = 0; i < sameIdList.size(); i++) {
            if (i + 1 >= sameIdList.size()) {
                changeRowList.add(sameIdList.get(i));
                break;
            }
            Map<String, Object> firstRow = sameIdList.get(i);
            String firstName = String.valueOf(firstRow.get("fname"));
            String firstNumber = String.valueOf(firstRow.get("fnumber"));
            Map<String, Object> secondRow = sameIdList.get(i + 1);
            String secondName = String.valueOf(secondRow.get("fname"));
            String secondNumber = String.valueOf(secondRow.get("fnumber"));
            if (!HRStringUtils.equals(firstName, secondName) || !HRStringUtils.equals(firstNumber, secondNumber)) {
                changeRowList.add(firstRow);
            }
        }
        return changeRowList;
    }

    /**
     * Builds one insert row per map. Its values follow the column order of insertHisTable, where
     * fbred fills fstartdate, fbrled fills fenddate and flmeid fills feventid.
     */
    private List<Object[]> setHisParamObj(List<Map<String, Object>> changeRowList, Map<Long, Long> eventIdMap, List<Object[]> vidList,
                                          String numberPrefix) {
        List<Object[]> paramsList = new ArrayList<>(16);
        for (Map<String, Object> row : changeRowList) {
            Object vid = row.get("fvid");
            vidList.add(new Object[]{vid});

            Object id = row.get("fid");
            String number = numberPrefix + "_" + row.get("fnumber");
            Object creatorId = row.get("fcreatorid");
            Object createTime = row.get("fcreatetime");
            Object modifierId = row.get("fmodifierid");
            Object modifyTime = row.get("fmodifytime");

            Object bred = row.get("fbred");
            Object brled = row.get("fbrled");
            Object flmeid = row.get("flmeid");
            Object fbsed = row.get("fbsed");
            Object fbsled = row.get("fbsled");
            Object fdatastatus = row.get("fdatastatus");

            // A null fid or flmeid throws here and rolls back the whole upgrade. Rows come newest
            // first, so the first row of a fid gives the main table its latest eventid.
            eventIdMap.putIfAbsent(Long.valueOf(id.toString()), Long.valueOf(flmeid.toString()));

            paramsList.add(new Object[]{vid, id, number, creatorId, createTime, modifierId, modifyTime,
                    bred, brled, flmeid, fbsed, fbsled, fdatastatus
            });
        }
        return paramsList;
    }



    /**
     * Only 13 values are bound; fteamtypeid and forgtypeid are set to the literal 1010 for every
     * inserted row.
     */
    private String insertHisTable(String targetTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into ").append(targetTableName)
                .append(" (fvid,fid,fnumber,fcreatorid,fcreatetime,fmodifierid,fmodifytime," +
                        "fstartdate,fenddate,feventid,fbsed,fbsled,fdatastatus,fteamtypeid,forgtypeid)")
                .append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,1010,1010)");
        return sqlBuilder.toString();
    }

    /**
     * The 19 values follow the column order of insertHisHTable. For organisation versions that had
     * no _h row, every value except fvid is null.
     */
    private List<Object[]> setHisHParamObj(List<Map<String, Object>> changeRowList) {
        List<Object[]> paramsList = new ArrayList<>(16);

        for (Map<String, Object> row : changeRowList) {
            Object fvid = row.get("fvid");

            Object fbred = row.get("fbred");
            Object fbredt = row.get("fbredt");
            Object fbrled = row.get("fbrled");
            Object fbrledt = row.get("fbrledt");
            Object fceid = row.get("fceid");
            Object fcedt = row.get("fcedt");
            Object flmeid = row.get("flmeid");
            Object flmedt = row.get("flmedt");
            Object feeid = row.get("feeid");
            Object feedt = row.get("feedt");
            Object fleeid = row.get("fleeid");
            Object fleedt = row.get("fleedt");
            Object fdeid = row.get("fdeid");
            Object fdedt = row.get("fdedt");
            Object fldeid = row.get("fldeid");
            Object fldedt = row.get("fldedt");
            Object fislastversion = row.get("fislastversion");
            Object fisnewbo = row.get("fisnewbo");

            paramsList.add(new Object[]{fvid, fbred, fbredt, fbrled, fbrledt, fceid, fcedt, flmeid,
                    flmedt, feeid, feedt, fleeid, fleedt, fdeid, fdedt, fldeid, fldedt, fislastversion, fisnewbo});
        }
        return paramsList;
    }

    private String insertHisHTable(String targetTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into ").append(targetTableName).append("_h")
                .append(" (fvid,fbred,fbredt,fbrled,fbrledt,fceid,fcedt,flmeid,flmedt,feeid,feedt,fleeid,fleedt," +
                        "fdeid,fdedt,fldeid,fldedt,fislastversion,fisnewbo) ")
                .append("values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        return sqlBuilder.toString();
    }

    /**
     * For each vid, the insert-select copies every locale row of that version from the source _l
     * table, not only zh_CN, keeping the source fpkid. It runs as one batch without the 5000-row
     * slicing.
     */
    private void insertLocaleTable(List<Object[]> vidList, DBRoute dbRoute, String targetTableName, String sourceTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("insert into ").append(targetTableName).append("_l (fpkid,fvid,flocaleid,fname)")
                .append(" (select fpkid,fvid,flocaleid,fname from ").append(sourceTableName)
                .append("_l where fvid = ? )");
        HRDBUtil.executeBatch(dbRoute, sqlBuilder.toString(), vidList);
    }

    /**
     * Only the fid column of the source main table is returned, and upgradeHis closes the DataSet.
     */
    private DataSet queryAllSourceTableIds(String sourceTableName) {
        StringBuilder sqlBuilder = new StringBuilder();
        sqlBuilder.append("select fid from ").append(sourceTableName);
        return HRDBUtil.queryDataSet("orgTeamUpgradeService", dbRoute, sqlBuilder.toString(), null);

    }
}
