/*
 * Holds the inputs for one share-plan preset: the plan number and name written to the header rows,
 * and the tax type and tax system id lists that select preset rules and orgs. It is a plain bean
 * with no checks of its own.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.List;

/**
 * 计提规则共享方案预置条件：共享方案编码、名称，以及共享的计提规则的税种、税收制度
 */
public class ProvisionRuleUpgradeCondition {

    /**
     * 共享方案编码
     */
    private String number;

    /**
     * 共享方案名称
     */
    private String name;

    /**
     * 计提规则的税种id
     */
    private List<Long> taxtype;

    /**
     * 计提规则的税收制度id
     */
    private List<Long> taxsystem;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Read by queryPresetRules and querySharedOrgs, which copy it, so it must not be null when the
     * upgrade runs.
     */
    public List<Long> getTaxtype() {
        return taxtype;
    }

    public void setTaxtype(List<Long> taxtype) {
        this.taxtype = taxtype;
    }

    public List<Long> getTaxsystem() {
        return taxsystem;
    }

    public void setTaxsystem(List<Long> taxsystem) {
        this.taxsystem = taxsystem;
    }
}
