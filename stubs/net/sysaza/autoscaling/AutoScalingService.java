// Stand-in for the AWS auto-scaling hooks: the type of the services whose work keeps an instance protected from
// scale-in.
package net.sysaza.autoscaling;

/**
 * A service registered with the {@link AutoScalingProtectionManager} (stand-in).
 */
public interface AutoScalingService {
}
