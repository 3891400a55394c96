package oracle.dbtools.core.io.file;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.EnumSet;
import java.util.Set;

/**
 * Permissions that keep files to their owner: folders rwx------ and files rw-------. On a file
 * system without POSIX permissions the files are created as the system creates them.
 */
public enum StandardAccessPermissions {
	SECURE_FOLDER(PathType.FOLDER, "rwx------"),
	SECURE_FILE(PathType.FILE, "rw-------");

	private final PathType type;
	private final Set<PosixFilePermission> permissions;

	StandardAccessPermissions(PathType type, String permissions) {
		this.type = type;
		this.permissions = PosixFilePermissions.fromString(permissions);
	}

	private static boolean posix(Path path) {
		Path existing = path.toAbsolutePath();
		// Walks up to the nearest existing ancestor, since a path not created yet has no attribute
		// view to ask.
		while (existing != null && !Files.exists(existing)) {
			existing = existing.getParent();
		}
		// When no ancestor exists the file system is treated as having no POSIX permissions.
		return existing != null && Files.getFileAttributeView(existing, PosixFileAttributeView.class) != null;
	}

	/**
	 * Creates the folder (with its missing parents) or the empty file with these permissions.
	 */
	public void create(Path path) throws IOException {
		boolean posix = posix(path);
		if (type == PathType.FOLDER) {
			if (path.getParent() != null && !Files.exists(path.getParent())) {
				// Missing parents are created recursively with rwx------. A file gets no such
				// step, so its folder must already exist.
				SECURE_FOLDER.create(path.getParent());
			}
			if (posix) {
				// Creating with the attribute avoids a moment with wider permissions;
				// createDirectory fails if the folder already exists.
				Files.createDirectory(path, PosixFilePermissions.asFileAttribute(permissions));
			} else {
				Files.createDirectory(path);
			}
		} else {
			if (Files.exists(path)) {
				throw new FileAlreadyExistsException(path.toString());
			}
			if (posix) {
				Files.createFile(path, PosixFilePermissions.asFileAttribute(permissions));
			} else {
				Files.createFile(path);
			}
		}
		if (posix) {
			// Set again because the umask can narrow the permissions given at creation.
			Files.setPosixFilePermissions(path, permissions);
		}
	}

	/**
	 * True when the path has these permissions, or the file system has none.
	 */
	public boolean verify(Path path) throws IOException {
		if (!posix(path)) {
			return true;
		}
		// An exact match is required: rw-r----- on a file fails, and so does a missing bit.
		return Files.getPosixFilePermissions(path).equals(EnumSet.copyOf(permissions));
	}

	/**
	 * Gives the existing path these permissions.
	 */
	public void configure(Path path) throws IOException {
		if (posix(path)) {
			Files.setPosixFilePermissions(path, permissions);
		}
	}
}
