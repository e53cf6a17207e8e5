SELECT json_build_object('ftp_settings', json_build_object('config', config)) FROM ftp_settings LIMIT 1;
