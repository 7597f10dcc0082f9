-- Stand-in chat server module for the project's tests: stanzas to <id>@jn1.chat.example go to <id>@<amx_alias_target> ('from' kept).
local jid_split = require "util.jid".split;

local target = module:get_option_string("amx_alias_target", "node.service.example");

local function reroute(event)
	local stanza = event.stanza;
	local node, _, resource = jid_split(stanza.attr.to);
	stanza.attr.to = node .. "@" .. target .. (resource and ("/" .. resource) or "");
	module:send(stanza, event.origin);
	return true;
end

for _, kind in ipairs({ "message", "presence", "iq" }) do
	module:hook(kind .. "/bare", reroute);
	module:hook(kind .. "/full", reroute);
end
