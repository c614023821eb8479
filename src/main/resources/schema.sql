create table if not exists t_msbd_inspectlogentry (
    fentryid bigint primary key,
    finspectunitid bigint,
    fruningprocess varchar(5),
    fruningstatus varchar(5),
    fentrystatus varchar(5),
    fexcpstacktrace varchar
);
create table if not exists t_msbd_inspectlogentry_e (
    fdetailid bigint primary key,
    fentryid bigint,
    fseq int,
    fobjid varchar(50),
    fobjentryid varchar(50),
    fobjtypeid varchar(50),
    fobjdes varchar(1000),
    fbizuniquesympol varchar(100)
);
