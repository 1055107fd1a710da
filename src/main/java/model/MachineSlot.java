/*
 * Keeps a machine id, slot number, code and label; instances come only from fromRecord because the
 * constructor is private.
 */
package model;

import responses.ConfigRecords;

import java.io.Serializable;

/**
 * Slot configuration of a machine, built from a configuration record
 */
public class MachineSlot implements Serializable {

	private int machineId;
	private int slot;
	private String code;
	private String label;

	/**
	 * The parameters take label before code, the reverse of the field order, and fromRecord passes
	 * them in that order.
	 */
	private MachineSlot(int machineId, int slot, String label, String code) {
		this.machineId = machineId;
		this.slot = slot;
		this.label = label;
		this.code = code;
	}

	/**
	 * Copies the record's four values at call time, so later changes to the record do not reach
	 * this slot; a null record throws NullPointerException.
	 */
	public static MachineSlot fromRecord(ConfigRecords.ConfigRecord record) {
		return new MachineSlot(record.getMachineId(), record.getSlot(), record.getLabel(), record.getCode());
	}

	public int getSlot() {
		return slot;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
