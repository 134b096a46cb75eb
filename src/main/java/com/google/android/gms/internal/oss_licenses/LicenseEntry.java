/*
 * Holds a license entry's name, size, count and path as final fields, and lets it travel through
 * an Android Parcel and sort by name. The Parcel constructor reads the fields in the same order
 * that writeToParcel writes them. CREATOR is the factory Android uses to rebuild instances on the
 * receiving side.
 */
package com.google.android.gms.internal.oss_licenses;

import android.os.Parcel;
import android.os.Parcelable;

import app.libs.android.services.licenses.creators.LibraryInfoCreator;

public final class LicenseEntry implements Parcelable, Comparable {
    public static final Parcelable.Creator<LicenseEntry> CREATOR = new LibraryInfoCreator();
    public final String name;
    public final long size;
    public final int count;
    public final String path;

    public LicenseEntry(String name, long size, int count, String path) {
        this.name = name;
        this.size = size;
        this.count = count;
        this.path = path;
    }

    public static LicenseEntry create(String name, long size, int count, String path) {
        return new LicenseEntry(name, size, count, path);
    }

    /**
     * The argument is cast to LicenseEntry, so any other type throws ClassCastException. Names
     * compare ignoring case, so "alpha" sorts before "Beta". A null name on either side throws
     * NullPointerException.
     */
    public final int compareTo(Object obj) {
        LicenseEntry other = (LicenseEntry) obj;
        return this.name.compareToIgnoreCase(other.name);
    }

    public final int describeContents() {
        return 0;
    }

    /**
     * Reads a string, a long, an int and a string, the same order writeToParcel uses. If either
     * side changes order alone, fields are misread.
     */
    public LicenseEntry(Parcel parcel) {
        this.name = parcel.readString();
        this.size = parcel.readLong();
        this.count = parcel.readInt();
        this.path = parcel.readString();
    }

    /**
     * Delegates to the Parcel constructor and ignores the creator argument.
     */
    public LicenseEntry(Parcel parcel, LibraryInfoCreator creator) {
        this(parcel);
    }

    public final String getPath() {
        return this.path;
    }

    /**
     * Returns only the name, the same key compareTo sorts on.
     */
    public final String toString() {
        return this.name;
    }

    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.name);
        parcel.writeLong(this.size);
        parcel.writeInt(this.count);
        parcel.writeString(this.path);
    }

    public final long getSize() {
        return this.size;
    }

    public final int getCount() {
        return this.count;
    }
}
