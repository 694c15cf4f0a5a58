// Stand-in for the Kingdee Cosmic platform interface kd.bos.service.upgrade.IUpgradeService (written from this project's calls).
package kd.bos.service.upgrade;

/** An upgrade step the platform's upgrade runner calls before and after running an SQL file. */
public interface IUpgradeService {
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }

    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult r = new UpgradeResult();
        r.setSuccess(true);
        return r;
    }
}
