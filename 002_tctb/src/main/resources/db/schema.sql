-- Tables of the tctb data-source upgrade (TcvatIncomeRuleDataSourceUpgradeService)

CREATE TABLE IF NOT EXISTS t_tctb_datasource (
    fid BIGINT NOT NULL PRIMARY KEY,
    fgroupid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_datasource_pkrules (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT DEFAULT 0
);

-- Parameter forms of the applications (TaxParamListPlugin reads the enabled ones)
CREATE TABLE IF NOT EXISTS t_bas_sysparaconsole (
    fid VARCHAR(36) NOT NULL PRIMARY KEY,
    fappid VARCHAR(36),
    fformid VARCHAR(80),
    fenabled CHAR(1) DEFAULT '1'
);
