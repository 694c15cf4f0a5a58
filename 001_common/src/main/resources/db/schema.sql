-- Tables of the 001_common SQL (TreeUtils org queries of the tax org view)

CREATE TABLE IF NOT EXISTS t_org_org (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fenable VARCHAR(1) DEFAULT '1'
);

CREATE TABLE IF NOT EXISTS t_org_org_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT DEFAULT 0,
    flocaleid VARCHAR(20) DEFAULT 'zh_CN',
    fname VARCHAR(255) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_org_structure (
    fid BIGINT NOT NULL PRIMARY KEY,
    fviewid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fparentid BIGINT DEFAULT 0,
    flongnumber VARCHAR(500) DEFAULT ' ',
    fisleaf VARCHAR(1) DEFAULT '0'
);
