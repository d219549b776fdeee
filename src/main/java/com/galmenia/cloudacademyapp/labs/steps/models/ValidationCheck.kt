/*
 * Holds one validation check: its title, description, optional knowledge graph nodes and a mutable
 * status, passed between Android components as a Parcelable. writeToParcel and
 * Creator.createFromParcel must handle the same fields in the same order: id, title, description,
 * a presence flag with a node count and the nodes, then the status enum name. Jackson builds
 * instances from JSON, reading knowledge_graph_nodes and the status raw strings.
 */
package com.galmenia.cloudacademyapp.labs.steps.models

import android.os.Parcel
import android.os.Parcelable
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.annotation.JsonValue

class ValidationCheck(
  val id: Int,
  val title: String,
  val description: String,
  @param:JsonProperty("knowledge_graph_nodes")
  val knowledgeGraphNodes: List<KnowledgeGraphNode>? = null,
  var status: Status = Status.NONE
) : Parcelable {

  override fun describeContents(): Int {
    return 0
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(id)
    dest.writeString(title)
    dest.writeString(description)

    // A 1/0 flag keeps a null list distinct from an empty one; with two nodes the parcel holds 1,
    // 2, then each node's id and title.
    if (knowledgeGraphNodes != null) {
      dest.writeInt(1)
      dest.writeInt(knowledgeGraphNodes.size)
      for (knowledgeGraphNode in knowledgeGraphNodes) {
        knowledgeGraphNode.writeToParcel(dest, 0)
      }
    } else {
      dest.writeInt(0)
    }

    dest.writeString(status.name)
  }

  /**
   * Jackson reads and writes each status as its rawType, so SUCCESS appears in JSON as passed.
   */
  enum class Status(@JsonValue val rawType: String) {
    SUCCESS("passed"),
    FAILED("failed"),
    RUNNING("running"),
    NONE("")
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<ValidationCheck> = Creator()
  }

  /**
   * [Parcelable.Creator] interface used to create a new instance of the
   * [ValidationCheck] when the Parcelable are de-serialized.
   */
  class Creator : Parcelable.Creator<ValidationCheck> {
    override fun createFromParcel(inParcel: Parcel): ValidationCheck {
      val id = inParcel.readInt()
      val title = inParcel.readString()
      val description = inParcel.readString()
      val knowledgeGraphNodes: ArrayList<KnowledgeGraphNode>?
      if (inParcel.readInt() != 0) {
        knowledgeGraphNodes = ArrayList()
        val knowledgeGraphNodesSize = inParcel.readInt()
        for (n in 0 until knowledgeGraphNodesSize) {
          knowledgeGraphNodes.add(KnowledgeGraphNode.CREATOR.createFromParcel(inParcel))
        }
      } else {
        knowledgeGraphNodes = null
      }
      // valueOf throws IllegalArgumentException if the stored name matches no constant.
      val status = Status.valueOf(inParcel.readString()!!)
      return ValidationCheck(id, title!!, description!!, knowledgeGraphNodes, status)
    }

    override fun newArray(size: Int): Array<ValidationCheck?> {
      return arrayOfNulls(size)
    }
  }

}
