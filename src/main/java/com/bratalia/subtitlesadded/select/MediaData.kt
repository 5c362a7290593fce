/*
 * Carries one picked item between screens as a Parcelable; the Parcel constructor reads the fields
 * back in the order writeToParcel writes them.
 */
package com.bratalia.subtitlesadded.select

import android.os.Parcel
import android.os.Parcelable

/**
 * One media item from the MediaStore, as the picker lists and returns it.
 */
class MediaData(
    var id: Long = 0,
    var path: String = "",
    var mimeType: String = "",
    var name: String = "",
    var duration: Long = 0,
    var isSelected: Boolean = false
) : Parcelable {

    /**
     * Missing strings read as empty, keeping the non-null fields valid.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readLong(),
        parcel.readInt() != 0
    )

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(path)
        dest.writeString(mimeType)
        dest.writeString(name)
        dest.writeLong(duration)
        // The boolean travels as 1 or 0; any non-zero value reads back as true.
        dest.writeInt(if (isSelected) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so the Android runtime finds it as the class's static Parcelable creator.
     */
    companion object CREATOR : Parcelable.Creator<MediaData> {
        override fun createFromParcel(parcel: Parcel): MediaData {
            return MediaData(parcel)
        }

        override fun newArray(size: Int): Array<MediaData?> {
            return arrayOfNulls(size)
        }
    }
}
