// Stand-in for HMS Scan Kit's scan result (com.huawei.hms:scan is not served by any registry here): the text
// of the scanned code, handed back to the caller in the result intent's "SCAN_RESULT" extra.
package com.huawei.hms.ml.scan

import android.os.Parcel
import android.os.Parcelable

class HmsScan(val originalValue: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(originalValue)

    companion object CREATOR : Parcelable.Creator<HmsScan> {
        override fun createFromParcel(source: Parcel) = HmsScan(source.readString())
        override fun newArray(size: Int) = arrayOfNulls<HmsScan>(size)
    }
}
