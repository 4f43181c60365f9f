package parcel;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Writes typed, tagged fields into a Parcel. A variable-length field is framed as a tag int, a
 * length int and then the payload. Fixed-size fields get one int carrying the id in the low 16
 * bits and the size in the high 16.
 */
public class ParcelWriter {

  /**
   * Opens the outer object header with the fixed id 20293. The returned restore point must be
   * passed to endHeader once every field has been written.
   */
  public static int beginHeader(Parcel parcel) {
    return ParcelWriter.writeHeaderStart(parcel, 20293);
  }

  /**
   * Back-patches the outer length. Nested headers must all be closed before this call, or the
   * length will cover the wrong span.
   */
  public static void endHeader(Parcel parcel, int restorePoint) {
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Write a boolean value in the parcel marked with the given field id. */
  public static void writeBoolean(Parcel parcel, int id, boolean value) {
    ParcelWriter.writeTag(parcel, id, 4);
    parcel.writeInt(value ? 1 : 0);
  }

  /** Write a Boolean object in the parcel marked with the given field id. */
  public static void writeBooleanObject(
      Parcel parcel, int id, Boolean value, boolean exportDefault) {
    // A null value writes nothing unless exportDefault is set, in which case it writes a tag of
    // size 0 and no payload. Every nullable writer below follows this rule.
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }
    ParcelWriter.writeTag(parcel, id, 4);
    parcel.writeInt(value ? 1 : 0);
  }

  /** Write a Bundle in the parcel marked with the given field id. */
  public static void writeBundle(Parcel parcel, int id, Bundle value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }
    // The Bundle's length is not known until it has been written, so it is framed by a header and
    // patched afterwards.
    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    parcel.writeBundle(value);
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Write a Double object in the parcel marked with the given field id. */
  public static void writeDoubleObject(
      Parcel parcel, int id, Double value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    // Size 8 matches the 8 bytes that writeDouble emits.
    ParcelWriter.writeTag(parcel, id, 8);
    parcel.writeDouble(value);
  }

  /** Write a Float object in the parcel marked with the given field id. */
  public static void writeFloatObject(
      Parcel parcel, int id, Float value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    ParcelWriter.writeTag(parcel, id, 4);
    parcel.writeFloat(value);
  }

