package com.google.android.gms.drive; public abstract class DriveId implements android.os.Parcelable {}
