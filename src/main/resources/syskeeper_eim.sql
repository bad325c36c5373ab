-- Tables of the EIM mode (com.renmeno.sso.server.need.eim), read by sso.server.TokenManager.
-- Plain SQL for PostgreSQL and MariaDB.
create table syskeeper_eim_ssoid (
	c_uni_id varchar(100) not null primary key,
	c_role varchar(100),
	c_common varchar(100)
);

create table syskeeper_eim_userid (
	c_uni_id varchar(100) not null,
	c_server varchar(100) not null,
	c_id varchar(100) not null,
	c_pass varchar(100),
	c_etc text,
	primary key (c_uni_id, c_server)
);
