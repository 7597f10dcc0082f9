-- Stand-in chat server module for the project's tests: each member's roster holds the members with whom a chat is accepted
-- on the API stand-in (its JSON {"<member id>": ["<member id>", ...]}), re-read on every roster request.
local json = require "util.json";

local path = module:get_option_string("amx_rosters");

module:hook("iq/self/jabber:iq:roster:query", function(event)
	local session = event.origin;
	if event.stanza.attr.type ~= "get" then return; end
	local f = io.open(path or "", "r");
	if not f then module:log("warn", "rosters file unreadable: %s", tostring(path)); return; end
	local rosters = json.decode(f:read("*a")); f:close();
	for _, id in ipairs(type(rosters) == "table" and rosters[session.username] or {}) do
		local jid = id .. "@" .. session.host;
		session.roster[jid] = session.roster[jid] or { subscription = "both", groups = {} };
	end
end, 1); -- before mod_roster answers
