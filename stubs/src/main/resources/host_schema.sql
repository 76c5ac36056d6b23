-- Stand-in for the host's and other modules' tables that the upgrade services read: admin org and position
-- history (with their _h and _l tables) and the system user table. Run by the database on connect.
CREATE TABLE IF NOT EXISTS t_haos_adminorg (fid BIGINT);
CREATE TABLE IF NOT EXISTS t_haos_adminorghis (fvid BIGINT, fid BIGINT, fnumber VARCHAR(100),
    fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fbsed TIMESTAMP,
    fbsled TIMESTAMP, fdatastatus VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_haos_adminorghis_h (fvid BIGINT, fbred TIMESTAMP, fbredt BIGINT, fbrled TIMESTAMP,
    fbrledt BIGINT, fceid BIGINT, fcedt BIGINT, flmeid BIGINT, flmedt BIGINT, feeid BIGINT, feedt BIGINT,
    fleeid BIGINT, fleedt BIGINT, fdeid BIGINT, fdedt BIGINT, fldeid BIGINT, fldedt BIGINT,
    fislastversion VARCHAR(1), fisnewbo VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_haos_adminorghis_l (fpkid VARCHAR(36), fvid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_haos_position (fid BIGINT);
CREATE TABLE IF NOT EXISTS t_haos_positionhis (fvid BIGINT, fid BIGINT, fnumber VARCHAR(100),
    fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fbsed TIMESTAMP,
    fbsled TIMESTAMP, fdatastatus VARCHAR(10), fbred TIMESTAMP, fbredt BIGINT DEFAULT 0, fbrled TIMESTAMP,
    fbrledt BIGINT DEFAULT 0, fceid BIGINT, fcedt BIGINT, flmeid BIGINT, flmedt BIGINT, feeid BIGINT,
    feedt BIGINT, fleeid BIGINT, fleedt BIGINT, fdeid BIGINT, fdedt BIGINT, fldeid BIGINT, fldedt BIGINT,
    fislastversion VARCHAR(1), fisnewbo VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_haos_positionhis_l (fpkid VARCHAR(36), fvid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_sec_user (fid BIGINT, ftruename VARCHAR(255));
