-- Tables of the RBAC stand-in (TmaxRBACInstanceFactory): the users' permissions and the saved access logs.
create table rbac_permission (
	user_id varchar(100) not null,
	object_type varchar(100) not null,
	object_value varchar(255) not null,
	operation varchar(100) not null,
	primary key (user_id, object_type, object_value, operation)
);
create table rbac_access_log (
	host varchar(100),
	log_time bigint,
	user_id varchar(100),
	object_value varchar(255),
	operation varchar(100),
	result int
);
