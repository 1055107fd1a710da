/*
 * Packs up to seven daily records, keyed 0 to 6, into one 98-byte payload under key 89, each day
 * owning a fixed 14-byte slot.
 */
package R;

import app.bytes.ScheduleUtils;
import model.SchedulerDay;
import protocol.FeatureSpec;
import protocol.PairingRequest;
import protocol.PairingResponse;

import java.util.Map;

/* Protocol command for writing seven daily records of 14 bytes each
 */
public class MappedRecordCommand extends PairingRequest {
    public MappedRecordCommand(Map<Integer, SchedulerDay> record_map) {
        int feature = 89;
        byte[] key_bits = new byte[]{(byte) feature};// command for feature action
        int length = 98;
        byte[] length_bits = new byte[]{(byte) length};
        byte[] data_bits = new byte[length];
        // Day d starts at offset d * 14, so day 3 fills bytes 42 to 55; a missing day gets
        // ScheduleUtils.emptyBytes14(), and keys outside 0 to 6 are never read.
        for (int day = 0; day < 7; day++) {
            byte[] day_bits = record_map.containsKey(day) ? record_map.get(day).toBytes() : ScheduleUtils.emptyBytes14();
            // Each record must yield at most 14 bytes; a longer one writes into the next slot, and
            // for day 6 arraycopy throws.
            System.arraycopy(day_bits, 0, data_bits, (day * 14), day_bits.length);
        }
        setSpec(new FeatureSpec(key_bits, length_bits, data_bits));
    }

    @Override
    public Boolean parse(
            PairingResponse response) {
        return true;
    }
}
