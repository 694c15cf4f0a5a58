// Stand-in for the Kingdee tax module class kd.taxc.taxorg.validator.TaxorgQuoteValidator (written from this project's calls).
package kd.taxc.taxorg.validator;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Checks whether tax orgs are still referred to before they go. */
public class TaxorgQuoteValidator {

    /** The first kind of record in the store that refers to one of the orgs; null when none does. */
    public static QuoteOrgEntityEnum validatorTaxOrgQuote(List<Long> orgIds) {
        if (orgIds == null || orgIds.isEmpty()) {
            return null;
        }
        for (QuoteOrgEntityEnum quote : QuoteOrgEntityEnum.values()) {
            if (QueryServiceHelper.exists(quote.getEntity(), new QFilter[]{new QFilter(quote.getOrgField(), "in", orgIds)})) {
                return quote;
            }
        }
        return null;
    }
}
