package epic.mychart.android.library.healthlinks;

import android.net.Network;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.auth.GoogleAuthException;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles connecting with Google Fit
 */
final class GoogleFitClient {

    /**
     * Static helpers only; no instances.
     */
    private GoogleFitClient() {}

    /**
     * Returns an empty string rather than throwing when there is no token or request URL; the
     * caller treats a blank response as a failure.
     */
    static String fetchFitData(final String accessToken, final Date startDate, final Date endDate,
                               final int flowsheetType, final String pageToken,
                               @Nullable final Network network)
            throws GoogleAuthException, IOException {
        if (StringUtils.isNullOrWhiteSpace(accessToken)) {
            return "";
        }
        final String requestUrl = GoogleFitTypes.buildRequestUrl(flowsheetType, startDate, endDate, pageToken);
        if (StringUtils.isNullOrWhiteSpace(requestUrl)) {
            return "";
        }
        return httpGetText(accessToken, requestUrl, network);
    }

    /**
     * Sends an HTTPS get request with the provided access token to the requestUrl, and returns
     * the response as a String.
     * @param accessToken The token to supply in the Authorization Bearer request header
     * @param requestUrl The URL of the requested resource
     * @return The response downloaded from the requestUrl
     * @throws GoogleAuthException When the response indicates the access token is invalid
     * @throws IOException When failing to establish a connection to the server or downloading
     * the response
     */
    private static String httpGetText(final String accessToken, final String requestUrl, final Network network)
            throws GoogleAuthException, IOException {
        // Decodes with the platform default charset.
        return new String(httpGetBytes(accessToken, requestUrl, network));
    }

