/*
 * Answers an HTTP server's multi-round SCRAM challenge, reading the "action" in each
 * WWW-Authenticate header and writing the next Authorization header. With no action it sends the
 * client first message and negotiates key exchange. sendServerFirstMessage leads to the client
 * final message. sendServerFinalMessage checks the server proof, then either ends with "A-OK" or
 * starts SRP6. The two SRP6 actions trade A/B and M1/M2, and authenticationFailed ends the run.
 * The ScramClient, key exchanger, negotiated bundles and doKeyExchange flag carry state across
 * calls, so the calls must follow the server's order, and finalAuthorizationSet marks that the
 * last header has been set.
 */
package com.tridium.npsdk.test.http;

import com.tridium.crypto.core.bundle.CryptographicAlgorithmBundle;
import com.tridium.crypto.core.exchange.IKeyExchanger;
import com.tridium.crypto.core.exchange.KeyExchange;
import com.tridium.nre.auth.GlibcSha256CryptAlgorithmBundle;
import com.tridium.nre.auth.GlibcSha512CryptAlgorithmBundle;
import com.tridium.nre.auth.QnxPlatformAlgorithmBundle;
import com.tridium.nre.auth.ScramAlgorithmBundle;
import com.tridium.nre.auth.ScramClient;
import com.tridium.nre.security.EncryptionAlgorithmBundle;
import com.tridium.nre.security.KeyDerivationAlgorithmBundle;
import com.tridium.nre.security.NullAlgorithmBundle;
import com.tridium.nre.security.SecretBytes;

