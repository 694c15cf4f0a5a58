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
