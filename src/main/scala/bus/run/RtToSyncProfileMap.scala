/*
 * Holds the sync profiles listed per resource type run uri, clearable in place.
 */
package bus.run

import bus.models.SyncProfile

trait RtToSyncProfileMap {

  // resourceTypeRunUri => List(SyncProfile)
  val rtToSyncProfileMap = MapList[SyncProfile]()

  def clearRtToSyncProfileMap() = this.rtToSyncProfileMap.clear()
}
