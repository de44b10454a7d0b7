-- Tables of DB route sys, as the module's SQL uses them.
CREATE TABLE t_bd_lot (
    fid BIGINT PRIMARY KEY,
    fcurrentorgid BIGINT
);

CREATE TABLE t_bd_lotmovetrack (
    fid BIGINT PRIMARY KEY,
    flotid BIGINT,
    fmovedirect VARCHAR(10),
    fsrcbizorgid BIGINT
);

CREATE TABLE t_bd_vec_synclog (
    fid BIGINT PRIMARY KEY,
    fentityname VARCHAR(100),
    fsynctype VARCHAR(50),
    fsyncstatus VARCHAR(50),
    ftotalcount INT,
    fsuccesscount INT,
    fgroupkey VARCHAR(100),
    fmaintaskid BIGINT,
    flastsynctime TIMESTAMP,
    fcreatetime TIMESTAMP,
    ferrormsg VARCHAR(1000),
    flastid VARCHAR(50)
);
