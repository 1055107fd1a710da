/*
 * Turns a feature spec into a MachineRequest by looking up the first command byte in two matching
 * switches, one for the request type and one for the text value. The result is null when the byte
 * is unknown. A new tag needs a case in both switches.
 */
package app.bytes;

import request.MachineRequest;

import protocol.FeatureSpec;

public abstract class TagParser {

	/**
	 * Returns null if the type is -1 or the value is null. An empty string still counts as a
	 * value.
	 */
	public static MachineRequest parseTag(int machineId, FeatureSpec fs) {
		MachineRequest mr;
		
		int type = tagType(fs);
		String value = tagValue(fs);
		
		if (type == -1 || value == null) {
			mr = null;
		}
		else {
			mr = new MachineRequest(machineId, type, value);
		}
		return mr;
	}
	
	// Renders the payload of a known tag as text; null for unknown tags
	private static String tagValue(FeatureSpec fs) {
		long temp;
		String value;
		
		switch (fs.getCommand()[0]) {
		case 0x10:
			// The payload is read as a little-endian integer and written in decimal.
			temp = ByteUtils.bytesToIntLE(fs.getPayload());
			value = Long.toString(temp);
			break;
		case 0x12:
			// The first payload byte is read as signed, so 0xFF becomes "-1".
			value = Byte.toString(fs.getPayload()[0]);
			break;
		case 0x14:
			value = Byte.toString(fs.getPayload()[0]);
			break;
		case 0x16:
			// Tags 0x16, 0x26 and 0x27 carry no text. The empty string keeps parseTag from
			// treating them as unknown.
			value = "";
			break;
			
		case 0x26:
			value = "";
			break;
		case 0x27:
			value = "";
			break;
		case 0x56:
			// The whole payload is rendered as hex.
			value = ByteUtils.toHexString(fs.getPayload());
			break;
		case 0x59:
			value = ByteUtils.toHexString(fs.getPayload());
			break;
		case 0x5b:
			temp = ByteUtils.bytesToIntLE(fs.getPayload());
			value = Integer.toString((int)temp);
			break;
		default:
			value = null;
			break;
		}
		return value;
	}

	// Maps a tag id to its request type; -1 for unknown tags
	private static int tagType(FeatureSpec fs) {
		int ttype;
		
		switch (fs.getCommand()[0]) {
		case 0x10:
			ttype = 2;
			break;
			
		case 0x12:
			ttype = 4;
			break;
		
		case 0x14:
			ttype = 5;
			break;
		case 0x16:
			ttype = 12;
			break;
			
		case 0x26:
			ttype = 10;
			break;
			
		case 0x27:
			ttype = 11;
			break;
		case 0x56:
			ttype = 14;
			break;
		case 0x59:
			ttype = 13;
			break;
		case 0x5b:
			ttype = 15;
			break;
		default:
			ttype = -1;
		}
		return ttype;
	}

}
