/*
 * Models a validation run: its id, an overall status and an optional list of per-check results,
 * each pairing a check id with a ValidationCheck.Status. The session's parcel embeds each Result's
 * fields inline after a presence flag and a count, so the write and read order of both classes
 * must stay matched. Jackson fills the fields from the JSON keys status,
 * validation_check_function_runs and vcf_id.
 */
package com.galmenia.cloudacademyapp.labs.steps.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue

class ValidationCheckSession(
  val id: Int,
  @JsonProperty(value = "status")
  val overallStatus: Status,
  @JsonProperty(value = "validation_check_function_runs")
  var checksList: MutableList<Result>? = null
) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(id)
    dest.writeString(overallStatus.name)

    // Writes 1, the size and each result, or only 0 for a null list, so the reader restores null
    // rather than an empty list.
    if (checksList != null) {
      dest.writeInt(1)
      dest.writeInt(checksList!!.size)
      for (result in checksList!!) {
        result.writeToParcel(dest, 0)
      }
    } else {
      dest.writeInt(0)
    }
  }

  /**
   * Parcelled by constant name, not rawType; unlike ValidationCheck.Status it has no NONE
   * constant.
   */
  enum class Status(@JsonValue val rawType: String) {
    PASSED("passed"),
    FAILED("failed"),
    RUNNING("running")
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<ValidationCheckSession> = Creator()
  }

  class Creator : Parcelable.Creator<ValidationCheckSession> {
    override fun createFromParcel(inParcel: Parcel): ValidationCheckSession {
      val id = inParcel.readInt()
      val overallStatus = Status.valueOf(inParcel.readString()!!)
      var checks: MutableList<Result>? = null
      if (inParcel.readInt() != 0) {
        checks = mutableListOf()
        val checksListSize = inParcel.readInt()
        // Each Result reads exactly its id and status name, leaving the parcel at the start of the
        // next result.
        repeat(checksListSize) {
          checks.add(Result.CREATOR.createFromParcel(inParcel))
        }
      }

      return ValidationCheckSession(id, overallStatus, checks)
    }

    override fun newArray(size: Int): Array<ValidationCheckSession?> {
      return arrayOfNulls(size)
    }
  }

  class Result(
    @JsonProperty(value = "vcf_id")
    val id: Int,
    var status: ValidationCheck.Status = ValidationCheck.Status.NONE
  ) : Parcelable {

    override fun describeContents(): Int {
      return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeInt(id)
      dest.writeString(status.name)
    }

    companion object {

      @JvmField
      val CREATOR: Parcelable.Creator<Result> = Creator()
    }

    class Creator : Parcelable.Creator<Result> {
      override fun createFromParcel(inParcel: Parcel): Result {
        return Result(inParcel.readInt(), ValidationCheck.Status.valueOf(inParcel.readString()!!))
      }

      override fun newArray(size: Int): Array<Result?> {
        return arrayOfNulls(size)
      }
    }
  }
}
