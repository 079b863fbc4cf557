// Shared by the stand-ins for the SMTP server and the SMS gateway: where their messages end up instead of being
// delivered. Each message goes to the log and, when the system property or environment variable NW_MAIL_DIR names a
// folder, to a new file there (so a test can read what was sent).
package net.sysaza.emaildomainmanagement;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicLong;

import net.sysaza.utilities.NwServerLogger;
import net.sysaza.utilities.exceptions.NwException;

/**
 * The outbox of the SMTP and SMS stand-ins (stand-in).
 */
final class StandInOutbox {

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private StandInOutbox() {
    }

    /**
     * Logs the message and writes it to NW_MAIL_DIR/&lt;kind&gt;-&lt;millis&gt;-&lt;sequence&gt;.txt when that folder
     * is set; the names sort in sending order.
     */
    static void write(String kind, String text) throws NwException {
        NwServerLogger.info(() -> "Outgoing " + kind + ":\n" + text);
        String dir = System.getProperty("NW_MAIL_DIR", System.getenv("NW_MAIL_DIR"));
        if (dir == null || dir.isBlank()) {
            return;
        }
        String name = String.format("%s-%013d-%06d.txt", kind, System.currentTimeMillis(), SEQUENCE.incrementAndGet());
        try {
            Files.writeString(Path.of(dir).resolve(name), text, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            throw new NwException("Cannot write the " + kind + " to " + dir + ": " + ex.getMessage(), ex);
        }
    }
}
