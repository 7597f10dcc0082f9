-- Stand-in chat server config (Prosody 0.12) for the project's tests only; started by stubs/prosody/start.sh, which sets AMX_PROSODY_RUN, AMX_PROSODY_DIR and AMX_ACCOUNTS.
local run = ENV_AMX_PROSODY_RUN or "/tmp/amx-prosody"

run_as_root = true                      -- CI may start it as root
pidfile = run .. "/prosody.pid"
data_path = run .. "/data"
log = { info = run .. "/prosody.log" }
certificates = run .. "/certs"            -- left empty: no TLS offered
plugin_paths = { ENV_AMX_PROSODY_DIR or "stubs/prosody" }

c2s_ports = { 5222 }
c2s_interfaces = { ENV_AMX_IP or "127.0.0.1" }
modules_enabled = { "roster", "saslauth", "disco", "ping", "amx_roster" }
modules_disabled = { "s2s", "s2s_auth_certs" }   -- no server-to-server

-- No TLS is offered (no mod_tls, no certificates): Smack 3.2.1 then logs in with SASL PLAIN in clear.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true

-- Member accounts come from the API stand-in's JSON file {"<member id>": "<plain password>"}.
authentication = "amx"
local accounts = ENV_AMX_ACCOUNTS or (run .. "/accounts.json")
amx_accounts = accounts
-- Rosters (mod_amx_roster) come from the API stand-in's rosters.json beside it: {"<member id>": ["<member id>", ...]}.
amx_rosters = (accounts:gsub("[^/]*$", "rosters.json"))

VirtualHost "node.service.example"

-- The app sends to <id>@jn1.chat.example: mod_amx_alias hands those stanzas to <id>@node.service.example.
Component "jn1.chat.example" "amx_alias"
	amx_alias_target = "node.service.example"
