-- Stand-in for the operator's BOSS (billing) database: the subscription view that BossRunner reads,
-- as a plain table. Load with: mysql < stubs/boss/vi_sub_subp.sql
CREATE DATABASE IF NOT EXISTS boss;
CREATE USER IF NOT EXISTS 'boss'@'localhost' IDENTIFIED BY 'boss-pw';
CREATE USER IF NOT EXISTS 'boss'@'127.0.0.1' IDENTIFIED BY 'boss-pw';
GRANT ALL ON boss.* TO 'boss'@'localhost';
GRANT ALL ON boss.* TO 'boss'@'127.0.0.1';
CREATE TABLE IF NOT EXISTS boss.vi_sub_subp (
    BILLING_NO   VARCHAR(64),
    PROD_NAME    VARCHAR(128),
    REGION_NAME3 VARCHAR(128),
    REGION_NAME2 VARCHAR(128),
    REGION_NAME1 VARCHAR(128),
    REGION_NAME  VARCHAR(128),
    MOBILE       VARCHAR(32),
    RES_NAME     VARCHAR(128)
);
