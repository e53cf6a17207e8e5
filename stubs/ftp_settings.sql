-- Stand-in for the appliance's table of backup server settings: one row, whose config is the Base64
-- of the AES/ECB encryption of the settings JSON.
CREATE TABLE IF NOT EXISTS ftp_settings (config text NOT NULL);
