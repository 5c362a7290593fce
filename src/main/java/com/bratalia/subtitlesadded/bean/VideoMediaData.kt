/*
 * Parcelable description of a video file: path, duration, size text, name, folder, owning draft
 * UUID and creation time. writeToParcel and the Parcel constructor must handle the fields in the
 * same order, and CREATOR rebuilds instances through that constructor.
 */
package com.bratalia.subtitlesadded.bean

import android.os.Parcel
import android.os.Parcelable
import com.bratalia.base.BaseObservableBean
import java.util.UUID

class VideoMediaData() : BaseObservableBean(), Parcelable {
    var path: String? = null //视频路径
    var duration: Long = 0 //视频时长
    private var size: String? = null //视频大小
    var fileName: String? = null //视频文件名称
    var parentFolderName: String? = null //当前文件夹名称
    var draftUuid: UUID? = null //所属草稿uuid
    var fileCreateTime: String? = null //文件创建时间

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side alone
     * shifts every later field.
     */
    constructor(parcel: Parcel) : this() {
        path = parcel.readString()
        duration = parcel.readLong()
        size = parcel.readString()
        fileName = parcel.readString()
        parentFolderName = parcel.readString()
        // A null string, written when draftUuid was null, gives null. A malformed string makes
        // UUID.fromString throw IllegalArgumentException.
        draftUuid = parcel.readString()?.let { UUID.fromString(it) }
        fileCreateTime = parcel.readString()
    }

    fun getSize(): String? {
        return size
    }

    // the setter only accepts a non-null size, while the getter may still return null
    fun setSize(size: String) {
        this.size = size
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeLong(duration)
        dest.writeString(size)
        dest.writeString(fileName)
        dest.writeString(parentFolderName)
        // The UUID is stored as its string form so it can be read back with readString.
        dest.writeString(draftUuid?.toString())
        dest.writeString(fileCreateTime)
    }

    /**
     * Returns 0 because no file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Android's Parcelable machinery can find it. newArray only allocates an
     * array of nulls.
     */
    companion object CREATOR : Parcelable.Creator<VideoMediaData> {
        override fun createFromParcel(parcel: Parcel): VideoMediaData {
            return VideoMediaData(parcel)
        }

        override fun newArray(size: Int): Array<VideoMediaData?> {
            return arrayOfNulls(size)
        }
    }

}
