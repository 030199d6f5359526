/*
 * Hands a stored provider login from a helper TV to an asking TV over a single HTTP POST. ask()
 * sends this TV's public key and a fresh nonce. The helper's Server parses the request by hand and
 * rate-limits it. answer() then checks that the key is on the device list and that the stored
 * login belongs to the provider, seals the login to that key with SettingsTransferCrypto and signs
 * the result with ECDSA. open() checks the signer against the device list, verifies the signature,
 * decrypts, and matches the nonce and provider again. Refused carries an HTTP status across both
 * sides.
 */
package com.lanmelix.mgtv;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Copies an existing provider login from one MG Media TV to another on the
 *  same home network.
 *
 *  The secret is encrypted to the asking TV's key and the whole answer is
 *  signed by the helper TV; both TVs must be on the account's device list. */
final class ProviderShare
{
	/**
	 * Preferred port only; Server falls back to a free port when this one is taken, so callers
	 * should use Server.address.
	 */
	static final int PORT = 39871;
	static final String PATH = "/mg/provider-login";

	/**
	 * Server sends status as the HTTP status, and ask() rebuilds it from the reply.
	 */
	static final class Refused extends Exception
	{
		final int status;
		Refused(int status, String message)
		{
			super(message);
			this.status = status;
		}
	}

	/**
	 * Version 1 is the only one answer() accepts.
	 */
	static JSONObject request(String provider, String publicKey, String nonce) throws org.json.JSONException
	{
		return new JSONObject()
			.put("v", 1)
			.put("provider", provider)
			.put("key", publicKey)
			.put("nonce", nonce);
	}

