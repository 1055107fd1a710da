package C0;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Play services' SafeParcelReader. A safe parcel is an object header (id 0x4F45 and
 * size) followed by fields, each an int header (size in the high 16 bits, field id in the low 16;
 * size 0xFFFF means the size follows as an int) and its data.
 */
public final class b_2 {
    private static final int OBJECT_HEADER = 0x4F45;

    public static int m(Parcel parcel) {
        return parcel.readInt();
    }

    public static int g(int header) {
        return header & 0xFFFF;
    }

    private static int size(Parcel parcel, int header) {
        return (header & 0xFFFF0000) != 0xFFFF0000 ? header >>> 16 : parcel.readInt();
    }

    /** Reads the object header and returns the position where the object ends. */
    public static int t(Parcel parcel) {
        int header = m(parcel);
        int size = size(parcel, header);
        int start = parcel.dataPosition();
        if (g(header) != OBJECT_HEADER) {
            throw new IllegalArgumentException("Expected object header. Got 0x" + Integer.toHexString(header));
        }
        int end = start + size;
        if (end < start || end > parcel.dataSize()) {
            throw new IllegalArgumentException("Size read is invalid start=" + start + " end=" + end);
        }
        return end;
    }

    public static String c(Parcel parcel, int header) {
        int size = size(parcel, header);
        int position = parcel.dataPosition();
        if (size == 0) return null;
        String value = parcel.readString();
        parcel.setDataPosition(position + size);
        return value;
    }

    public static Object b(Parcel parcel, int header, Parcelable.Creator creator) {
        int size = size(parcel, header);
        int position = parcel.dataPosition();
        if (size == 0) return null;
        Object value = creator.createFromParcel(parcel);
        parcel.setDataPosition(position + size);
        return value;
    }

    public static long p(Parcel parcel, int header) {
        int size = size(parcel, header);
        if (size != 8) {
            throw new IllegalArgumentException("Expected size 8 got " + size);
        }
        return parcel.readLong();
    }

    public static void s(Parcel parcel, int header) {
        int size = size(parcel, header);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    public static void f(Parcel parcel, int end) {
        if (parcel.dataPosition() != end) {
            throw new IllegalArgumentException("Overread allowed size end=" + end);
        }
    }
}
