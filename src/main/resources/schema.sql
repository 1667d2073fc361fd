-- Stand-in for the host platform: the tables and columns that this project's own raw SQL (DB.*) names,
-- in their plainest form. Loaded into the in-memory database by stubhost.Sql.

-- metadata (DBRoute.meta)
create table if not exists t_meta_entityinfo (fmainentityid varchar(100), ftablename varchar(100));
create table if not exists t_meta_formdesign (fid varchar(100) primary key, fnumber varchar(100), fmodeltype varchar(100));
create table if not exists t_meta_formdesign_l (fid varchar(100), flocaleid varchar(20), fnumber varchar(100), fname varchar(255));

-- tasks
create table if not exists t_tk_task (fid bigint primary key, fbillid varchar(100), fbillnumber varchar(100), fbilltypeid bigint,
    ftasktypeid bigint, fsubject varchar(500), ftasklevelid bigint, fqualitysamplelibraryid bigint default 0, fstate varchar(2),
    fresttime decimal(23,10), fexpirestate char(1), fcostwaittime decimal(23,10));
create table if not exists t_tk_task_q (fid bigint primary key, ffirstcostwaittime decimal(23,10));
create table if not exists t_tk_taskhistory (fid bigint primary key, fsourcetaskid bigint, fassignid varchar(100), fsubject varchar(500),
    fstate varchar(2), fresttime decimal(23,10), fexpirestate char(1), fcostwaittime decimal(23,10));
create table if not exists t_tk_taskhistory_q (fid bigint primary key, ffirstcostwaittime decimal(23,10));
create table if not exists t_tk_tasklevel (fid bigint primary key, fpriority int);
create table if not exists t_tk_taskrulebill (fid bigint, fchildpkid bigint, ftasktype bigint);
create table if not exists t_tk_taskbillchild (fid bigint, ftasktypeid bigint, ftaskoriginal varchar(10), fdownadjust char(1));
create table if not exists t_tk_levelentry (fid bigint, fpriorityid bigint, ftimeliness decimal(23,10));
create table if not exists t_tk_taskmainbill (fid bigint primary key, fbindbill varchar(100));

-- achievement
create table if not exists t_tk_extrapoints (fuserid bigint, fsscid bigint, fdate date, fscore decimal(23,10), fbillstatus char(1));
create table if not exists t_tk_achievetarget (fid bigint primary key, fparentid bigint, fgroupid bigint);
create table if not exists t_tk_achievetarget_u (fdataid bigint, fuseorgid bigint);
create table if not exists t_tk_eva_processoperation (fid bigint, fentryid bigint, fpoachieveid bigint);

-- decisions, withdrawals, credit
create table if not exists t_tk_decisionitemre (fdecisionitem bigint, fenable char(1));
create table if not exists t_tk_withdrawal_deal (fwithdrawalid bigint, fenable char(1));
create table if not exists t_tk_withdrawal (fid bigint primary key, fsubscorerule bigint);
create table if not exists t_tk_withdrawal_unpass (ftask bigint, fwithdrawal bigint);
create table if not exists t_tk_crebreakrulerecord (fhistaskid bigint, fsubscorerule bigint);

-- vouchers
create table if not exists t_ai_daptracker (fsourcebillid bigint, fvoucherid bigint, fbilltype varchar(100));
create table if not exists t_gl_voucher (fid bigint primary key, fnumber varchar(100), fbillstatus char(1));

-- smart approval, smart customer service, initialisation
create table if not exists t_tk_approve_algorithm (fid bigint primary key, fnumber varchar(100));
create table if not exists t_tk_scs_attach (fpkid bigint, fbasedataid bigint);
create table if not exists t_tk_scs_detail (fid bigint primary key);
create table if not exists t_tk_init_config_item (fid bigint primary key, fisconfigured char(1), fmodifytime timestamp);
