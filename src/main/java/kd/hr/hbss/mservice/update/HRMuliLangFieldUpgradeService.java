/*
 * Runs after an upgrade SQL file has executed. It reads a properties resource named after that SQL
 * file and asks GLDataServiceHelper to repair the multilingual field data of each entity listed
 * there, using the default locale. afterExecuteSqlWithResult first works out the resource path and
 * then hands it to commonLanguageFieldUpgrade, which handles the resource one line at a time.
 * Failures are logged rather than thrown, so the result reports success in every case.
 */
package kd.hr.hbss.mservice.update;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.mulilang.GLDataServiceHelper;

public class HRMuliLangFieldUpgradeService implements IUpgradeService {
    private static final Log LOGGER = LogFactory.getLog(HRMuliLangFieldUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result carries warning level, and it is still marked successful when some entities,
        // or all of them, failed and were only logged.
        result.setEl("warning");

        String filePath = getFilePath(sqlFileName);
        result.setLog("文件路径：" + filePath);

        commonLanguageFieldUpgrade(filePath);

        result.setSuccess(true);
        return result;
    }

    private String getFilePath(String sqlFileName) {
        //字符串后缀名替换
        String txtFileName = sqlFileName.replaceAll("sql$", "properties");
        // Only the trailing "sql" is replaced, e.g. "a.sql" resolves to
        // "/resources/mutilupgradefiles/a.properties".
        return "/resources/mutilupgradefiles/" + txtFileName;
    }

    /**
     * 通用多语更新方法
     */
    private void commonLanguageFieldUpgrade(String filePath){
        // If the resource is missing, getResourceAsStream returns null and the InputStreamReader
        // constructor throws; the outer catch logs that and nothing is repaired. The reader
        // decodes with the platform default charset.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(this.getClass().getResourceAsStream(filePath)))) {
            String line = null;
            while ((line = br.readLine()) != null) {
                // Each line reads "entity:field1, field2". A line without ":", such as a blank
                // line, is skipped.
                String[] split = line.split(":");
                if (split.length < 2) {
                    continue;
                }
                // Only the text between the first and second colon is used as the field list. It
                // is split on commas and each part is trimmed, so "e: name , desc" gives the
                // fields [name, desc] for entity "e".
                List<String> list = Arrays.stream(split[1].split(",")).map(String::trim).collect(Collectors.toList());
                try {
                    GLDataServiceHelper.repairData(split[0], list, GLDataServiceHelper.getDefaultLocaleId(), true);
                } catch (Exception e) {
                    LOGGER.error(String.format("错误的实体是：%s", split[0]));
                    LOGGER.error(e);
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }
}
