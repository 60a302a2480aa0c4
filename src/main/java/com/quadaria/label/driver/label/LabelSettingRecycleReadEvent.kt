/*
 * A read event for recyclable labels that also carries the single Record it concerns.
 */
package com.quadaria.label.driver.label

import com.quadaria.label.driver.label.LabelSetting.LabelSettingRecycle
import com.quadaria.label.driver.label.LabelSetting.Record

class LabelSettingRecycleReadEvent(
    source: LabelSettingRecycle,
    val record: Record
) : LabelSettingReadEvent(source)
