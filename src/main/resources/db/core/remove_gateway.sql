-- Stops the runtime user acting as the PL/SQL gateway user.
-- Arguments: 1 metadata schema, 2 PL/SQL gateway user, 3 runtime user.
alter user &2 revoke connect through &3;
delete from &1..plsql_gateway_config where plsql_gateway_user = upper('&2') and runtime_user = upper('&3');
commit;
