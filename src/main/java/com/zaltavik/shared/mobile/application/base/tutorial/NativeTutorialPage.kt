/*
 * Holds the optional images, texts and colors of one tutorial page and carries them through an
 * Android Parcel so a page can be passed between components. TutorialPageFragment.refresh copies
 * its images and texts onto a page that is already shown.
 */
package com.zaltavik.shared.mobile.application.base.tutorial

import android.os.Parcel
import android.os.Parcelable

class NativeTutorialPage() : Parcelable {
    var mainImage: Int? = null
    var stepImage: Int? = null
    var title: String? = null
    var description: String? = null
    var actionButtonLabel: String? = null
    var leftActionButtonImage: Int? = null
    var rightActionButtonImage: Int? = null
    var backgroundColor: Int? = null
    var tintColor: Int? = null

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Adding, removing or
     * reordering a field on only one side shifts every later value. Integers go through readValue,
     * so a written null comes back as null rather than 0.
     */
    constructor(parcel: Parcel) : this() {
        mainImage = parcel.readValue(Int::class.java.classLoader) as? Int
        stepImage = parcel.readValue(Int::class.java.classLoader) as? Int
        title = parcel.readString()
        description = parcel.readString()
        actionButtonLabel = parcel.readString()
        leftActionButtonImage = parcel.readValue(Int::class.java.classLoader) as? Int
        rightActionButtonImage = parcel.readValue(Int::class.java.classLoader) as? Int
        backgroundColor = parcel.readValue(Int::class.java.classLoader) as? Int
        tintColor = parcel.readValue(Int::class.java.classLoader) as? Int
    }

    /**
     * Int? fields use writeValue because it records a type tag and can store null, which writeInt
     * cannot.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(mainImage)
        parcel.writeValue(stepImage)
        parcel.writeString(title)
        parcel.writeString(description)
        parcel.writeString(actionButtonLabel)
        parcel.writeValue(leftActionButtonImage)
        parcel.writeValue(rightActionButtonImage)
        parcel.writeValue(backgroundColor)
        parcel.writeValue(tintColor)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<NativeTutorialPage> {
        override fun createFromParcel(parcel: Parcel): NativeTutorialPage {
            return NativeTutorialPage(parcel)
        }

        override fun newArray(size: Int): Array<NativeTutorialPage?> {
            return arrayOfNulls(size)
        }
    }
}
