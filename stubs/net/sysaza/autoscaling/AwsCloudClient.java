// Stand-in for the AWS EC2 client: terminating the instance is only logged, the JVM never exits.
package net.sysaza.autoscaling;

import net.sysaza.utilities.NwServerLogger;

/**
 * AWS instance control (stand-in).
 */
public final class AwsCloudClient {

    private static final AwsCloudClient INSTANCE = new AwsCloudClient();

    private AwsCloudClient() {
    }

    /**
     * @return the client
     */
    public static AwsCloudClient getInstance() {
        return INSTANCE;
    }

    /**
     * Logs that termination of this instance was asked for; nothing is terminated.
     */
    public void terminateInstance() {
        NwServerLogger.fatal("AwsCloudClient stand-in: asked to terminate this instance; not on AWS, not terminating.");
    }
}
