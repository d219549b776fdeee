package com.galmenia.cloudacademyapp.labs.steps.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Provisioning Block API Response, holding the setup progress.
 */
class ProvisioningBlock @JvmOverloads constructor(
  @param:JsonProperty(value = "setup_progress") var setupProgress: Double? = null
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
   * Store the [ProvisioningBlock] into a [Parcel].
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // A leading int flag marks presence. Null writes [0]; 0.5 writes [1, 0.5]. Zero progress is
    // still written with flag 1, so it is distinct from null.
    if (setupProgress != null) {
      dest.writeInt(1)
      dest.writeDouble(setupProgress!!)
    } else {
      dest.writeInt(0)
    }
  }

  companion object {

    /**
     * [Parcelable.Creator] that will be called when the [Parcelable] are de-serialized.
     */
    @JvmField
    val CREATOR: Parcelable.Creator<ProvisioningBlock> = Creator()
  }

  /**
   * [Parcelable.Creator] interface used to create a new instance of the [ProvisioningBlock] when the Parcelable are
   * de-serialized.
   */
  class Creator : Parcelable.Creator<ProvisioningBlock> {

    override fun createFromParcel(inParcel: Parcel): ProvisioningBlock {
      // The flag must be read before the double. Reading the double unconditionally would consume
      // bytes that were never written when progress is null. Any non-zero flag counts as present.
      val setupProgress = if (inParcel.readInt() != 0) inParcel.readDouble() else null
      return ProvisioningBlock(setupProgress)
    }

    override fun newArray(size: Int): Array<ProvisioningBlock?> {
      return arrayOfNulls(size)
    }
  }
}
