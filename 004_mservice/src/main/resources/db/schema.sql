-- Tables of the tctb upgrade services (004_mservice upgrade package)
-- t_tctb_tax_main and t_tctb_categoryinfo come from 003_business's schema

CREATE TABLE IF NOT EXISTS t_bastax_taxorg (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_bastax_taxorg_entity (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    ftaxationsys BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_perm_userpermdetail (
    fentitytypeid VARCHAR(100) DEFAULT ' ',
    fpermitemid VARCHAR(50) DEFAULT ' ',
    fbizappid VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_perm_rolepermdetial (
    fentitytypeid VARCHAR(100) DEFAULT ' ',
    fpermitemid VARCHAR(50) DEFAULT ' ',
    fbizappid VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_perm_disfunperm (
    fentitytypeid VARCHAR(100) DEFAULT ' ',
    fpermitemid VARCHAR(50) DEFAULT ' ',
    fbizappid VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_perm_bizroleperm (
    fentitytypeid VARCHAR(100) DEFAULT ' ',
    fpermitemid VARCHAR(50) DEFAULT ' ',
    fbizappid VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_perm_bizroledisperm (
    fentitytypeid VARCHAR(100) DEFAULT ' ',
    fpermitemid VARCHAR(50) DEFAULT ' ',
    fbizappid VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_itp_proviston_plan (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fname VARCHAR(255) DEFAULT ' ',
    fstatus VARCHAR(1) DEFAULT ' ',
    fcreatorid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0,
    fenable VARCHAR(1) DEFAULT '1',
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT DEFAULT 0,
    ftaxsystem BIGINT DEFAULT 0,
    ftaxtype BIGINT DEFAULT 0,
    fsystemset VARCHAR(1) DEFAULT '0',
    fcycle VARCHAR(50) DEFAULT ' ',
    fmethod VARCHAR(50) DEFAULT ' ',
    ftaxarea BIGINT DEFAULT 0,
    fbooktype VARCHAR(255) DEFAULT ' ',
    fisdimprovision VARCHAR(1) DEFAULT '0',
    fprovisiondimension VARCHAR(255) DEFAULT ' ',
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fplanuse VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_tctb_business_dimension (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    fbasedataid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_tax_plan (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fname VARCHAR(255) DEFAULT ' ',
    fstatus VARCHAR(1) DEFAULT ' ',
    fcreatorid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0,
    fenable VARCHAR(1) DEFAULT '1',
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT DEFAULT 0,
    ftaxtype BIGINT DEFAULT 0,
    ftaxdimension VARCHAR(50) DEFAULT ' ',
    fstartdate TIMESTAMP,
    fenddate TIMESTAMP,
    fbusinessdimesion BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_jsfashare (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fname VARCHAR(255) DEFAULT ' ',
    fstatus VARCHAR(1) DEFAULT ' ',
    fcreatorid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0,
    fenable VARCHAR(1) DEFAULT '1',
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_jsfashare_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) DEFAULT ' ',
    fname VARCHAR(255) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_tctb_jsfashare_rules (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    frule BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_jsfashare_orgs (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    forg BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_jtfashare (
    fid BIGINT NOT NULL PRIMARY KEY,
    fnumber VARCHAR(100) DEFAULT ' ',
    fname VARCHAR(255) DEFAULT ' ',
    fstatus VARCHAR(1) DEFAULT ' ',
    fcreatorid BIGINT DEFAULT 0,
    fmodifierid BIGINT DEFAULT 0,
    fenable VARCHAR(1) DEFAULT '1',
    fcreatetime TIMESTAMP,
    fmodifytime TIMESTAMP,
    fmasterid BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_jtfashare_l (
    fpkid BIGINT NOT NULL PRIMARY KEY,
    fid BIGINT NOT NULL,
    flocaleid VARCHAR(20) DEFAULT ' ',
    fname VARCHAR(255) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_tctb_jtfashare_rules (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    frule BIGINT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tctb_jtfashare_orgs (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    forg BIGINT DEFAULT 0
);
