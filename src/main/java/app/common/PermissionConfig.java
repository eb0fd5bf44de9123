/*
 * Holds a shared on/off flag and the external storage read and write permissions as static
 * configuration.
 */
package app.common;

import android.Manifest;

public abstract class PermissionConfig {

    public static boolean enabled = true;
    public static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
}
