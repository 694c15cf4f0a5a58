/*
 * Exposes tax-subject lookups as a service where every method returns a Map<String, Object>
 * envelope built by ServiceResultUtils. Each method forwards its arguments to a static
 * TaxcMainBusiness call. Where that call yields DynamicObject rows, DyoToDtoUtils.dyoToLong
 * reduces them to their ID values; one method reads taxorg instead. A KDBizException raised along
 * the way is caught and turned into a failure envelope carrying the exception's error code and
 * message, while any other exception type propagates to the caller. The class holds no fields, so
 * calls share no state and need no particular order; queryZzsRecordVer alone returns the business
 * result without wrapping it.
 */
package kd.taxc.tctb.mservice.taxcmain;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;
import kd.taxc.tctb.mservice.api.taxcmain.TaxcMainMService;

/**
 * Implements TaxcMainMService with no instance state: every method reads only its arguments and
 * static helpers, so nothing carries over from one call to the next inside this class.
 */
public class TaxcMainMServiceImpl implements TaxcMainMService {

	/**
	 * Reports whether a tax record exists for orgId. Unlike most methods here, it rejects a null
	 * orgId itself before the business layer is reached.
	 */
	@Override
	public Map<String, Object> isTaxcMainByOrgId(Long orgId, Long taxationsysId) {
		// 是否有orgId的纳税信息
		Boolean result = Boolean.FALSE;
		// The try covers both the null check and the business call, so a KDBizException from
		// either one ends up in the single catch below.
		try {
			// Only orgId is checked; a null taxationsysId is passed on to the business layer
			// unchanged.
			if (null == orgId) {

				// The throw sits inside the try, so the catch below turns it into a failure
				// envelope with TAXC_ORG_ID_IS_NULL_CODE instead of letting it escape. For
				// example, isTaxcMainByOrgId(null, 1L) returns an error map rather than throwing.
				throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(),
						TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
			}
			// Reached only with a non-null orgId. result is overwritten only if this call returns
			// normally.
			result = TaxcMainBusiness.isTaxcMainByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			// Only KDBizException is caught. result is still FALSE here because the assignment
			// above never completed, so the failure envelope always carries FALSE as its data
			// along with FALSE as its first argument.
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}

		// On success the one-argument handler wraps the Boolean from the business layer, which may
		// be TRUE or FALSE.
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID查看是否纳税信息存在 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgId
	 * @return
	 */
	@Override
	public Map<String, Object> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId, Long taxationsysId) {

		// Starts as FALSE so the failure branch has a defined data value. The Javadoc names the
		// stored and computed states and the tax-office condition, but those filters live in
		// TaxcMainBusiness, not here.
		Boolean result = Boolean.FALSE;
		try {
			// Same null guard as isTaxcMainByOrgId: a null orgId becomes an error envelope with
			// the org-id-null code rather than a call into the business layer.
			if (null == orgId) {

				throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getCode(),
						TaxcErrorCode.TAXC_ORG_ID_IS_NULL_CODE.getMessage()));
			}
			// Uses the IsTaxpayer variant of the business check, so for the same orgId this can
			// answer differently from isTaxcMainByOrgId.
			result = TaxcMainBusiness.isTaxcMainByOrgIdAndIsTaxpayer(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据组织编码查看是否存在纳税信息
	 *
	 * @param orgNum
	 * @return
	 */
	@Override
	public Map<String, Object> isTaxcMainByOrgNum(String orgNum, Long taxationsysId) {

		// There is no null or blank check on orgNum here. How such input is treated is decided
		// entirely inside isTaxcMainByOrgNum, and only a KDBizException from it becomes an error
		// envelope.
		Boolean result = Boolean.FALSE;
		try {

			// Any exception other than KDBizException, such as a runtime failure in the query, is
			// not caught and reaches the caller directly.
			result = TaxcMainBusiness.isTaxcMainByOrgNum(orgNum, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据统一社会信用代码查看是否存在纳税信息
	 *
	 * @param unifiedsocialcode
	 * @return
	 */
	@Override
	public Map<String, Object> isTaxcMainByUnifiedsocialcode(String unifiedsocialcode, Long taxationsysId) {

		Boolean result = Boolean.FALSE;
		try {

			// The social credit code string is forwarded as given; no trimming or format check
			// happens before the lookup.
			result = TaxcMainBusiness.isTaxcMainByUnifiedsocialcode(unifiedsocialcode, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);

		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgId
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgId(Long orgId, Long taxationsysId) {

		// Single-record lookup: result stays null unless both the load and the ID extraction
		// succeed, so a failure envelope carries null data.
		Long result = null;
		try {
			// May return one DynamicObject for orgId. What happens when no record matches depends
			// on loadTaxcMainByOrgId and dyoToLong, which decide whether the envelope data ends up
			// null.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByOrgId(orgId, taxationsysId);
			// The conversion also runs inside the try, so a KDBizException from dyoToLong is
			// reported the same way as one from the load. The envelope carries the record's ID as
			// a Long, not the record itself.
			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据纳税人识别号查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param taxpayer
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByTaxpayer(String taxpayer, Long taxationsysId) {

		Long result = null;
		try {
			// Looks up by taxpayer identification string, then reduces the record to its ID in the
			// same two-step pattern as queryTaxcMainByOrgId.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByTaxpayer(taxpayer, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织名称查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgName
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgName(String orgName, Long taxationsysId) {

		Long result = null;
		try {
			// Matching by organisation name is done inside loadTaxcMainByOrgName. This method only
			// extracts the ID of the record it returns.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByOrgName(orgName, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关不存在
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId) {

		// The batch form starts with a null list, so a failure envelope carries null data, not an
		// empty list.
		List<Long> result = null;
		try {
			// The business call returns an array. Passing it to the array overload of dyoToLong
			// yields one List<Long> of IDs for the whole batch in a single step.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByOrgIds(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询纳税信息
	 * <p>
	 * 查询条件有已暂存 和 已计算 以及税务机关不存在
	 *
	 * @param orgIds
	 * @param isIncludeTaxationsys
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgIds(List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys) {
		// This overload differs from the two-argument version only in passing isIncludeTaxationsys
		// through to loadTaxcMainByOrgIds. Any effect of the flag on filtering is decided in the
		// business layer.
		List<Long> result = null;
		try {
			// Both overloads end in the same ID extraction, so callers get the same List<Long>
			// shape whichever one they use.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByOrgIds(orgIds, taxationsysId, isIncludeTaxationsys);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据组织id批量查询组织所对应的所属税务所
	 *
	 * @param orgIds
	 * @return 所属税务所id集合
	 */

	public Map<String, Object> queryTaxOfficeIdByOrgId(List<Long> orgIds, Long taxationsysId) {

		// Unlike the record queries, the business layer already returns a List<Long> here, so
		// there is no DynamicObject step and no ID extraction.
		List<Long> result = null;
		try {
			result = TaxcMainBusiness.loadTaxOfficeIdByOrgId(orgIds, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgId
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgIdAndIsTaxpayer(Long orgId, Long taxationsysId) {

		Long result = null;
		try {
			// Single-record IsTaxpayer lookup: the loaded object is reduced to its ID, and the
			// envelope data stays null on failure.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByOrgIdAndIsTaxpayer(orgId, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId) {

		List<Long> result = null;
		try {
			// The batch counterpart of queryTaxcMainByOrgIdAndIsTaxpayer: the array from the
			// business layer becomes a List<Long> of IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByOrgIdsAndIsTaxpayer(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据税务机关ID查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param taxofficeId
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByTaxOfficeId(Long taxofficeId, Long taxationsysId) {

		List<Long> result = null;
		try {
			// One tax office id can match several records, which is why the business call returns
			// an array and the envelope carries a List<Long> rather than a single Long.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByTaxOfficeId(taxofficeId, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据税务机关ID集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param taxofficeIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByTaxOfficeIds(List<Long> taxofficeIds, Long taxationsysId) {

		List<Long> result = null;
		try {
			// Same as queryTaxcMainByTaxOfficeId but for a list of offices. The whole list goes to
			// the business layer in one call, with no per-office loop here.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByTaxOfficeIds(taxofficeIds,
					taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据orgAttrIds组织属性值所对应的主体组织id
	 *
	 * @param orgAttrIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainOrgIdByOrgAttrIds(List<Long> orgAttrIds, Long taxationsysId) {

		List<Long> result = null;

		try {
			// The business layer returns organisation ids directly as a List<Long>, so no
			// DynamicObject conversion is needed before wrapping.
			result = TaxcMainBusiness.loadTaxcMainOrgIdByOrgAttrIds(orgAttrIds, taxationsysId);

		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}


	/**
	 * 【功能说明：此方法获得主体组织id集合--取交集--组织属性值集合中属于主体组织id集合的组织属性值】
	 *
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainOrgIdsByOrgIdsAndOrgAttrIds(List<Long> orgIds, List<Long> orgAttrIds,
			Long taxationsysId) {

		List<Long> result = null;

		try {
			// Both id lists and the taxation system go to the business layer together. The
			// intersection described in the Javadoc is computed there, not in this class.
			result = TaxcMainBusiness.loadTaxcMainOrgIdByOrgIdsAndOrgAttrIds(orgIds, orgAttrIds,
					taxationsysId);

		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据orgNum查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgNum
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgNum(String orgNum, Long taxationsysId) {

		Long result = null;
		try {
			// Single lookup by organisation number. Its result type is Long, unlike
			// queryTaxcMainByOrgNums, which returns a list.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByOrgNum(orgNum, taxationsysId);

			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);

		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据orgNum集合批量查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgNums
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgNums(List<String> orgNums, Long taxationsysId) {

		List<Long> result = null;
		try {
			// Batch lookup by organisation numbers. The IDs come back as one list, with no
			// per-number pairing kept in the envelope.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByOrgNums(orgNums, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据unifiedsocialcode查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param unifiedsocialcode
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByUnifiedsocialCode(String unifiedsocialcode, Long taxationsysId) {

		Long result = null;
		try {

			// Single record by social credit code, reduced to its ID. On failure the envelope data
			// is null.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByUnifiedsocialCode(unifiedsocialcode,
					taxationsysId);

			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据unifiedsocialcodes集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param unifiedsocialcodes
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByUnifiedsocialCodes(List<String> unifiedsocialcodes, Long taxationsysId) {

		List<Long> result = null;
		try {
			// The list form of the social-credit-code lookup, converted to IDs in a single
			// dyoToLong call.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByUnifiedsocialCodes(unifiedsocialcodes,
					taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据unifiedsocialcode查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param unifiedsocialcode
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByUnifiedsocialCodeAndTrasAndIsTaxpayer(String unifiedsocialcode, Long taxationsysId) {

		Long result = null;
		try {
			// Calls the TrasAndIsTaxpayer business variant, so the filter set differs from
			// queryTaxcMainByUnifiedsocialCode even though the Javadoc text is the same.
			DynamicObject dyo = TaxcMainBusiness.loadTaxcMainByUnifiedsocialCodeAndTrasAndIsTaxpayer(unifiedsocialcode, taxationsysId);

			result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据unifiedsocialcodes集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param unifiedsocialcodes
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByUnifiedsocialCodesAndTrasAndIsTaxpayer(List<String> unifiedsocialcodes, Long taxationsysId) {

		List<Long> result = null;
		try {
			// The batch form of the TrasAndIsTaxpayer lookup. The envelope carries a List<Long> of
			// IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByUnifiedsocialCodesAndTrasAndIsTaxpayer(unifiedsocialcodes, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 查询纳税人的纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByIsTaxpayer(Long taxationsysId) {
		// Takes only taxationsysId, so the list can cover every matching record for that taxation
		// system at once.
		List<Long> result = null;
		try {
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByIsTaxpayer(taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询 月度申报的纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgIdsAndTaxpayer(List<Long> orgIds, Long taxationsysId) {

		// Apart from the business method it calls, the flow is identical to the other batch
		// queries.
		List<Long> result = null;
		try {
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByOrgIdsAndTaxpayer(orgIds, taxationsysId);//查询月度申报的
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 查询纳税信息
	 * 查询条件有已创建 已暂存 和 已计算 以及税务机关不存在
	 *
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMain(Long taxationsysId) {

		// Takes only taxationsysId. Every record the business query matches for that system is
		// reduced to its ID in one list.
		List<Long> result = null;
		try {
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMain(taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询纳税信息
	 * 查询条件有已创建 已暂存 和 已计算 以及税务机关是否存在看做无状态 不传
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainByOrgIdsWithNoStatus(List<Long> orgIds, Long taxationsysId) {

		List<Long> result = null;
		try {
			// The WithNoStatus variant differs from queryTaxcMainByOrgIds only in the business
			// method it calls; the conversion and error handling here are the same.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainByOrgIdsWithNoStatus(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}

		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据orgIds查询主体组织id
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainIdByOrgIds(List<Long> orgIds, Long taxationsysId) {

		List<Long> result = null;
		try {
			// Returns the List<Long> built by loadTaxcMainIdByOrgIds as is, without a
			// DynamicObject step.
			result = TaxcMainBusiness.loadTaxcMainIdByOrgIds(orgIds, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据orgNums获取所属税务所
	 *
	 * @param orgNums
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxOfficeIdByOrgNums(List<String> orgNums, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Organisation numbers go straight to the business layer, and the tax office ids it
			// returns are wrapped unchanged.
			result = TaxcMainBusiness.loadTaxOfficeIdByOrgNums(orgNums, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据unifiedsocialcodes集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param unifiedsocialcodes
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainOrgIdsByUnifiedsocialCodes(List<String> unifiedsocialcodes, Long taxationsysId) {

		List<Long> result = null;
		try {
			// Despite the query prefix, this calls a TaxcMainBusiness method that already returns
			// ids, so no conversion happens here.
			result = TaxcMainBusiness.queryTaxcMainOrgIdsByUnifiedsocialCodes(unifiedsocialcodes, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}


	/**
	 * 根据主体组织征收方式非核定且非查账征收主体id集合
	 *
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainOrgIdsByFinancialStatementAndIsTaxpayer(Long taxationsysId) {
		List<Long> result = null;
		try {
			// Needs only taxationsysId; the selection by collection method is done entirely in the
			// business layer.
			result = TaxcMainBusiness.loadTaxcMainOrgIdsByFinancialStatementAndIsTaxpayer(taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 * @description 组织是否启用增值税信息
	 */
	@Override
	public Map<String, Object> isTaxcMainZzsEnableByOrgId(long orgId, Long taxationsysId) {
		// orgId is a primitive long here, so a null cannot arrive and no null guard is needed. A
		// caller passing a null Long would fail while unboxing before this method runs.
		Boolean result = Boolean.FALSE;
		try {
			// The VAT enable check result is wrapped as a Boolean; on a KDBizException the data
			// stays FALSE.
			result = TaxcMainBusiness.isTaxcMainZzsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询纳税信息
	 * 查询条件有已暂存 和 已计算 以及税务机关存在
	 *
	 * @param orgids
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainZzsByOrgId(List<Long> orgids, Long taxationsysId) {
		List<Long> result = null;
		try {
			// VAT-specific batch lookup. The IDs are taken from the records that
			// loadTaxcMainZzsByOrgId returns.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainZzsByOrgId(orgids, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgid
	 * @param taxationsysId
	 * @return
	 * @description 根据组织id获取增值税纳税人分类
	 */
	@Override
	public Map<String, Object> queryTaxcMainZzsTaxpayerTypeByOrgId(Long orgid, Long taxationsysId) {
		// Starts as null rather than FALSE, so a failure envelope carries null data. Callers must
		// handle null as well as true and false.
		Boolean result = null;
		try {
			// The taxpayer type comes back from the business layer as a Boolean and is wrapped
			// unchanged.
			result = TaxcMainBusiness.loadTaxcMainZzsTaxpayerTypeByOrgId(orgid, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * Enterprise income tax enable check for one organisation, following the same primitive-long
	 * pattern as the VAT check.
	 */
	@Override
	public Map<String, Object> isTaxcMainQysdsEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			result = TaxcMainBusiness.isTaxcMainQysdsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainQysdsByOrgIds(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// The income-tax batch lookup by organisation ids reduces each returned record to its
			// ID.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainQysdsByOrgIds(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainQysdsByOrgNums(List<String> orgNums, Long taxationsysId) {
		List<Long> result = null;
		try {
			// The same income-tax lookup keyed by organisation numbers instead of ids.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainQysdsByOrgNums(orgNums, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询附加税费的纳税信息
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainFjsfByOrgIds(List<Long> orgIds, Long taxationsysId) {

		List<Long> result = null;
		try {
			// Surcharge records for the given organisations, converted to a List<Long> of IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainFjsfByOrgIds(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据组织ID查询指定税种信息
	 *
	 * @param orgIds
	 * @param taxtype
	 * @param taxationsysId
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainCategoryByOrgIdsAndTaxtype(List<Long> orgIds, String taxtype, Long taxationsysId) {
		List<Long> result = null;
		try {
			// The taxtype string is forwarded as given. Only the records the business query
			// returns for that tax type contribute IDs.
			DynamicObject[] dys = TaxcMainBusiness.queryTaxcMainCategoryByOrgIdsAndTaxtype(orgIds, taxtype, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}


	@Override
	public Map<String, Object> queryBatchTaxcMainByOrgIds(List<Long> orgIds, List<Long> taxationsysIds, List<Long> categoryIds) {
		List<Long> result = null;
		try {
			// Takes lists for taxation systems and categories as well as organisations, so one
			// call can span several systems. Filtering across the three lists is done in the
			// business layer.
			DynamicObject[] dys = TaxcMainBusiness.queryBatchTaxcMainByOrgIds(orgIds, taxationsysIds, categoryIds);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgid
	 * @param taxationsysId
	 * @return
	 * @description 组织是否启用水资源税信息
	 */
	@Override
	public Map<String, Object> isTaxcMainSzysEnableByOrgId(long orgid, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Water resource tax enable check. The result defaults to FALSE if a KDBizException
			// occurs.
			result = TaxcMainBusiness.isTaxcMainSzysEnableByOrgId(orgid, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 * @description 附加税费是否启用信息
	 */
	@Override
	public Map<String, Object> isTaxcMainFjsfEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// The parentheses around the call do not change anything; the Boolean is assigned
			// directly.
			result = (TaxcMainBusiness.isTaxcMainFjsfEnableByOrgId(orgId, taxationsysId));
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID集合查询水资源税的纳税信息
	 *
	 * @param orgIds
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainSzysByOrgId(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Water resource tax batch lookup with the usual conversion to IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainSzysByOrgId(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 根据主体组织ID查询是指定税种信息
	 *
	 * @param orgIds
	 * @param taxationsysId
	 * @return
	 */
	@Override
	public Map<String, Object> queryTaxcMainCategoryByOrgId(List<Long> orgIds, Long taxationsysId, Long categoryId, boolean istaxpayer) {
		List<Long> result = null;
		try {
			// categoryId and istaxpayer are forwarded unchanged; which records match is decided in
			// loadTaxcMainCategoryByOrgId.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainCategoryByOrgId(orgIds, taxationsysId, categoryId, istaxpayer);// 查询月度申报
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);

		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);

		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainCategoryByOrgIdsAndIsTaxpayerForHws(List<Long> orgIds, Long taxationsysId,
			Long categoryId, boolean istaxpayer) {

		List<Long> result = null;
		try {
			// Same arguments as queryTaxcMainCategoryByOrgId but routed to the Hws business
			// variant, so the matched records can differ.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainCategoryByIsTaxpayerForHws(orgIds, taxationsysId, categoryId, istaxpayer);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 * @description 消费税组织信息是否启用
	 */
	@Override
	public Map<String, Object> isTaxcMainXfsEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Consumption tax enable check for one primitive orgId; it has the same envelope shape
			// as the other enable checks.
			result = TaxcMainBusiness.isTaxcMainXfsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 * @description 环保税是否启用信息
	 */
	@Override
	public Map<String, Object> isTaxcMainHjbhsEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Environmental protection tax enable check, wrapped the same way.
			result = TaxcMainBusiness.isTaxcMainHjbhsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 * @description 印花税是否启用信息
	 */
	@Override
	public Map<String, Object> isTaxcMainYhsEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Stamp duty enable check; a failure envelope carries FALSE.
			result = TaxcMainBusiness.isTaxcMainYhsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 房产税
	 * 是否启用信息
	 *
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 */
	@Override
	public Map<String, Object> isTaxcMainFcsEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Property tax enable check; a failure envelope carries FALSE.
			result = TaxcMainBusiness.isTaxcMainFcsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 其他税费
	 * 是否启用信息
	 *
	 * @param orgId
	 * @param taxationsysId
	 * @return
	 */
	@Override
	public Map<String, Object> isTaxcMainQtsfEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Other taxes and fees enable check; a failure envelope carries FALSE.
			result = TaxcMainBusiness.isTaxcMainQtsfEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 是否启用土地增值税
	 *
	 * @return
	 */
	@Override
	public Map<String, Object> isTaxcMainTdzzsEnableByOrgId(long orgId, Long taxationsysId) {
		Boolean result = Boolean.FALSE;
		try {
			// Land value-added tax enable check; a failure envelope carries FALSE.
			result = TaxcMainBusiness.isTaxcMainTdzzsEnableByOrgId(orgId, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * 多个orgId 的税种是否启用
	 *
	 * @param orgIds
	 * @param taxationsysId
	 * @return Map<orgid,Map<Taxcategory.number,Boolean>>
	 */
	@Override
	public Map<String, Object> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds, Long taxationsysId) {
		// The nested map starts as null, so a failure envelope carries null data, not an empty
		// map.
		Map<Long, Map<String, Boolean>> result = null;
		try {
			// The per-organisation map of category flags from the business layer is wrapped
			// without copying or reshaping.
			result = TaxcMainBusiness.isTaxcMainCategoryEnableByOrgId(orgIds, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainXfsByOrgId(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Consumption tax batch lookup, converted to IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainXfsByOrgId(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainHjbhsByOrgId(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Environmental protection tax batch lookup, converted to IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainHjbhsByOrgId(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainQtsfByOrgId(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Batch lookup for other taxes and fees, converted to IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainQtsfByOrgId(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainYhsByOrgId(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Stamp duty batch lookup, converted to IDs.
			DynamicObject[] dys = TaxcMainBusiness.loadTaxcMainYhsByOrgId(orgIds, taxationsysId);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	/**
	 * @param orgIds
	 * @param taxationsysId
	 * @return
	 * @description 通过组织id查询符合条件的组织属性值
	 */
	@Override
	public Map<String, Object> queryTaxcMainOrgIdByOrgIdAndIsTaxpayer(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// The business layer returns the id list directly, so nothing is converted here.
			result = TaxcMainBusiness.loadTaxcMainOrgIdByOrgIdAndIsTaxpayer(orgIds, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIdByIsTaxpayer(Long taxationsysId) {
		List<Long> result = null;
		try {
			// The one-argument overload. It returns organisation ids for the taxation system
			// without the isIncludeTaxationsys flag.
			result = TaxcMainBusiness.loadTaxcMainOrgIdByIsTaxpayer(taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIdByIsTaxpayer(Long taxationsysId, boolean isIncludeTaxationsys) {
		List<Long> result = null;
		try {
			// Passes isIncludeTaxationsys through. Otherwise it behaves like the one-argument
			// overload above.
			result = TaxcMainBusiness.loadTaxcMainOrgIdByIsTaxpayer(taxationsysId, isIncludeTaxationsys);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIdByOrgIdsAndIsTaxpayer(List<Long> orgIds, Long taxationsysId, boolean isIncludeTaxationsys) {
		List<Long> result = null;
		try {
			// This is the only place that reads the taxorg property instead of
			// TaxcMainConstant.ID. The list therefore holds each record's taxorg value, not the
			// record ids that queryTaxcMainByOrgIdsAndIsTaxpayer returns.
			result = DyoToDtoUtils.dyoToLong(TaxcMainBusiness.loadTaxcMainByOrgIdsAndIsTaxpayer(orgIds, taxationsysId, isIncludeTaxationsys), "taxorg");
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIdsByTaxpayer(Long taxationsysId) {
		List<Long> result = null;
		try {
			// The organisation id list is built entirely by the business layer and wrapped as is.
			result = TaxcMainBusiness.loadTaxcMainOrgIdsByTaxpayer(taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIds(Long taxationsysId) {
		List<Long> result = null;
		try {
			// Organisation ids for the whole taxation system; a failure envelope carries null
			// data.
			result = TaxcMainBusiness.loadTaxcMainOrgIds(taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIdByOrgIds(List<Long> orgIds, Long taxationsysId) {
		List<Long> result = null;
		try {
			// Organisation ids filtered by the given ids, returned as a List<Long> from the
			// business layer.
			result = TaxcMainBusiness.loadTaxcMainOrgIdByOrgIds(orgIds, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> queryTaxcMainOrgIdsByIsTaxpayerForHws(Long taxationsysId, Long categoryId, boolean istaxpayer) {
		List<Long> result = null;
		try {
			// categoryId and istaxpayer go to the Hws business variant, which returns organisation
			// ids directly.
			result = TaxcMainBusiness.loadTaxcMainOrgIdsByIsTaxpayerForHws(taxationsysId, categoryId, istaxpayer);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);

	}

	@Override
	public Map<String, Object> checkTaxPayersMustInput(List<Long> orgIds, Long taxationsysId) {
		// The check result is a Map<String, String> produced by the business layer; on a
		// KDBizException the envelope carries null instead.
		Map<String, String> result = null;
		try {
			result = TaxcMainBusiness.checkTaxPayersMustInput(orgIds, taxationsysId);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

    @Override
    public Map<String, Object> getTaxVer(Long orgId, String tax, Date time) {
    	Long result = null;
    	try {
    		// Picks one record for the organisation, tax and point in time, then reduces it to its
    		// ID. The choice of version for the given time is made in TaxcMainBusiness.getTaxVer.
    		DynamicObject dyo = TaxcMainBusiness.getTaxVer(orgId, tax, time);
    		result = DyoToDtoUtils.dyoToLong(dyo, TaxcMainConstant.ID);
    	} catch (KDBizException e) {
    		return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
    				e.getErrorCode().getMessage(), result);
    	}
    	return ServiceResultUtils.returnResultHandler(result);
    }

	@Override
	public Map<String, Object> queryZzsRecordVer(Long orgId, Date date) {
		// There is no try/catch and no ServiceResultUtils wrapping here. The map from getZzsTaxVer
		// goes to the caller as is, and any KDBizException from it propagates instead of becoming
		// a failure envelope.
		return TaxcMainBusiness.getZzsTaxVer(orgId, date);
	}

	@Override
	public Map<String, Object> filterIsRegistedAddress(List<Long> orgIds) {
		List<Long> result = null;
		try {
			// Takes only organisation ids, with no taxationsysId. Records the business filter
			// keeps are reduced to their IDs.
			DynamicObject[] dys = TaxcMainBusiness.filterIsRegistedAddress(orgIds);
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}

	@Override
	public Map<String, Object> filterAllIsRegistedAddress() {
		List<Long> result = null;
		try {
			// The no-argument form applies the same registered-address filter across all records
			// and returns the matching IDs.
			DynamicObject[] dys = TaxcMainBusiness.filterAllIsRegistedAddress();
			result = DyoToDtoUtils.dyoToLong(dys, TaxcMainConstant.ID);
		} catch (KDBizException e) {
			return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(),
					e.getErrorCode().getMessage(), result);
		}
		return ServiceResultUtils.returnResultHandler(result);
	}
}
