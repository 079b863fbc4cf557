/*
 * Checks that a startup exception turns its error code into a coded message with its arguments
 * filled in under Locale.US, and that wrapping keeps the inner exception's messages ahead of the
 * outer one's. Each test builds exceptions, reads getMessageList, and compares codes, text and the
 * BSON or JSON views.
 */
package net.sysaza.utilities.exceptions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Locale;

import net.sysaza.server.NwSysStartupException;

import org.bson.Document;
import org.junit.jupiter.api.Test;

/**
 * Formatting of error messages from the message bundle, and the order of wrapped messages.
 */
class NwExceptionTest
{
    @Test
    void formatsCodeWithArguments() {
        NwException ex = new NwSysStartupException(NwSysStartupException.ErrorCode.MISSING_CRITICAL_ARGS,
            "nwuser", "jdbc:postgresql://localhost:5432/nwdev");

        List<FormattedErrorMessage> messages = ex.getMessageList(Locale.US);
        assertEquals(1, messages.size());
        FormattedErrorMessage msg = messages.get(0);
        assertEquals("STE-00003", msg.getErrorCode());
        // The text is also passed as the failure message, so a mismatch shows what the bundle
        // produced.
        assertTrue(msg.getText().contains("nwuser") && msg.getText().contains("localhost:5432/nwdev"), msg.getText());
        assertTrue(ex.getMessage().startsWith("STE-00003: "), ex.getMessage());

        Document doc = msg.toEndpointContractDocument();
        assertEquals("ERROR", doc.getString("ErrorType"));
        assertEquals("STE-00003", doc.getString("ErrorCode"));
        assertEquals(msg.getText(), doc.getString("ErrorDescription"));
    }

    @Test
    void originalMessagesComeFirst() {
        NwException inner = new NwSysStartupException(NwSysStartupException.ErrorCode.MISSING_CRITICAL_ARGS,
            "nwuser", null);
        // Wrapping inner, which was built with a null second argument, must still give both codes,
        // inner's first.
        NwException outer = new NwSysStartupException(inner, true, NwSysStartupException.ErrorCode.STARTUP_FAILED);

        List<FormattedErrorMessage> messages = outer.getMessageList(Locale.US);
        assertEquals(List.of("STE-00003", "STE-00004"),
            messages.stream().map(FormattedErrorMessage::getErrorCode).toList());
        // checkException must return an NwException argument itself, by identity.
        assertTrue(NwException.checkException(outer) == outer);
        assertTrue(outer.getJsonMessages(Locale.US).startsWith("[{\"ErrorType\": \"ERROR\""),
            outer.getJsonMessages(Locale.US));
    }
}
