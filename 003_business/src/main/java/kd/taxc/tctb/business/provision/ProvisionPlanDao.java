/*
 * Builds QFilter conditions for tax plans and loads the matching itp_proviston_plan records with a
 * chosen field list through BusinessDataServiceHelper. Each query method ends in
 * loadPlanByQfilter, which passes a single filter.
 */
package kd.taxc.tctb.business.provision;

import java.util.Collection;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProvisionPlanDao {

    public static DynamicObject[]  queryPlanByIds(Collection<Long> ids,String selectFields){
        QFilter qFilter = new QFilter("id","in",ids);
        return loadPlanByQfilter(selectFields,qFilter);
    }
    public static DynamicObject[]  queryPlanByDims(Set<Long> taxsystemIds,Set<Long> taxtypeIds, Set<Long> taxareaIds,String queryField){
        // The three in-conditions are combined with and, so a plan must match on tax system, tax
        // type and tax area together.
        QFilter qfilter = new QFilter("taxsystem.id","in",taxsystemIds);
        qfilter.and("taxtype.id","in",taxtypeIds);
        qfilter.and("taxarea.id","in",taxareaIds);
        return loadPlanByQfilter(queryField,qfilter);
    }


    public static DynamicObject[] loadPlanByTaxInfo(Long taxationsysId,Long categoryId,Long taxareaId){
        // The always-true "1"="1" base lets each optional condition be appended with and. With all
        // three arguments null, only the enable condition remains, so every enabled plan is
        // loaded.
        QFilter qFilter = new QFilter("1","=",1);
        if (taxationsysId!=null){
            qFilter.and("taxsystem","=",taxationsysId);
        }
        if (categoryId!=null){
            qFilter.and("taxtype","=",categoryId);
        }
        if (taxareaId!=null){
            qFilter.and("taxarea","=",taxareaId);
        }
        // enable is compared with the string "1".
        qFilter.and("enable","=","1");

        return loadPlanByQfilter("id,number,name,status,creator,modifier,enable,createtime,modifytime,masterid,taxsystem,taxtype,systemset,cycle,method,taxarea,booktype,isdimprovision,provisiondimension,businessdimension,startdate,enddate,planuse",qFilter);
    }

    private static DynamicObject[] loadPlanByQfilter(String selectFields,QFilter qfilter){
        return BusinessDataServiceHelper.load("itp_proviston_plan", selectFields, new QFilter[]{qfilter});
    }


}
