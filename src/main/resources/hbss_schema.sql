-- Tables of the application that the upgrade services write. Run by the database on connect.
CREATE TABLE IF NOT EXISTS t_hbss_orgteam (fid BIGINT, feventid BIGINT);
CREATE TABLE IF NOT EXISTS t_hbss_orgteamhis (fvid BIGINT, fid BIGINT, fnumber VARCHAR(100), fcreatorid BIGINT,
    fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fstartdate TIMESTAMP, fenddate TIMESTAMP,
    feventid BIGINT, fbsed TIMESTAMP, fbsled TIMESTAMP, fdatastatus VARCHAR(10), fteamtypeid BIGINT,
    forgtypeid BIGINT);
CREATE TABLE IF NOT EXISTS t_hbss_orgteamhis_h (fvid BIGINT, fbred TIMESTAMP, fbredt BIGINT, fbrled TIMESTAMP,
    fbrledt BIGINT, fceid BIGINT, fcedt BIGINT, flmeid BIGINT, flmedt BIGINT, feeid BIGINT, feedt BIGINT,
    fleeid BIGINT, fleedt BIGINT, fdeid BIGINT, fdedt BIGINT, fldeid BIGINT, fldedt BIGINT,
    fislastversion VARCHAR(1), fisnewbo VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_hbss_orgteamhis_l (fpkid VARCHAR(36), fvid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_hbss_dutyworkroles (fid BIGINT, feventid BIGINT);
CREATE TABLE IF NOT EXISTS t_hbss_dutyworkroleshis (fvid BIGINT, fid BIGINT, fnumber VARCHAR(100),
    fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifierid BIGINT, fmodifytime TIMESTAMP, fstartdate TIMESTAMP,
    fenddate TIMESTAMP, feventid BIGINT, fbsed TIMESTAMP, fbsled TIMESTAMP, fdatastatus VARCHAR(10),
    fteamtypeid BIGINT, forgtypeid BIGINT);
CREATE TABLE IF NOT EXISTS t_hbss_dutyworkroleshis_h (fvid BIGINT, fbred TIMESTAMP, fbredt BIGINT,
    fbrled TIMESTAMP, fbrledt BIGINT, fceid BIGINT, fcedt BIGINT, flmeid BIGINT, flmedt BIGINT, feeid BIGINT,
    feedt BIGINT, fleeid BIGINT, fleedt BIGINT, fdeid BIGINT, fdedt BIGINT, fldeid BIGINT, fldedt BIGINT,
    fislastversion VARCHAR(1), fisnewbo VARCHAR(1));
CREATE TABLE IF NOT EXISTS t_hbss_dutyworkroleshis_l (fpkid VARCHAR(36), fvid BIGINT, flocaleid VARCHAR(10),
    fname VARCHAR(255));
CREATE TABLE IF NOT EXISTS t_hbss_reportrelhis_h (fvid BIGINT, fbred TIMESTAMP, fbredt BIGINT DEFAULT 0,
    fbrled TIMESTAMP, fbrledt BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_hbss_workroleshis_h (fvid BIGINT, fbred TIMESTAMP, fbredt BIGINT DEFAULT 0,
    fbrled TIMESTAMP, fbrledt BIGINT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_hbss_workroleshis (fvid BIGINT, fstartdate TIMESTAMP, fbsed TIMESTAMP,
    forgtypeid BIGINT);
CREATE TABLE IF NOT EXISTS t_hbss_permfiles (fid BIGINT, fuserid BIGINT, fname VARCHAR(255));
