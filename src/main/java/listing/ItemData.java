/*
 * Empty serializable base type for the data each AdapterItem holds.
 */
package listing;

import java.io.Serializable;

public abstract class ItemData implements Serializable {

}