  /** Writes a IBinder value in the parcel at the current dataPosition(). */
  public static void writeStrongBinder(
      Parcel parcel, int id, IBinder value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    parcel.writeStrongBinder(value); // always export
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Write a primitive int value in the parcel marked with the given field id. */
  public static void writeIntField(Parcel parcel, int id, int value) {
    ParcelWriter.writeTag(parcel, id, 4);
    parcel.writeInt(value);
  }

  /** Write an int[] object in the parcel marked with the given field id. */
  public static void writeIntArray(
      Parcel parcel, int id, int[] value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }
    // The length written into the header counts the payload bytes that writeIntArray produces,
    // including the array's own count.
    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    parcel.writeIntArray(value); // always export
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Write a primitive long value in the parcel marked with the given field id. */
  public static void writeLongField(Parcel parcel, int id, long value) {
    ParcelWriter.writeTag(parcel, id, 8);
    parcel.writeLong(value);
  }

  /** Write a Long object in the parcel marked with the given field id. */
  public static void writeLongObject(Parcel parcel, int id, Long value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    ParcelWriter.writeTag(parcel, id, 8);
    parcel.writeLong(value);
  }

  /**
   * Write a Parcelable object at the current dataPosition(), beginning with a length identifier.
   */
  public static void writeParcelable(
      Parcel parcel, int id, Parcelable value, int flags, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    // The header frames whatever writeToParcel emits, so the reader can skip the object without
    // knowing its layout.
    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    value.writeToParcel(parcel, flags); // always export
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Write a String object in the parcel at the current dataPosition(). */
  public static void writeString(
      Parcel parcel, int id, String value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    parcel.writeString(value);
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Writes a List of Strings at a the current dataPosition(). */
  public static void writeStringList(
      Parcel parcel, int id, List<String> value, boolean exportDefault) {
    if (value == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    parcel.writeStringList(value);
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Writes an array of Parcelables at the current dataPosition(). */
  public static <T extends Parcelable> void writeParcelableArray(
      Parcel parcel, int id, T[] values, int flags, boolean exportDefault) {
    if (values == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    // Layout is a header, then the element count, then per element either a 0 (for null) or a
    // length int followed by the element's bytes.
    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    final int size = values.length;
    parcel.writeInt(size);

    for (int i = 0; i < size; i++) {
      T item = values[i];
      if (item == null) {
        parcel.writeInt(0);
      } else {
        ParcelWriter.writeSizedParcelable(parcel, item, flags);
      }
    }
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Writes a List of Parcelables at the current dataPosition(). */
  public static <T extends Parcelable> void writeParcelableList(
      Parcel parcel, int id, List<T> values, boolean exportDefault) {
    if (values == null) {
      if (exportDefault) ParcelWriter.writeTag(parcel, id, 0);
      return;
    }

    int restorePoint = ParcelWriter.writeHeaderStart(parcel, id);
    final int size = values.size();
    parcel.writeInt(size);

    for (int i = 0; i < size; i++) {
      T item = values.get(i);
      if (item == null) {
        parcel.writeInt(0);
      } else {
        // List elements are always written with flags 0. The array variant passes the caller's
        // flags instead.
        ParcelWriter.writeSizedParcelable(parcel, item, 0);
      }
    }
    ParcelWriter.writeHeaderEnd(parcel, restorePoint);
  }

  /** Write the beginning of a header on the Parcel and return the restore point. */
  private static int writeHeaderStart(Parcel parcel, int id) {
    // The high 16 bits are all ones, so no fixed size is stored in the tag. The int written next
    // is a length placeholder that writeHeaderEnd overwrites.
    parcel.writeInt(0xffff << 16 | id);
    parcel.writeInt(0);
    // The restore point is the offset just past the placeholder, which is where the payload
    // begins.
    return parcel.dataPosition();
  }

  /** Write the size of a header on the Parcel. */
  private static void writeHeaderEnd(Parcel parcel, int restorePoint) {
    int currentPoint = parcel.dataPosition();
    // The placeholder sits 4 bytes before the restore point. For example, with restorePoint 8 and
    // a current position of 20, the int at offset 4 becomes 12.
    parcel.setDataPosition(restorePoint - 4);
    parcel.writeInt(currentPoint - restorePoint);
    // The write position goes back to the end so that later writes append.
    parcel.setDataPosition(currentPoint);
  }

  /** Write a field header holding the given field id and value size. */
  private static void writeTag(Parcel parcel, int id, int wireType) {
    // The id must fit in 16 bits, otherwise it spills into the size bits. With id 3 and size 4 the
    // tag is 0x00040003.
    parcel.writeInt(id | (wireType << 16));
  }

  /**
   * Write a sized Parcelable object in the parcel. Sized Parcelable objects are prepended in the
   * Parcel with their length, as an int.
   */
  private static <T extends Parcelable> void writeSizedParcelable(
      Parcel parcel, T value, int parcelableFlags) {
    int startOffset = parcel.dataPosition();
    // This value is overwritten. A null element is encoded as a 0 instead.
    parcel.writeInt(1); // placeholder, replaced by the length below
    int valueStartOffset = parcel.dataPosition();
    value.writeToParcel(parcel, parcelableFlags);
    int valueEndOffset = parcel.dataPosition();
    parcel.setDataPosition(startOffset);
    // The length excludes the 4-byte length int itself.
    parcel.writeInt(valueEndOffset - valueStartOffset);
    parcel.setDataPosition(valueEndOffset);
  }
}
