package net.sysaza.utilities;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.sysaza.utilities.exceptions.NwException;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Build details from the manifest of a jar on the class path (attributes nw-branch, nw-project, nw-build-number,
 * nw-build-time).
 */
public final class NwJarUtils
{
    private NwJarUtils() { }

    /**
     * @param jarName a jar path or (start of a) file name.
     * @return the manifest attribute nw-branch.
     * @throws NwException when the jar or the attribute is absent.
     */
    public static @NonNull String getBuildBranch(final @NonNull String jarName) throws NwException {
        return getAttribute(jarName, "nw-branch");
    }

    /**
     * @param jarName a jar path or (start of a) file name.
     * @return the manifest attribute nw-project.
     * @throws NwException when the jar or the attribute is absent.
     */
    public static @NonNull String getBuildProject(final @NonNull String jarName) throws NwException {
        return getAttribute(jarName, "nw-project");
    }

    /**
     * @param jarName a jar path or (start of a) file name.
     * @return the manifest attribute nw-build-number.
     * @throws NwException when the jar or the attribute is absent.
     */
    public static @NonNull String getBuildNumber(final @NonNull String jarName) throws NwException {
        return getAttribute(jarName, "nw-build-number");
    }

    /**
     * @param jarName a jar path or (start of a) file name.
     * @return the manifest attribute nw-build-time.
     * @throws NwException when the jar or the attribute is absent.
     */
    public static @NonNull String getBuildTime(final @NonNull String jarName) throws NwException {
        return getAttribute(jarName, "nw-build-time");
    }

    private static String getAttribute(final String jarName, final String attribute) throws NwException {
        final File jar = findJar(jarName);
        try (JarFile jf = new JarFile(jar)) {
            final Manifest manifest = jf.getManifest();
            final String value = manifest == null ? null : manifest.getMainAttributes().getValue(attribute);
            if (value == null) {
                throw new NwException("Manifest attribute " + attribute + " missing in " + jar);
            }
            return value;
        } catch (IOException ex) {
            throw new NwException("Cannot read jar " + jar + ": " + ex.getMessage(), ex);
        }
    }

    private static File findJar(final String jarName) throws NwException {
        final File direct = new File(jarName);
        if (direct.isFile()) {
            return direct;
        }
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            final File file = new File(entry);
            if (file.isFile() && file.getName().endsWith(".jar") && file.getName().startsWith(jarName)) {
                return file;
            }
        }
        throw new NwException("Jar not found on the class path: " + jarName);
    }
}
