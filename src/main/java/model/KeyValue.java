/*
 * Mutable pair of public key and value strings, an ItemData subtype.
 */
package model;

import listing.ItemData;

public class KeyValue extends ItemData {

	public String key;
	public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