	/** Build the signed, encrypted answer a helper TV sends back.
	 *
	 *  @throws Refused when there is no login to give or no reason to give it. */
	static JSONObject answer(JSONObject request, CredentialStore.Credentials login,
		JSONArray devices, java.security.KeyPair keys) throws Exception
	{
		// optInt gives 0 when v is missing, so a request without a version is refused as well.
		if(request.optInt("v") != 1)
			throw new Refused(400, "Unknown request");
		String provider = request.optString("provider");
		String key = request.optString("key");
		String nonce = request.optString("nonce");
		if(!ProviderList.validId(provider) || key.isEmpty() || nonce.length() < 16 || nonce.length() > 64)
			throw new Refused(400, "Incomplete request");
		// Without its own key pair this TV cannot sign an answer, so it replies 503.
		if(keys == null)
			throw new Refused(503, "This TV is not linked to your MG Media account yet");
		/* Only a TV on the account's own device list qualifies. */
		JSONObject requester = null;
		// A later match overwrites an earlier one; all that matters is whether any device matched.
		for(int i = 0; devices != null && i < devices.length(); ++i)
		{
			JSONObject device = devices.optJSONObject(i);
			if(device != null && key.equals(device.optString("publicKey")))
				requester = device;
		}
		if(requester == null)
			throw new Refused(403, "Not one of your TVs");
		// The device test runs first, so a key that is not on the list gets 403 and learns nothing
		// about whether a login exists.
		if(login == null || login.isEmpty() || !provider.equals(ProviderPreferenceArchive.identity(login)))
			throw new Refused(404, "This TV does not have that TV service");
		// nonce and provider are repeated inside the ciphertext so that open() can compare them
		// after decrypting.
		JSONObject payload = new JSONObject()
			.put("provider", provider)
			.put("nonce", nonce)
			.put("base", login.base)
			.put("user", login.user)
			.put("password", login.password);
		SettingsTransferCrypto.Sealed sealed = SettingsTransferCrypto.seal(
			key, payload.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// The signed text joins a fixed label and five fields with newlines, which binds the
		// ciphertext to this nonce and provider.
		String bound = signed(nonce, provider, sealed.senderKey, sealed.iv, sealed.data);
		java.security.Signature signature = java.security.Signature.getInstance("SHA256withECDSA");
		signature.initSign(keys.getPrivate());
		signature.update(bound.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		// by carries the helper's own public key so the receiver can look it up on its device
		// list.
		return new JSONObject()
			.put("senderKey", sealed.senderKey)
			.put("iv", sealed.iv)
			.put("data", sealed.data)
			.put("sig", SettingsTransferCrypto.b64(signature.sign()))
			.put("by", SettingsTransferCrypto.publicKey(keys));
	}

	/** Verify and open an answer. Every failure leaves the local login untouched. */
	static CredentialStore.Credentials open(JSONObject answer, String provider, String nonce,
		JSONArray devices, java.security.KeyPair mine) throws Exception
	{
		String by = answer.optString("by");
		boolean fromOneOfMyTvs = false;
		for(int i = 0; devices != null && i < devices.length(); ++i)
		{
			JSONObject device = devices.optJSONObject(i);
			if(device != null && by.equals(device.optString("publicKey")))
				fromOneOfMyTvs = true;
		}
		// The key in by is used only once it is found on the device list, and the signature check
		// below verifies against that key.
		if(!fromOneOfMyTvs)
			throw new Refused(403, "The answer did not come from one of your TVs");
		String senderKey = answer.getString("senderKey");
		String iv = answer.getString("iv");
		String data = answer.getString("data");
		java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
		verifier.initVerify(java.security.KeyFactory.getInstance("EC")
			.generatePublic(new java.security.spec.X509EncodedKeySpec(SettingsTransferCrypto.unb64(by))));
		// The signed text is rebuilt from the nonce and provider this TV sent, not from values in
		// the answer, so an answer to any other request fails verification.
		verifier.update(signed(nonce, provider, senderKey, iv, data)
			.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		if(!verifier.verify(SettingsTransferCrypto.unb64(answer.getString("sig"))))
			throw new Refused(403, "The answer was not signed by one of your TVs");
		JSONObject payload = new JSONObject(new String(
			SettingsTransferCrypto.open(mine.getPrivate(), senderKey, iv, data),
			java.nio.charset.StandardCharsets.UTF_8));
		// A second check against the values sealed inside the payload.
		if(!nonce.equals(payload.optString("nonce")) || !provider.equals(payload.optString("provider")))
			throw new Refused(403, "The answer was for another request");
		CredentialStore.Credentials login = new CredentialStore.Credentials(
			payload.optString("base"), payload.optString("user"), payload.optString("password"));
		// The received login must itself resolve to the requested provider under the same identity
		// rule that answer() applies.
		if(!provider.equals(ProviderPreferenceArchive.identity(login)))
			throw new Refused(403, "The answer was for another TV service");
		return login;
	}

	private static String signed(String nonce, String provider, String senderKey, String iv, String data)
	{
		return "mgmedia-provider-share-v1\n" + nonce + '\n' + provider + '\n'
			+ senderKey + '\n' + iv + '\n' + data;
	}

	static String nonce()
	{
		byte[] bytes = new byte[18];
		new java.security.SecureRandom().nextBytes(bytes);
		return SettingsTransferCrypto.b64(bytes);
	}

	/** Client: ask a helper for the login. Blocking — call off the UI thread. */
	static CredentialStore.Credentials ask(String helper, String provider, JSONArray devices,
		java.security.KeyPair mine, int timeoutMs) throws Exception
	{
		// Only dotted digits followed by a port are accepted, so host names and IPv6 literals are
		// refused before any connection is opened.
		if(!helper.matches("[0-9.]{7,15}:[0-9]{2,5}"))
			throw new java.io.IOException("No home-network address");
		String nonce = nonce();
		byte[] body = request(provider, SettingsTransferCrypto.publicKey(mine), nonce)
			.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
		java.net.HttpURLConnection http = (java.net.HttpURLConnection)
			new java.net.URL("http://" + helper + PATH).openConnection();
		http.setConnectTimeout(timeoutMs);
		http.setReadTimeout(timeoutMs);
		// Redirects are not followed, so the login request goes only to the given address.
		http.setInstanceFollowRedirects(false);
		http.setUseCaches(false);
		http.setRequestMethod("POST");
		http.setDoOutput(true);
		http.setRequestProperty("Content-Type", "application/json");
		// Sends an exact Content-Length, which Server requires before it reads a body.
		http.setFixedLengthStreamingMode(body.length);
		try
		{
			try(java.io.OutputStream out = http.getOutputStream())
			{
				out.write(body);
			}
			int status = http.getResponseCode();
			// Refusals also carry a JSON message, so the error stream is read; it may be null,
			// which leaves the response empty.
			InputStream in = status >= 400 ? http.getErrorStream() : http.getInputStream();
			java.io.ByteArrayOutputStream response = new java.io.ByteArrayOutputStream();
			if(in != null)
				try(InputStream stream = in)
				{
					byte[] chunk = new byte[4096];
					int read;
					while((read = stream.read(chunk)) != -1)
					{
						// Caps the answer at 65536 bytes.
						if(response.size() + read > 65536)
							throw new java.io.IOException("Answer too large");
						response.write(chunk, 0, read);
					}
				}
			JSONObject answer;
			try
			{
				answer = new JSONObject(response.toString("UTF-8"));
			}
			catch(org.json.JSONException e)
			{
				throw new java.io.IOException("Not an MG Media TV");
			}
			// A non-200 reply becomes Refused with the helper's status and message; only a 200
			// reply is opened.
			if(status != 200)
				throw new Refused(status, answer.optString("message", "Refused"));
			return open(answer, provider, nonce, devices, mine);
		}
		finally
		{
			http.disconnect();
		}
	}

	/**
	 * keys() may return null, which answer() turns into a 503; event receives short codes for what
	 * happened.
	 */
	interface Host
	{
		CredentialStore.Credentials login(String provider);
		JSONArray devices() throws Exception;
		java.security.KeyPair keys();
		void event(String code);
	}

	/** Helper side: a tiny HTTP server bound to the LAN address. */
	static final class Server implements java.io.Closeable
	{
		final String address;
		private final Host host;
		private final java.net.ServerSocket socket;
		/**
		 * Times of admitted requests, oldest first, guarded by their own lock in allowed().
		 */
		private final java.util.ArrayDeque<Long> recent = new java.util.ArrayDeque<>();
		private volatile boolean closed;

		Server(Host host) throws java.io.IOException
		{
			this.host = host;
			java.net.InetAddress lan = PhoneSetupServer.lanAddress();
			java.net.ServerSocket bound;
			bound = new java.net.ServerSocket();
			bound.setReuseAddress(true);
			try
			{
				// Backlog of 4. If the preferred port is busy, a fresh socket binds to a port
				// chosen by the system.
				bound.bind(new java.net.InetSocketAddress(lan, PORT), 4);
			}
			catch(java.io.IOException e)
			{
				bound.close();
				bound = new java.net.ServerSocket();
				bound.bind(new java.net.InetSocketAddress(lan, 0), 4);
			}
			socket = bound;
			// The one-second accept timeout lets serve() notice closed within about a second.
			socket.setSoTimeout(1000);
			address = lan.getHostAddress() + ':' + socket.getLocalPort();
			Thread accept = new Thread(this::serve, "MG-provider-share");
			accept.setDaemon(true);
			accept.start();
		}

		@Override
		public void close()
		{
			// Closing the socket makes a blocked accept() throw, which ends serve().
			closed = true;
			try { socket.close(); } catch(java.io.IOException ignored) {}
		}

		private boolean allowed()
		{
			synchronized(recent)
			{
				long now = System.currentTimeMillis();
				// Sliding window: entries older than 60 s are dropped, then up to 20 are allowed.
				// Example: with 20 entries each 30 s old, a new request is refused until they pass
				// 60 s. Refused requests add no entry.
				while(!recent.isEmpty() && now - recent.peekFirst() > 60000)
					recent.pollFirst();
				if(recent.size() >= 20)
					return false;
				recent.addLast(now);
				return true;
			}
		}

		/**
		 * Serves one client at a time on this thread, with a 5 s read timeout and one reply per
		 * connection. Any exception thrown from handle() drops the connection without a reply.
		 */
		private void serve()
		{
			while(!closed)
			{
				java.net.Socket accepted;
				try
				{
					accepted = socket.accept();
				}
				catch(java.net.SocketTimeoutException ignored)
				{
					continue;
				}
				catch(java.io.IOException e)
				{
					// Any other accept failure, including one caused by close(), ends the loop.
					return;
				}
				try(java.net.Socket client = accepted)
				{
					client.setSoTimeout(5000);
					handle(client);
				}
				catch(Exception ignored) {}
			}
		}

		private void handle(java.net.Socket client) throws Exception
		{
			InputStream in = new java.io.BufferedInputStream(client.getInputStream());
			String line = line(in);
			int length = -1;
			for(String header; !(header = line(in)).isEmpty();)
			{
				int colon = header.indexOf(':');
				if(colon > 0 && header.substring(0, colon).trim().equalsIgnoreCase("content-length"))
					length = Integer.parseInt(header.substring(colon + 1).trim());
			}
			JSONObject reply;
			int status;
			// The checks run in order: path, then length from 0 to 8192, then rate. Only requests
			// that pass the first two are counted by allowed().
			if(!line.startsWith("POST " + PATH + ' '))
			{
				status = 404;
				reply = new JSONObject().put("message", "Not found");
			}
			else if(length < 0 || length > 8192)
			{
				status = 400;
				reply = new JSONObject().put("message", "Bad request");
			}
			else if(!allowed())
			{
				status = 429;
				reply = new JSONObject().put("message", "Too many requests");
			}
			else
			{
				byte[] body = new byte[length];
				// Reads exactly length bytes; if the stream ends early, the EOFException drops the
				// connection with no reply.
				for(int read = 0; read < length;)
				{
					int n = in.read(body, read, length - read);
					if(n < 0)
						throw new java.io.EOFException();
					read += n;
				}
				try
				{
					JSONObject request = new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
					String provider = request.optString("provider");
					// An invalid id is never passed to the host; answer() refuses it with 400 on
					// the same check.
					reply = answer(request, ProviderList.validId(provider) ? host.login(provider) : null,
						host.devices(), host.keys());
					status = 200;
					host.event("provider_share_given");
				}
				catch(Refused refused)
				{
					status = refused.status;
					reply = new JSONObject().put("message", refused.getMessage());
					host.event("provider_share_refused status=" + refused.status);
				}
				catch(org.json.JSONException e)
				{
					status = 400;
					reply = new JSONObject().put("message", "Bad request");
				}
				catch(Exception e)
				{
					status = 503;
					reply = new JSONObject().put("message", "This TV could not check your account just now");
					host.event("provider_share_failed " + e.getClass().getSimpleName());
				}
			}
			byte[] out = reply.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
			java.io.OutputStream response = client.getOutputStream();
			// Every status other than 200 uses the reason text Refused; Connection: close matches
			// the socket being closed after one exchange.
			response.write(("HTTP/1.1 " + status + ' ' + (status == 200 ? "OK" : "Refused")
				+ "\r\nContent-Type: application/json\r\nCache-Control: no-store\r\nContent-Length: "
				+ out.length + "\r\nConnection: close\r\n\r\n").getBytes(java.nio.charset.StandardCharsets.US_ASCII));
			response.write(out);
			response.flush();
		}

		/**
		 * Reads up to LF and trims the CR and surrounding spaces; lines are capped at 8192 bytes,
		 * and reaching the end of the stream before LF throws.
		 */
		private static String line(InputStream in) throws java.io.IOException
		{
			java.io.ByteArrayOutputStream line = new java.io.ByteArrayOutputStream();
			for(int next; (next = in.read()) != -1;)
			{
				if(next == '\n')
					return new String(line.toByteArray(), java.nio.charset.StandardCharsets.US_ASCII).trim();
				if(line.size() >= 8192)
					throw new java.io.IOException("Line too long");
				line.write(next);
			}
			throw new java.io.EOFException();
		}
	}

	private ProviderShare() {}
}
