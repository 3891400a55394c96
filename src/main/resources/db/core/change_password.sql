-- Changes the password of the runtime user.
-- Arguments: 1 runtime user, 2 its new password.
alter user &1 identified by "&2" account unlock;
