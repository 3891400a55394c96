declare
    -- in:  1 user name (upper case), 2 password, 3 security group id of the workspace
    -- out: 4 user name when the credentials are valid, else null,
    --      5 user type (1 workspace administrator, 2 developer, 3 end user),
    --      6 groups of the user
    l_user     varchar2(255)   := ?;
    l_password varchar2(32767) := ?;
    l_group    number          := ?;
    l_verified varchar2(255);
    l_type     number;
    l_roles    varchar2(4000);
    l_groups   varchar2(32767);
begin
    apex_util.set_security_group_id(p_security_group_id => l_group);
    if apex_util.is_login_password_valid(p_username => l_user, p_password => l_password) then
        l_verified := l_user;
        l_roles := apex_util.get_user_roles(p_username => l_user);
        l_type := case
                      when instr(':' || l_roles || ':', ':ADMIN:') > 0 then 1
                      when l_roles is not null then 2
                      else 3
                  end;
        l_groups := apex_util.get_groups_user_belongs_to(p_username => l_user);
    end if;
    ? := l_verified;
    ? := l_type;
    ? := apex_string.split(l_groups, ',');
end;
