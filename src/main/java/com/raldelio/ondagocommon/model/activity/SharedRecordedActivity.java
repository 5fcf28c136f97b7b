/*
 * Extends a recorded activity with an equipment name value for shared activities, folding it into
 * equality and hashing on top of the parent's fields. Its setter fires no change notification.
 */
package com.raldelio.ondagocommon.model.activity;

import com.raldelio.ondagocommon.model.MultiValue;

public class SharedRecordedActivity extends RecordedActivity {
	private MultiValue<String> equipmentName;

	public MultiValue<String> getEquipmentName() {
		return equipmentName;
	}

	public void setEquipmentName(MultiValue<String> equipmentName) {
		this.equipmentName = equipmentName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + ((equipmentName == null) ? 0 : equipmentName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// The parent check already rejects null and any other class, so the cast below cannot
		// fail.
		if (super.equals(obj) == false) return false;
		if (getClass() != obj.getClass()) return false;
		SharedRecordedActivity other = (SharedRecordedActivity) obj;
		if (equipmentName == null) {
			if (other.equipmentName != null) return false;
		} else if (!equipmentName.equals(other.equipmentName)) return false;
		return true;
	}
}
