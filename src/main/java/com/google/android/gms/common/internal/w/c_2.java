package com.google.android.gms.common.internal.w;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class c_2 {
    public static int a(Parcel parcel) {
        return o(parcel, 20293);
    }

    public static void b(Parcel parcel, int start) {
        p(parcel, start);
    }

    public static void c(Parcel parcel, int id, boolean value) {
        q(parcel, id, 4);
        parcel.writeInt(value ? 1 : 0);
    }

    public static void d(Parcel parcel, int id, Bundle bundle, boolean writeNull) {
        if (bundle == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        parcel.writeBundle(bundle);
        p(parcel, startVariable);
    }

    public static void e(Parcel parcel, int id, float value) {
        q(parcel, id, 4);
        parcel.writeFloat(value);
    }

    public static void f(Parcel parcel, int id, IBinder iBinder, boolean writeNull) {
        if (iBinder == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        parcel.writeStrongBinder(iBinder);
        p(parcel, startVariable);
    }

    public static void g(Parcel parcel, int id, int value) {
        q(parcel, id, 4);
        parcel.writeInt(value);
    }

    public static void h(Parcel parcel, int id, int[] values, boolean writeNull) {
        if (values == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        parcel.writeIntArray(values);
        p(parcel, startVariable);
    }

    public static void i(Parcel parcel, int id, long value) {
        q(parcel, id, 8);
        parcel.writeLong(value);
    }

    public static void j(Parcel parcel, int id, Parcelable parcelable, int flags, boolean writeNull) {
        if (parcelable == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        parcelable.writeToParcel(parcel, flags);
        p(parcel, startVariable);
    }

    public static void k(Parcel parcel, int id, String value, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        parcel.writeString(value);
        p(parcel, startVariable);
    }

    public static void l(Parcel parcel, int id, List<String> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        parcel.writeStringList(list);
        p(parcel, startVariable);
    }

    public static <T extends Parcelable> void m(Parcel parcel, int id, T[] items, int flags, boolean writeNull) {
        if (items == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        int length = items.length;
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            T item = items[index];
            // A null element is written as a single 0 with no size or payload.
            if (item == null) {
                parcel.writeInt(0);
            } else {
                r(parcel, item, flags);
            }
        }
        p(parcel, startVariable);
    }

    public static <T extends Parcelable> void n(Parcel parcel, int id, List<T> list, boolean writeNull) {
        if (list == null) {
            if (writeNull) {
                q(parcel, id, 0);
            }
            return;
        }
        int startVariable = o(parcel, id);
        int size = list.size();
        parcel.writeInt(size);
        for (int index = 0; index < size; index++) {
            T item = list.get(index);
            if (item == null) {
                parcel.writeInt(0);
            } else {
                // List elements are always written with flags 0, unlike array elements, which use
                // the given flags.
                r(parcel, item, 0);
            }
        }
        p(parcel, startVariable);
    }

    // Writes a header whose size is patched in later by p(); returns the payload start.
    private static int o(Parcel parcel, int id) {
        // The high 16 bits set to all ones mark a header whose 4-byte size follows it.
        parcel.writeInt(id | -65536);
        // Placeholder size, overwritten by p() once the payload is written.
        parcel.writeInt(0);
        // This start position is what p() later uses to find the size slot.
        return parcel.dataPosition();
    }

    // Goes back to the size slot in front of the payload and stores the payload length.
    private static void p(Parcel parcel, int start) {
        int dataPosition = parcel.dataPosition();
        // The size slot is the 4 bytes right before start.
        parcel.setDataPosition(start - 4);
        // The size excludes the header; for a 12-byte payload this writes 12.
        parcel.writeInt(dataPosition - start);
        parcel.setDataPosition(dataPosition);
    }

    // Field id in the low 16 bits, payload size in the high 16 bits.
    private static void q(Parcel parcel, int id, int size) {
        // Compact header for fixed-size values: an int with id 5 becomes 5 | (4 << 16) = 0x40005.
        // A size of 0 marks a null value.
        parcel.writeInt(id | (size << 16));
    }

    private static <T extends Parcelable> void r(Parcel parcel, T item, int flags) {
        int dataPosition = parcel.dataPosition();
        // A 1 marks a present element; it is then overwritten with the byte length of the
        // element's data.
        parcel.writeInt(1);
        int start = parcel.dataPosition();
        item.writeToParcel(parcel, flags);
        int end = parcel.dataPosition();
        // Returns to the marker slot to write the length, then moves past the element again.
        parcel.setDataPosition(dataPosition);
        parcel.writeInt(end - start);
        parcel.setDataPosition(end);
    }
}
