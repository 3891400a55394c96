-- Creates a user of the autonomous database, or sets the password of an existing one; does
-- nothing when the process type is skip.
-- Arguments: 1 user, 2 its password, 3 process type: create, update or skip.
begin
  if '&3' = 'create' then
    execute immediate 'create user ' || dbms_assert.simple_sql_name('&1') || ' identified by "&2"';
    execute immediate 'grant create session to ' || dbms_assert.simple_sql_name('&1');
  elsif '&3' = 'update' then
    execute immediate 'alter user ' || dbms_assert.simple_sql_name('&1') || ' identified by "&2" account unlock';
  end if;
end;
/
