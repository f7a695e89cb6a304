-- Stand-in piece of the app's own XMPP server: acks every chat message a client sends, from
-- serverAck@<domain> (XEP-0184 <received>, which ends the app's resend loop), and posts each chat
-- and groupchat message to the backend stand-in's archive (REST messages/unread/history).
local st = require "util.stanza";
local http = require "net.http";

local archive_url = module:get_option_string("inteam_archive_url");
local ack_from = "serverAck@" .. module.host;

local function archive(stanza)
	if not archive_url then return; end
	http.request(archive_url, {
		method = "POST";
		body = tostring(stanza);
		headers = { ["Content-Type"] = "application/xml" };
		-- the backend stand-in on 127.0.0.1 has a self-signed certificate
		insecure = true;
		sslctx = { mode = "client"; protocol = "sslv23"; verify = "none"; options = { "no_sslv2"; "no_sslv3" } };
	}, function(body, code)
		if code ~= 200 then module:log("warn", "archive post failed: %s %s", tostring(code), tostring(body)); end
	end);
end

local function on_message(event)
	local origin, stanza = event.origin, event.stanza;
	if origin.type ~= "c2s" then return; end
	local t = stanza.attr.type or "normal";
	if t == "error" then return; end
	local from = origin.full_jid or (origin.username .. "@" .. origin.host);
	local copy = st.clone(stanza);
	copy.attr.from = from;
	if stanza:get_child("body") or stanza:get_child("attachment", "http://www.welsanor.com/im")
		or stanza:get_child("read-conversation", "http://www.welsanor.com/im")
		or stanza:get_child("read-conversation", "http://www.company.example/im") then
		archive(copy);
	end
	local id = stanza.attr.id;
	if id and stanza:get_child("request", "urn:xmpp:receipts") then
		origin.send(st.message({ from = ack_from, to = from, id = id .. "-ack" })
			:tag("received", { xmlns = "urn:xmpp:receipts", id = id }):up());
	end
end

module:hook("pre-message/bare", on_message, 10);
module:hook("pre-message/full", on_message, 10);
module:hook("pre-message/host", on_message, 10);
