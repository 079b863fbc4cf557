package net.sysaza.externalaccounts;


import net.sysaza.authentication.AuthenticationHandler;
import net.sysaza.nwcontext.NwContext;
import net.sysaza.utilities.NwDateUtils;
import net.sysaza.utilities.exceptions.NwException;

import org.bson.Document;

/**
 * The links of a user to accounts at outside OAuth services, kept in the user record's {@value #EXTERNAL_ACCOUNTS}
 * document: {@code {"<service>": {"RefreshToken": .., "LinkedDate": ..}}}.
 */
public class NwExAccount
{
    /** Field of the user record holding the links. */
    public static final String EXTERNAL_ACCOUNTS = "ExternalAccounts";

    private final Document userRecord;

    /**
     * @param ctx the user's context.
     */
    public NwExAccount(NwContext ctx) throws NwException {
        // Read once, so link and clear start from the field as it was read here.
        this.userRecord = AuthenticationHandler.getUserRecord(ctx.getUser());
    }

    /**
     * Links the user's account at a service.
     *
     * @param service the service name.
     * @param refreshToken the service's refresh token.
     */
    void link(String service, String refreshToken) throws NwException {
        // Builds a new document, so the field of userRecord is not changed in place, and a missing
        // field starts empty. Linking a service again replaces its token and date.
        Document accounts = new Document(userRecord.get(EXTERNAL_ACCOUNTS, new Document()));
        accounts.put(service, new Document("RefreshToken", refreshToken)
            .append("LinkedDate", NwDateUtils.toISODateTimeNow()));
        save(accounts);
    }

    /**
     * Removes the user's link to a service.
     *
     * @param service the service name.
     */
    void clear(String service) throws NwException {
        Document accounts = new Document(userRecord.get(EXTERNAL_ACCOUNTS, new Document()));
        // Clearing a service that is not linked saves the field unchanged.
        accounts.remove(service);
        save(accounts);
    }

    private void save(Document accounts) throws NwException {
        // Writes the whole ExternalAccounts field, not just the changed entry.
        AuthenticationHandler.saveUserFields(userRecord, new Document(EXTERNAL_ACCOUNTS, accounts));
    }
}
