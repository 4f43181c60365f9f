package parcel;

import android.os.Parcelable;

/** A Parcelable that ParcelCodec carries as bytes, base64 or an Intent extra. */
public interface ParcelableMessage extends Parcelable {}
