declare
    -- in:  1 names and 2 values of the CGI environment, 3 their count,
    --      4 application id, 5 session id (from the Apex-Session header)
    -- out: 6 user of the session when it is valid, else null,
    --      7 user type (1 workspace administrator, 2 developer, 3 end user),
    --      8 groups of the user
    l_names    owa.vc_arr := ?;
    l_values   owa.vc_arr := ?;
    l_count    number     := ?;
    l_app      number     := ?;
    l_session  number     := ?;
    l_user     varchar2(255);
    l_verified varchar2(255);
    l_type     number;
    l_roles    varchar2(4000);
    l_groups   varchar2(32767);
begin
    owa.init_cgi_env(l_count, l_names, l_values);
    apex_session.attach(p_app_id => l_app, p_page_id => 0, p_session_id => l_session);
    l_user := apex_application.g_user;
    apex_session.detach;
    if l_user is not null and l_user <> 'nobody' then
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
