package com.galmenia.cloudacademyapp.labs.steps.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Lab step variable made of a type, a key and an optional value.
 */
class LabStepVariable(
  @param:JsonProperty
  val type: String, @param:JsonProperty
  val value: String?, @param:JsonProperty
  val key: String
) : Parcelable {

  /**
   * Describe the kinds of special objects contained in this Parcelable
   * instance's marshaled representation. For example, if the object will
   * include a file descriptor in the output of [.writeToParcel],
   * the return value of this method must include the
   * [.CONTENTS_FILE_DESCRIPTOR] bit.
   *
   *
   * @return a bitmask indicating the set of special object types marshalled
   * by the Parcelable.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Store the [LabStepVariable] into a [Parcel].
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Order type, value, key must mirror createFromParcel. value may be null and is written as a
    // null string.
    dest.writeString(type)
    dest.writeString(value)
    dest.writeString(key)
  }

  companion object {

    /**
     * [Parcelable.Creator] that will be called when the [Parcelable] are de-serialized.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<LabStepVariable> = Creator()
  }

  /**
   * [Parcelable.Creator] interface used to create a new instance of the [LabStepVariable] when the Parcelable are
   * de-serialized.
   */
  class Creator : Parcelable.Creator<LabStepVariable> {

    /**
     * Only value is read back as nullable. type and key use `!!` and throw NullPointerException if
     * a null string sits in their position.
     */
    override fun createFromParcel(source: Parcel): LabStepVariable {
      return LabStepVariable(
        source.readString()!!,
        source.readString(),
        source.readString()!!
      )
    }

    override fun newArray(size: Int): Array<LabStepVariable?> {
      return arrayOfNulls(size)
    }
  }
}
