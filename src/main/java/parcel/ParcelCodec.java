package parcel;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import common.Preconditions;
import encoding.Base64;

/**
 * Encoder/Decoder for transfering Parcelable objects to/from {@link Intent} or {@code base64}
 * string.
 */
public final class ParcelCodec {

  /** Unmarshalls the supplied byte[] to create new object. */
  public static <T extends ParcelableMessage> T unmarshall(byte[] data, Parcelable.Creator<T> creator) {
    // A null data array throws before any Parcel is obtained.
    Preconditions.checkNotNull(creator);
    Parcel p = Parcel.obtain();
    try {
      // Reading has to start at 0 because unmarshall leaves the position at the end of the data.
      p.unmarshall(data, 0, data.length);
      p.setDataPosition(0);
      T target = creator.createFromParcel(p);
      return target;
    } finally {
      // The Parcel is recycled even if createFromParcel throws.
      p.recycle();
    }
  }

  /** Creates {@link ParcelableMessage} object with base64 encoded string. */
  public static <T extends ParcelableMessage> T fromBase64(String base64String, Parcelable.Creator<T> creator) {
    byte[] decoded = Base64.decode(base64String);
    return unmarshall(decoded, creator);
  }

  /**
   * Marshalls the supplied {@link ParcelableMessage} object to byte[].
   */
  public static <T extends ParcelableMessage> byte[] marshall(T t) {
    Parcel p = Parcel.obtain();
    // The object is written with flags 0, and the bytes from marshall are only valid for reading
    // back on the same platform version.
    t.writeToParcel(p, 0);
    byte[] marshalled = p.marshall();
    p.recycle();
    return marshalled;
  }

  /**
   * Put the {@link ParcelableMessage} object into the intent.
   */
  public static <T extends ParcelableMessage> void putExtra(T t, Intent intent, String key) {
    byte[] marshalled = marshall(t);
    intent.putExtra(key, marshalled);
  }

  /** Convert the {@link ParcelableMessage} object to base64 encoded string. */
  public static <T extends ParcelableMessage> String toBase64(T t) {
    byte[] marshalled = marshall(t);
    return Base64.encode(marshalled);
  }

}
