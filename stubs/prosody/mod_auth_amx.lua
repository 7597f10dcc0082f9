-- Stand-in chat server auth module for the project's tests: checks plain passwords against the API stand-in's accounts JSON, re-read on every login.
local json = require "util.json";
local new_sasl = require "util.sasl".new;
local saslprep = require "util.encodings".stringprep.saslprep;

local path = module:get_option_string("amx_accounts");

local function accounts()
	local f, err = io.open(path or "", "r");
	if not f then module:log("warn", "accounts file unreadable: %s", tostring(err)); return {}; end
	local data = f:read("*a"); f:close();
	local t = json.decode(data);
	if type(t) ~= "table" then module:log("warn", "accounts file is not a JSON object: %s", path); return {}; end
	return t;
end

local provider = {};

function provider.get_password(username)
	local p = accounts()[username];
	if p ~= nil then return tostring(p); end
end

function provider.test_password(username, password)
	local p = provider.get_password(username);
	if p and saslprep(p) == saslprep(password) then return true; end
	return nil, "Auth failed. Invalid username or password.";
end

function provider.user_exists(username)
	return provider.get_password(username) ~= nil;
end

function provider.users()
	local names = {};
	for k in pairs(accounts()) do names[#names + 1] = k; end
	local i = 0;
	return function () i = i + 1; return names[i]; end
end

function provider.set_password() return nil, "Accounts are managed by the API stand-in"; end
function provider.create_user() return nil, "Accounts are managed by the API stand-in"; end
function provider.delete_user() return nil, "Accounts are managed by the API stand-in"; end

function provider.get_sasl_handler()
	return new_sasl(module.host, {
		plain_test = function (_, username, password)
			return provider.test_password(username, password) == true, true;
		end;
	});
end

module:provides("auth", provider);
