/*
 * Stand-in for the type com.google.android.gms.drive.DriveFolder of the Play-services Drive Android
 * API (play-services-drive, shut down by Google and served by no registry). PathCloudView and
 * CloudMoveActivity only declare fields of this type and call none of its members.
 */
package com.google.android.gms.drive;

public interface DriveFolder {
}
