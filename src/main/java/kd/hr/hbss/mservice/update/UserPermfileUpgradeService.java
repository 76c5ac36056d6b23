/*
 * Copies each user's real name from the user table on the "sys" route into the fname column of the
 * permission file table on the "hbss" route. upgradeUserPermfile first reads every permission file
 * row into a map from file id to user id, collecting the distinct user ids as it goes. It then
 * fetches the names of those users in one query and writes them back with batched updates keyed by
 * file id. The upgrade entry point runs this step synchronously before it reports success.
 */
package kd.hr.hbss.mservice.update;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 升级时从系统库的用户表读取用户姓名，回写到权限档案表的 fname 字段
 */
public class UserPermfileUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        result.setLog(" update permfile history data ");
        // Runs before success is set, so an exception thrown here propagates and no result is
        // returned.
        upgradeUserPermfile();
        result.setSuccess(true);
        return result;
    }

    private void upgradeUserPermfile(){
        DBRoute hbssDbRoute = new DBRoute("hbss");
        DBRoute sysDbRoute = new DBRoute("sys");
        String permfileSql = "select fid,fuserid from t_hbss_permfiles ";
        String updateSql = "update t_hbss_permfiles set fname = ? where fid = ? ";
        // Ids are held as strings so they can be joined straight into the IN list of the user
        // query; the set drops duplicate users shared by several files.
        Set<String> userSet = Sets.newHashSetWithExpectedSize(16);
        // Keyed by permission file id, so a repeated fid keeps only the last user id read for it.
        Map<Long,Long> permfileMap = Maps.newLinkedHashMapWithExpectedSize(16);
        try(DataSet dataSet = HRDBUtil.queryDataSet("UserPermfileUpgradeService_permfile", hbssDbRoute,
            permfileSql, null)){
            while(dataSet.hasNext()){
                Row row = dataSet.next();
                Long userId = row.getLong("fuserid");
                Long permfileId = row.getLong("fid");
                userSet.add(userId.toString());
                permfileMap.put(permfileId,userId);
            }
        }
        // With no permission files, the IN list would be empty and the query invalid, so nothing
        // is done.
        if(userSet.size() == 0){
            return;
        }

        String userSql = "select fid,ftruename from t_sec_user where fid in ("+String.join(",",userSet)+") ";
        Map<Long,String> userMap = Maps.newHashMapWithExpectedSize(16);
        try(DataSet dataSet = HRDBUtil.queryDataSet("UserPermfileUpgradeService_user", sysDbRoute,
            userSql, null)){
            while (dataSet.hasNext()){
                Row row = dataSet.next();
                Long userId = row.getLong("fid");
                String userName = row.getString("ftruename");
                // Users whose name is empty get no map entry, so their permission files keep their
                // current fname.
                if( HRStringUtils.isEmpty(userName)){
                    continue;
                }
                userMap.put(userId,userName);
            }
        }

        List<Object[]> paramsList = new ArrayList<>(16);
        for(Map.Entry<Long,Long> permfile:permfileMap.entrySet()){
            String name = userMap.get(permfile.getValue());
            if(HRStringUtils.isEmpty(name)){
                continue;
            }
            paramsList.add(new Object[] {name,permfile.getKey()});
            // Flushes once the list holds 5001 rows, then starts a fresh list; for example, 12000
            // matches run as batches of 5001, 5001 and 1998.
            if(paramsList.size() > 5000){
                HRDBUtil.executeBatch(hbssDbRoute, updateSql, paramsList);
                paramsList = new ArrayList<>(16);
            }
        }
        // Writes the final partial batch left after the loop.
        if(paramsList.size() > 0){
            HRDBUtil.executeBatch(hbssDbRoute, updateSql, paramsList);
        }
    }

}
