package oracle.dbtools.launcher.executable.jar;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Clock;
import java.util.Arrays;

import oracle.dbtools.launcher.zip.EZipBuilder;

/**
 * Makes a JAR executable: merges the JAR containing this class into it and
 * sets its manifest so that {@link ExecutableJarEntrypoint} launches the
 * given main class.
 */
public class ExecutableJar {

    static final String EXECUTABLE_JAR_MAIN_CLASS = "Executable-Jar-Main-Class";
    static final String MANIFEST_PATH = "META-INF/MANIFEST.MF";

    public static void main(String[] args) throws Exception {
        // Exactly two arguments are needed: the jar to rewrite and the class to launch. Anything
        // else prints usage and changes no file.
        if (args.length == 2) {
            Clock clock = Clock.systemUTC();
            Path toModify = Paths.get(args[0]);
            String mainClass = args[1];
            Path self = ExecutableJarEntrypoint.jar(ExecutableJar.class);
            // If the launcher's own jar cannot be found, nothing is written.
            if (Files.exists(self)) {
                try (
                    InputStream modified = modify(clock, toModify, self, mainClass);
                    OutputStream out = Files.newOutputStream(toModify);) {
                    EZipBuilder.drain(modified, out);
                }
            }
        } else {
            CONSOLE.println("Usage: java -jar dbtools-launcher.jar ords.war oracle.dbtools.cmds.EntryPoint");
            CONSOLE.println(Arrays.toString(args));
        }
    }

    /**
     * @param mainClass main class to use as entrypoint.
     * @return Input stream for new manifest.
     */
    private static InputStream manifest(String mainClass) {
        // Main-Class stays ExecutableJarEntrypoint. The real class goes in
        // Executable-Jar-Main-Class, which ExecutableJarEntrypoint.main reads back.
        JarManifest manifest = MANIFEST.modify().set(EXECUTABLE_JAR_MAIN_CLASS, mainClass).build();
        return manifest.toInputStream();
    }

    /**
     * Merges the JAR containing this class into the given JAR, with a manifest
     * naming mainClass as the class to launch.
     *
     * @param clock clock for new zip entries.
     * @param jar input JAR to modify.
     * @param self JAR containing this class.
     * @param mainClass main method of this class will be invoked by the entrypoint.
     * @return merged JAR.
     * @throws IOException
     */
    private static InputStream modify(Clock clock, Path jar, Path self, String mainClass) throws IOException {
        Resources.Builder resources = new Resources.Builder() {
            @Override
            public Resources.Builder reset() {
                return this;
            }
        };
        try (InputStream zip = new BufferedInputStream(Files.newInputStream(self), 8192)) {
            resources.resource(MANIFEST_PATH, manifest(mainClass));
            JarProcessor<Resources> processor = new JarProcessor<>(resources);
            processor.apply(zip);
        }
        InputStream modified;
        try (InputStream zip = new BufferedInputStream(Files.newInputStream(jar), 8192)) {
            // Entries gathered from the launcher jar, plus the new manifest, are merged into the
            // target. The clock gives timestamps to new entries.
            modified = new MutatedZip(clock, zip, resources.build());
        }
        return modified;
    }

    private static final PrintStream CONSOLE = System.out;

    private static final JarManifest MANIFEST = JarManifest.builder().mainClass(ExecutableJarEntrypoint.class).build();
}