import java.util.Base64;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScramDaemonAuthenticator extends DaemonAuthenticator {
    /**
     * Each ACTION value is matched against the header's "action" property. Each KEY value names
     * the property that carries the payload for that action.
     */
    private static final String ACTION_SERVER_FIRST_SCRAM_MESSAGE = "sendServerFirstMessage";
    private static final String ACTION_SERVER_FINAL_SCRAM_MESSAGE = "sendServerFinalMessage";
    private static final String ACTION_SERVER_FIRST_SRP6_MESSAGE = "sendServerFirstSrp6Message";
    private static final String ACTION_SERVER_FINAL_SRP6_MESSAGE = "sendServerFinalSrp6Message";
    private static final String KEY_SERVER_FIRST_SCRAM_MESSAGE = "serverFirstMessage";
    private static final String KEY_SERVER_FINAL_SCRAM_MESSAGE = "serverFinalMessage";
    private static final String KEY_SERVER_FIRST_SRP6_MESSAGE = "keyExchangeServerB";
    private static final String KEY_SERVER_FINAL_SRP6_MESSAGE = "keyExchangeM2";
    private static final String ACTION_SERVER_AUTH_FAILED = "authenticationFailed";
    private static final String KEY_SERVER_AUTHN_FAILURE_CAUSE = "authnFailureCause";

    public ScramDaemonAuthenticator(String scramType) {
        // Upper-casing with a fixed locale lets a lower-case "scram-sha512" match the cases in
        // setAuthorization, whatever the default locale is.
        this.scramType = scramType.toUpperCase(Locale.ENGLISH);
    }

    public boolean setAuthorization(HttpConnection conn, String uri)
    {
        Properties fields = parseHeader(conn, "WWW-Authenticate");
        return setAuthorization(conn, uri, fields);
    }

    public boolean setAuthorization(HttpConnection conn, String uri, Properties properties) {
        if (!hasCredentials()) {
            return false;
        } else {
            // The header is parsed again here, and the properties argument is not read. With no
            // WWW-Authenticate header the method returns true without setting any Authorization
            // header.
            Properties wwwAuth = parseHeader(conn, "WWW-Authenticate");
            if (wwwAuth == null) {
                return true;
            } else {
                String newRealm = wwwAuth.getProperty("realm");
                // The realm from an earlier round is kept when this header has none.
                realm = newRealm == null ? realm : newRealm;
                String serverAction = wwwAuth.getProperty("action", "");
                String clientKeyExchangeResponse;
                switch (serverAction) {
                // First round: the SCRAM type picks the hashing bundle, and a type outside the
                // three known ones fails only here. A fresh ScramClient replaces any earlier one,
                // and the key exchange fields are added to the end of the same header value.
                case "": {
                    StringBuilder response = new StringBuilder();
                    ScramAlgorithmBundle scramFunc;
                    switch (this.scramType) {
                    case "SCRAM-SHA512":
                        scramFunc = QnxPlatformAlgorithmBundle.getInstance();
                        break;
                    case "SCRAM-GLIBC-SHA256":
                        scramFunc = GlibcSha256CryptAlgorithmBundle.getInstance();
                        break;
                    case "SCRAM-GLIBC-SHA512":
                        scramFunc = GlibcSha512CryptAlgorithmBundle.getInstance();
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown SCRAM type \"" + this.scramType + "\"");
                    }
                    this.scramClient = new ScramClient(scramFunc, this.username, this.password);
                    String clientFirstMessage = this.scramClient.createClientFirstMessage();
                    response.append(this.scramType).append(" ").append("action=sendClientFirstMessage ").append("clientFirstMessage=").append(clientFirstMessage);
                    clientKeyExchangeResponse = this.generateClientKeyExchangeResponse(wwwAuth);
                    response.append(clientKeyExchangeResponse);
                    // Assigning rather than appending starts a new audit trail. Because the field
                    // is static, every instance writes to the same trail.
                    scramAuditLog = "sendClientFirstMessage";
                    conn.setRequestHeader("Authorization", response.toString());
                    break;
                }
                case ACTION_SERVER_FIRST_SCRAM_MESSAGE: {
                    String serverFirstMessage = wwwAuth.getProperty(KEY_SERVER_FIRST_SCRAM_MESSAGE);
                    // The client from the first round is needed, because the final message depends
                    // on the nonce it created.
                    if (this.scramClient == null) {
                        throw new IllegalStateException("Attempting to do second step of " + this.scramType + " without data from first step.");
                    }

                    StringBuilder response = new StringBuilder();
                    String clientFinalMessage;
                    try {
                        clientFinalMessage = this.scramClient.createClientFinalMessage(serverFirstMessage);
                    } catch (AssertionError e) {
                        this.authenticationFailureMessage = "Password may not meet FIPS password length requirements";
                        scramAuditLog = scramAuditLog + ",failed";
                        this.finalAuthorizationSet = true;
                        break;
                    }

                    String serverKeyExchangeConfirmation = wwwAuth.getProperty("keyExchangeConfirmation", "");
                    if (LOGGER.isLoggable(Level.FINER)) {
                        LOGGER.finer("Received server key exchange confirmation: " + serverKeyExchangeConfirmation);
                    }
                    // "srp6" turns key exchange on and "none" turns it off. Any other value, or no
                    // value, keeps the choice made in the first round.
                    switch (serverKeyExchangeConfirmation) {
                    case "srp6":
                        this.doKeyExchange = true;
                        break;
                    case "none":
                        this.doKeyExchange = false;
                    }
                    response.append(this.scramType).append(" ").append("action=sendClientFinalMessage ").append("clientFinalMessage=").append(clientFinalMessage);
                    scramAuditLog = scramAuditLog + ",sendClientFinalMessage";
                    conn.setRequestHeader("Authorization", response.toString());
                    break;
                }
                case ACTION_SERVER_FINAL_SCRAM_MESSAGE: {
                    String serverFinalMessage = wwwAuth.getProperty(KEY_SERVER_FINAL_SCRAM_MESSAGE);
                    String response;
                    if (this.scramClient == null) {
                        throw new IllegalStateException("Attempting to do second step of " + this.scramType + " without data from first step.");
                    }

                    byte[] A = null;
                    // The SRP6 client is built from the negotiated key-derivation bundle, and A is
                    // computed before the server's final message is checked. A is used only when
                    // doKeyExchange is true.
                    if (this.doKeyExchange) {
                        LOGGER.finer("Initializing key exchange client.");
                        this.keyExchangerClient = KeyExchange.makeClient(this.keyDerivationAlgorithmBundle);
                        this.keyExchangerClient.init();
                        SecretBytes saltedPassword = this.scramClient.getSaltedPassword();
                        Throwable failure = null;

                        try {
                            LOGGER.finer("Generating client first SRP message.");
                            A = this.keyExchangerClient.doInitialStep(saltedPassword);
                        } catch(Throwable t) {
                            failure = t;
                            throw t;
                        } finally {
                            // The salted password is closed whether or not the first step fails.
                            // If it fails, an error from close is attached as suppressed, so the
                            // original throwable is the one that propagates.
                            if (saltedPassword != null) {
                                if (failure != null) {
                                    try {
                                        saltedPassword.close();
                                    } catch (Throwable suppressed) {
                                        failure.addSuppressed(suppressed);
                                    }
                                } else {
                                    saltedPassword.close();
                                }
                            }
                        }
                    }

                    // The server's proof is checked before any success or SRP6 header is sent.
                    this.scramClient.processServerFinalMessage(serverFinalMessage);
                    if (this.doKeyExchange) {
                        response = this.scramType + " action=sendClientFirstSrp6Message keyExchangeClientA=" + Base64.getEncoder().encodeToString(A);
                        scramAuditLog = scramAuditLog + ",sendClientFirstSrp6Message";
                    } else {
                        scramAuditLog = scramAuditLog + ",complete";
                        // With no key exchange, "A-OK" ends the run and finalAuthorizationSet
                        // tells the caller no further round follows.
                        response = this.scramType + " A-OK";
                        this.finalAuthorizationSet = true;
                    }

                    conn.setRequestHeader("Authorization", response);
                    break;
                }
                case ACTION_SERVER_FIRST_SRP6_MESSAGE: {
                    String serverFirstSrp6Message = wwwAuth.getProperty(KEY_SERVER_FIRST_SRP6_MESSAGE);
                    // The server's B value arrives Base64-encoded. This step relies on the key
                    // exchanger created in the sendServerFinalMessage round.
                    byte[] B = Base64.getDecoder().decode(serverFirstSrp6Message);
                    LOGGER.finer("Generating client final SRP message.");
                    byte[] M1 = this.keyExchangerClient.doExchangeStep(B);
                    String response = this.scramType + " action=sendClientFinalSrp6Message keyExchangeM1=" + Base64.getEncoder().encodeToString(M1);
                    scramAuditLog = scramAuditLog + ",sendClientFinalSrp6Message";
                    conn.setRequestHeader("Authorization", response);
                    break;
                }
                case ACTION_SERVER_FINAL_SRP6_MESSAGE: {
                    String serverFinalSrp6Message = wwwAuth.getProperty(KEY_SERVER_FINAL_SRP6_MESSAGE);
                    byte[] M2 = Base64.getDecoder().decode(serverFinalSrp6Message);
                    // Passing M2 lets the key exchanger check the server's confirmation, and its
                    // return value is not needed. After this step the session key is ready for
                    // extractSessionKey.
                    this.keyExchangerClient.doExchangeStep(M2);
                    String response = this.scramType + " A-OK";
                    this.finalAuthorizationSet = true;
                    scramAuditLog = scramAuditLog + ",complete";
                    conn.setRequestHeader("Authorization", response);
                    break;
                }
                case ACTION_SERVER_AUTH_FAILED:
                    // The failure cause arrives URL-encoded and is decoded only when it is
                    // present.
                    this.authenticationFailureMessage = wwwAuth.getProperty(KEY_SERVER_AUTHN_FAILURE_CAUSE, null);
                    if (this.authenticationFailureMessage != null) {
                        this.authenticationFailureMessage = HttpUtil.decodeUrl(this.authenticationFailureMessage);
                    }

                    scramAuditLog = scramAuditLog + ",failed";
                    this.finalAuthorizationSet = true;
                }

                // An action not listed above sets no header and still returns true.
                return true;
            }
        }
    }

    public boolean finalAuthorizationSet() {
        return this.finalAuthorizationSet;
    }

    public String getAuthenticationFailureMessage() {
        return this.authenticationFailureMessage;
    }

    public boolean canReuseAuthorizationHeader() {
        // Each round carries a different message, so an earlier Authorization header cannot be
        // sent again.
        return false;
    }

    public String getAuthenticationRealmName() {
        return this.realm;
    }

    protected void reset() {
        // Only the completion flag is cleared. The ScramClient, the bundles and the key exchange
        // state stay as they were.
        this.finalAuthorizationSet = false;
    }

    public boolean supportsSecureKeyExchange() {
        return true;
    }

    public boolean keyExchangeEnabled() {
        return this.doKeyExchange;
    }

    protected byte[] extractSessionKey() {
        if (this.keyExchangerClient != null) {
            byte[] sessionKey = this.keyExchangerClient.getKey();
            // The reference is cleared, so the key is handed out once and later calls return null.
            this.keyExchangerClient = null;
            return sessionKey;
        } else {
            return null;
        }
    }

    protected EncryptionAlgorithmBundle getEncryptionAlgorithmBundle() {
        return this.encryptionAlgorithmBundle;
    }

    private String generateClientKeyExchangeResponse(Properties wwwAuth) {
        // The value starts with a space because it is appended right after the client first
        // message.
        StringBuilder clientKeyExchangeResponse = new StringBuilder(" ");
        String serverKeyExchangeStatus = wwwAuth.getProperty("keyExchange", "none");
        String serverKeyExchangeMethods = wwwAuth.getProperty("keyExchangeMethods", null);
        String serverKeyExchangeCiphers = wwwAuth.getProperty("keyExchangeCiphers", null);

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer(new StringBuilder().append("Received server key exchange request: keyExchange: ").append(serverKeyExchangeStatus).append(" ").append("keyExchangeMethods").append(": ").append(serverKeyExchangeMethods).append(" ").append("keyExchangeCiphers").append(": ").append(serverKeyExchangeCiphers).toString());
        }

        // "nonePendingUser" is answered with "nonePendingConfirmation" and still turns key
        // exchange on. Whether it happens is settled by keyExchangeConfirmation in the next round.
        // An unknown status adds no keyExchange field.
        switch(serverKeyExchangeStatus) {
        case "nonePendingUser":
            clientKeyExchangeResponse.append("keyExchange").append("=").append("nonePendingConfirmation");
            this.doKeyExchange = true;
            break;
        case "none":
            clientKeyExchangeResponse.append("keyExchange").append("=").append("none");
            this.doKeyExchange = false;
            break;
        case "srp6":
            clientKeyExchangeResponse.append("keyExchange").append("=").append("srp6");
            this.doKeyExchange = true;
            break;
        default:
            this.doKeyExchange = false;
        }

        if (serverKeyExchangeMethods != null) {
            // The colon-separated list is searched in order, and the first name that resolves to a
            // key-derivation bundle is used. The field is not cleared first, so a bundle chosen in
            // an earlier call stays when none matches.
            String[] methods = serverKeyExchangeMethods.split(":");

            for (String method : methods) {
                CryptographicAlgorithmBundle bundle = CryptographicAlgorithmBundle.getInstance(method);
                if (bundle instanceof KeyDerivationAlgorithmBundle) {
                    this.keyDerivationAlgorithmBundle = (KeyDerivationAlgorithmBundle)bundle;
                    break;
                }
            }
        }

        if (serverKeyExchangeCiphers != null) {
            // Same first-match rule for ciphers, keeping only an encryption bundle.
            String[] ciphers = serverKeyExchangeCiphers.split(":");

            for (String cipher : ciphers) {
                CryptographicAlgorithmBundle bundle = CryptographicAlgorithmBundle.getInstance(cipher);
                if (bundle instanceof EncryptionAlgorithmBundle) {
                    this.encryptionAlgorithmBundle = (EncryptionAlgorithmBundle)bundle;
                    break;
                }
            }
        }

        // A method and a cipher are both named only when both bundles are known. Otherwise the
        // null bundle's name is sent. Example: keyExchange=none with no lists gives "
        // keyExchange=none keyExchangeMethod=" followed by the null bundle's algorithm name.
        if (this.keyDerivationAlgorithmBundle != null && this.encryptionAlgorithmBundle != null) {
            String exchangeMethod = this.keyDerivationAlgorithmBundle.getAlgorithmName();
            clientKeyExchangeResponse.append(" ");
            clientKeyExchangeResponse.append("keyExchangeMethod").append("=").append(exchangeMethod);
            clientKeyExchangeResponse.append(" ");
            clientKeyExchangeResponse.append("keyExchangeCipher").append("=").append(this.encryptionAlgorithmBundle.getAlgorithmName());
        } else {
            clientKeyExchangeResponse.append(" ");
            clientKeyExchangeResponse.append("keyExchangeMethod").append("=").append(NullAlgorithmBundle.getInstance().getAlgorithmName());
        }

        if (LOGGER.isLoggable(Level.FINER)) {
            LOGGER.finer("Sent client key exchange response: " + clientKeyExchangeResponse);
        }

        return clientKeyExchangeResponse.toString();
    }

    private static final Logger LOGGER = Logger.getLogger("platform.keyExchange");
    private final String scramType;
    private ScramClient scramClient;
    private boolean finalAuthorizationSet;
    private String authenticationFailureMessage;
    private String realm;
    private IKeyExchanger keyExchangerClient;
    /**
     * Set during first-round negotiation and possibly changed by keyExchangeConfirmation. It
     * decides whether sendServerFinalMessage ends the run or starts SRP6.
     */
    private boolean doKeyExchange;
    private KeyDerivationAlgorithmBundle keyDerivationAlgorithmBundle;
    private EncryptionAlgorithmBundle encryptionAlgorithmBundle;
    /**
     * Trail of step names joined by commas, for example
     * "sendClientFirstMessage,sendClientFinalMessage,complete".
     */
    public static String scramAuditLog = "";
}
