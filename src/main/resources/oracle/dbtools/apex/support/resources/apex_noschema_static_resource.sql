declare
    -- :url is the path below r/, for example hr/payroll/files/static/v3/app.css (a file of the
    -- application with the alias or id payroll in the workspace hr) or hr/files/static/v1/logo.png
    -- (a file of the workspace hr). The connection is the gateway's, so the workspace is chosen
    -- first.
    l_url       varchar2(32767) := :url;
    l_workspace varchar2(255)   := upper(regexp_substr(l_url, '^[^/]+'));
    l_rest      varchar2(32767) := regexp_replace(l_url, '^[^/]+/', '', 1, 1);
    l_app       varchar2(255);
    l_file      varchar2(32767);
    l_mime      varchar2(255);
    l_content   blob;
begin
    apex_util.set_security_group_id(p_security_group_id => apex_util.find_security_group_id(p_workspace => l_workspace));
    if regexp_like(l_rest, '^files/static/v[0-9]+/') then
        l_file := regexp_replace(l_rest, '^files/static/v[0-9]+/', '', 1, 1);
        select mime_type, file_content
          into l_mime, l_content
          from apex_workspace_static_files
         where workspace = l_workspace
           and file_name = l_file;
    else
        l_app := upper(regexp_substr(l_rest, '^[^/]+'));
        l_file := regexp_replace(regexp_replace(l_rest, '^[^/]+/', '', 1, 1), '^files/static/v[0-9]+/', '', 1, 1);
        select f.mime_type, f.file_content
          into l_mime, l_content
          from apex_application_static_files f, apex_applications a
         where a.application_id = f.application_id
           and a.workspace = l_workspace
           and (upper(a.alias) = l_app or to_char(a.application_id) = l_app)
           and f.file_name = l_file;
    end if;
    owa_util.mime_header(nvl(l_mime, 'application/octet-stream'), false);
    htp.p('Content-Length: ' || dbms_lob.getlength(l_content));
    owa_util.http_header_close;
    wpg_docload.download_file(l_content);
exception
    when no_data_found then
        owa_util.status_line(404, 'Not Found', true);
end;
