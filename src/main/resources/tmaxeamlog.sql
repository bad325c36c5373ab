-- Tables of the database log (JDBCLogger): runtime, session and access records.
CREATE TABLE tmaxeam_runtime_log (
	source VARCHAR(255),
	log_level SMALLINT,
	code INTEGER,
	log_time TIMESTAMP,
	suc BOOLEAN,
	action SMALLINT,
	description VARCHAR(4000)
);
CREATE TABLE tmaxeam_session_log (
	sid VARCHAR(255),
	session_index VARCHAR(255),
	oper SMALLINT,
	log_time TIMESTAMP,
	service VARCHAR(255),
	identity VARCHAR(255),
	idtype VARCHAR(32),
	client VARCHAR(64)
);
CREATE TABLE tmaxeam_access_log (
	service VARCHAR(255),
	log_time TIMESTAMP,
	suc BOOLEAN,
	identity VARCHAR(255),
	ip VARCHAR(64),
	resource VARCHAR(2000),
	access_count INTEGER
);
