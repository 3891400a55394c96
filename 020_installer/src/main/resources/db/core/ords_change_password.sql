-- Changes the password of the runtime user.
-- Arguments: 1 runtime user, 2 its new password.
set define on
alter user &1 identified by "&2" account unlock;
