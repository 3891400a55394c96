-- Lets the runtime user act as the PL/SQL gateway user.
-- Arguments: 1 metadata schema, 2 PL/SQL gateway user, 3 runtime user.
alter user &2 grant connect through &3;
delete from &1..plsql_gateway_config where plsql_gateway_user = upper('&2') and runtime_user = upper('&3');
insert into &1..plsql_gateway_config (plsql_gateway_user, runtime_user) values (upper('&2'), upper('&3'));
commit;
