/*
 * Rebuilds LicenseEntry objects from a Parcel for Android's Parcelable machinery, passing itself
 * to the LicenseEntry constructor, and makes arrays of the requested size.
 */
package app.libs.android.services.licenses.creators;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.internal.oss_licenses.LicenseEntry;

public final class LibraryInfoCreator implements Parcelable.Creator<LicenseEntry> {
    public final LicenseEntry createFromParcel(Parcel parcel) {
        return new LicenseEntry(parcel, this);
    }

    public final LicenseEntry[] newArray(int size) {
        return new LicenseEntry[size];
    }
}
