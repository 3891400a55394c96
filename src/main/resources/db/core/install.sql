-- Installs the schema: the metadata schema, holding the version of the installed product and the
-- PL/SQL gateway users the runtime user may act as, and the runtime (public) user the server
-- connects as.
-- Arguments: 1 metadata schema, 2 its password, 3 its default tablespace, 4 its temporary
-- tablespace, 5 runtime user, 6 its password, 7 its default tablespace, 8 its temporary
-- tablespace, 9 product version.
create user &1 identified by "&2" default tablespace &3 temporary tablespace &4 quota unlimited on &3 account lock;
create user &5 identified by "&6" default tablespace &7 temporary tablespace &8;
grant create session to &5;
create table &1..ords_version (version varchar2(255) not null);
insert into &1..ords_version (version) values ('&9');
create table &1..plsql_gateway_config (plsql_gateway_user varchar2(128) not null, runtime_user varchar2(128) not null);
grant select on &1..ords_version to &5;
grant select on &1..plsql_gateway_config to &5;
commit;
