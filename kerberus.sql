-- The database that Kall uses, with just the columns that it reads and writes.
CREATE DATABASE IF NOT EXISTS kerberus;
USE kerberus;

CREATE TABLE IF NOT EXISTS cdr (
    uniqueid VARCHAR(150) NOT NULL DEFAULT '',
    disposition VARCHAR(45) NOT NULL DEFAULT '',
    accountcode VARCHAR(20) NOT NULL DEFAULT '',
    billsec INT NOT NULL DEFAULT 0,
    dcontext VARCHAR(80) NOT NULL DEFAULT ''
);

-- MyISAM, since the upkeep loop runs CHECK TABLE and REPAIR TABLE on it.
CREATE TABLE IF NOT EXISTS server (
    agentes LONGTEXT,
    canales LONGTEXT,
    queue LONGTEXT,
    des LONGTEXT
) ENGINE=MyISAM;

-- The one status row that the status loop's UPDATE writes to.
INSERT INTO server (agentes, canales, queue, des)
SELECT '', '', '', '' FROM DUAL WHERE NOT EXISTS (SELECT * FROM server);
