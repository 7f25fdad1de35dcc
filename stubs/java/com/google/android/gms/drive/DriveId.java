/*
 * Stand-in for the type com.google.android.gms.drive.DriveId of the Play-services Drive Android
 * API (play-services-drive, shut down by Google and served by no registry). Only BaseDriveActivity
 * names this type (a field, and a parcelable extra), and it calls none of its members.
 */
package com.google.android.gms.drive; public abstract class DriveId implements android.os.Parcelable {}
