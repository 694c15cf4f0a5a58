/*
 * Migrates legacy tax plan data into newer tables as a single upgrade step, which runs before the
 * upgrade SQL file. First, existing provision plans with a blank usage value are marked as usage
 * ",1,". Next, rows from t_tctb_tax_plan are copied into the provision plan table with usage
 * ",2,". Last, the t_tctb_jsfashare share records and their locale, rule and org child rows are
 * copied into the t_tctb_jtfashare tables. A map filled during the plan copy, from old plan ids to
 * new ones, is read during the share copy, so the plan step must run first.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.util.StringUtil;

public class TaxPlanUpgradeMServiceImpl implements IUpgradeService {
	private static final Log logger = LogFactory.getLog(TaxPlanUpgradeMServiceImpl.class);
	/**
	 * Target tables, all reached through the "taxc" route. The legacy source tables are named
	 * inline in the select statements further down.
	 */
	private static final String TABLE_PLAN_MAIN="t_itp_proviston_plan";
	private static final String TABLE_PLAN_BUSINESSDIM="t_tctb_business_dimension";
	private static final String TABLE_PLAN_SHARE="t_tctb_jtfashare";
	private static final String TABLE_PLAN_SHARE_L="t_tctb_jtfashare_l";
	private static final String TABLE_PLAN_ENTRY_RULE="t_tctb_jtfashare_rules";
	private static final String TABLE_PLAN_ENTRY_ORG="t_tctb_jtfashare_orgs";
	
	private static final String SQL_SELECT_EXISTPLANNUMBER="SELECT fid, fnumber FROM "+TABLE_PLAN_MAIN;
	private static final String SQL_SELECT_EXSITSHARENUMBER="SELECT fid, fnumber FROM "+TABLE_PLAN_SHARE;
	/**
	 * Only rows whose usage is a single space are changed. Rows inserted later by this class carry
	 * ",2,", so they are never matched.
	 */
	private static final String SQL_UPDATE_PLAN="update  "+TABLE_PLAN_MAIN+" set fplanuse =',1,' where  fplanuse = ' '";
	/**
	 * The 22 placeholders line up one to one with the 22 columns listed here, and
	 * getPlanInserParams fills them in this exact order.
	 */
	private static final String SQL_INSER_PLAN="INSERT INTO "+TABLE_PLAN_MAIN+"(fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, ftaxsystem, ftaxtype, fsystemset, fcycle, fmethod, ftaxarea, fbooktype,  fisdimprovision, fprovisiondimension, fstartdate, fenddate,  fplanuse)" +
			"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
	private static final String SQL_INSER_PLAN_BUSINESSDIM="INSERT INTO "+TABLE_PLAN_BUSINESSDIM+"(fpkid, fid, fbasedataid)" +
			"VALUES(?, ?, ?)";
	private static final String SQL_INSER_SHARE="INSERT INTO "+TABLE_PLAN_SHARE+"(fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid)" +
			"VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?);";
	private static final String SQL_INSER_SHARE_L="INSERT INTO "+TABLE_PLAN_SHARE_L+"(fpkid, fid, flocaleid, fname)" +
			"VALUES(?, ?, ?, ?);";
	private static final String SQL_INSER_SHARE_RULE="INSERT INTO "+TABLE_PLAN_ENTRY_RULE+"(fid, fentryid, fseq,  frule)" +
			"VALUES(?, ?, ?, ?);";
	private static final String SQL_INSER_SHARE_ORG="INSERT INTO "+TABLE_PLAN_ENTRY_ORG+"(fid, fentryid, fseq, forg)" +
			"VALUES(?, ?, ?, ?);";
	
	
	
	/**
	 * Shared across the whole call. The catch block marks failure directly on result, and success
	 * is only read on the normal path.
	 */
	private UpgradeResult result = new UpgradeResult();
	private boolean success = true;

	@Override
	public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
			String sqlFileName) {
		try {
			// Filled by updateJsOld with old plan id to new (or existing) plan id, then read by
			// updateJsShare to rewrite rule references.
			Map<Long, Long> planIdTranslate = new HashMap<>(8);
			updateJtOld();
			updateJsOld(planIdTranslate);
			updateJsShare(planIdTranslate);
			result.setLog("taxplan update suceess!");
			result.setSuccess(success);

		} catch (Exception e) {
			result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
			result.setSuccess(false);
			result.setLog("taxplan update erro!");
		}
		return result;
	}
	/**
	 * 更新计提方案旧数据，把用途为“ ”的数据更新为“,1,”
	 */
	private void updateJtOld() {
		DB.execute(DBRoute.of("taxc"), SQL_UPDATE_PLAN);
	}

	/**
	 * 获取现有的编码，避免重复插入编码相同的数据
	 */
	private Map<String, Long> getNumbersFromNewJsPlan() {
		// Maps each number already in the provision plan table to its id. If two rows share a
		// number, the one read last wins.
		Map<String, Long> map = new HashMap<>(8);
		DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), SQL_SELECT_EXISTPLANNUMBER);
		while(ds.hasNext()) {
			Row row = ds.next();
			String number = row.getString("fnumber");
			Long id = row.getLong("fid");
			map.put(number, id);
		}
		return map;
	}
	
	/**
	 * Same lookup as getNumbersFromNewJsPlan, but over the new share table.
	 */
	private Map<String, Long> getNumbersFromNewJsShare() {
		Map<String, Long> map = new HashMap<>(8);
		DataSet ds = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), SQL_SELECT_EXSITSHARENUMBER);
		while(ds.hasNext()) {
			Row row = ds.next();
			String number = row.getString("fnumber");
			Long id = row.getLong("fid");
			map.put(number, id);
		}
		return map;
	}
	

	/**
	 * 迁移计税参数方案老表
	 * @param planIdTranslate
	 */
	private void updateJsOld(Map<Long,Long> planIdTranslate) {
		Map<String,Long> existNumbers = getNumbersFromNewJsPlan();
		List<Object[]> taxPlanInserList =new ArrayList<>(10);
		List<Object[]> businessDimInserList =new ArrayList<>(10);
		getPlanInserParams(taxPlanInserList,businessDimInserList,existNumbers,planIdTranslate);
		// Each batch runs only when it has rows, so an empty legacy table issues no insert.
		if (taxPlanInserList.size()>0) {
			DB.executeBatch(DBRoute.of("taxc"), SQL_INSER_PLAN ,taxPlanInserList);
		}
		if (businessDimInserList.size()>0) {
			DB.executeBatch(DBRoute.of("taxc"), SQL_INSER_PLAN_BUSINESSDIM ,businessDimInserList);
		}
	}

	/**迁移计税参数共享表
	 * @param planIdTranslate
	 */
	private void updateJsShare(Map<Long,Long> planIdTranslate) {
		List<Object[]> taxPlanShareInsertList =new ArrayList<>(10);
		List<Object[]> taxPlanShareLInsertList =new ArrayList<>(10);
		List<Object[]> planEntryInsertList =new ArrayList<>(10);
		List<Object[]> orgEntryInsertList =new ArrayList<>(10);
		getPlanShareInsertParams(taxPlanShareInsertList,taxPlanShareLInsertList,planEntryInsertList,orgEntryInsertList,planIdTranslate);
		// Share rows are inserted before their locale, rule and org child rows. The child rows
		// carry the new share ids.
		if (taxPlanShareInsertList.size()>0) {
			DB.executeBatch(DBRoute.of("taxc"), SQL_INSER_SHARE ,taxPlanShareInsertList);
		}
		if (taxPlanShareLInsertList.size()>0) {
			DB.executeBatch(DBRoute.of("taxc"), SQL_INSER_SHARE_L ,taxPlanShareLInsertList);
		}
		if (planEntryInsertList.size()>0) {
			DB.executeBatch(DBRoute.of("taxc"), SQL_INSER_SHARE_RULE ,planEntryInsertList);
		}
		if (orgEntryInsertList.size()>0) {
			DB.executeBatch(DBRoute.of("taxc"), SQL_INSER_SHARE_ORG ,orgEntryInsertList);
		}
	}
	
	/**
	 * 计税参数方案组装迁移参数
	 * @param taxPlanInserList
	 * @param businessDimInserList
	 * @param existNumbers
	 * @param planIdTranslate
	 */
	private void getPlanInserParams(List<Object[]> taxPlanInserList, List<Object[]> businessDimInserList,
			Map<String, Long> existNumbers,Map<Long,Long> planIdTranslate) {
		DataSet planDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), "select fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid, ftaxtype, ftaxdimension, fstartdate, fenddate, fbusinessdimesion from t_tctb_tax_plan");
		while(planDs.hasNext()) {
			Row row = planDs.next();
			Long oldPlanId = row.getLong("fid");
			// A new id is drawn for every row, even for rows that the number check below skips.
			Long planId = DB.genLongId(TABLE_PLAN_MAIN);
			String number=row.getString("fnumber");
			// A plan whose number already exists is not inserted again. Its old id is pointed at
			// the existing plan's id, so share rules that reference it still resolve.
			if (existNumbers.containsKey(number)) {
				planIdTranslate.put(oldPlanId,existNumbers.get(number));
				continue;
			}
			planIdTranslate.put(oldPlanId,planId);
			String name=row.getString("fname");
			Long taxType=row.getLong("ftaxtype");
			// The old dimension codes become dimension keys. For example, "1,2" turns into
			// "accountorg,businessdimension".
			String taxDim=translateTaxDim(row.getString("ftaxdimension"));
			Long businessDim=row.getLong("fbusinessdimesion");
			Date startDate=row.getDate("fstartdate");
			Date endDate=row.getDate("fenddate");
			Object enable=row.get("fenable");
			Long creator=row.getLong("fcreatorid");
			Date createTime=row.getDate("fcreatetime");
			Long modifer=row.getLong("fmodifierid");
			Date modifytime=row.getDate("fmodifytime");
			Long taxarea=1708040530098667520L;
			// The dimensional provision flag is "1" exactly when the translated dimension string
			// is non-empty. So an old value of "1" gives "1", and "" gives "0".
			String isdimprovision=StringUtil.isNotEmpty(taxDim)?"1":"0";
			// Status is fixed to "C", and the master id equals the new id. Tax system, system set,
			// cycle, method, tax area and book type get fixed values, and usage is ",2,".
			Object[] planParam={planId,number,name,"C",creator,modifer,enable,createTime,modifytime,planId,1,taxType,'0',"",
					" ",taxarea,
					" ",isdimprovision,taxDim,startDate,endDate,",2,"};
			taxPlanInserList.add(planParam);
			// A business dimension child row is added only when the old value is present and
			// non-zero. It is linked to the new plan id.
			if (businessDim!=null&&businessDim.compareTo(0L) != 0) {
				Object[] businessDimParam= { DB.genLongId( TABLE_PLAN_BUSINESSDIM),planId,businessDim };
				businessDimInserList.add(businessDimParam);
			}
		}
	}

	/**计税参数共享表组装迁移参数
	 * @param taxPlanShareInsertList
	 * @param taxPlanShareLInsertList
	 * @param planEntryInsertList
	 * @param orgEntryInsertList
	 * @param planIdTranslate
	 */
	private void getPlanShareInsertParams(List<Object[]> taxPlanShareInsertList,
			List<Object[]> taxPlanShareLInsertList, List<Object[]> planEntryInsertList,
			List<Object[]> orgEntryInsertList,Map<Long,Long> planIdTranslate) {
		// Holds old share id to new share id for every share read, including skipped ones.
		// existOldShareId holds the old ids of the skipped shares.
		Map<Long,Long> shareIdTranslate = new HashMap<>(8);
		Map<String, Long> existShareNumber = getNumbersFromNewJsShare(); 
		Set<Long> existOldShareId = new HashSet<>(8);
		DataSet shareDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), "select fid, fnumber, fname, fstatus, fcreatorid, fmodifierid, fenable, fcreatetime, fmodifytime, fmasterid from t_tctb_jsfashare");
		while(shareDs.hasNext()) {
			Row row = shareDs.next();
			Long oldId = row.getLong("fid");
			Long id = DB.genLongId(TABLE_PLAN_SHARE);
			shareIdTranslate.put(oldId,id);
			String number=row.getString("fnumber");
			// If the number already exists in the new share table, the share is not inserted. Its
			// old id is recorded so the three child loops below drop its rows as well.
			if (existShareNumber.containsKey(number)) {
				existOldShareId.add(oldId);
				continue;
			}
			String name=row.getString("fname");
			String status=row.getString("fstatus");
			Long creatorId=row.getLong("fcreatorid");
			Long modifierid=row.getLong("fmodifierid");
			String enable=row.getString("fenable");
			Date createtime=row.getDate("fcreatetime");
			Date modifytime=row.getDate("fmodifytime");
			// Columns are copied as read, except that the id and the master id both take the newly
			// generated id.
			Object[] params= { id,number,name,status,creatorId,modifierid,enable,createtime,modifytime,id };
			taxPlanShareInsertList.add(params);
		}
		
		DataSet shareLDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), "select fpkid, fid, flocaleid, fname from t_tctb_jsfashare_l");
		while(shareLDs.hasNext()) {
			Row row = shareLDs.next();
			Long oldId = row.getLong("fid");
			// Child rows of a skipped share are dropped. The rest get their parent id from
			// shareIdTranslate. A parent id that never appeared in the share table gives null
			// there.
			if (existOldShareId.contains(oldId)) {
				continue;
			}
			Long id = shareIdTranslate.get(oldId);
			Long pkid = DB.genLongId(TABLE_PLAN_SHARE_L);
			String localeid=row.getString("flocaleid");
			String name=row.getString("fname");
			Object[] params= { pkid,id,localeid,name };
			taxPlanShareLInsertList.add(params);
		}
		
		DataSet planEntryDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), 
				"select fid, fentryid, fseq,  frule from t_tctb_jsfashare_rules");
		while(planEntryDs.hasNext()) {
			Row row = planEntryDs.next();
			Long oldId = row.getLong("fid");
			if (existOldShareId.contains(oldId)) {
				continue;
			}
			Long id = shareIdTranslate.get(oldId);
			Long entryId = DB.genLongId(TABLE_PLAN_ENTRY_RULE);
			int seq=row.getInteger("fseq");
			// The rule column holds an old plan id, which is rewritten through planIdTranslate. If
			// a plan is missing from that map, the lookup yields null.
			Long rule=planIdTranslate.get(row.getLong("frule"));
			Object[] params= { id,entryId,seq,rule };
			planEntryInsertList.add(params);
		}
		
		DataSet orgEntryDs = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), "select fid, fentryid, fseq, forg from t_tctb_jsfashare_orgs");
		while(orgEntryDs.hasNext()) {
			Row row = orgEntryDs.next();
			Long oldId = row.getLong("fid");
			if (existOldShareId.contains(oldId)) {
				continue;
			}
			Long id = shareIdTranslate.get(oldId);
			Long entryId = DB.genLongId(TABLE_PLAN_ENTRY_ORG);
			int seq=row.getInteger("fseq");
			// The org id is copied unchanged. Only the parent id and the entry id are regenerated.
			Long org=row.getLong("forg");
			Object[] params= { id,entryId,seq,org };
			orgEntryInsertList.add(params);
		}
	}

	/**把旧计税维度编码转换成新的维度标识
	 * @param oldTaxDim
	 */
	private String translateTaxDim(String oldTaxDim) {
		// Every "1" character is replaced first, then every "2" character. The inserted words
		// contain no digits, so the second pass only touches the original "2"s. For example, "12"
		// becomes "accountorgbusinessdimension".
		oldTaxDim = oldTaxDim.replaceAll("1", "accountorg");
		oldTaxDim = oldTaxDim.replaceAll("2", "businessdimension");
		return oldTaxDim;
	}
}
