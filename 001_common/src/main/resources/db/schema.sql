-- Tables of the 001_common SQL (TreeUtils org queries of the tax org view)
-- Columns are added one by one so that another module's file for the same tables may run first

CREATE TABLE IF NOT EXISTS t_org_org (
    fid BIGINT NOT NULL PRIMARY KEY
);
ALTER TABLE t_org_org ADD COLUMN IF NOT EXISTS fnumber VARCHAR(100) DEFAULT ' ';
ALTER TABLE t_org_org ADD COLUMN IF NOT EXISTS fenable VARCHAR(1) DEFAULT '1';

CREATE TABLE IF NOT EXISTS t_org_org_l (
    fpkid BIGINT NOT NULL PRIMARY KEY
);
ALTER TABLE t_org_org_l ADD COLUMN IF NOT EXISTS fid BIGINT DEFAULT 0;
ALTER TABLE t_org_org_l ADD COLUMN IF NOT EXISTS flocaleid VARCHAR(20) DEFAULT 'zh_CN';
ALTER TABLE t_org_org_l ADD COLUMN IF NOT EXISTS fname VARCHAR(255) DEFAULT ' ';

CREATE TABLE IF NOT EXISTS t_org_structure (
    fid BIGINT NOT NULL PRIMARY KEY
);
ALTER TABLE t_org_structure ADD COLUMN IF NOT EXISTS fviewid BIGINT DEFAULT 0;
ALTER TABLE t_org_structure ADD COLUMN IF NOT EXISTS forgid BIGINT DEFAULT 0;
ALTER TABLE t_org_structure ADD COLUMN IF NOT EXISTS fparentid BIGINT DEFAULT 0;
ALTER TABLE t_org_structure ADD COLUMN IF NOT EXISTS flongnumber VARCHAR(500) DEFAULT ' ';
ALTER TABLE t_org_structure ADD COLUMN IF NOT EXISTS fisleaf VARCHAR(1) DEFAULT '0';
