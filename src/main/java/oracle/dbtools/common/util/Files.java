package oracle.dbtools.common.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.FileVisitResult;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Recipes for working with files and folders, on top of {@link java.nio.file.Files}. Text is read
 * and written as UTF-8.
 */
public abstract class Files {
    private Files() {
        /* prevent instantiation */
    }

    /**
     * Copies the source into the target folder: a file is copied into it under its own name,
     * replacing any file of that name; the content of a folder is copied into it, recursively.
     * The target folder is created when missing.
     *
     * @param target the folder to copy into
     * @param source the file or folder to copy
     */
    public static void copy(final File target, final File source) throws IOException {
        copy(target.toPath(), source.toPath());
    }

    /**
     * Copies the source into the target folder: a file is copied into it under its own name,
     * replacing any file of that name; the content of a folder is copied into it, recursively.
     * The target folder is created when missing.
     *
     * @param target the folder to copy into
     * @param source the file or folder to copy
     */
    public static void copy(final Path target, final Path source) throws IOException {
        // The target is created first so that a single file has a folder to land in.
        mkdirs(target);
        if (!java.nio.file.Files.isDirectory(source)) {
            // The name is resolved as a String, which lets the source and the target lie on
            // different file systems.
            java.nio.file.Files.copy(source, target.resolve(source.getFileName().toString()),
                    StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        java.nio.file.Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs)
                    throws IOException {
                // Example: copying src holding a/b.txt into out creates out, then out/a, then
                // copies out/a/b.txt. The source folder itself maps to the target.
                java.nio.file.Files.createDirectories(resolved(dir));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                java.nio.file.Files.copy(file, resolved(file), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }

            private Path resolved(final Path path) {
                // relativize followed by toString lets the source come from another file system,
                // such as a zip, than the target. Resolving a Path of another provider would
                // throw.
                return target.resolve(source.relativize(path).toString());
            }
        });
    }

    /**
     * Deletes the file, or the folder with everything in it. Nothing happens when it does not
     * exist.
     *
     * @throws UncheckedIOException when something could not be deleted
     */
    public static void delete(final Path path) {
        // NOFOLLOW_LINKS makes a broken symbolic link count as present, so it still gets deleted.
        if (!java.nio.file.Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        try {
            // walkFileTree does not follow links by default, so a link to a folder is deleted
            // itself and the folder it points to is left alone.
            java.nio.file.Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult postVisitDirectory(final Path dir, final IOException e) throws IOException {
                    // A failure inside the folder stops the walk before the folder, which would
                    // not be empty, is tried.
                    if (e != null) {
                        throw e;
                    }
                    java.nio.file.Files.deleteIfExists(dir);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) throws IOException {
                    // deleteIfExists tolerates an entry that was removed while the walk ran.
                    java.nio.file.Files.deleteIfExists(file);
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(final Path file, final IOException e) throws IOException {
                    // An entry that vanished during the walk counts as deleted.
                    if (e instanceof NoSuchFileException) {
                        return FileVisitResult.CONTINUE;
                    }
                    throw e;
                }
            });
        } catch (IOException e) {
            // The first failure stops the walk and leaves the remaining entries in place. It is
            // rethrown unchecked so callers need not declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return {@code true} if the file or folder exists.
     */
    public static boolean exists(final File file) {
        return file != null && file.exists();
    }

    /**
     * @return {@code true} if the file or folder exists.
     */
    public static boolean exists(final Path path) {
        // Files.exists follows links, so a broken link answers false here.
        return path != null && java.nio.file.Files.exists(path);
    }

    /**
     * @return the file named by the child path within the parent folder.
     */
    public static File file(final File parent, final String child) {
        return new File(parent, child);
    }

    /**
     * @return the file named by the path.
     */
    public static File file(final String path) {
        return new File(path);
    }

    /**
     * @return the file identified by the {@code file:} URI.
     */
    public static File file(final URI uri) {
        // Paths.get throws for a scheme with no installed file system provider. toFile throws for
        // any file system other than the default one.
        return Paths.get(uri).toFile();
    }

    /**
     * @return a buffered stream reading the file.
     */
    public static InputStream inputStream(final File file) throws IOException {
        return inputStream(file.toPath());
    }

    /**
     * @return a buffered stream reading the file.
     */
    public static InputStream inputStream(final Path path) throws IOException {
        return new java.io.BufferedInputStream(java.nio.file.Files.newInputStream(path));
    }

    /**
     * @return {@code true} if the path is an existing folder.
     */
    public static boolean isDirectory(final Path path) {
        return path != null && java.nio.file.Files.isDirectory(path);
    }

    /**
     * @return {@code true} if the file exists and can be read.
     */
    public static boolean isReadable(final Path path) {
        return path != null && java.nio.file.Files.isReadable(path);
    }

    /**
     * @return {@code true} if the path is an existing regular file.
     */
    public static boolean isRegularFile(final Path path) {
        return path != null && java.nio.file.Files.isRegularFile(path);
    }

    /**
     * @return the time the file was last modified, in milliseconds since the epoch.
     */
    public static long lastModified(final Path path) throws IOException {
        return java.nio.file.Files.getLastModifiedTime(path).toMillis();
    }

    /**
     * Creates the folder and any missing parent folders; nothing happens when it exists.
     *
     * @return the folder
     */
    public static File mkdirs(final File folder) throws IOException {
        mkdirs(folder.toPath());
        return folder;
    }

    /**
     * Creates the folder and any missing parent folders; nothing happens when it exists.
     *
     * @return the folder
     */
    public static Path mkdirs(final Path folder) throws IOException {
        if (folder != null) {
            // This throws if the path exists as a regular file.
            java.nio.file.Files.createDirectories(folder);
        }
        return folder;
    }

    /**
     * @return a buffered stream writing the file, which is created (with its parent folders) or
     *         truncated.
     */
    public static OutputStream outputStream(final File file) throws IOException {
        return outputStream(file.toPath());
    }

    /**
     * @return a buffered stream writing the file, which is created (with its parent folders) or
     *         truncated.
     */
    public static OutputStream outputStream(final Path path) throws IOException {
        // The path is made absolute first because a bare name such as a.txt has no parent. Its
        // absolute form gives the working folder instead.
        mkdirs(path.toAbsolutePath().getParent());
        return new java.io.BufferedOutputStream(java.nio.file.Files.newOutputStream(path));
    }

    /**
     * @return a buffered reader decoding the file as UTF-8.
     */
    public static BufferedReader reader(final Path path) throws IOException {
        return java.nio.file.Files.newBufferedReader(path, Text.defaultCharset());
    }

    /**
     * @return a buffered writer encoding UTF-8 into the file, which is created (with its parent
     *         folders) or truncated.
     */
    public static BufferedWriter writer(final Path path) throws IOException {
        // The path is made absolute first here too, so a bare file name still yields a parent
        // folder to create.
        mkdirs(path.toAbsolutePath().getParent());
        return java.nio.file.Files.newBufferedWriter(path, Text.defaultCharset());
    }
}
