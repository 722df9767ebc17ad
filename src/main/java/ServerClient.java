import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ServerClient {

	private static String baseUrl;
	private static HttpConnection connection;
	private static DataInputStream input;
	private static DataOutputStream output;
	private static int bodyLength;

	private static byte[] header = new byte[12];

	/** Length-prefixed fields written into each request. */
	private static byte[] email;
	private static byte[] password;
	private static byte[] persona;
	/** Bytes returned by the last upload, later used as a URL. */
	private static byte[] storedUrl;

	/** Pack three ints big-endian into the 12-byte request header. */
	public static void setHeader(int retailerId, int titleId, int handsetId) {
		// Big-endian packing: the low byte goes into the last slot. For example, 0x01020304
		// becomes 01 02 03 04.
		for (int i = 4; --i >= 0;) {
			header[i] = (byte) retailerId;
			retailerId >>>= 8;
			header[4 + i] = (byte) titleId;
			titleId >>>= 8;
			header[8 + i] = (byte) handsetId;
			handsetId >>>= 8;
		}
	}

	/** Set server hostname. Appends the default path if no '/' found. */
	public static void setBaseUrl(String host) {
		String path = "";
		// A host containing '/' is used as given, with its own path.
		if (host.indexOf('/') < 0) {
			path = "/glbs/asn1";
		}
		baseUrl = "http://" + host + path;
	}

	/** Open HTTP POST connection and write the request header and request code. */
	private static void openConnection(int requestCode) throws IOException {
		connection = (HttpConnection) Connector.open(baseUrl);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Cache-Control", "no-cache");
		output = new DataOutputStream(
			connection.openOutputStream());
		// Every request begins with these two bytes, the 12-byte header and the request code.
		// readResponseType expects the reply to start with the same 0x03.
		output.writeByte(0x03);
		output.writeByte(0x4B);
		output.write(header, 0, header.length);
		output.writeInt(requestCode);
	}

	/** Close all streams and the HTTP connection, releasing resources. */
	private static void closeConnection() {
		try {
			if (input != null) {
				input.close();
				input = null;
			}
			if (output != null) {
				output.close();
				output = null;
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
		} catch (IOException exc) {
		}
	}

	/** Check for HTTP 200 and the protocol byte, then return the response type byte. */
	private static byte readResponseType() throws IOException, LobbyException {
		// A non-200 status yields code 32. A wrong leading byte yields code 1.
		if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
			failWith((byte) 32);
		}
		input = new DataInputStream(
			connection.openInputStream());

		if (input.readByte() != 0x03) {
			failWith((byte) 1);
		}

		byte type = input.readByte();
		// Type -128 carries an error code and payload. readErrorDetail always throws, so it never
		// returns here.
		if (type == -128) {
			readErrorDetail();
		}
		return type;
	}

	/** Read error detail from connection, close, and throw LobbyException. */
	private static void readErrorDetail() throws IOException, LobbyException {
		LobbyException ex = new LobbyException();
		ex.errorCode = input.readByte();
		ex.payload = new byte[input.readUnsignedByte()];
		input.readFully(ex.payload);
		closeConnection();
		throw ex;
	}

	/** Handle a response error -- close connection then throw. */
	private static void throwResponseError(byte type) throws IOException, LobbyException {
		LobbyException ex = new LobbyException();
		// Subtype 127 is followed by a server error code. Any other unexpected subtype becomes 30.
		if (type == 127) {
			ex.errorCode = input.readByte();
		} else {
			ex.errorCode = 30;
		}
		closeConnection();
		throw ex;
	}

	/** Close connection and throw unknown error. */
	private static void throwUnknownError() throws IOException, LobbyException {
		failWith((byte) 33);
	}

	/** Close connection and throw with given error code. */
	private static void failWith(byte errorCode) throws IOException, LobbyException {
		closeConnection();
		throw new LobbyException(errorCode);
	}

	/** Copy two field byte arrays and compute total body length. */
	public static void setCredentials(byte[] emailBytes, int emailLength, byte[] passwordBytes, int passwordLength) {
		email = new byte[emailLength];
		if (emailLength > 0) {
			System.arraycopy(emailBytes, 0, email, 0, emailLength);
		}
		password = new byte[passwordLength];
		if (passwordLength > 0) {
			System.arraycopy(passwordBytes, 0, password, 0, passwordLength);
		}
		// +2 accounts for single-byte length prefix of each part.
		bodyLength = emailLength + passwordLength + 2;
	}

	/** Store the persona to write as the third length-prefixed field. */
	public static void setPersona(byte[] personaBytes, int personaLength) {
		persona = new byte[personaLength];
		if (personaLength > 0) {
			System.arraycopy(personaBytes, 0, persona, 0, personaLength);
		}
	}

	/** Write two (or three) length-prefixed byte fields. */
	private static void writeParams(boolean includePersona) throws IOException {
		// Each length prefix is one byte, so every field must be at most 255 bytes. setCredentials
		// must run before any request.
		output.writeByte((byte) email.length);
		output.write(email, 0, email.length);
		output.writeByte((byte) password.length);
		output.write(password, 0, password.length);
		if (includePersona) {
			output.writeByte((byte) persona.length);
			output.write(persona, 0, persona.length);
		}
	}

	/** Register the account with a birth date. */
	public static void register(int birthDate) throws IOException, LobbyException {
		openConnection(100);
		// +5 covers the operation byte and the 4-byte birth date.
		output.writeInt(bodyLength + 5);

		output.writeByte(1);
		writeParams(false);
		output.writeInt(birthDate);

		byte type = readResponseType();
		if (type != 0x4C) {
			throwUnknownError();
		}

		byte subType = input.readByte();
		if (subType != 1) {
			throwResponseError(subType);
		}

		closeConnection();
	}

	/** Log in; returns the account's persona, or null when it has none. */
	public static byte[] login() throws IOException, LobbyException {
		openConnection(100);
		// +1 covers the operation byte.
		output.writeInt(bodyLength + 1);

		output.writeByte(3);
		writeParams(false);

		byte type = readResponseType();
		if (type != 0x4C) {
			throwUnknownError();
		}

		byte subType = input.readByte();
		if (subType != 3) {
			throwResponseError(subType);
		}

		byte[] result = new byte[input.readUnsignedByte()];
		input.readFully(result);
		closeConnection();

		// An empty persona is reported as null.
		return result.length > 0 ? result : null;
	}

	/** Create the persona; returns null once created, or the names offered instead. */
	public static byte[][] createPersona() throws IOException, LobbyException {
		byte[][] arrays = null;
		openConnection(100);
		// +2 covers the operation byte and the persona's length prefix. setPersona must have run
		// first.
		output.writeInt(bodyLength + persona.length + 2);

		output.writeByte(2);
		writeParams(true);

		byte type = readResponseType();
		if (type != 0x4C) {
			throwUnknownError();
		}

		byte subType = input.readByte();
		// Subtype 127 with detail 5 returns a list of offered names. Any other detail throws with
		// that code. Subtype 2 means created and returns null.
		if (subType == 127) {
			byte sub = input.readByte();
			if (sub == 5) {
				arrays = new byte[input.readUnsignedByte()][];
				for (int i = 0; i < arrays.length; i++) {
					arrays[i] = new byte[input.readUnsignedByte()];
					input.readFully(arrays[i]);
				}
			} else {
				failWith(sub);
			}
		} else if (subType != 2) {
			failWith((byte) 30);
		}

		closeConnection();
		return arrays;
	}

	/** Upload a data blob to the server. */
	public static void uploadData(byte[] data) throws IOException, LobbyException {
		openConnection(101);
		// +6 covers the operation byte, the persona prefix and the 4-byte data length.
		output.writeInt(bodyLength + persona.length + data.length + 6);

		output.writeByte(1);
		writeParams(true);
		output.writeInt(data.length);
		output.write(data, 0, data.length);

		byte type = readResponseType();
		if (type != 0x4C) {
			throwUnknownError();
		}

		byte subType = input.readByte();
		if (subType != 1) {
			throwResponseError(subType);
		}

		// Read response URL string.
		storedUrl = new byte[input.readUnsignedByte()];
		// followStoredUrl later opens these bytes.
		input.readFully(storedUrl);
		closeConnection();
	}

	/** Issue a GET to the stored URL, following redirects. */
	public static void followStoredUrl() {
		// Nothing happens until an upload has stored a non-empty result. Any failure is ignored.
		if (storedUrl != null && storedUrl.length > 0) {
			String url = new String(storedUrl);
			try {
				fetchWithRedirects(url);
			} catch (Exception e) {
			}
		}
	}

	/** Append hex-encoded parameters to a base URL. */
	public static byte[] buildQuery(byte[] baseQuery) {
		try {
			if (null == baseQuery) {
				baseQuery = new byte[0];
			}
			// A missing persona or password is encoded as empty text.
			byte[] encodedPersona = null != persona ? toHexBytes(persona) : new byte[0];
			byte[] encodedPassword = null != password ? toHexBytes(password) : new byte[0];

			byte[] separator = new byte[] {63, 97, 61, 49, 49, 38, 112, 61, 51, 38, 103, 61, 38, 119, 61};
			byte[] result = new byte[baseQuery.length + encodedPersona.length + encodedPassword.length + separator.length];

			int pos = 0;
			System.arraycopy(baseQuery, 0, result, pos, baseQuery.length);
			pos += baseQuery.length;
			// The first 12 separator bytes go before the persona and the last 3 before the
			// password. The result array was sized for all 15.
			System.arraycopy(separator, 0, result, pos, 12);
			pos += 12;
			System.arraycopy(encodedPersona, 0, result, pos, encodedPersona.length);
			pos += encodedPersona.length;
			System.arraycopy(separator, 12, result, pos, 3);
			pos += 3;
			System.arraycopy(encodedPassword, 0, result, pos, encodedPassword.length);

			return result;
		} catch (Exception ex) {
			// On any failure, the base query is returned unchanged.
			return baseQuery;
		}
	}

	private static final byte[] hexDigits = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 65, 66, 67, 68, 69, 70};

	/** Convert bytes to hex ASCII representation (for URL encoding). */
	private static byte[] toHexBytes(byte[] src) {
		try {
			byte[] hex = new byte[2 * src.length];
			for (int i = 0; i < src.length; i++) {
				int v = src[i];
				// Adding 256 turns the signed byte into 0-255, so both digit indices fall in 0-15.
				// For example, -1 becomes 255, which gives digits 15 and 15.
				if (v < 0) {
					v += 256;
				}
				hex[2 * i] = hexDigits[v / 16];
				hex[2 * i + 1] = hexDigits[v % 16];
			}
			return hex;
		} catch (Exception ex) {
			return new byte[0];
		}
	}

	/** Follow HTTP GET redirects (301/302/303) to fetch the final response. */
	private static void fetchWithRedirects(String url) {
		HttpConnection httpConn = null;
		try {
			httpConn = (HttpConnection) Connector.open(url);
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("Cache-Control", "no-cache");
			int status = httpConn.getResponseCode();

			if (status != HttpConnection.HTTP_OK) {
				// Statuses other than 200 and the three redirects end the fetch silently. The
				// response body is never read.
				switch (status) {
					case HttpConnection.HTTP_MOVED_PERM:
					case HttpConnection.HTTP_MOVED_TEMP:
					case HttpConnection.HTTP_SEE_OTHER:
						String location = httpConn.getHeaderField("Location");
						// A relative Location is made absolute using the current connection's host
						// and port.
						if (location != null && location.startsWith("/")) {
							StringBuffer sb = new StringBuffer();
							sb.append("http://");
							sb.append(httpConn.getHost());
							sb.append(':');
							sb.append(httpConn.getPort());
							sb.append(location);
							location = sb.toString();
						}
						httpConn.close();
						// The connection is nulled so the finally block does not close it a second
						// time.
						httpConn = null;
						if (location != null) {
							fetchWithRedirects(location);
						}
				}
			}
		} catch (Exception ex) {
		} finally {
			if (httpConn != null) {
				try {
					httpConn.close();
				} catch (IOException ignored) {
				}
			}
		}
	}
}
