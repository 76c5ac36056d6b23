// Stand-in for the host platform's upgrade service: what the host runs after an upgrade SQL script.
package kd.bos.service.upgrade;

public interface IUpgradeService {

    UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
