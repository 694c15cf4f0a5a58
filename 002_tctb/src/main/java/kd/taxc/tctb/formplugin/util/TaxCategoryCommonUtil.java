/*
 * Checks that a tax card's validity range is made up of whole payment periods by testing the start
 * and end months against the period length. When they don't match it shows a numbered-row error on
 * the given view.
 */
package kd.taxc.tctb.formplugin.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 税种卡片公共校验
 */
public class TaxCategoryCommonUtil {

    private static final String SEASON = "season";

    private static final String HALFYEAR = "halfyear";

    private static final String YEAR = "year";

    /**
     * 校验有效期起止与缴纳期限是否匹配：有效期须由完整的缴纳期间组成
     * 按季：起于季初月、止于季末月；按半年：起于1月或7月、止于6月或12月；按年：起于1月、止于12月；
     * 按月、按次等其他期限不限制
     *
     * @param view   当前视图，不匹配时提示
     * @param start  有效期起
     * @param end    有效期止
     * @param period 缴纳期限
     * @param row    行号（从1开始）
     * @return 是否匹配
     */
    public static boolean checkIsDataRangeMatchPeriod(IFormView view, Date start, Date end, String period, int row) {
        // Missing input is not validated and counts as a match.
        if (start == null || end == null || period == null) {
            return true;
        }
        int months;
        if (SEASON.equalsIgnoreCase(period)) {
            months = 3;
        } else if (HALFYEAR.equalsIgnoreCase(period)) {
            months = 6;
        } else if (YEAR.equalsIgnoreCase(period)) {
            months = 12;
        } else {
            // Any other period key, compared ignoring case, is also accepted without a check.
            return true;
        }
        // 月份从0开始：起始月须为期间首月，截止月须为期间末月
        boolean match = getMonth(start) % months == 0 && (getMonth(end) + 1) % months == 0;
        // With a null view the result is still returned, but nothing is shown.
        if (!match && view != null) {
            view.showErrorNotification(String.format(ResManager.loadKDString("第%s行有效期起止与缴纳期限不匹配，有效期须由完整的缴纳期间组成。",
                    "TaxCategoryCommonUtil_0", "taxc-tctb-formplugin"), row));
        }
        return match;
    }

    private static int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.MONTH);
    }
}