    /**
     * Sends an HTTPS get request with the provided access token to the requestUrl, and returns
     * the response as a byte array.
     * @param accessToken The token to supply in the Authorization Bearer request header
     * @param requestUrl The URL of the requested resource
     * @return The response downloaded from the requestUrl as a byte array
     * @throws GoogleAuthException When the response indicates the access token is invalid
     * @throws IOException When failing to establish a connection to the server or downloading
     * the response
     */
    private static byte[] httpGetBytes(final String accessToken, final String requestUrl, @Nullable final Network network) throws GoogleAuthException, IOException {
        final URL url = new URL(requestUrl);
        HttpsURLConnection urlConnection = null;
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try {
            // An IOException from the requested network falls back to the default network; a null
            // network uses the default directly.
            if (network != null) {
                try {
                    urlConnection = (HttpsURLConnection) network.openConnection(url);
                } catch (IOException ignored) {
                    // Fall back to the default network
                    urlConnection = (HttpsURLConnection) url.openConnection();
                }
            } else {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }
            // Headers must be set before getResponseCode, which sends the request.
            urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
            urlConnection.setRequestProperty("Content-length", "0");
            urlConnection.setRequestMethod("GET");
            // Both 400 and 401 are treated as an auth failure; other error codes make
            // getInputStream throw IOException.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                throw new GoogleAuthException();
            }
            in = urlConnection.getInputStream();
            out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            final byte[] response = out.toByteArray();
            urlConnection.disconnect();
            in.close();
            out.close();
            return response;
        } catch (Throwable e) {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
            throw e;
        }
    }

    /**
     * Gets a new access token using the refresh token
     * @param clientId Client ID used when authenticating in the browser
     * @param clientSecret Client secret used when getting the access token
     * @param refreshToken The refresh token used to refresh the access token
     * @return The token record holding the updated access token and its lifetime
     * @throws GoogleAuthException On authentication error
     * @throws IOException On I/O error while connecting to GoogleFit
     * @throws JSONException If the response from Google isn't a properly formatted JSON
     */
    static TokenRecord refreshAccessToken(final String clientId, final String clientSecret,
                                          final String refreshToken, final Network network)
            throws GoogleAuthException, IOException, JSONException {
        // Form-encoded body for the token endpoint's refresh grant.
        final String postData = "client_id=" + clientId + "&client_secret=" + clientSecret +
                "&refresh_token=" + refreshToken + "&grant_type=refresh_token";
        final String requestUrl = postTokenRequest(postData, network);
        final JSONObject jObj = new JSONObject(requestUrl);
        if (jObj.has("access_token") && jObj.has("expires_in")) {
            final String accessToken = jObj.getString("access_token");
            // Holds the expires_in value, the token lifetime, not a clock time; a non-integer
            // value throws NumberFormatException.
            final long currentTime =
                    Integer.parseInt(jObj.getString("expires_in"));
            return new TokenRecord(accessToken, currentTime);
        } else {
            // A response without both fields is treated as an auth failure.
            throw new GoogleAuthException();
        }
    }

    /**
     * Gets a new access and refresh token using the original authCode
     * @param clientId Client ID used when authenticating in the browser
     * @param clientSecret Client secret used when getting the access token
     * @param authCode The auth code (used only once to get a new access/refresh token)
     * @return The token record holding the refresh and access tokens
     * @throws GoogleAuthException On authentication error
     * @throws IOException On I/O error while connecting to GoogleFit
     * @throws JSONException If the response from Google isn't a properly formatted JSON
     */
    static TokenRecord exchangeAuthCode(final String clientId, final String clientSecret,
                                        final String authCode)
            throws GoogleAuthException, IOException, JSONException {
        final String postData ="code="+authCode+ "&client_id="+clientId+
                "&client_secret="+clientSecret+"&grant_type=authorization_code" +
                "&redirect_uri=";
        // Always uses the default network.
        final String requestUrl = postTokenRequest(postData, null);
        final JSONObject jObj = new JSONObject(requestUrl);
        // All three fields are required; otherwise an auth failure is thrown.
        if(jObj.has("refresh_token") && jObj.has("access_token") && jObj.has("expires_in")) {
            final String refreshToken = jObj.getString("refresh_token");
            final String accessToken = jObj.getString("access_token");
            final long currentTime =
                    Integer.parseInt(jObj.getString("expires_in"));
            return new TokenRecord(refreshToken, accessToken, currentTime);
        } else {
            throw new GoogleAuthException();
        }
    }

    /**
     * Performs a request to create a new Google API access token
     * @param postData Data to post
     * @return The token data returned by Google
     * @throws GoogleAuthException When the server rejects the request
     * @throws IOException On I/O error while connecting to the server
     */
    private static String postTokenRequest(final String postData, @Nullable final Network network)
            throws GoogleAuthException, IOException {
        HttpsURLConnection urlConnection = null;
        OutputStream os = null;
        BufferedWriter writer = null;
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        final StringBuilder result = new StringBuilder();
        final URL url = new URL("https://www.googleapis.com/oauth2/v4/token");
        try {
            if (network != null) {
                try {
                    urlConnection = (HttpsURLConnection) network.openConnection(url);
                } catch (final IOException ignored) {
                    // Fall back to the default network
                    urlConnection = (HttpsURLConnection) url.openConnection();
                }
            } else {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }
            urlConnection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            urlConnection.setRequestMethod("POST");

            // setDoOutput must be set before connect so the request can carry a body.
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            urlConnection.connect();

            os = new BufferedOutputStream(urlConnection.getOutputStream());

            writer = new BufferedWriter(new OutputStreamWriter(os,
                    StandardCharsets.UTF_8));
            // The body is written and flushed before getResponseCode, since reading the response
            // ends the request.
            writer.write(postData);
            writer.flush();
            // 400 and 401 mean the token endpoint rejected the request.
            if (urlConnection.getResponseCode() == HttpsURLConnection.HTTP_BAD_REQUEST || urlConnection.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                throw new GoogleAuthException();
            }
            streamReader = new InputStreamReader(urlConnection.getInputStream());
            reader = new BufferedReader(streamReader);
            String currentLine;
            // readLine strips line breaks; the joined lines are still valid JSON.
            while ((currentLine = reader.readLine()) != null) {
                result.append(currentLine);
            }
            streamReader.close();
            reader.close();
            os.close();
            writer.close();
            urlConnection.disconnect();
            return result.toString();
        } catch (Throwable e) {
            if (streamReader != null) {
                streamReader.close();
            }
            if (reader != null) {
                reader.close();
            }
            if (os != null) {
                os.close();
            }
            if (writer != null) {
                writer.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            throw e;
        }
    }
}
