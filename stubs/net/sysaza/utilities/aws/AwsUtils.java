// Stand-in for the AWS SDK region lookup (instance metadata): outside AWS there is no region unless the
// AWS_REGION environment variable names one.
package net.sysaza.utilities.aws;

/**
 * AWS helpers (stand-in).
 */
public final class AwsUtils {

    private AwsUtils() {
    }

    /**
     * @return the AWS_REGION environment variable, or null when it is not set
     */
    public static String getRegion() {
        String region = System.getenv("AWS_REGION");
        return region == null || region.isBlank() ? null : region;
    }
}
