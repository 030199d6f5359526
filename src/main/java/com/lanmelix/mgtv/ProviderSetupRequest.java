/*
 * Tracks one provider setup attempt under a deadline, a stall watchdog and a cancel flag, and
 * fetches provider URLs within those limits. Each fetch calls check() before connecting, on every
 * redirect and after every buffer read, so cancel() or an expired phase aborts it with an
 * IOException. cancel() also disconnects whatever connection get() has published in the connection
 * field. beginPreparation() starts a second phase with its own 600000 ms limit and turns on the
 * stall test, which advance(), longStep() and endLongStep() keep fed through advancedAt. For
 * player_api.php URLs, get() retries with fallback user agents and stores the one that worked in
 * ProviderApiHttp.acceptedAgent.
 */
package com.lanmelix.mgtv;

import java.io.IOException;
import java.io.InputStream;

final class ProviderSetupRequest
{
	/**
	 * Applied twice: once to the declared Content-Length and once to the running total while
	 * reading.
	 */
	private static final int MAX_BYTES = 32 * 1024 * 1024;
	final long started = System.nanoTime();
	private volatile boolean cancelled;
	private volatile boolean preparation;
	private volatile java.net.HttpURLConnection connection;
	/**
	 * timedOut() measures limitMs from here rather than from started, so beginPreparation() gives
	 * the second phase a fresh clock.
	 */
	private volatile long phaseStarted = started;
	volatile long limitMs;
	private volatile long advancedAt = started;
	private String progressPhase = "";
	private int progressDone = -1;
	/**
	 * Allowed silence before a stall counts as a timeout; longStep() widens it and endLongStep()
	 * puts back 30000.
	 */
	private volatile long stallMs = 30000;
	ProviderSetupRequest(long limit)
	{
		limitMs = limit;
	}
	long elapsedMs()
	{
		return (System.nanoTime() - started) / 1000000;
	}
	long phaseElapsedMs()
	{
		return (System.nanoTime() - phaseStarted) / 1000000;
	}
	boolean timedOut()
	{
		// && binds tighter than ||, so the stall test applies only during preparation. Example: 45
		// s since the last advance with stallMs 30000 fails even when the 600000 ms phase limit is
		// far off.
		return phaseElapsedMs() >= limitMs || preparing() && (System.nanoTime() - advancedAt) / 1000000 >= stallMs;
	}
	/**
	 * Resetting progressDone to 0 means advance(step, n) counts as progress only when n is above
	 * 0.
	 */
	synchronized void longStep(String step, long grace)
	{
		advancedAt = System.nanoTime();
		progressPhase = step;
		progressDone = 0;
		stallMs = grace;
	}
	synchronized void endLongStep()
	{
		advancedAt = System.nanoTime();
		stallMs = 30000;
	}
	boolean preparing()
	{
		return preparation;
	}
	void beginPreparation() throws IOException
	{
		// Fails while the first phase's clock is still in force, so an expired or cancelled
		// request cannot start preparing.
		check();
		phaseStarted = System.nanoTime();
		limitMs = 600000;
		advancedAt = phaseStarted;
		// Written last, so a thread that reads preparation as true also sees the new phaseStarted
		// and advancedAt.
		preparation = true;
	}

