package com.galmenia.cloudacademyapp.labs.steps.models

import android.os.Parcel
import android.os.Parcelable

/**
 * Knowledge graph node containing an ID and a UI-friendly label.
 */
class KnowledgeGraphNode(
  val id: Int,
  val title: String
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
   * Store the [KnowledgeGraphNode] into a [Parcel].
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Write order (id, then title) must match the read order in createFromParcel, since a Parcel
    // stores values by position and not by name.
    dest.writeInt(id)
    dest.writeString(title)
  }

  companion object {

    /**
     * [Parcelable.Creator] that will be called when the [Parcelable] are de-serialized.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<KnowledgeGraphNode> = Creator()
  }

  /**
   * [Parcelable.Creator] interface used to create a new instance of the [KnowledgeGraphNode] when the Parcelable are
   * de-serialized.
   */
  class Creator : Parcelable.Creator<KnowledgeGraphNode> {

    /**
     * title is never null when written by writeToParcel, so the `!!` only throws if the parcel
     * holds something other than this layout.
     */
    override fun createFromParcel(source: Parcel): KnowledgeGraphNode {
      return KnowledgeGraphNode(
        source.readInt(),
        source.readString()!!
      )
    }

    override fun newArray(size: Int): Array<KnowledgeGraphNode?> {
      return arrayOfNulls(size)
    }
  }
}
