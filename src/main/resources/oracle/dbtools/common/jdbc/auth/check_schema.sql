DECLARE
  l_auto_rest_role VARCHAR2(255) := ?;
  l_admin_role     VARCHAR2(128) := ?;
  l_schema         VARCHAR2(128) := SYS_CONTEXT('USERENV', 'SESSION_USER');
  l_ords_enabled   NUMBER := 0;
  l_auto_rest      NUMBER := 0;
  l_dba            NUMBER := 0;
  l_prohibited     NUMBER := 0;
BEGIN
  BEGIN
    SELECT COUNT(*) INTO l_ords_enabled
      FROM ords_metadata.user_ords_schemas
     WHERE parsing_schema = l_schema
       AND status = 'ENABLED';
  EXCEPTION
    WHEN OTHERS THEN
      l_ords_enabled := 0;
  END;
  BEGIN
    SELECT COUNT(*) INTO l_auto_rest
      FROM ords_metadata.user_ords_roles
     WHERE name = l_auto_rest_role;
  EXCEPTION
    WHEN OTHERS THEN
      l_auto_rest := 0;
  END;
  SELECT COUNT(*) INTO l_dba
    FROM session_roles
   WHERE role = l_admin_role;
  SELECT COUNT(*) INTO l_prohibited
    FROM all_users
   WHERE username = l_schema
     AND oracle_maintained = 'Y';
  ? := l_ords_enabled;
  ? := l_auto_rest;
  ? := l_dba;
  ? := l_prohibited;
END;