	synchronized void advance(String phase, int done)
	{
		// Only a new phase name or a higher count resets the watchdog; a repeated or lower count
		// leaves advancedAt as it is, so a loop that makes no headway still stalls.
		if(!phase.equals(progressPhase) || done > progressDone)
		{
			advancedAt = System.nanoTime();
			progressPhase = phase;
			progressDone = done;
		}
	}
	boolean cancelled()
	{
		return cancelled;
	}
	synchronized void cancel()
	{
		if(cancelled)
			return;
		cancelled = true;
		// Read once into a local, because get() may clear or replace the field at the same time.
		java.net.HttpURLConnection c = connection;
		if(c != null)
		{
			// The disconnect runs on its own daemon thread, so cancel() does not wait for it.
			Thread t = new Thread(() ->
			{
				try { c.disconnect(); }
				catch(RuntimeException ignored) {}
			}, "mgtv-provider-cancel");
			t.setDaemon(true);
			t.start();
		}
	}
	void check() throws IOException
	{
		if(cancelled)
			throw new IOException("Connection request cancelled.");
		if(timedOut())
			throw new java.net.SocketTimeoutException("Setup deadline exceeded.");
	}
	interface Progress
	{
		void bytes(long done, long total);
	}
	static final class HttpFailure extends IOException
	{
		final int status;
		HttpFailure(int status)
		{
			this.status = status;
		}
	}
	private static final class CatalogTooLarge extends IOException {}
	String get(String url, Progress progress) throws IOException
	{
		// Read once, so the fallback loops skip the agent already tried even if another request
		// changes the shared field.
		String first = ProviderApiHttp.acceptedAgent;
		try
		{
			String body = get(url, progress, first);
			// Non-API URLs are returned as is; an API body that is not JSON is retried with each
			// other fallback agent.
			if(!url.contains("/player_api.php") || json(body))
				return body;
			for(String agent : ProviderLoginPolicy.FALLBACK_AGENTS)
			{
				if(agent.equals(first))
					continue;
				try
				{
					String fallback = get(url, progress, agent);
					if(json(fallback))
					{
						ProviderApiHttp.acceptedAgent = agent;
						return fallback;
					}
				}
				catch(HttpFailure ignored) {}
			}
			// No agent produced JSON, so the first body is returned.
			return body;
		}
		catch(HttpFailure refused)
		{
			// Retries only refusal statuses, as judged by agentRefused, and only on API URLs;
			// every other failure propagates.
			if(!ProviderLoginPolicy.agentRefused(refused.status) || !url.contains("/player_api.php"))
				throw refused;
			for(String agent : ProviderLoginPolicy.FALLBACK_AGENTS)
			{
				if(agent.equals(first))
					continue;
				try
				{
					String body = get(url, progress, agent);
					ProviderApiHttp.acceptedAgent = agent;
					return body;
				}
				catch(HttpFailure next)
				{
					if(!ProviderLoginPolicy.agentRefused(next.status))
						throw next;
				}
			}
			// Every agent was refused, so the first refusal is reported.
			throw refused;
		}
	}
	private static boolean json(String body)
	{
		String value = body == null ? "" : body.trim();
		return value.startsWith("{") || value.startsWith("[");
	}
	private String get(String url, Progress progress, String userAgent) throws IOException
	{
		check();
		java.net.HttpURLConnection http = ProviderApiHttp.open(url, userAgent);
		// Redirects are followed by hand. After the fifth one, the redirect response itself breaks
		// out of the loop and fails the 2xx test as HttpFailure.
		for(int redirects = 0; ; ++redirects)
		{
			check();
			// Remaining phase time, kept at least 1 ms because 0 would mean no timeout. Example:
			// limitMs 600000 with 595500 ms used gives 4500, so both timeouts become 4500.
			int milliseconds = (int)Math.max(1L, limitMs - (System.nanoTime() - phaseStarted) / 1000000);
			http.setConnectTimeout(Math.min(12000, milliseconds));
			http.setReadTimeout(Math.min(20000, milliseconds));
			// Published before the blocking call so that cancel() can disconnect it.
			connection = http;
			int status;
			try
			{
				status = http.getResponseCode();
			}
			catch(IOException e)
			{
				http.disconnect();
				connection = null;
				throw e;
			}
			String location = http.getHeaderField("Location");
			if(redirects >= 5 || !(status == 301 || status == 302 || status == 303 || status == 307 || status == 308) || location == null)
				break;
			http.disconnect();
			connection = null;
			java.net.URL next = new java.net.URL(http.getURL(), location);
			if(!"http".equals(next.getProtocol()) && !"https".equals(next.getProtocol()))
				throw new HttpFailure(status);
			http = ProviderApiHttp.open(next.toString(), userAgent);
		}
		connection = http;
		try
		{
			check();
			int status = http.getResponseCode();
			check();
			if(status < 200 || status >= 300)
				throw new HttpFailure(status);
			// Content-Length is -1 when unknown; the size is then limited only inside the read
			// loop, and progress receives -1 as the total.
			long length = http.getContentLength();
			if(length > MAX_BYTES)
				throw new CatalogTooLarge();
			progress.bytes(0, length);
			try(InputStream input = http.getInputStream(); java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream())
			{
				byte[] buffer = new byte[8192];
				int read;
				while((read = input.read(buffer)) != -1)
				{
					check();
					if(output.size() + read > MAX_BYTES)
						throw new CatalogTooLarge();
					output.write(buffer, 0, read);
					progress.bytes(output.size(), length);
				}
				check();
				// Decodes as UTF-8 and drops a single leading byte-order mark.
				return new String(output.toByteArray(), java.nio.charset.StandardCharsets.UTF_8).replaceFirst("^\uFEFF", "");
			}
		}
		finally
		{
			http.disconnect();
			connection = null;
		}
	}
	/**
	 * Subclasses are tested before broader types. Anything unmatched, including a cancellation,
	 * gets the generic text, while a deadline from check() reads as a timeout.
	 */
	static String error(Exception e)
	{
		if(e instanceof HttpFailure)
			return "Provider returned HTTP " + ((HttpFailure)e).status + ".";
		if(e instanceof CatalogTooLarge)
			return "The provider catalog exceeds the supported 32 MB limit.";
		if(e instanceof java.net.SocketTimeoutException)
			return "The provider did not respond in time.";
		if(e instanceof java.net.UnknownHostException)
			return "Could not resolve the provider address.";
		if(e instanceof javax.net.ssl.SSLException)
			return "Could not verify the provider's secure connection.";
		return "The provider request failed or returned an invalid response.";
	}
}
