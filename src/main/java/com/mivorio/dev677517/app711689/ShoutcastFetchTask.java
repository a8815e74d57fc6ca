/*
 * Downloads a Shoutcast server's statistics page for a stream URL and turns it into a
 * ShoutcastStats or a Failure value. fetch builds the page URL with statsUrl and opens an HTTP
 * connection with timeouts and a browser User-Agent. It reads at most MAX_PAGE_BYTES through read,
 * strips the markup with bodyText and parses what is left. Every problem becomes a Failure value
 * rather than a thrown exception. deliver maps the returned object onto the Listener's two
 * callbacks, so fetch and deliver share nothing but that result object.
 */
package com.mivorio.dev677517.app711689;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the statistics of a Shoutcast (v1) stream: the server's 7.html page, whose body is
 * the line "cur,status,peak,max,unique,bitrate,songtitle". Execute it with the stream URL; the
 * page is read from the same scheme, host and port. The listener hears on the main thread,
 * unless the task is cancelled first.
 */
public class ShoutcastFetchTask extends MetadataTask<String>
{
	/**
	 * The page was read but is not a statistics page (or the URL is unusable).
	 */
	public static final int	ERROR_BAD_PAGE = -1;
	/**
	 * The server could not be reached or the read failed.
	 */
	public static final int	ERROR_IO = -2;
	/**
	 * The server answered with an HTTP error status.
	 */
	public static final int	ERROR_HTTP = -3;

	/**
	 * Used for both the connect and the read timeout, so a silent server can hold fetch for up to
	 * about 10 s in each phase.
	 */
	private static final int		TIMEOUT_MS = 10000;
	/**
	 * The page is a single line; a longer answer (a server sending audio instead) is cut here.
	 */
	private static final int		MAX_PAGE_BYTES = 16384;
	/**
	 * The lazy (.*?) with DOTALL takes the first body element's contents across line breaks. [^>]*
	 * skips any attributes on the body tag.
	 */
	private static final Pattern	BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * Captures the charset parameter of a Content-Type header, quoted or not; for "text/html;
	 * charset=utf-8" group 1 is "utf-8".
	 */
	private static final Pattern	CHARSET = Pattern.compile("charset=\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

	public interface Listener
	{
		void onStatsReceived(ShoutcastStats stats);

		/**
		 * response is the page text when one was read (else null); errorCode is one of the
		 * ERROR_ constants.
		 */
		void onFetchFailed(String response, int errorCode);
	}

	/**
	 * Carries a failed fetch over to deliver: the page text when one was read, and one of the
	 * ERROR_ codes.
	 */
	private static final class Failure
	{
		final String	response;
		final int		errorCode;

		Failure(String response, int errorCode)
		{
			this.response = response;
			this.errorCode = errorCode;
		}
	}

	private final Listener	listener;

	public ShoutcastFetchTask(Listener listener)
	{
		this.listener = listener;
	}

	/**
	 * The statistics page of a stream URL: "http://host:8000/;stream.mp3" gives
	 * "http://host:8000/7.html".
	 */
	static String statsUrl(String streamUrl) throws IOException
	{
		URL url = new URL(streamUrl);
		int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
		return url.getProtocol() + "://" + url.getHost() + ":" + port + "/7.html";
	}

	@Override
	protected Object fetch(String streamUrl)
	{
		if (streamUrl == null)
		{
			return new Failure(null, ERROR_BAD_PAGE);
		}
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(statsUrl(streamUrl)).openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Shoutcast servers answer 7.html only to browsers; others get the audio stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
			// getResponseCode sends the request. Any status outside 200..299 becomes ERROR_HTTP,
			// together with whatever error body the server sent, or null when it sent none.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
			{
				return new Failure(read(connection.getErrorStream(), connection.getContentType()), ERROR_HTTP);
			}
			// Only this body is parsed, after being capped and decoded in the header's charset. A
			// 2xx answer that is audio is cut at MAX_PAGE_BYTES and then fails parsing as
			// ERROR_BAD_PAGE.
			String page = read(connection.getInputStream(), connection.getContentType());
			try
			{
				// parse throws IllegalArgumentException, or its subclass NumberFormatException,
				// for anything but the statistics line. Both land in the catch below, which keeps
				// the page for the listener.
				return ShoutcastStats.parse(bodyText(page));
			}
			catch (IllegalArgumentException e)
			{
				return new Failure(page, ERROR_BAD_PAGE);
			}
		}
		catch (IOException | RuntimeException e)
		{
			// Timeouts, refused connections and unexpected runtime errors all end here, and no
			// page text is passed on.
			return new Failure(null, ERROR_IO);
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns, so the connection is released
				// whatever the outcome.
				connection.disconnect();
			}
		}
	}

	@Override
	protected void deliver(Object result)
	{
		if (listener == null)
		{
			return;
		}
		if (result instanceof ShoutcastStats)
		{
			listener.onStatsReceived((ShoutcastStats)result);
		}
		else if (result instanceof Failure)
		{
			listener.onFetchFailed(((Failure)result).response, ((Failure)result).errorCode);
		}
		else
		{
			// Any other result, null included, is reported as an I/O failure, so a set listener
			// gets exactly one callback.
			listener.onFetchFailed(null, ERROR_IO);
		}
	}

	/**
	 * Reads up to MAX_PAGE_BYTES; null for a null stream. Stops early when the task is cancelled.
	 */
	private String read(InputStream in, String contentType) throws IOException
	{
		if (in == null)
		{
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[4096];
			int n;
			// Each read is limited to the bytes still allowed, so the output never passes
			// MAX_PAGE_BYTES. After four full 4096-byte reads the size is 16384 and the loop ends
			// without reading again. A cancelled task stops between reads and decodes what it
			// already has.
			while (!isCancelled() && out.size() < MAX_PAGE_BYTES
					&& (n = in.read(buffer, 0, Math.min(buffer.length, MAX_PAGE_BYTES - out.size()))) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			// Closed even when a read throws; the exception still propagates to fetch.
			in.close();
		}
		// A multi-byte character split at the cut-off decodes to a replacement character rather
		// than failing.
		return new String(out.toByteArray(), charsetOf(contentType));
	}

	private static Charset charsetOf(String contentType)
	{
		if (contentType != null)
		{
			Matcher m = CHARSET.matcher(contentType);
			if (m.find())
			{
				try
				{
					// An unknown or illegal name makes forName throw a subclass of
					// IllegalArgumentException, which the catch absorbs.
					return Charset.forName(m.group(1));
				}
				catch (IllegalArgumentException e)
				{
					// unknown charset name: use the default below
				}
			}
		}
		// UTF-8 is used when the header is missing, has no charset, or names one the platform does
		// not know.
		return Charset.forName("UTF-8");
	}

	/**
	 * The text inside the page's body (the whole page when it has none), tags removed and the
	 * common entities decoded.
	 */
	static String bodyText(String page)
	{
		Matcher m = BODY.matcher(page);
		// Without a body element the whole page is used, so a plain-text answer passes through
		// unchanged.
		String text = m.find() ? m.group(1) : page;
		// Tags are removed before entities are decoded, so an encoded "&lt;b&gt;" in the title
		// survives as "<b>". "&amp;" is decoded last, so "&amp;lt;" becomes "&lt;" and is not
		// decoded twice.
		return text.replaceAll("<[^>]*>", "")
				.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&quot;", "\"")
				.replace("&#39;", "'")
				.replace("&apos;", "'")
				.replace("&amp;", "&")
				.trim();
	}
}
