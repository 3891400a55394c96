/*
 * Restricts a file so that only its owner can read and write it. It chooses between POSIX
 * permission bits and an access control list according to which attribute views the default file
 * system supports.
 */
package oracle.dbtools.common.install;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.UserPrincipal;
import java.util.Collections;
import java.util.EnumSet;

/**
 * Sets the permissions of the files the installer writes.
 */
public final class InstallerFilePermission {

    private InstallerFilePermission() {
    }

    /**
     * Makes a parameter file, which may hold passwords, readable and writable by its owner only.
     *
     * @param file the file.
     * @throws IOException if the permissions can't be set.
     */
    public static void parameterFilePermision(final Path file) throws IOException {
        // On POSIX the file ends up as mode 600: owner read and write, nothing for group or
        // others, and execute is dropped as well.
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.setPosixFilePermissions(file,
                    EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE));
        } else {
            // Without POSIX the ACL view is used instead. If that view is also absent, the method
            // returns and the file's permissions are left as they were.
            final AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
            if (view != null) {
                final UserPrincipal owner = Files.getOwner(file);
                final AclEntry ownerOnly = AclEntry.newBuilder()
                        .setType(AclEntryType.ALLOW)
                        .setPrincipal(owner)
                        .setPermissions(EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
                                AclEntryPermission.APPEND_DATA, AclEntryPermission.READ_ATTRIBUTES,
                                AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.READ_ACL,
                                AclEntryPermission.WRITE_ACL, AclEntryPermission.DELETE,
                                AclEntryPermission.SYNCHRONIZE))
                        .build();
                // Replacing the whole ACL with one ALLOW entry for the owner removes every other
                // entry, inherited ones included, so the ACL grants no one else access. The owner
                // keeps the rights to read and change the ACL and to delete the file.
                view.setAcl(Collections.singletonList(ownerOnly));
            }
        }
    }
}
