/*
 * Singleton OAuth 1.0a client for the Planning Center API. connect runs the three-legged flow: it
 * gets a temporary token, hands the browser authorization URL to an AuthenticationCallback, blocks
 * on a local OAuthTokenReceiverServer for the verifier, then trades both for the long-term token
 * and secret kept in fields. The data getters build a URL under API_URL and go through
 * processRequest, which signs each GET with that token and returns the body for Jackson to parse,
 * so they only work after connect has stored it. Each change in connection state is pushed to the
 * registered ConnectionListener objects.
 */
package org.valnefen.planningcenterapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.api.client.auth.oauth.OAuthAuthorizeTemporaryTokenUrl;
import com.google.api.client.auth.oauth.OAuthCredentialsResponse;
import com.google.api.client.auth.oauth.OAuthGetAccessToken;
import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.auth.oauth.OAuthHmacSigner;
import com.google.api.client.auth.oauth.OAuthParameters;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlanningCenterFacade
{
    public static class ConnectionException
            extends Exception
    {
        public ConnectionException(String msg,
                                   Exception cause)
        {
            super(msg, cause);
        }
    }

    /**
     * Called on the thread that ran connect, and only when the status actually flips.
     */
    public static interface ConnectionListener
    {
        public void connectionStatusChanged(boolean connected);
    }

    /**
     * Called on the thread running connect, just before connect blocks in waitForCode, so the page
     * has to be shown without waiting for the login to finish.
     */
    public static interface AuthenticationCallback
    {
        public void authenticate(String authUrl);
    }

    /**
     * Sent as the consumer key in every OAuth request; the secret also keys the shared HMAC signer
     * set up in the constructor.
     */
    public static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    public static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";
    /**
     * The planningcenter.oauth.url and planningcenter.api.url system properties override these
     * bases; they are read once at class load, and the three OAuth endpoints below are built from
     * OAUTH_URL at that point.
     */
    private static final String OAUTH_URL = System.getProperty("planningcenter.oauth.url", "https://planningcenteronline.com");
    private static final String API_URL = System.getProperty("planningcenter.api.url", "https://www.planningcenteronline.com");
    private static final String TOKEN_SERVER_URL = OAUTH_URL + "/oauth/request_token";
    private static final String ACCESS_TOKEN_URL = OAUTH_URL + "/oauth/access_token";
    private static final String AUTHORIZATION_SERVER_URL = OAUTH_URL + "/oauth/authorize";

    private static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    private static final PlanningCenterFacade instance = new PlanningCenterFacade();

    /**
     * Null until connect succeeds, so requests made before then carry no token.
     */
    private String longTermAccessToken;
    private String tokenSecret;
    /**
     * One signer serves every request; its tokenSharedSecret is overwritten from tokenSecret just
     * before each signed call.
     */
    private OAuthHmacSigner signer;
    private ObjectMapper mapper;
    private boolean connected = false;
    /**
     * Copy-on-write, so listeners can be added or removed from other threads, or during a
     * notification, while setConnected iterates.
     */
    private CopyOnWriteArrayList<ConnectionListener> listeners;

    private PlanningCenterFacade()
    {
        signer = new OAuthHmacSigner();
        mapper = new ObjectMapper();
        signer.clientSharedSecret = CONSUMER_SECRET;
        listeners = new CopyOnWriteArrayList<>();
    }

    public static PlanningCenterFacade getInstance()
    {
        return instance;
    }

    public void addConnectionListener(ConnectionListener listener)
    {
        listeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener)
    {
        listeners.remove(listener);
    }

    public JsonNode getOrganization()
            throws IOException
    {
        return mapper.readTree(processRequest(API_URL + "/organization.json"));
    }

    public JsonNode getPlans(long serviceType)
            throws IOException
    {
        // Example: serviceType 42 gives the path /service_types/42/plans.json under API_URL; %1$d
        // prints the long in decimal.
        return mapper.readTree(processRequest(String.format(API_URL + "/service_types/%1$d/plans.json", serviceType)));
    }

    public JsonNode getPlan(long id)
            throws IOException
    {
        return mapper.readTree(processRequest(String.format(API_URL + "/plans/%1$d.json", id)));
    }

    public JsonNode getSongs()
            throws IOException
    {
        return mapper.readTree(processRequest(API_URL + "/songs.json"));
    }

    public JsonNode getSong(long id)
            throws IOException
    {
        return mapper.readTree(processRequest(String.format(API_URL + "/songs/%1$d.json", id)));
    }

    public JsonNode getArrangements(long songID)
            throws IOException
    {
        return mapper.readTree(processRequest(String.format(API_URL + "/songs/%1$d/arrangements.json", songID)));
    }

    public JsonNode getArrangement(long arrangementID)
            throws IOException
    {
        return mapper.readTree(processRequest(String.format(API_URL + "/arrangements/%1$d.json", arrangementID)));
    }

    public JsonNode getArrangementKeys(long arrangementID)
            throws IOException
    {
        return mapper.readTree(processRequest(String.format(API_URL + "/arrangements/%1$d/keys.json", arrangementID)));
    }

    public JsonNode getArrangementKey(long arrangementKeyID)
            throws IOException
    {
        return mapper.readTree(processRequest(String.format(API_URL + "/keys/%1$d.json", arrangementKeyID)));
    }

    /**
     * Signs the GET like processRequest but returns the open body stream instead of a string; the
     * caller is responsible for closing it.
     */
    public InputStream getAttachment(String urlString)
            throws IOException
    {
        OAuthParameters params = new OAuthParameters();
        params.token = longTermAccessToken;
        params.consumerKey = CONSUMER_KEY;
        signer.tokenSharedSecret = tokenSecret;
        params.signer = signer;

        HttpRequestFactory reqFactory = HTTP_TRANSPORT.createRequestFactory(params);
        GenericUrl url = new GenericUrl(urlString);
        HttpRequest request = reqFactory.buildGetRequest(url);
        return request.execute().getContent();
    }

    public boolean isConnected()
    {
        return connected;
    }

    /**
     * Attaches the stored token, consumer key and token secret, then reads the whole body as a
     * string. Under the library's default settings, a non-success status surfaces as an
     * IOException from execute.
     */
    private String processRequest(String urlString)
            throws IOException
    {
        OAuthParameters params = new OAuthParameters();
        params.token = longTermAccessToken;
        params.consumerKey = CONSUMER_KEY;
        signer.tokenSharedSecret = tokenSecret;
        params.signer = signer;

        HttpRequestFactory reqFactory = HTTP_TRANSPORT.createRequestFactory(params);
        GenericUrl url = new GenericUrl(urlString);
        HttpRequest request = reqFactory.buildGetRequest(url);
        return request.execute().parseAsString();
    }

    /**
     * Does nothing if already connected. Otherwise the calling thread blocks until the browser
     * redirect delivers the verifier, so callers run it off the UI thread.
     */
    public void connect(AuthenticationCallback authCallback)
            throws ConnectionException
    {
        if (!isConnected()) {
            OAuthTokenReceiverServer receiver = new OAuthTokenReceiverServer();
            try {
                String redirectUri = receiver.getRedirectUri();
                String tempToken = authorize(redirectUri, signer, authCallback);
                String code = receiver.waitForCode();
                OAuthGetAccessToken accessToken = new OAuthGetAccessToken(ACCESS_TOKEN_URL);
                accessToken.consumerKey = CONSUMER_KEY;
                accessToken.signer = signer;
                accessToken.temporaryToken = tempToken;
                accessToken.transport = HTTP_TRANSPORT;
                accessToken.verifier = code;
                OAuthCredentialsResponse credResponse = accessToken.execute();
                longTermAccessToken = credResponse.token;
                tokenSecret = credResponse.tokenSecret;
                // Set only after both credentials are stored, so a listener that issues requests
                // right away finds them signed.
                setConnected(true);
            }
            catch (Exception ex) {
                throw new ConnectionException(Bundle.MSG_FailedToConnectToPlanningCenter(), ex);
            }
            finally {
                // The receiver is stopped on success and on failure alike. An exception thrown
                // here replaces any ConnectionException already propagating from the catch.
                try {
                    receiver.stop();
                }
                catch (Exception ex) {
                    throw new ConnectionException(Bundle.MSG_CouldNotStopReceiver(), ex);
                }
            }
        }
    }

    /**
     * Setting the same value twice notifies no one. Nothing in this class ever sets it back to
     * false.
     */
    private void setConnected(boolean connected)
    {
        if (connected != this.connected) {
            this.connected = connected;
            for (ConnectionListener conListener : listeners) {
                conListener.connectionStatusChanged(connected);
            }
        }
    }

    /**
     * First OAuth leg: requests a temporary token with redirectUrl as its callback, builds the
     * authorize URL carrying that token, hands the URL to the callback, and returns the token for
     * the access-token exchange.
     */
    private String authorize(String redirectUrl,
                             OAuthHmacSigner signer,
                             AuthenticationCallback authCallback)
            throws IOException
    {
        OAuthGetTemporaryToken tempToken = new OAuthGetTemporaryToken(TOKEN_SERVER_URL);
        tempToken.consumerKey = CONSUMER_KEY;
        tempToken.signer = signer;
        tempToken.transport = HTTP_TRANSPORT;
        tempToken.callback = redirectUrl;
        OAuthCredentialsResponse response = tempToken.execute();
        OAuthAuthorizeTemporaryTokenUrl tempTokenUrl
                = new OAuthAuthorizeTemporaryTokenUrl(AUTHORIZATION_SERVER_URL);
        tempTokenUrl.temporaryToken = response.token;
        authCallback.authenticate(tempTokenUrl.build());
        return response.token;
    }
}
