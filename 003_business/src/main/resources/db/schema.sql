-- Tables of the 003_business SQL (TaxcLicenseDataSynBusiness, UpgradeUtil)
-- t_tctb_tax_main and t_tctb_categoryinfo are also created by 004_mservice: the columns are added one by one so that either file may run first

CREATE TABLE IF NOT EXISTS t_tctb_license_from (
    fid BIGINT NOT NULL PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fgroupid BIGINT DEFAULT 0,
    fver VARCHAR(50) DEFAULT ' ',
    flicensestatus VARCHAR(1) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_tctb_tax_main (
    fid BIGINT NOT NULL PRIMARY KEY
);

CREATE TABLE IF NOT EXISTS t_tctb_categoryinfo (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    ftaxtype VARCHAR(50) DEFAULT ' ',
    flevytype VARCHAR(50) DEFAULT ' ',
    fdeadline VARCHAR(50) DEFAULT ' ',
    ftaxpayertype VARCHAR(50) DEFAULT ' ',
    fenable VARCHAR(1) DEFAULT '0'
);
ALTER TABLE t_tctb_categoryinfo ADD COLUMN IF NOT EXISTS fseq INT DEFAULT 0;
ALTER TABLE t_tctb_categoryinfo ADD COLUMN IF NOT EXISTS ftaxtype VARCHAR(50) DEFAULT ' ';
ALTER TABLE t_tctb_categoryinfo ADD COLUMN IF NOT EXISTS flevytype VARCHAR(50) DEFAULT ' ';
ALTER TABLE t_tctb_categoryinfo ADD COLUMN IF NOT EXISTS fdeadline VARCHAR(50) DEFAULT ' ';
ALTER TABLE t_tctb_categoryinfo ADD COLUMN IF NOT EXISTS ftaxpayertype VARCHAR(50) DEFAULT ' ';
ALTER TABLE t_tctb_categoryinfo ADD COLUMN IF NOT EXISTS fenable VARCHAR(1) DEFAULT '0';

CREATE TABLE IF NOT EXISTS t_tctb_tax_change_record (
    fid BIGINT NOT NULL PRIMARY KEY,
    flevytype VARCHAR(50) DEFAULT ' ',
    fdeadline VARCHAR(50) DEFAULT ' ',
    ftaxpayertype VARCHAR(50) DEFAULT ' ',
    fenable VARCHAR(1) DEFAULT '0',
    fstartdate TIMESTAMP,
    ftype VARCHAR(100) DEFAULT ' ',
    fcreater BIGINT DEFAULT 0,
    fmodifier BIGINT DEFAULT 0,
    fmodifydate TIMESTAMP,
    fcreatedate TIMESTAMP,
    fmaintableid BIGINT DEFAULT 0,
    ftaxtype VARCHAR(50) DEFAULT ' ',
    fseq INT DEFAULT 0
);

CREATE TABLE IF NOT EXISTS t_tcvat_nsrxx (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatorid BIGINT DEFAULT 0,
    fcreatetime TIMESTAMP,
    fnsrsbh VARCHAR(100) DEFAULT ' ',
    fnsrmc VARCHAR(255) DEFAULT ' ',
    fnsrtype VARCHAR(50) DEFAULT ' ',
    fskssqq TIMESTAMP,
    fskssqz TIMESTAMP,
    ftemplateid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fdeclarestatus VARCHAR(50) DEFAULT ' ',
    fmodifierid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP,
    fewblxh VARCHAR(100) DEFAULT ' ',
    fsshymc VARCHAR(255) DEFAULT ' ',
    ffddbrxm VARCHAR(255) DEFAULT ' ',
    fzcdz VARCHAR(255) DEFAULT ' ',
    fscjydz VARCHAR(255) DEFAULT ' ',
    fyhzh VARCHAR(100) DEFAULT ' ',
    fkhyh VARCHAR(255) DEFAULT ' ',
    fregistertype VARCHAR(50) DEFAULT ' ',
    fphonenum VARCHAR(100) DEFAULT ' ',
    fbqybtse DECIMAL(23,10) DEFAULT 0,
    fyssr DECIMAL(23,10) DEFAULT 0,
    fauditdate TIMESTAMP,
    fbillno VARCHAR(100) DEFAULT ' ',
    fbillstatus VARCHAR(1) DEFAULT ' ',
    fauditorid BIGINT DEFAULT 0,
    fdatatype VARCHAR(50) DEFAULT ' ',
    fsbrq TIMESTAMP,
    ftaxlimit VARCHAR(50) DEFAULT ' ',
    fapanage VARCHAR(50) DEFAULT ' ',
    ftcrettype VARCHAR(50) DEFAULT ' ',
    fgroupid BIGINT DEFAULT 0,
    fkjzg VARCHAR(255) DEFAULT ' ',
    fdlsb VARCHAR(255) DEFAULT ' ',
    fdlsbzjjg VARCHAR(255) DEFAULT ' ',
    fjbr VARCHAR(255) DEFAULT ' ',
    fblrysfzjlx VARCHAR(100) DEFAULT ' ',
    fslr VARCHAR(255) DEFAULT ' ',
    fzgswjg VARCHAR(255) DEFAULT ' ',
    ffddbrqzrq TIMESTAMP,
    ftbrq TIMESTAMP,
    fblr VARCHAR(255) DEFAULT ' ',
    fdlsbrq TIMESTAMP,
    fjbrzyzjhm VARCHAR(100) DEFAULT ' ',
    fblrysfzjhm VARCHAR(100) DEFAULT ' ',
    fslrq TIMESTAMP,
    fkszjgxzqh VARCHAR(100) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_tctb_declare_main (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatorid BIGINT DEFAULT 0,
    fcreatetime TIMESTAMP,
    fnsrsbh VARCHAR(100) DEFAULT ' ',
    fnsrmc VARCHAR(255) DEFAULT ' ',
    fnsrtype VARCHAR(50) DEFAULT ' ',
    fskssqq TIMESTAMP,
    fskssqz TIMESTAMP,
    ftemplateid BIGINT DEFAULT 0,
    forgid BIGINT DEFAULT 0,
    fdeclarestatus VARCHAR(50) DEFAULT ' ',
    fmodifierid BIGINT DEFAULT 0,
    fmodifytime TIMESTAMP,
    fewblxh VARCHAR(100) DEFAULT ' ',
    fsshymc VARCHAR(255) DEFAULT ' ',
    ffddbrxm VARCHAR(255) DEFAULT ' ',
    fzcdz VARCHAR(255) DEFAULT ' ',
    fscjydz VARCHAR(255) DEFAULT ' ',
    fyhzh VARCHAR(100) DEFAULT ' ',
    fkhyh VARCHAR(255) DEFAULT ' ',
    fregistertype VARCHAR(50) DEFAULT ' ',
    fphonenum VARCHAR(100) DEFAULT ' ',
    fbqybtse DECIMAL(23,10) DEFAULT 0,
    fyssr DECIMAL(23,10) DEFAULT 0,
    fauditdate TIMESTAMP,
    fbillno VARCHAR(100) DEFAULT ' ',
    fbillstatus VARCHAR(1) DEFAULT ' ',
    fauditorid BIGINT DEFAULT 0,
    fdatatype VARCHAR(50) DEFAULT ' ',
    fsblx VARCHAR(50) DEFAULT ' ',
    fsbrq TIMESTAMP,
    ftaxlimit VARCHAR(50) DEFAULT ' ',
    fapanage VARCHAR(50) DEFAULT ' ',
    ftcrettype VARCHAR(50) DEFAULT ' ',
    fgroupid BIGINT DEFAULT 0,
    fserialno VARCHAR(50) DEFAULT ' '
);

CREATE TABLE IF NOT EXISTS t_tctb_declare_ext (
    fid BIGINT NOT NULL PRIMARY KEY,
    fsbbid VARCHAR(50) DEFAULT ' ',
    fkjzg VARCHAR(255) DEFAULT ' ',
    fdlsb VARCHAR(255) DEFAULT ' ',
    fdlsbzjjg VARCHAR(255) DEFAULT ' ',
    fjbr VARCHAR(255) DEFAULT ' ',
    fblrysfzjlx VARCHAR(100) DEFAULT ' ',
    fslr VARCHAR(255) DEFAULT ' ',
    fzgswjg VARCHAR(255) DEFAULT ' ',
    ffddbrqzrq TIMESTAMP,
    ftbrq TIMESTAMP,
    fblr VARCHAR(255) DEFAULT ' ',
    fdlsbrq TIMESTAMP,
    fjbrzyzjhm VARCHAR(100) DEFAULT ' ',
    fblrysfzjhm VARCHAR(100) DEFAULT ' ',
    fslrq TIMESTAMP,
    fkszjgxzqh VARCHAR(100) DEFAULT ' ',
    fewblxh VARCHAR(100) DEFAULT ' '
);
